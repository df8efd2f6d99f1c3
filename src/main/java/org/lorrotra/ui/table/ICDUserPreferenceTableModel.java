/*
 * Shows the user preferences as a two-column table of key and value. The key list is copied and
 * sorted once, when the model is built, while values are looked up on each call. A changed value
 * therefore shows on the next repaint, but a key added later gets no row.
 */
package org.lorrotra.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.lorrotra.common.ICDUserPreferences;

/**
 * Rows are the keys the user preferences held when this model was built, sorted ignoring case,
 * each with its current value.
 */
public class ICDUserPreferenceTableModel extends AbstractTableModel {
   private List preferenceKeyList = null;

   public ICDUserPreferenceTableModel() {
      preferenceKeyList = new ArrayList(ICDUserPreferences.getUserPreferences().keySet());
      Collections.sort(preferenceKeyList,String.CASE_INSENSITIVE_ORDER);
   }

   public int getRowCount() {
      return preferenceKeyList.size();
   }

   public int getColumnCount() {
      return 2;
   }

   public Object getValueAt(int row,int column) {
      switch (column) {
         case 0:
            return preferenceKeyList.get(row);
         case 1:
            // The value is fetched live by the key's string form, and a key removed since
            // construction still keeps its row.
            return ICDUserPreferences.getUserPreferences().getObjectForKey(preferenceKeyList.get(row).toString());
         default:
            return null;
      }
   }

   public String getColumnName(int column) {
      switch (column) {
         case 0:
            return "Key";
         case 1:
            return "Value";
         default:
            return super.getColumnName(column);
      }
   }
}
