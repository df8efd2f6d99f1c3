package org.lorrotra.comm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JMenu;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;
import org.lorrotra.TestSupport;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.common.IntelHex;
import org.lorrotra.compiler.CricketCompiler;

public class DownloadTest {
   private static final String PORT = "/dev/ttyS80";
   private Process[] processes = new Process[0];
   private File memory;

   @After
   public void stopStandIn() throws Exception {
      TestSupport.stop(processes);
      ICDUserPreferences.getUserPreferences().setListForKey("icode.param.comm.filter", null);
   }

   /** Downloads through the chip's helper and returns the board's memory. */
   private byte[] download(int chip, String script, byte[] program, boolean choosePort) throws Exception {
      memory = File.createTempFile("board", ".mem");
      memory.delete();
      processes = TestSupport.standIn(PORT, script, memory);
      CommPortController controller = new CommPortController();
      if (choosePort) controller.getTargetMenu().getItem(0).doClick(); // else Autodetect
      assertEquals(!choosePort, controller.isAutodetectEnabled());
      CommHelper helper = controller.initCommHelperForChipset(chip);
      helper.setHex(program);
      assertTrue(helper.open());
      assertEquals(PORT, helper.getCommPortController().getSelectedPortName());
      helper.downloadProgram(null, true, new JProgressBar());
      helper.close();
      return Files.readAllBytes(memory.toPath());
   }

   private static byte[] data(int length) {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + 3);
      return data;
   }

   private static String intelHex(byte[] data) {
      StringBuilder sb = new StringBuilder();
      for (int off = 0; off < data.length; off += 16) {
         // Builds Intel HEX records of up to 16 bytes: count, 16-bit address, type 00, data, and a
         // checksum that makes the record's bytes sum to 0 mod 256. For 200 bytes, the last record
         // has n = 8 at offset 0xC0.
         int n = Math.min(16, data.length - off), sum = n + (off >> 8) + (off & 0xff);
         sb.append(String.format(":%02X%04X00", n, off));
         for (int i = off; i < off + n; i++) { sb.append(String.format("%02X", data[i])); sum += data[i]; }
         sb.append(String.format("%02X\n", -sum & 0xff));
      }
      // ":00000001FF" is the end-of-file record.
      return sb.append(":00000001FF\n").toString();
   }

   @Test
   public void downloadsToCricket() throws Exception {
      CricketCompiler compiler = new CricketCompiler();
      compiler.initialize();
      byte[] program = compiler.compileProgram("to main\n  repeat 3 [beep]\nend\n");
      byte[] mem = download(1, "cricket.py", program, false);
      // The first two program bytes form the big-endian load address, and the bytes after the
      // fourth are expected there. Bytes 2 and 3 are expected at both 0x0FF0 and 0x0FF2.
      int start = (program[0] & 0xff) << 8 | (program[1] & 0xff);
      assertArrayEquals(Arrays.copyOfRange(program, 4, program.length),
            Arrays.copyOfRange(mem, start, start + program.length - 4));
      byte[] stub = Arrays.copyOfRange(program, 2, 4);
      assertArrayEquals(stub, Arrays.copyOfRange(mem, 0x0FF0, 0x0FF2));
      assertArrayEquals(stub, Arrays.copyOfRange(mem, 0x0FF2, 0x0FF4));
   }

   @Test
   public void downloadsToAvrBootloader() throws Exception {
      byte[] program = data(200); // a full page and part of the next
      byte[] mem = download(0, "stk500.py", new IntelHex(intelHex(program)).getBytes(0), true);
      assertArrayEquals(program, Arrays.copyOfRange(mem, 0, 200));
      // The byte after the program is expected to read 0xff, so no write ran past its end.
      assertEquals((byte) 0xff, mem[200]);
   }

   @Test
   public void downloadsToPicBootloader() throws Exception {
      byte[] program = data(40);
      byte[] mem = download(2, "picboot.py", new IntelHex(intelHex(program)).getBytes(2), false);
      assertArrayEquals(program, Arrays.copyOfRange(mem, 0, 40));
      assertEquals((byte) 0xff, mem[40]);
   }

   @Test
   public void failsWithNoBoard() throws Exception {
      // Only the pseudo-terminal runs, with nothing on its other end, so the PIC helper's probe
      // gets no reply.
      processes = TestSupport.standIn(PORT, null, null);
      CommHelper helper = new CommPortController().initCommHelperForChipset(2);
      helper.setHex(new IntelHex(intelHex(data(16))).getBytes(2));
      try {
         helper.downloadProgram(null, true, new JProgressBar());
         fail("downloaded with no board");
      } catch (ErrorMessage em) {
         assertEquals("Unable to find PIC board", em.getErrorMessage());
      }
   }

   @Test
   public void interruptEndsAvrProbeOfSilentPort() throws Exception {
      processes = TestSupport.standIn(PORT, null, null);
      CommHelper helper = new CommPortController().initCommHelperForChipset(0);
      boolean[] opened = { true };
      Thread download = new Thread(() -> opened[0] = helper.open());
      download.start();
      // The probe waits a second before the interrupt and then has five seconds to end.
      Thread.sleep(1000);
      download.interrupt(); // as Download & Run's Cancel does
      download.join(5000);
      assertFalse("still probing", download.isAlive());
      assertFalse(opened[0]);
      // The values are gnu.io's 19200 baud, no flow control, 8 data bits, 1 stop bit and no
      // parity. openConnection throws if the port is still in use.
      SerialConnection again = new SerialConnection(PORT, 19200, 0, 8, 1, 0);
      again.openConnection(); // the cancelled probe let go of the port
      again.closeConnection();
   }

   @Test
   public void portFilterHidesPortsItDoesNotMatch() throws Exception {
      processes = TestSupport.standIn(PORT, null, null);
      JMenu menu = new CommPortController().getTargetMenu();
      assertEquals(PORT, menu.getItem(0).getText());
      // With the filter set to "ttyUSB", ttyS80 matches nothing, so a fresh controller's menu
      // starts with Autodetect instead.
      ICDUserPreferences.getUserPreferences().setListForKey("icode.param.comm.filter", Collections.singletonList("ttyUSB"));
      menu = new CommPortController().getTargetMenu();
      assertEquals("Autodetect", menu.getItem(0).getText());
   }
}
