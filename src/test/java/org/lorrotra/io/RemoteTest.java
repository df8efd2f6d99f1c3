/*
 * Runs a test server over a temporary root with the user folder alice, points the local_path
 * preference at that root and gives CodeDocument a CommPortController before each test, then stops
 * the server after it. Files are written straight into the user folder and reached as RemoteFile
 * paths from "/", so "/blink.c" is alice/blink.c. The tests open and save through the chooser,
 * compile good and bad sources, read RemoteFile names and entries, delete from the chooser, and
 * compile once the server is gone.
 */
package org.lorrotra.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lorrotra.CodeDocument;
import org.lorrotra.TestSupport;
import org.lorrotra.comm.CommPortController;
import org.lorrotra.common.CompilerMessage;
import org.lorrotra.common.CompilerResult;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ICDUserPreferences;

public class RemoteTest {
   /**
    * TestSupport.server stores the started process here, and stopServer passes the same array on
    * to TestSupport.stop.
    */
   private final Process[] server = new Process[1];
   private File user;

   @Before
   public void startServer() throws Exception {
      File root = Files.createTempDirectory("server").toFile();
      user = new File(root, "alice");
      user.mkdir();
      ICDUserPreferences.getUserPreferences().setStringForKey("icode.param.server.local_path", root.getPath());
      // If the helper cannot initialize for alice with this compiler setting, setup fails and no
      // test runs.
      assertTrue(ServerHelper.getDefaultServerHelper().initialize("alice", TestSupport.server(root, server), "AVR_GCC atmega168"));
      CodeDocument.setCommPortController(new CommPortController());
   }

   @After
   public void stopServer() throws Exception {
      TestSupport.stop(server);
   }

   private void write(String name, String text) throws Exception {
      Files.write(new File(user, name).toPath(), text.getBytes());
   }

   @Test
   public void opensAndSavesFilesOnTheServer() throws Exception {
      write("blink.c", "int main(void) { return 0; }\n");
      CodeDocument doc = CodeDocument.createCodeDocument(0);
      // The chooser is told to pick /blink.c, and the returned array records the folder it was
      // shown in.
      File[] shown = TestSupport.answerChooser(new RemoteFile("/blink.c"));
      doc.doOpen();
      assertEquals(new RemoteFile("/"), shown[0]); // the user's folder on the server, not the local one
      assertEquals("int main(void) { return 0; }\n", doc.getCodeDisplay().getText());

      doc.getCodeDisplay().setText("int main(void) { return 1; }\n");
      // The saved text is read back from the user folder on disk, which proves that the save went
      // to the server's copy.
      assertTrue(doc.doSave());
      assertEquals("int main(void) { return 1; }\n", new String(Files.readAllBytes(new File(user, "blink.c").toPath())));
   }

   @Test
   public void compilesOnTheServer() throws Exception {
      write("blink.c", "int main(void) { return 0; }\n");
      write("bad.c", "int main(void) {\n  return missing;\n}\n");
      CodeDocument doc = CodeDocument.createCodeDocument(0);
      doc.openFile(new RemoteFile("/blink.c"));
      ErrorMessage result = doc.compile();
      assertEquals("Compilation successful", result.getErrorMessage());
      // The hex file is expected next to the source in the user folder.
      assertTrue(new File(user, "blink.hex").exists());
      // Index 4 is the first code byte after the four-byte record header.
      assertEquals((byte) 0x0C, doc.getCommHelper().getHex()[4]); // the reset vector's jmp

      doc.openFile(new RemoteFile("/bad.c"));
      assertEquals(ErrorMessage.COMPILER_ERROR, doc.compile().getErrorType());
      // As with a local compile, the details of the error are shown in the messages table.
      CompilerMessage error = (CompilerMessage) TestSupport.await(JTable.class).getValueAt(0, 0);
      assertEquals(CompilerMessage.ERROR, error.getType());
      assertEquals(2, error.getLine());

      // a failure on the server's side comes back as its message
      CompilerResult missing = ServerHelper.getDefaultServerHelper().compileFile("/gone.c", "C Source File (.c)", "AVR_GCC atmega168");
      assertFalse(missing.didSucceed());
      assertEquals("No such file /gone.c", missing.getMessages()[0].getMessage());
   }

   @Test
   public void readsNamesAndServerEntries() {
      assertEquals("blink.c", new RemoteFile("blink.c").getPath());
      // RemoteFile equality ignores letter case, and the matching hash codes let the two names act
      // as one key in hash-based collections.
      assertEquals(new RemoteFile("/Blink.c"), new RemoteFile("/blink.c"));
      assertEquals(new RemoteFile("/Blink.c").hashCode(), new RemoteFile("/blink.c").hashCode());
      // an entry without its optional mtime and size
      Map<String, Object> entry = new HashMap<>(Map.of("name", "blink.c", "path", "/", "read", 1, "write", 1));
      RemoteFile file = new RemoteFile(entry);
      // A missing mtime reads as 0 and a missing size as -1.
      assertEquals(0L, file.lastModified());
      assertEquals(-1L, file.length());
   }

   @Test
   public void deletesTheChosenFileNotItsCleanedName() throws Exception {
      // The two names differ only by the '+', so removing that character from the chosen name
      // would delete ab.c instead; the final assertions check that only a+b.c is gone.
      write("a+b.c", "int a;\n");
      write("ab.c", "int b;\n");
      JFileChooser chooser = ICDFileUtil.createFileChooser(null);
      // The fixed sleeps give the chooser time to list the folder and take the selection, because
      // nothing here waits for a signal that these steps are done.
      Thread.sleep(2000); // the folder is listed
      SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(new RemoteFile("/a+b.c")));
      Thread.sleep(1000);
      SwingUtilities.invokeAndWait(() -> chooser.getActionMap().get("deleteFile").actionPerformed(null)); // as Ctrl+Backspace does
      assertFalse(new File(user, "a+b.c").exists());
      assertTrue(new File(user, "ab.c").exists());
   }

   @Test
   public void answersALostServerAsAFailure() throws Exception {
      // With the server stopped, the compile gets no reply and reports this as a failed
      // CompilerResult with a message instead of throwing.
      TestSupport.stop(server);
      CompilerResult lost = ServerHelper.getDefaultServerHelper().compileFile("/blink.c", "C Source File (.c)", "AVR_GCC atmega168");
      assertFalse(lost.didSucceed());
      assertEquals("No valid reply from the server", lost.getMessages()[0].getMessage());
   }
}
