package org.lorrotra.ui.table;

import static org.junit.Assert.*;

import org.junit.Test;
import org.lorrotra.common.ICDUserPreferences;

public class ICDUserPreferenceTableModelTest {
   @Test
   public void showsEachPreferenceWithItsValue() {
      ICDUserPreferences prefs = ICDUserPreferences.getUserPreferences();
      prefs.setStringForKey("icode.param.server.local_path", "/tmp/Code");
      prefs.setBooleanForKey("icode.server.remote", false);
      ICDUserPreferenceTableModel model = new ICDUserPreferenceTableModel();
      assertEquals(2, model.getRowCount());
      assertEquals("icode.param.server.local_path", model.getValueAt(0, 0));
      assertEquals("/tmp/Code", model.getValueAt(0, 1));
      assertEquals("icode.server.remote", model.getValueAt(1, 0));
      assertEquals(Boolean.FALSE, model.getValueAt(1, 1));
   }
}
