package org.lorrotra.comm;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.lorrotra.CodeDocument;
import org.lorrotra.TestSupport;
import org.lorrotra.ui.CricketDUWizardDialog;

public class CricketDataUploaderTest {
   private Process[] processes = new Process[0];

   @After
   public void stopStandIn() throws Exception {
      TestSupport.stop(processes);
   }

   /**
    * Reads a private field of the wizard by reflection, so the test can drive the wizard's
    * controls as a user would.
    */
   private static Object field(Object dialog, String name) throws Exception {
      Field f = CricketDUWizardDialog.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(dialog);
   }

   /** Fills the wizard as a user would: two sources, five points, a delay of 5 tenths. */
   private static void answerWizard() {
      new Thread(() -> {
         try {
            CricketDUWizardDialog wizard = TestSupport.await(CricketDUWizardDialog.class);
            SwingUtilities.invokeAndWait(() -> {
               try {
                  JTextField entry = (JTextField) field(wizard, "jtfDataSourceEntry");
                  entry.setText("light");
                  // postActionEvent fires the field's action as Enter would, so "light" and "temp"
                  // go in as two separate sources.
                  entry.postActionEvent();
                  entry.setText("temp");
                  entry.postActionEvent();
                  JTextField points = (JTextField) field(wizard, "jtfPointCount");
                  points.setText("5");
                  points.postActionEvent();
                  ((JTextField) field(wizard, "jtfTimeDelay")).setText("5");
                  ((JButton) field(wizard, "jbDataUpload")).doClick();
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            });
         } catch (Exception e) { }
      }).start();
   }

   @Test
   public void uploadsPointsIntoCsvAndOpensIt() throws Exception {
      File memory = File.createTempFile("cricket", ".mem");
      byte[] image = new byte[65536];
      // Ten bytes from 0x0500 alternate between the two sources: even i gives 10, 11, 12 and so
      // on, odd i gives 200, 201 and so on; for example, i = 3 stores 201.
      for (int i = 0; i < 10; i++) image[0x0500 + i] = (byte) (i % 2 == 0 ? 10 + i / 2 : 200 + i / 2);
      Files.write(memory.toPath(), image);
      processes = TestSupport.standIn("/dev/ttyS80", "cricket.py", memory);

      CodeDocument.setCommPortController(new CommPortController());
      CodeDocument doc = CodeDocument.createCodeDocument(1);
      File csv = new File(Files.createTempDirectory("data").toFile(), "points.csv");
      answerWizard();
      TestSupport.answerChooser(csv);
      assertTrue(doc.uploadData().isSuccess());

      // Each data row pairs one byte of each source, from 10 and 200 at 0x0500 and 0x0501 up to 14
      // and 204.
      String expected = "2,500\n\"light\",\"temp\"\n10,200\n11,201\n12,202\n13,203\n14,204\n";
      assertEquals(expected, new String(Files.readAllBytes(csv.toPath())));
      assertEquals(expected, doc.getCodeDisplay().getText());
      assertEquals("points.csv", doc.getFilename());
   }
}
