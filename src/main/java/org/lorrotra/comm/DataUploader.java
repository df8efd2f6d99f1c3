package org.lorrotra.comm;

import org.lorrotra.common.ErrorMessage;

/**
 *
 * DataUploader Abstract Class
 *
 *
 * All <code>DataUploader</code> implementations must adhere to
 * this contract.  If the target brand / model does not support 
 * uploading data, isUploadSupported() returns false - please 
 * implement this abstract class to permit as little work as 
 * possible on the upper and lower level classes.
 *
 */
public abstract class DataUploader
{
    /**
	 * Asks if Data Uploading is supported
     *
     * @return boolean true if the target is capable of uploading data
     */    
    public boolean isUploadSupported()
    {
        // Returns false by default, so subclasses without upload support need to provide only the
        // two abstract methods.
        return false;
    }

    /**
     * Initiate the upload of data
     *
     * @return <code>ErrorMessage</code> indicating whether upload
     * was successful or not
     */
	public abstract ErrorMessage uploadData();

    /**
     * Retrieve successfully uploaded data in raw format
     *
     * @return raw uploaded data in byte form
     */
	public abstract byte[] getUploadedData();
}
