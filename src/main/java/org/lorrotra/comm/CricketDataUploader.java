package org.lorrotra.comm;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JFileChooser;

import org.lorrotra.CodeDocument;
import org.lorrotra.Coder;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.Extensions;
import org.lorrotra.io.ExtensionFileFilter;
import org.lorrotra.io.ICDFileUtil;
import org.lorrotra.io.ServerHelper;
import org.lorrotra.ui.CricketDUWizardDialog;
import org.lorrotra.ui.ProgressDialog;
import org.lorrotra.ui.worker.CricketProgressWorker;

/**
 * Cricket-specific implementation of generic DataUploader
 *
 * This class is the central target brand data uploader.  It
 * mediates user interaction and the uploading of data via
 * serial comm.
 */
public class CricketDataUploader extends DataUploader
{
    CodeDocument parentCodeDoc = null;

    /**
     *
     * Constructor
     *
     * @param cd CodeDocument that this CricketDataUploader is linked to
     */
    public CricketDataUploader(CodeDocument cd)
    {
        this.parentCodeDoc = cd;
    }

    /**
     * Indicates whether upload is supported and requested
     *
     * @return boolean indicating whether upload supported
     *
     * @see DataUploader
     */    
    public boolean isUploadSupported()
    {
        return true;
    }
    
    /**
     * Initiates upload wizard
     *
     * @return ErrorMessage
     *
     * @see DataUploader
     */
    public ErrorMessage uploadData()
    {
            // Open the WizardDialog
        CricketDUWizardDialog tmpDU = new CricketDUWizardDialog(Coder.getPrimaryFrame(), true);
        tmpDU.pack();
        tmpDU.setLocationRelativeTo(tmpDU.getParent());
        tmpDU.setVisible(true); // Modal call - control does not return until WD closes.
      
        Debug.printMessage(Debug.L3,"The modal ended with DSC: " + tmpDU.getDataSourceCount() + "\tDPC: " + tmpDU.getDataPointCount() + "\tPF: " + tmpDU.getDialogResult());

        if (tmpDU.getDialogResult().isSuccess())
        {
	    // Open a progress dialog
	    ProgressDialog uploadPD = new ProgressDialog();

	    // Give it a worker thread.
	    int totalPoints = tmpDU.getDataPointCount() * tmpDU.getDataSourceCount();
	    CricketProgressWorker cpw = new CricketProgressWorker(uploadPD,parentCodeDoc.getCommHelper(),totalPoints);
		
            uploadPD.setWorkerThread(cpw);
	    uploadPD.pack();
            uploadPD.setLocationRelativeTo(uploadPD.getParent());	    
	    uploadPD.setVisible(true); // Modal call - control does not return until PD closes.

            // A null result is not treated as a failure, so the code goes on to the save prompt.
            if (uploadPD.getDialogResult() != null)
            {
                if(!uploadPD.getDialogResult().isSuccess())
                {    
                    return uploadPD.getDialogResult();
                }
            }
            
            // Prompt for location to save data
            if (parentCodeDoc.promptToSave() && cpw.getOperationResult() != null)
            {
                // Create CSV string and save it to location; a cancelled or failed save does not
                // complete the upload.
                if (saveCSV(generateCSV(cpw.getOperationResult(),tmpDU.getDataPointCount(),tmpDU.getDataPointDelay(),tmpDU.getDataSourceNames())))
                    return new ErrorMessage(ErrorMessage.NO_ERROR,"Data upload completed successfully.");
            }
        }
        
        return new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Data upload did not complete.");
    }

        /**
         * NULL method
         *
         * @return <code>byte[]</code> with 0 elements
         */
    public byte[] getUploadedData()
    {
            // Uploaded bytes are turned straight into CSV and never kept, so this always returns
            // an empty array.
            return new byte[0];
    }

    // Private helper functions

