package jeditor;

import java.awt.Color;

/**
 * RELogoTypes provides the regular expressions for Logo syntax
 * highlighting.
 */
public class RELogoTypes extends RETypes
{
	/**
	 * The token name for numbers ("number").
	 */
	public static final String NUMBER = "number";

	/**
	 * The token name for single line comments ("linecomment");
	 */
	public static final String LINE_COMMENT = "linecomment";

	/**
	 * The token name for atoms ("atom").
	 */
	public static final String ATOM = "atom";

	/**
	 * Create a new RELogoTypes object.
	 */
	public RELogoTypes()
	{
		// Logo comments run from ';' to the end of the line.
		addTokenType(LINE_COMMENT, ";[^\n]*", 
				new Color(0,128,0));
		// An optional leading minus is part of the number, so -5 is coloured as one token; a
		// minus right after a name, as in a-5, is a subtraction and stays out of it.
		addTokenType(NUMBER,         "(?<!\\w)-?[0-9]+\\b",     Color.magenta);
		// Atoms must start with a letter, so a leading digit is left to the number pattern.
		addTokenType(ATOM,        "[a-zA-Z]\\w*",    null);
	}
	
	/**
	 * Editor kit whose documents use the {@link RELogoTypes} regular
	 * expressions.
	 */
	public static class Kit extends javax.swing.text.StyledEditorKit
	{
		/**
		 * Initialize the EditorDocument using the {@link RELogoTypes}
		 * regular expressions.
		 */
		public javax.swing.text.Document createDefaultDocument()
		{
			return new EditorDocument(new RELogoTypes());
		}
	}

}
