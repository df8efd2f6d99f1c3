/*
 * Checks that the editor kits colour text as it changes. Each test loads a keyword file, inserts a
 * line and reads the foreground at chosen offsets, covering keywords, plain words, numbers and
 * comments in a C-like language and in Logo.
 */
package jeditor;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class EditorDocumentTest {
   private static Color colorAt(Document doc, int offset) {
      return StyleConstants.getForeground(((StyledDocument) doc).getCharacterElement(offset).getAttributes());
   }

   @Test
   public void colorsCKeywordsCommentsAndNumbersAsTextChanges() throws Exception {
      KeywordManager.loadKeywordFile(getClass().getResourceAsStream("/jeditor/keywords.txt"));
      Document doc = new RECTypes.Kit().createDefaultDocument();
      // Offsets 0, 4, 8 and 15 fall on "int", "x", "42" and the "n" of "note" inside the comment.
      doc.insertString(0, "int x = 42; // note\n", null);
      assertEquals(EditorDocument.KEYWORD_COLOR, colorAt(doc, 0));
      assertEquals(Color.black, colorAt(doc, 4));
      assertEquals(Color.magenta, colorAt(doc, 8));
      assertEquals(new Color(0, 128, 0), colorAt(doc, 15));
      // colorText first resets the whole text to black, so the keyword colour that offset 0 held
      // is cleared by the edit.
      doc.remove(0, 1); // "nt" is no keyword
      assertEquals(Color.black, colorAt(doc, 0));
   }

   @Test
   public void colorsLogoPrimitivesCommentsAndNumbers() throws Exception {
      KeywordManager.loadKeywordFile(getClass().getResourceAsStream("/jeditor/cricket_keywords.txt"));
      Document doc = new RELogoTypes.Kit().createDefaultDocument();
      // Offset 10 is the "b" of "beep" just past the bracket. Offset 17 is the blank after the ';'
      // at 16, so it lies inside the comment.
      doc.insertString(0, "repeat 3 [beep] ; go\n", null);
      assertEquals(EditorDocument.KEYWORD_COLOR, colorAt(doc, 0));
      assertEquals(Color.magenta, colorAt(doc, 7));
      assertEquals(EditorDocument.KEYWORD_COLOR, colorAt(doc, 10));
      assertEquals(new Color(0, 128, 0), colorAt(doc, 17));
   }
}
