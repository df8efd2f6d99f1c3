package org.lorrotra.ui;

import javax.swing.table.AbstractTableModel;

import org.lorrotra.common.CompilerMessage;
import org.lorrotra.common.CompilerResult;

/**
 * A one-column table of the messages of a compiler result, in the result's
 * sort order; each cell holds a CompilerMessage.
 */
public class MessageTableModel extends AbstractTableModel {
  private CompilerMessage[] messages;

  public MessageTableModel(CompilerResult cr) {
    // Rows are fixed to this array. The model fires no change events.
    messages = cr.getMessages();
  }

  public int getRowCount() {
    return messages.length;
  }

  public int getColumnCount() {
    return 1;
  }

  public Object getValueAt(int row, int column) {
    return messages[row];
  }

  public Class getColumnClass(int column) {
    // Lets a renderer registered for CompilerMessage draw each cell.
    return CompilerMessage.class;
  }
}
