package org.lorrotra.ui;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Provide an interface to an abstract code entry widget/edit panel. This
 * class does, however, track undoable actions (insertions and deletions) so
 * they can be undone.
 */
public abstract class CodeDisplay extends JPanel implements UndoableEditListener {
  /**
   * One undo history per display; setText clears it, so undo never steps back across a wholesale
   * text replacement.
   */
  private UndoManager undo = new UndoManager();
  public static int DEFAULT_IDX = 0;
  private String[] exts;
  
  /**
   * The extension array is kept as given and returned as-is by getSupportedFileExtensions.
   */
  CodeDisplay(String[] exts) {
    this.exts = exts;
  }
  
  
  /**
   * Registered as the document's undo listener; every edit passes through here before it can be
   * undone.
   */
  public void undoableEditHappened(UndoableEditEvent evt) {
    UndoableEdit ed = evt.getEdit();
    
    // exclude style changes from the undo list
    if(!ed.getPresentationName().equals("style change")) {
      // Style edits are left out so undo only walks back insertions and deletions, not
      // highlighting.
      undo.addEdit(ed);
    }
  }
  

  public abstract String getText();
  public void setText(String text) {
    // Subclasses replacing the text must call this; otherwise earlier edits could be undone
    // against the new text.
    undo.discardAllEdits();
  }
  
  public abstract String getSelection();
  
  public abstract Action[] getActions();
  

  public abstract void select(int start, int end);
  
  
  public abstract void addDocumentListener(DocumentListener l);
  
  
  /**
   * Find the first occurrence of the string 's' and highlight it. Subsequent
   * invocations to this routine will continue the search from the last previous
   * location that a match was found at (or until no more are found).
   *
   * @param s The string to search for.
   * @returns True if found.
   */
  public abstract boolean find(String s);
  
  
  /**
   * Replace an instance of selected text.
   */
  public abstract void replace(String with);
  
  
  public UndoManager getUndoManager() {
    return undo;
  }
  
  public String[] getSupportedFileExtensions() {
    return exts;
  }
}
