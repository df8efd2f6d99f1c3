/*
 * Runs a modeless find-and-replace dialog over the code display of one CodeDocument. Find Next
 * asks the display to find and select the search text; Replace swaps the current selection for the
 * replacement text and then finds the next match. setReplace enables the Replace button only while
 * replacement text exists, the display's selection equals the search text and replacing is active;
 * window focus, search results and document edits switch that on and off. Enter released on a
 * field or button clicks the matching button.
 */
package org.lorrotra.ui;

import java.awt.Toolkit;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.lorrotra.CodeDocument;

/*****************************************************************************
 **
 ** The dialog for searching for and replacing text in a document.
 **
 *****************************************************************************/
public
class SearchDialog extends javax.swing.JDialog implements DocumentListener {

  /**
   * The document whose code display every search and replacement acts on.
   */
  CodeDocument cd;

  /**
   * Last value passed to setReplace; key releases in the fields re-check the button with it, so
   * typing cannot enable Replace after focus was lost or a search failed.
   */
  boolean bReplaceActive = false;
  /**
   * True after Replace was pressed and false after Find Next, so regaining window focus returns
   * the user to the button they were using.
   */
  boolean bDidReplace = false;

  /*****************************************************************************
   **
   ** C O N S T R U C T O R S
   **
   *****************************************************************************/
  public
  SearchDialog(CodeDocument document, java.awt.Frame frame) {
    // Modeless, so the code can still be edited while the dialog is open.
    super(frame, false);
    cd = document;
    initComponents();
  }


