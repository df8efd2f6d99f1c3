/*
 * An exception that carries a numeric error category along with its message. The category can be
 * changed after construction, and isSuccess compares it with NO_ERROR.
 */
package org.lorrotra.common;

public class ErrorMessage extends Exception{

	public static final int NO_ERROR = 0;
	public static final int GENERAL_ERROR = 1;
	public static final int COMPILER_ERROR = 2;
	public static final int DOWNLOAD_ERROR = 3;
	public static final int DOWNLOAD_START = 4;
	public static final int DOWNLOAD_STOP = 5;
	public static final int HEX_FILE_ERROR = 6;

	private int iErrorType = NO_ERROR;
	/**
	 * The category is stored exactly as given; values outside the defined constants are not
	 * rejected.
	 */
	public ErrorMessage(int iError,String sMessage)
	{
		super(sMessage);
		setErrorType(iError);
	}
	
	public boolean isSuccess()
	{
		return(iErrorType == NO_ERROR);
	}
	
	public int getErrorType()
	{
		return(iErrorType);
	}
	public void setErrorType(int iError)
	{
		this.iErrorType = iError;
	}
	public String getErrorMessage()
	{
		return(getMessage());
	}
}
