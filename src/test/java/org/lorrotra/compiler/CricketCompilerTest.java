package org.lorrotra.compiler;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.lorrotra.common.ErrorMessage;

public class CricketCompilerTest {
   private static byte[] compile(String source) throws ErrorMessage {
      CricketCompiler compiler = new CricketCompiler();
      // The compiler must initialize before it compiles.
      assertTrue(compiler.initialize());
      return compiler.compileProgram(source);
   }

   /**
    * The ErrorMessage thrown here must report failure, not success.
    */
   private static String failure(String source) {
      try {
         compile(source);
      } catch (ErrorMessage em) {
         assertFalse(em.isSuccess());
         return em.getErrorMessage();
      }
      // This is outside the try, so a source that compiles fails the test instead of being caught.
      throw new AssertionError("compiled: " + source);
   }

   private static byte[] bytes(int... values) {
      byte[] b = new byte[values.length];
      // Only the low byte of each value is kept, so 0xff and -1 give the same byte.
      for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
      return b;
   }

   @Test
   public void compilesProceduresAfterArraysAndLibrary() throws Exception {
      byte[] code = compile("global [count]\narray [samples 4]\n; a comment\nto main\n  setcount -1\n"
            + "  twice 300\nend\nto twice :n\n  repeat 2 [wait :n]\nend\n");
      // The code begins at 0x08, after the 4-word array. Main is at 0x08 + 23 = 0x1f, twice at
      // 0x1f + 13 = 0x2c, and the stub at 0x2c + 11 = 0x37. The word 300 is 0x012c, stored as
      // 0x01, 0x2c.
      int lib = 23; // the library's abs procedure, compiled first
      // code starts after the 4-word array at 0x08; the main stub follows the procedures at 0x37
      assertArrayEquals(bytes(0x00, 0x08, 0x00, 0x37), Arrays.copyOfRange(code, 0, 4));
      // main at 0x1f: no inputs, set global 0 to the word -1, call twice (0x2c) with the word 300, stop
      assertArrayEquals(bytes(0x00, 0x01, 0x00, 0x02, 0xff, 0xff, 0x23, 0x02, 0x01, 0x2c, 0x80, 0x2c, 0x07),
            Arrays.copyOfRange(code, 4 + lib, 4 + lib + 13));
      // twice: one input, repeat the byte 2 times [wait with input 0], stop
      assertArrayEquals(bytes(0x01, 0x01, 0x02, 0x03, 0x04, 0x06, 0x00, 0x10, 0x04, 0x09, 0x07),
            Arrays.copyOfRange(code, 4 + lib + 13, 4 + lib + 24));
      // the stub calls main and ends
      assertArrayEquals(bytes(0x80, 0x1f, 0x00), Arrays.copyOfRange(code, 4 + lib + 24, code.length));
   }

   @Test
   public void selfCallAtTheEndOfAProcedureIsATailCall() throws Exception {
      byte[] code = compile("to main\n  again\nend\nto again\n  beep\n  again\nend\n");
      // With no globals or arrays the code begins at 0, so main is at 0 + 23 = 0x17. Main is 4
      // bytes long, which puts again at 0x1b.
      int lib = 23;
      // main at 0x17 calls again (0x1b); again beeps and jumps to itself instead of calling itself
      assertArrayEquals(bytes(0x00, 0x80, 0x1b, 0x07, 0x00, 0x0c, 0xc0, 0x1b, 0x07), Arrays.copyOfRange(code, 4 + lib, 4 + lib + 9));
   }

   @Test
   public void reportsProgramErrors() {
      // Unknown names are reported in upper case.
      assertTrue(failure("to main\n  frobnicate\nend\n").contains("FROBNICATE"));
      assertTrue(failure("to main\n  repeat 2 [beep\nend\n").contains("bracket"));
      assertTrue(failure("to main\nend\nto main\nend\n").contains("more than one"));
   }
}