  /*****************************************************************************
   **
   ** M E T H O D S
   **
   *****************************************************************************/
  private void
  initComponents()
  {//GEN-BEGIN:initComponents
    jtFind = new javax.swing.JTextField();
    jLabel1 = new javax.swing.JLabel();
    jtReplace = new javax.swing.JTextField();
    jLabel2 = new javax.swing.JLabel();
    jbFindNext = new javax.swing.JButton();
    jbReplace = new javax.swing.JButton();
    jbCancel = new javax.swing.JButton();

    setTitle("Find and Replace");
    // Focus events turn replacing on and off, since the selection in the code can change while
    // another window has focus.
    addWindowFocusListener(new java.awt.event.WindowFocusListener()
    {
      public void windowGainedFocus(java.awt.event.WindowEvent evt)
      {
        formWindowGainedFocus(evt);
      }

      public void windowLostFocus(java.awt.event.WindowEvent evt)
      {
        formWindowLostFocus(evt);
      }
    });

    jtFind.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        jtFindKeyReleased(evt);
      }
    });

    jLabel1.setText("Find:");

    jtReplace.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        jtReplaceKeyReleased(evt);
      }
    });

    jLabel2.setText("Replace:");

    jbFindNext.setText("Find Next");
    jbFindNext.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jbFindNextActionPerformed(evt);
      }
    });

    jbFindNext.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        jbFindNextKeyReleased(evt);
      }
    });

    jbReplace.setText("Replace");
    // Replace starts disabled until a search selects matching text.
    jbReplace.setEnabled(false);
    jbReplace.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jbReplaceActionPerformed(evt);
      }
    });

    jbReplace.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        jbReplaceKeyReleased(evt);
      }
    });

    jbCancel.setText("Cancel");
    jbCancel.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jbCancelActionPerformed(evt);
      }
    });

    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    // Labels form one column; after a 4-pixel gap the 269-pixel fields stack over a row of the
    // three buttons.
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jLabel1)
          .add(jLabel2))
        .add(4, 4, 4)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .add(jbFindNext)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jbReplace)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jbCancel))
          .add(jtReplace, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 269, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jtFind, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 269, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // The find row, the replace row, a stretchable gap of at least 19 pixels and the button row
    // stack from top to bottom.
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jtFind, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jLabel1))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel2)
          .add(jtReplace, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 19, Short.MAX_VALUE)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jbFindNext)
          .add(jbReplace)
          .add(jbCancel))
        .addContainerGap())
    );
    pack();
  }
  //GEN-END:initComponents


  private void
  jbReplaceKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jbReplaceKeyReleased
    // Key char '\n' is Enter, so Enter on the focused button acts like a click.
    if(evt.getKeyChar() == '\n')
    {
      jbReplace.doClick();
    }
  }//GEN-LAST:event_jbReplaceKeyReleased


  private void
  jbFindNextKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jbFindNextKeyReleased
    if(evt.getKeyChar() == '\n')
    {
      jbFindNext.doClick();
    }
  }//GEN-LAST:event_jbFindNextKeyReleased


  private void
  jtReplaceKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jtReplaceKeyReleased
    // Enter replaces; any other key may have changed the replacement text, so the button state is
    // re-checked with the current active flag.
    if(evt.getKeyChar() == '\n')
    {
      jbReplace.doClick();
    }
    else
    {
      setReplace(bReplaceActive);
    }
    // Runs after the click, whose handler asks for focus on the Replace button, so typing can
    // continue in the field.
    jtReplace.requestFocusInWindow();
  }//GEN-LAST:event_jtReplaceKeyReleased


  private void
  jtFindKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jtFindKeyReleased
    // Enter searches; other keys re-check the button because the search text may no longer match
    // the selection.
    if(evt.getKeyChar() == '\n')
    {
      jbFindNext.doClick();
    }
    else
    {
      setReplace(bReplaceActive);
    }
  }//GEN-LAST:event_jtFindKeyReleased


  private void
  formWindowGainedFocus(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowGainedFocus
    // Re-checks against the current selection, which may have changed while the dialog was in the
    // background.
    setReplace(true);

    if(bDidReplace)
    {
      jbReplace.requestFocusInWindow();
    }
    else
    {
      jtFind.requestFocusInWindow();
    }
  }//GEN-LAST:event_formWindowGainedFocus


  private void
  formWindowLostFocus(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowLostFocus
    setReplace(false);
  }//GEN-LAST:event_formWindowLostFocus


  private void
  jbReplaceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbReplaceActionPerformed
    String sReplace = jtReplace.getText();

    // An empty replacement only beeps and leaves the text unchanged; bDidReplace is still set
    // below.
    if(sReplace.length() > 0)
    {
      CodeDisplay codeDisp = cd.getCodeDisplay();
      // Replaces whatever is selected, then searches from the caret, which now follows the
      // inserted text. Example: find "a", replace "b" in "a a": selection 0..1 becomes "b a" and
      // the search selects the "a" at index 2.
      codeDisp.replace(jtReplace.getText());
      boolean found = codeDisp.find(jtFind.getText());

      if(!found)
      {
        Toolkit.getDefaultToolkit().beep();
      }

      // Replace stays enabled only if another match is now selected.
      setReplace(found);
      jbReplace.requestFocusInWindow();
    }
    else
    {
      Toolkit.getDefaultToolkit().beep();
    }

    bDidReplace = true;
  }//GEN-LAST:event_jbReplaceActionPerformed


  private void
  jbFindNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbFindNextActionPerformed
    // With the text display the search starts at the caret and wraps to the start, returning false
    // only when the text is absent.
    boolean found = cd.getCodeDisplay().find(jtFind.getText());

    if(!found)
    {
      Toolkit.getDefaultToolkit().beep();
    }

    setReplace(found);
    // Focus on the button lets Enter repeat the search.
    jbFindNext.requestFocusInWindow();
    bDidReplace = false;
  }//GEN-LAST:event_jbFindNextActionPerformed


  private void
  jbCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbCancelActionPerformed
    // Hides without disposing, so the same dialog, with its field contents, can be shown again.
    setVisible(false);
  }//GEN-LAST:event_jbCancelActionPerformed


  /**
   * @param args the command line arguments
   */
  public static void
  main(String args[]) {
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JButton jbCancel;
  private javax.swing.JButton jbFindNext;
  private javax.swing.JButton jbReplace;
  private javax.swing.JTextField jtFind;
  private javax.swing.JTextField jtReplace;
  // End of variables declaration//GEN-END:variables


  private boolean
  setReplace(boolean bOn) {
    // Example: with replacement "x", search "foo" and selection "foo", setReplace(true) enables
    // Replace; an empty replacement, another selection or false disables it. The argument is
    // stored and returned unchanged.
    bReplaceActive = bOn;
    if(!((jtReplace.getText().length() > 0)
        && jtFind.getText().equals(cd.getCodeDisplay().getSelection())
        && bOn))
    {
      jbReplace.setEnabled(false);
    }
    else
    {
      jbReplace.setEnabled(bOn);
    }
    return bOn;
  }


  @Override
  public void
  insertUpdate(DocumentEvent de) {
    // Inserts and removals are handled like attribute changes.
    changedUpdate(de);
  }


  @Override
  public void
  removeUpdate(DocumentEvent de) {
    changedUpdate(de);
  }


  @Override
  public void
  changedUpdate(DocumentEvent de) {
    // Any edit may invalidate the selected match, so Replace stays disabled until a search or a
    // focus gain re-checks it.
    setReplace(false);
  }
}
