/*
 * Checks that a chooser filtering on "C Source File (.c)" completes a typed name "music" to
 * "music.c" on approval, and that the filter rejects a plain "music" file but accepts "music.c".
 */
package org.lorrotra.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.Test;

public class ExtensionFileFilterTest {
   @Test
   public void onlyDotAndExtensionCountsAsTheExtension() throws Exception {
      File folder = Files.createTempDirectory("files").toFile();
      ExtensionFileFilter c = new ExtensionFileFilter("C Source File (.c)");
      JFileChooser chooser = ICDFileUtil.createFileChooser();
      chooser.setFileFilter(c);
      chooser.setSelectedFile(new File(folder, "music"));
      chooser.approveSelection();
      assertEquals(new File(folder, "music.c"), chooser.getSelectedFile());

      File music = new File(folder, "music");
      // The file is made on disk so that the filter is judged on a real file that lacks the
      // extension.
      music.createNewFile();
      assertFalse(c.accept(music));
      assertTrue(c.accept(new File(folder, "music.c")));
   }
}
