/*
 * Extends the Swing file chooser with keyboard shortcuts, a custom UI class and extra checks at
 * approval. On approval the name is sanitized when the view is a RemoteFileSystemView, a directory
 * is entered instead of returned, the active ExtensionFileFilter's extension is added to a new
 * file, and a save dialog asks before replacing an existing file. The delete shortcut acts on the
 * raw selection, and directory changes and selections go to the debug log.
 */
package org.lorrotra.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import org.lorrotra.common.Debug;
import org.lorrotra.io.ExtensionFileFilter;
import org.lorrotra.io.ICDFileUtil;
import org.lorrotra.io.RemoteFileSystemView;

public
class RemoteFileChooser extends JFileChooser {
  /**
   * Action-map key that the shift-modified menu-shortcut N key is bound to in initShortcuts.
   */
  private static String ACTION_NEW_FOLDER = "New Folder";

  /**
   * Action-map key bound to the menu-shortcut R key; Swing looks the action up under this name
   * when the key is pressed.
   */
  private static String ACTION_REFRESH = "refresh";


  /**
   * Deletes the chooser's selected file when the menu-shortcut Backspace key is pressed.
   */
  private
  class DeleteAction extends AbstractAction {
    private final JFileChooser chooser;

		public
    DeleteAction(JFileChooser fileChooser) {
      super("Delete");
      chooser = fileChooser;
    }

		public void
    actionPerformed(ActionEvent event) {
      // The raw selection is deleted, not its sanitized name.
      File file = chooser.getSelectedFile();
      // With nothing selected, or a file that is not on disk, the key press does nothing.
      if ((file != null) && file.exists()) {
        file.delete();
        // Rescanning drops the deleted entry from the list, and clearing the selection keeps the
        // chooser from returning the deleted file.
        chooser.rescanCurrentDirectory();
        chooser.setSelectedFile(null);
      }
    }
  }


  /**
   * Logs changes of the current directory; "directoryChanged" is the property name JFileChooser
   * fires for them.
   */
  private
  class DirectoryChangeListener implements PropertyChangeListener {

		public void
    propertyChange(PropertyChangeEvent event) {
      if (event.getPropertyName().equals("directoryChanged"))
      {
        Debug.printMessage(Debug.L3, "Directory changed to '" 
            + event.getNewValue() + "' from '" 
            + event.getOldValue() + '\'');
      }

    }
	}


  /***************************************************************************
   **
   ** C O N S T R U C T O R S
   **
   ***************************************************************************/
  public
  RemoteFileChooser() {
    super();
    initShortcuts();
  }


  public
  RemoteFileChooser(FileSystemView fsView) {
    super(fsView);
    initShortcuts();
  }


