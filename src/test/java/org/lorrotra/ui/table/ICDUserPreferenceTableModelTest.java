/*
 * Checks that ICDUserPreferenceTableModel shows one row per preference, with the key in column 0
 * and the value in column 1, keeping booleans as Boolean. It also checks that the options dialog's
 * table, read through its private preferenceTable field by reflection, is as tall as all its rows,
 * so the scroll pane around it can scroll through them.
 */
package org.lorrotra.ui.table;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.swing.JTable;

import org.junit.Test;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.ui.ICDAdvancedOptionsDialog;

public class ICDUserPreferenceTableModelTest {
   @Test
   public void showsEachPreferenceWithItsValue() {
      ICDUserPreferences prefs = ICDUserPreferences.getUserPreferences();
      prefs.setStringForKey("icode.param.server.local_path", "/tmp/Code");
      prefs.setBooleanForKey("icode.server.remote", false);
      ICDUserPreferenceTableModel model = new ICDUserPreferenceTableModel();
      // The expected count and row order assume that only these two keys are stored when this test
      // runs.
      assertEquals(2, model.getRowCount());
      assertEquals("icode.param.server.local_path", model.getValueAt(0, 0));
      assertEquals("/tmp/Code", model.getValueAt(0, 1));
      assertEquals("icode.server.remote", model.getValueAt(1, 0));
      assertEquals(Boolean.FALSE, model.getValueAt(1, 1));
   }

   @Test
   public void optionsDialogTableHoldsEveryRowToScroll() throws Exception {
      for (int i = 0; i < 40; i++) ICDUserPreferences.getUserPreferences().setStringForKey("key" + i, "value");
      ICDAdvancedOptionsDialog dialog = new ICDAdvancedOptionsDialog(null, false);
      Field f = ICDAdvancedOptionsDialog.class.getDeclaredField("preferenceTable");
      f.setAccessible(true);
      JTable table = (JTable) f.get(dialog);
      assertTrue(table.getRowCount() >= 40);
      // The preferred height must equal the row count times the row height; for example, 40 rows
      // of 16 pixels give 640.
      assertEquals(table.getRowCount() * table.getRowHeight(), table.getPreferredSize().height);
   }
}
