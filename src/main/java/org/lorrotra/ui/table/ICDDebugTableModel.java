/*
 * Shows the keys from Debug.keySet() as a two-column Swing table of key and debug level, where
 * only the level column can be edited. The key list is copied and sorted once in the constructor,
 * so keys added to Debug later never appear as rows. Levels are read from Debug on every
 * getValueAt call and written back to Debug through setValueAt.
 */
package org.lorrotra.ui.table;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.lorrotra.common.Debug;

public class ICDDebugTableModel extends AbstractTableModel {
   private List debugKeyList = null;

   public ICDDebugTableModel() {
      // Copying into a list gives each row a fixed index; the case-insensitive sort below casts
      // each key to String, so a non-String key would throw.
      debugKeyList = new ArrayList(Debug.keySet());

      Collections.sort(debugKeyList,String.CASE_INSENSITIVE_ORDER);
   }

   public int getRowCount() {
      return debugKeyList.size();
   }

   public int getColumnCount() {
      return 2;
   }

   public Object getValueAt(int row,int column) {
      switch (column) {
         case 0:
            return debugKeyList.get(row);
         case 1:
            // The level is looked up fresh on each call, so a level changed elsewhere in Debug
            // shows the next time the table reads this cell.
            return Debug.levelToName(Debug.getLevelForClasspath(debugKeyList.get(row).toString()));
         default:
            return null;
      }
   }

   public String getColumnName(int column) {
      switch (column) {
         case 0:
            return "Key";
         case 1:
            return "Debug Level";
         default:
            return super.getColumnName(column);
      }
   }

   public Class getColumnClass(int column) {
      switch (column) {
         case 0:
         case 1:
            // Both columns report String.
            return String.class;
         default:
            return super.getColumnClass(column);
      }
   }

   public boolean isCellEditable(int row,int col) {
      switch (col) {
         case 0:
            return false;
         case 1:
            return true;
         default:
            return false;
      }
   }

   public void setValueAt(Object aObj,int row,int column) {
      if (column == 1) {
         // DebugLevel uppercases the input and adds a leading "L" if it is missing, so typing "l2"
         // or "2" both become "L2" before the lookup.
         DebugLevel levelName = new DebugLevel(aObj.toString());


         // A name that Debug cannot map returns -1; that case only beeps and leaves the stored
         // level unchanged.
         if (Debug.nameToLevel(levelName.toString()) == -1) {
            Toolkit.getDefaultToolkit().beep();
         } else {
            Debug.printMessage(Debug.L3,"Setting \""+debugKeyList.get(row).toString()+"\" to "+
                  "\""+Debug.nameToLevel(levelName.toString())+"\"");
            Debug.setDebugLevelForClasspath(debugKeyList.get(row).toString(),Debug.nameToLevel(levelName.toString()));
         }
      }
   }

   private class DebugLevel {
      String levelString = null;
      int levelInteger = -1;

      public DebugLevel(String alevel) {
         alevel = alevel.toUpperCase();
         if (!alevel.startsWith("L")) {
            alevel = "L" + alevel;
         }

         levelString = alevel;
         levelInteger = Debug.nameToLevel(alevel);
      }

      public DebugLevel(int alevel) {
         levelInteger = alevel;
         levelString = Debug.levelToName(alevel);
      }

      public String toString() {
         return levelString;
      }
   }
}
