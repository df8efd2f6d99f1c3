package org.lorrotra.ui.filechooser;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * The UI of RemoteFileChooser: the cross-platform chooser, browsing whichever
 * file system view the chooser was given, with the "refresh" and
 * "New Folder" actions that the chooser's key bindings name.
 */
public class RemoteFileChooserUI extends MetalFileChooserUI {
  /**
   * UIManager calls this static factory. The component must be a JFileChooser.
   */
  public static ComponentUI createUI(JComponent c) {
    return new RemoteFileChooserUI((javax.swing.JFileChooser) c);
  }

  public RemoteFileChooserUI(javax.swing.JFileChooser fc) {
    super(fc);
  }

  public void installUI(JComponent c) {
    super.installUI(c);
    // The inherited map already holds "refresh"
    SwingUtilities.getUIActionMap(c).put("New Folder", getNewFolderAction());
  }
}
