/*
 * Checks saving and reopening a Logo document through the file chooser, which a TestSupport thread
 * answers. Also checks that a write to a device that refuses all data raises IOException.
 */
package org.lorrotra;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;
import org.lorrotra.comm.CommPortController;
import org.lorrotra.io.ICDFileUtil;

public class CodeDocumentTest {
   @Test
   public void savesAndReopensThroughTheFileChooser() throws Exception {
      CodeDocument.setCommPortController(new CommPortController());
      CodeDocument doc = CodeDocument.createCodeDocument(1);
      File folder = Files.createTempDirectory("files").toFile();

      doc.getCodeDisplay().setText("to main\n  beep\nend\n");
      // The answer is set up before doSaveAs, because the helper thread waits for the chooser to
      // show and only then selects the file.
      TestSupport.answerChooser(new File(folder, "first"));
      assertTrue(doc.doSaveAs());
      File saved = new File(folder, "first.logo"); // the chosen filter's extension is added
      assertEquals("first.logo", doc.getFilename());
      assertEquals("to main\n  beep\nend\n", new String(Files.readAllBytes(saved.toPath())));

      doc.getCodeDisplay().setText("to main\n  beep beep\nend\n");
      // No chooser is answered here, so doSave writes straight to the first.logo chosen before.
      assertTrue(doc.doSave());
      assertEquals("to main\n  beep beep\nend\n", new String(Files.readAllBytes(saved.toPath())));

      doc.createNewDocument();
      assertEquals("untitled", doc.getFilename());
      TestSupport.answerChooser(saved);
      doc.doOpen();
      assertEquals("first.logo", doc.getFilename());
      assertEquals("to main\n  beep beep\nend\n", doc.getCodeDisplay().getText());
      assertTrue(doc.isSaved());
   }

   @Test(expected = IOException.class)
   public void reportsATextThatDidNotReachTheDisk() throws Exception {
      // /dev/full fails every write for lack of space, so the test passes only if writeFile passes
      // that failure on as an IOException.
      ICDFileUtil.writeFile(new File("/dev/full"), new StringReader("to main\n  beep\nend\n")); // as on a full disk
   }
}
