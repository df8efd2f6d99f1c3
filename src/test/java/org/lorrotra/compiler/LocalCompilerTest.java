/*
 * Compiles small C sources in a fresh temporary folder that holds a copy of Code/Makefile and that
 * the local_path preference names, then checks the returned code bytes and the first row of the
 * messages dialog. The setup method runs before each test, so every test starts with its own
 * folder and Makefile. failure() turns a thrown ErrorMessage into its text and shownMessage()
 * reads the dialog, which is how the tests see both the short result and the detailed compiler
 * message.
 */
package org.lorrotra.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;
import org.lorrotra.TestSupport;
import org.lorrotra.common.CompilerMessage;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ICDUserPreferences;

public class LocalCompilerTest {
   private File folder;

   @Before
   public void makeCompilationFolder() throws Exception {
      // A new folder for each test keeps the sources and build output of one test from reaching
      // the next.
      folder = Files.createTempDirectory("Code").toFile();
      Files.copy(Paths.get("Code/Makefile"), new File(folder, "Makefile").toPath());
      // The compilers take their compile directory from this preference, and the check at the end
      // of the first test rejects a file that lies outside it.
      ICDUserPreferences.getUserPreferences().setStringForKey("icode.param.server.local_path", folder.getPath());
   }

   private File source(String name, String text) throws Exception {
      File file = new File(folder, name);
      Files.write(file.toPath(), text.getBytes());
      return file;
   }

   /** The first message of the messages dialog that the compile showed. */
   private static CompilerMessage shownMessage() throws Exception {
      // The cast expects cell (0, 0) of the table found by TestSupport.await to hold a
      // CompilerMessage.
      JTable table = TestSupport.await(JTable.class);
      return (CompilerMessage) table.getValueAt(0, 0);
   }

   /**
    * A compile that returns normally raises an AssertionError naming the file, so a test cannot
    * pass when the source compiled.
    */
   private static String failure(Compiler compiler, File file) {
      try {
         compiler.compileProgram(file);
      } catch (ErrorMessage em) {
         return em.getErrorMessage();
      }
      throw new AssertionError("compiled " + file);
   }

   @Test
   public void compilesAvrProgramsWithMake() throws Exception {
      Compiler avr = new LocalAVRCompiler();
      byte[] code = avr.compileProgram(source("blink.c",
            "#include <avr/io.h>\nint main(void) {\n  int unused;\n  DDRB = 0xff;\n  for (;;) PORTB ^= 0xff;\n}\n"));
      // one page record at address 0 that starts with the reset vector's jmp
      assertEquals(0, code[0] | code[1]);
      assertEquals((byte) 0x0C, code[4]);
      assertEquals((byte) 0x94, code[5]);
      CompilerMessage warning = shownMessage();
      assertEquals(CompilerMessage.WARNING, warning.getType());
      assertEquals(3, warning.getLine());

      assertEquals("Compilation failed", failure(avr, source("bad.c", "int main(void) {\n  return missing;\n}\n")));
      CompilerMessage error = shownMessage();
      assertEquals(CompilerMessage.ERROR, error.getType());
      assertEquals("bad.c", error.getSource());
      assertEquals(2, error.getLine());

      // The file is created in the system temporary directory, outside the test's own folder.
      File outside = Files.createTempFile("elsewhere", ".c").toFile();
      assertEquals("Can only compile files in the compilation directory.", failure(avr, outside));
   }

   /**
    * The timeout makes a build that never ends fail after 60 seconds instead of hanging the run.
    */
   @Test(timeout = 60000)
   public void avrBuildThatPrintsMuchOutputEnds() throws Exception {
      // The replaced Makefile prints 300000 characters to standard output, then one line in
      // file:line:column: error: form to standard error, and exits with status 1.
      Files.write(new File(folder, "Makefile").toPath(), ("all:\n\t@head -c 300000 /dev/zero | tr '\\0' x\n"
            + "\t@echo 'loud.c:1:1: error: stopped' >&2; exit 1\n").getBytes());
      assertEquals("Compilation failed", failure(new LocalAVRCompiler(), source("loud.c", "int main(void) { return 0; }\n")));
      // Only the text after "error: " is expected as the message.
      assertEquals("stopped", shownMessage().getMessage());
   }

   @Test
   public void compilesPicProgramsWithPiclStandIn() throws Exception {
      Compiler pic = new LocalPICCompiler();
      byte[] code = pic.compileProgram(source("main.c", "int main(void) {\n  return 0;\n}\n"));
      // address 0, 16 bytes, then the first source byte as a RETLW word
      assertArrayEquals(new byte[] {0, 0, 0, 0, 16, 'i', 0x34}, java.util.Arrays.copyOf(code, 7));

      assertEquals("Compilation failed", failure(pic, source("bad.c", "int main(void) {\n  if (1 {\n  }\n}\n")));
      CompilerMessage error = shownMessage();
      assertEquals(CompilerMessage.ERROR, error.getType());
      assertEquals(2, error.getLine());
   }
}
