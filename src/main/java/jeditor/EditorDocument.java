package jeditor;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A styled document that colours its text by the token types of a
 * {@link RETypes} within every insert and remove, so the colouring is done by
 * the time the edit returns.
 */
public class EditorDocument extends DefaultStyledDocument
{
	/** The colour of keywords found by an uncoloured token type. */
	public static final Color KEYWORD_COLOR = Color.blue;

	private RETypes types;
	private Pattern pattern;
	/**
	 * True only while super.insertString or super.remove runs, so the insert and remove events
	 * they fire do not also queue a deferred colouring.
	 */
	private boolean editing = false;

	public EditorDocument(RETypes types)
	{
		this.types = types;
		this.pattern = types.getPattern();
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
		editing = true;
		try {
			super.insertString(offs, str, a);
		} finally {
			editing = false;
		}
		// Colouring runs after the flag is cleared. setCharacterAttributes fires change events,
		// not insert or remove events, so colouring never queues itself again.
		colorText();
	}

	public void remove(int offs, int len) throws BadLocationException
	{
		editing = true;
		try {
			super.remove(offs, len);
		} finally {
			editing = false;
		}
		colorText();
	}

	/* An undo or redo changes the text without insertString or remove: colour it once it is done. */
	protected void fireInsertUpdate(DocumentEvent e)
	{
		super.fireInsertUpdate(e);
		colorLater();
	}

	protected void fireRemoveUpdate(DocumentEvent e)
	{
		super.fireRemoveUpdate(e);
		colorLater();
	}

	private void colorLater()
	{
		if (!editing) {
			// Deferred because an undo or redo still holds the document's write lock while it
			// fires events. Changing attributes from inside that notification would throw
			// IllegalStateException.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						colorText();
					} catch (BadLocationException e) {
					}
				}
			});
		}
	}

	private void colorText() throws BadLocationException
	{
		String text = getText(0, getLength());
		// The whole text is first reset to black, replacing all attributes, so text that no longer
		// matches loses its old colour. Each edit recolours the full document.
		setCharacterAttributes(0, text.length(), colorAttributes(Color.black), true);

		Matcher m = pattern.matcher(text);
		while (m.find()) {
			// Group 0 is the whole match, so type i is group i + 1. This holds only while no type
			// expression has capturing groups of its own.
			for (int i = 0; i < types.getTokenTypeCount(); i++) {
				String token = m.group(i + 1);
				if (token == null)
					continue;
				Color color = types.getColor(i);
				if (color == null && KeywordManager.isKeyword(token))
					color = KEYWORD_COLOR;
				if (color != null)
					setCharacterAttributes(m.start(), token.length(), colorAttributes(color), false);
				// Only one group matches at a time, so the search stops at the first non-null
				// group, whether or not it was coloured.
				break;
			}
		}
	}

	private static AttributeSet colorAttributes(Color color)
	{
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, color);
		return attributes;
	}
}
