package jeditor;

import java.awt.Color;

/**
 * RECTypes provides the regular expressions for C syntax highlighting.
 */
public class RECTypes extends RETypes
{
	/**
	 * The token name for single characters ("char").
	 */
	public static final String CHAR = "char";

	/**
	 * The token name for text strings ("text").
	 */
	public static final String TEXT = "text";

	/**
	 * The token name for atoms ("atom").
	 */
	public static final String ATOM = "atom";

	/**
	 * The token name for numbers ("number").
	 */
	public static final String NUMBER = "number";

	/**
	 * The token name for binary numbers ("binary").
	 */
	public static final String BIN_NUMBER = "binary";

	/**
	 * The token name for hexadecimal numbers ("hex").
	 */
	public static final String HEX_NUMBER = "hex";

	/**
	 * The token name for multiline comments ("starcomment");
	 */
	public static final String STAR_COMMENT = "starcomment";

	/**
	 * The token name for single line comments ("linecomment");
	 */
	public static final String LINE_COMMENT = "linecomment";
	
	/**
	 * The token name for directives ("directive");
	 *
	 */
	public static final String DIRECTIVE = "directive";

	/**
	 * Create a new RECTypes object.
	 */
	public RECTypes()
	{
		addTokenType(LINE_COMMENT, "//[^\n]*", 
				new Color(0,128,0));
		addTokenType(STAR_COMMENT, "/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", 
				new Color(0,128,0));
		// A backslash consumes the next character, so an escaped quote such as \" stays inside the
		// string instead of closing it.
		addTokenType(TEXT,           "\"(?:\\\\.|[^\"\\\\])*\"",          Color.red);
		// An escape may be several characters long, as in '\n', '\'' or '\x41', but a plain
		// character literal holds exactly one.
		addTokenType(CHAR,           "'(?:\\\\.[^']*|[^'])'",          Color.red);
		addTokenType(ATOM,           "[a-zA-Z]\\w*",          null);
		addTokenType(BIN_NUMBER,     "0b[0-1]+", Color.magenta);
		addTokenType(HEX_NUMBER,     "0x[0-9a-fA-F]+", Color.magenta);
		// The word boundaries keep digits inside names such as x1 or a2b from being coloured as
		// numbers.
		addTokenType(NUMBER,         "\\b[0-9]+\\b",     Color.magenta);
		// A bare '#' with no following word also matches, since \w* allows zero characters.
		addTokenType(DIRECTIVE,       "\\#\\w*",        new Color(0x80));
	}
	
	/**
	 * Editor kit whose documents use the {@link RECTypes} regular
	 * expressions.
	 */
	public static class Kit extends javax.swing.text.StyledEditorKit
	{
		/**
		 * Initialize the EditorDocument using the {@link RECTypes}
		 * regular expressions.
		 */
		public javax.swing.text.Document createDefaultDocument()
		{
			return new EditorDocument(new RECTypes());
		}
	}

}