    /**
     *
     * Create a data CSV file contents from the raw unsigned byte data given the
     * remaining count of data sources and data points.
     *
     * @param data - byte array holding the unsigned data points
     * @param dataPointCount specifies number of data points per source
     * @param dataPointDelay is number of tenths of seconds separating the
     * recording of each reading
     * @param dataSourceName is an array of String names for the data sources
     *
     */
    private String generateCSV(byte[] data, int dataPointCount, int dataPointDelay, String[] dataSourceName)
    {
        // Samples are stored interleaved: point p of source s is at index p times dataSourceCount
        // plus s.
        StringBuffer csvFile = new StringBuffer(data.length);
        int dataSourceCount = dataSourceName.length;

        // Populate first line
        // <DataSourceCount>,<Interval in ms>
        csvFile.append(Integer.toString(dataSourceCount) + "," + Integer.toString(dataPointDelay * 100) + "\n");

        // Build second line.
        // <Source1>,<Source2>, ... , <SourceN>
        // strip off last trailing , and put on a newline.
        try
        {
            for(int i=0;i < dataSourceCount;i++)
            {
                csvFile.append("\"" + dataSourceName[i] + "\",");
            }
        }
        catch (ArrayIndexOutOfBoundsException aie)
        {
            System.out.println("Insanity Error: dataSourceName array should not be this short!");
        }

        // Delete last char of string (,)
        csvFile.deleteCharAt(csvFile.length()-1);

        // Newline
        csvFile.append("\n");
        
        try
        {
            // For each point
            for(int i=0;i < dataPointCount*dataSourceCount;i+=dataSourceCount)
            {
                // For each datasourcecount
                for (int j=0;j < dataSourceCount;j++)
                {
                    // <SourceNvalue>,
                    csvFile.append(Integer.valueOf(data[i+j]&0xff).toString() + ",");
                }
                csvFile.deleteCharAt(csvFile.length()-1);
                // Newline
                csvFile.append("\n");
            }
        }
        catch (ArrayIndexOutOfBoundsException aie)
        {
            // If data is shorter than expected the rows stop early and a partial CSV is returned.
            System.out.println("OOB Exception Occurred.");
        }
        return csvFile.toString();
    }
    
    /**
     *
     * Save the csv data to a user specified location
     *
     * @return true if save succeeded   
     */
    private boolean saveCSV(String csvString)
    {
        // Create file chooser
        File csvFile = null;
        JFileChooser fchooser = ICDFileUtil.createFileChooser(null);

        // Only show the .csv files.
        fchooser.setFileFilter(new ExtensionFileFilter("CSV File (.csv)"));

        // Pop up the User Prompt window
        int returnVal = fchooser.showSaveDialog(Coder.getPrimaryFrame());
        boolean bSaved = false;

        switch (returnVal)
        {
            case JFileChooser.ERROR_OPTION:
            case JFileChooser.CANCEL_OPTION:
                // ERROR and CANCEL return false without writing anything.
                return bSaved;
            case JFileChooser.APPROVE_OPTION:
		csvFile = fchooser.getSelectedFile();
                break;
            default:
                break;
        }

        try
        {
            StringReader tmpFileContents = new StringReader(csvString);
            bSaved = ICDFileUtil.writeFile(csvFile,tmpFileContents);
            if (!bSaved)
                return false;
        }
        catch (IOException ioe)
        {
            return false;
        }
        
        // Only a successful write opens the saved file in the parent document.
        parentCodeDoc.openFile(csvFile);                
        
        return true;
    }    

    /**
     *
     * Save the csv data to the server
     *
     */
    private boolean saveFile(String s, String csvFile)
    {
        ServerHelper sh = parentCodeDoc.getServerHelper();

        // A non-null result from the server helper counts as success.
        if (sh.saveFile(s, csvFile, Extensions.getTypeForExtension("csv")) != null)
            return true;

        Coder.doError("Failed to save file.");
        return false;
    }
}
