/*
 * Base class for SwingWorker tasks that report progress through a JProgressBar, which can be
 * passed in or replaced later with setProgressBar.
 */
package org.lorrotra.ui.worker;

import javax.swing.JProgressBar;

public abstract class ProgressWorker extends SwingWorker {
   JProgressBar workerBar;

   public ProgressWorker(JProgressBar jpb) {
      this.workerBar = jpb;
   }

   public void setProgressBar(JProgressBar jpb) {
      workerBar = jpb;
   }

   public JProgressBar getProgressBar() {
      return workerBar;
   }
}
