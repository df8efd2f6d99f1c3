package org.lorrotra.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.lorrotra.CodeDocument;
import org.lorrotra.common.CompilerMessage;
import org.lorrotra.common.CompilerResult;
import org.lorrotra.common.Debug;

/**
 * CompilerMessageDialog.java
 *
 * Non-modal dialog for displaying compiler messages in a JTable. JTable was
 * chosen for easy display and selection of messages.
 *
 */
public class CompilerMessageDialog extends JDialog {
  // Only allow one compiler message dialog to be open at a time.
  private static CompilerMessageDialog activeDialog = null;
  
  /**
   * Set a new dialog as the current active dialog.
   */
  private static void setActiveDialog(CompilerMessageDialog dialog) {
    // A null dialog leaves the current active dialog untouched.
    if(dialog != null) {
      // Hides the previous dialog so at most one message dialog is visible.
      if(activeDialog != null) {
	// Close the currently open dialog
	activeDialog.setVisible(false);
	activeDialog = null;
      }
      
      activeDialog = dialog;
    }
  }
  
  /**
   * Close the active dialog if it's open.
   */
  public static void closeActiveDialog() {
    if(activeDialog != null) {
      activeDialog.setVisible(false);
      activeDialog = null;
    }
  }
  
  private CodeDocument codeDocument = null;
  
  private JScrollPane messagePane = null;
  private JTable messageTable = null;
  
  /**
   * Non-modal, so the user can keep editing while clicking messages to jump to lines.
   */
  public CompilerMessageDialog(Frame owner, CompilerResult cr, CodeDocument cd) {
    super(owner, "Compiler Messages", false);
    
    // Create a font that's bold
    messageTable = new JTable();
    String ftname = messageTable.getFont().getName();
    int ftsize = messageTable.getFont().getSize();
    // Bold keeps the same family and size as the table's default font, so row heights measured by
    // the renderer match.
    messageTable.setFont(new Font(ftname, Font.BOLD, ftsize));
    
    JScrollPane jsp = new JScrollPane(messageTable);
    
    codeDocument = cd;
    
    MessageTableModel mtm = new MessageTableModel(cr);
    CompilerTableCellRenderer ctcr = new CompilerTableCellRenderer();
    
    messageTable.setModel(mtm);
    // The renderer is bound to CompilerMessage cells, so the table model must report that class
    // for its column.
    messageTable.setDefaultRenderer(CompilerMessage.class, ctcr);
    ListSelectionListener listener = new MessageSelectionListener(messageTable);
    messageTable.getSelectionModel().addListSelectionListener(listener);
    // No header; each row is a self-describing three-line cell.
    messageTable.setTableHeader(null);
    // Single selection lets the listener read one selected row and column.
    messageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    getContentPane().add(jsp);
    
    setSize(new Dimension(300, 306));
    
    // Register this dialog as the active CompilerMessageDialog
    setActiveDialog(this);
  }
  
  public void setVisible(boolean visible) {
    // Recentres on every show, including hiding, so a reopened dialog follows the owner window.
    setLocationRelativeTo(getOwner());              // Center the dialog box in the parent
    super.setVisible(visible);
  }
  
  
  private class MessageSelectionListener implements ListSelectionListener {
    JTable ctable = null;
    
    public MessageSelectionListener(JTable table) {
      ctable = table;
    }
    
    public void valueChanged(ListSelectionEvent e) {
      if(e == null) {
	/* Nop */
      } else
	if(!e.getValueIsAdjusting()) {
	  CompilerMessage cm =
	  (CompilerMessage) ctable.getValueAt(ctable.getSelectedRow(), ctable.getSelectedColumn());
	  // Line -1 marks a message with no position; there is nothing to highlight.
	  if(cm.getLine() == -1) return;
	  if(CompilerMessageDialog.this.codeDocument != null) {
	    Debug.printMessage(Debug.L3, "Selected " + cm);
	    CodeDisplay editor = codeDocument.getCodeDisplay();
	    String text = editor.getText();
	    
	    // Each loop pass advances one line. For "ab\ncd\n" and line 2, the second pass gives start
	    // 3 and end 5, selecting "cd".
	    int nlCount = cm.getLine();
	    int startIdx = 0;
	    int endIdx = 0;
	    int lastIdx = 0;
	    
	    /*
	     * Skip lines up until the starting offset
	     */
	    while(nlCount > 0) {
	      // The new line starts just past the previous line's newline.
	      startIdx = lastIdx;
	      lastIdx = text.indexOf("\n", lastIdx);
	      
	      // we hit the end of the string, back off by one character so the
	      // cursor is within the file.
	      if(lastIdx == -1) {
		// No further newline: the line runs to the last character of the text.
		endIdx = text.length() - 1;
	      }
	      else {
		endIdx = lastIdx;
		// Steps past the newline so the next indexOf finds the following one.
		lastIdx++;
	      }
	      nlCount--;
	    }
	    Debug.printMessage(Debug.L3, "Selected " + 
			       startIdx + " to " + endIdx);
	    // Highlight line by selecting the area of text
	    editor.select(startIdx, endIdx);
	  } 
	}
    }
  }
}
