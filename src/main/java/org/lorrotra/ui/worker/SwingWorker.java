package org.lorrotra.ui.worker;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event
 * dispatch thread; get() gives the value construct() returned.
 */
public abstract class SwingWorker {
   /**
    * Written by the worker thread and read by others, always under this object's lock.
    */
   private Object value = null;
   private Thread thread = null;

   /** The work; its result is handed to get(). */
   public abstract Object construct();

   /** Called on the event dispatch thread after construct() has returned. */
   public void finished() {
   }

   /** The value construct() returned, or null while it runs. */
   public synchronized Object get() {
      return value;
   }

   private synchronized void setValue(Object aValue) {
      value = aValue;
   }

   /** Starts construct() on a new thread. */
   public synchronized void start() {
      // Each start makes a new thread. interrupt and isAlive act on the latest one, and get keeps
      // the previous result until the new one is set.
      thread = new Thread() {
         public void run() {
            try {
               setValue(construct());
            } finally {
               // Queued in finally, so finished runs even if construct throws. It is queued after
               // setValue, so get inside finished sees the new value.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     finished();
                  }
               });
            }
         }
      };
      thread.start();
   }

   /** Interrupts the working thread, if there is one. */
   public synchronized void interrupt() {
      if (thread != null)
         thread.interrupt();
   }

   /** True while the working thread runs. */
   public synchronized boolean isAlive() {
      return thread != null && thread.isAlive();
   }
}
