package org.lorrotra.ui.worker;

import org.lorrotra.comm.CommHelper;
import org.lorrotra.comm.CricketCommHelper;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.ui.ProgressDialog;

/**
 * Uploads uploadLength bytes from address 0x0500 on a background thread and reports an
 * ErrorMessage to the dialog.
 */
public class CricketProgressWorker extends ProgressWorker {
   //------------------------------------------------------
   // Operation Field Data
   //------------------------------------------------------
   int cricketDataAddress = 0x0500;
   int uploadLength;
   byte[] uploadResults;
   boolean uploadCompleted;
   CricketCommHelper cch;

   ProgressDialog parent;

   public CricketProgressWorker(ProgressDialog aParent,CommHelper aCH, int length) {
      // There is no bar yet, so uploadData gets null unless setProgressBar is called before the
      // worker starts.
      super(null);

      parent = aParent;
      uploadLength = length;
      cch = (CricketCommHelper)aCH;
   }

   /**
    * Closing the port first lets a blocked upload fail instead of waiting on I/O.
    */
   public void interrupt() {
      cch.close();
      super.interrupt();
   }

   //Required by SwingWorker
   //This is the method that does the computation in this case it uploads the data from the Cricket
   public Object construct() {
      try {
         if (cch.open()) {
            parent.setMessage("Uploading Data");
            uploadResults = cch.uploadData("",cricketDataAddress,uploadLength,getProgressBar());
            parent.setMessage("Upload Complete");
            // NO_ERROR is the success result tested by isSuccess in finished().
            return new ErrorMessage(ErrorMessage.NO_ERROR,"Download successful.");
         } else {
            return new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Unable to open port.");
         }
      } catch (ErrorMessage em) {
         Debug.printMessage(Debug.L1,"An error had occurred: "+em.getMessage());
         return em;
      }
   }

   //Required by SwingWorker
   //This is the method is called after the thread has completed
   public void finished() {
      ErrorMessage em = (ErrorMessage)get();

      if (!em.isSuccess()) {
         // Any failure clears the results, so getOperationResult returns either a complete upload
         // or null.
         uploadResults = null;
         parent.setMessage("Data Upload Failed");
      }

      parent.setDialogResult(em);
   }

   public byte[] getOperationResult() {
      return uploadResults;
   }
}