  /**
   * Binds shortcuts that fire while focus is anywhere inside the chooser, adds the directory
   * logger and installs the custom UI; each constructor calls it once.
   */
  private void
  initShortcuts() {
    KeyStroke stroke;
  
    // Shortcut keys
    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                                     Toolkit.getDefaultToolkit().
                                     getMenuShortcutKeyMask());
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(stroke, "deleteFile");
    getActionMap().put("deleteFile", new DeleteAction(this));
  
    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                     Toolkit.getDefaultToolkit().
                                     getMenuShortcutKeyMask());
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
        put(stroke, ACTION_REFRESH);
  
    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_N,
                                     Toolkit.getDefaultToolkit().
                                     getMenuShortcutKeyMask() | InputEvent.
                                     SHIFT_MASK);
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
        put(stroke, ACTION_NEW_FOLDER);
  
    addPropertyChangeListener(new DirectoryChangeListener());
    // The UIManager entry is global, so file choosers created later also get this UI class;
    // updateUI is needed because the superclass constructor already installed the default UI.
    UIManager.put("FileChooserUI", "org.lorrotra.ui.filechooser.RemoteFileChooserUI");
    updateUI();
  }


  /**
   * Open dialogs accept any non-directory, even one that does not exist, while a save dialog asks
   * before replacing an existing file.
   */
  private boolean
  validateFile(File file) {
    if (file.isDirectory()) 
    {
      return false;
    }

    if (getDialogType() == SAVE_DIALOG)
    {
      if (file.exists()){
        int result = JOptionPane.showConfirmDialog(this, 
            "The file '" + file.getName()
            + "' already exists. Do you want to replace it?", 
            null, 
            JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes approves; No or closing the confirmation returns false and leaves
        // the chooser open.
        switch (result){
          case JOptionPane.YES_OPTION:
            return true;
          default:
            return false;
        }
      }
    }

    return true;
  }


  /**
   * Existing files and filters other than ExtensionFileFilter leave the file unchanged.
   */
  private File
  fixExtension(File file) {
    FileFilter filter = getFileFilter();
    if ((file != null) && !file.exists() && (filter instanceof ExtensionFileFilter))
    {
      String ext = ((ExtensionFileFilter) filter).getExtension();
      String fileName = file.getName();
      // For example "data" with extension "txt" becomes "data.txt", and "datatxt" "datatxt.txt".
      if (!fileName.endsWith(".".concat(ext)))
      {
        File parentFile = file.getParentFile();
        fileName = fileName + '.' + ext;
        return getFileSystemView().createFileObject(parentFile, fileName);
      }
    }
    return file;
  }


  /**
   * @param file The file specified by the user.
   * @return The file, with characters other than letters, digits, '-', '_',
   *         '.' and spaces removed from its name (and from its parent path,
   *         which also keeps '/').
   */
  private File
  sanitizeName(File file) {
    if (file == null)
    {
      return file;
    }
    // Local files are returned as selected. Example: parent "/srv/a:b" and name "my file!.txt"
    // give "/srv/ab" and "my file.txt", joined by the separator ICDFileUtil returns for the file.
    if (getFileSystemView() instanceof RemoteFileSystemView)
    {
      String parent = file.getParent();
      parent = parent.replaceAll("[^/\\-_.0-9a-zA-Z ]", "");
      String fileName = file.getName();
      fileName = fileName.replaceAll("[^\\-_.0-9a-zA-Z ]", "");
      Debug.printMessage(Debug.L3, "Parent is: '" + parent + "'");
      Debug.printMessage(Debug.L3, "File name is: '" + fileName + "'");
      return getFileSystemView().createFileObject(parent + ICDFileUtil.getSeparator(file) + fileName);
    }
    else
    {
      return file;
    }
  }


  /***************************************************************************
   **
   ** M E T H O D S
   **
   ***************************************************************************/

  public void
  approveSelection() {
    // The name is cleaned when it is approved, so the chooser's list and actions work on the raw
    // selection.
    File file = sanitizeName(getSelectedFile());
    // A directory, such as one typed into the name field, is entered instead of approved, and the
    // chooser stays open.
    if (file.isDirectory())
    {
      setCurrentDirectory(file);
      setSelectedFile(null);
      return;
    }
    // The extension is added before validation so the overwrite check sees the name that will
    // actually be used.
    file = fixExtension(file);
    // Storing the final file lets callers of getSelectedFile after approval get the sanitized name
    // with its extension; it is stored even if validation then refuses it.
    setSelectedFile(file);
    if (validateFile(file))
    {
      super.approveSelection();
    }
  }


  public File
  getSelectedFile() {
    // The raw selection, or after approveSelection the sanitized name it stored; the super value
    // may be null.
    File file = super.getSelectedFile();
    
    Debug.printMessage(Debug.L3, "Selected name: " + file);
    return file;
  }


  public boolean
  isTraversable(File f) {
    return super.isTraversable(f);
  }
  

  public void
  setCurrentDirectory(File dir) {
    // The new directory is read back because the superclass may store a different one than passed,
    // such as the default directory for null.
    File oldDir = getCurrentDirectory();
    super.setCurrentDirectory(dir);
    Debug.printMessage(Debug.L3, "Changed directory from '" 
        + oldDir + "' to '" 
        + getCurrentDirectory() + '\'');
  }
}
