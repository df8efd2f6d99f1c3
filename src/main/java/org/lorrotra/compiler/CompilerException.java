package org.lorrotra.compiler;

import org.lorrotra.common.ErrorMessage;

/**
 * An ErrorMessage raised during compilation which additionally carries the
 * source line number that caused it and whether its message has already
 * been formatted.
 */

public class CompilerException extends ErrorMessage {

	/**
	 * The line number associated with this compiler exception
	 */
	private int iLineNo;

	/**
	 * Indicates if the message has been formatted (e.g. has a header entry
	 * which is preformatted with the message and line number)
	 */
	private boolean bPreformatted = false;

	/**
	 * Constructor for compiler error
	 *
	 * @param iError the overall grouping of the error (e.g. stderr, failure etc)
	 * @param iLine the line number which generated the exception
	 * @param sMessage the message to be displayed 
	 */
	public CompilerException(int iError, int iLine, String sMessage) {
		// The error type and message go to ErrorMessage; only the line number is kept here.
		super(iError, sMessage);
		setLineNo(iLine);
	}

	/**
	 * Constructor for compiler exception. For compiler exceptions, the line number
	 * is defaulted to 0 and the error type is defaulted to GENERAL_ERROR.
	 *
	 * @param sMessage the message to be displayed 
	 */
	public CompilerException(String sMessage) {
		// The defaults are GENERAL_ERROR and line 0. Line 0 does not point to any real source line.
		this(GENERAL_ERROR, 0, sMessage);
	}
	

	/**
	 * Returns the line number which generated the exception
	 * @return the line number which generated the exception
	 */
	public int getLineNo() {
		return iLineNo;
	}

	/**
	 * Sets the line number of the error 
	 * @param iLine the line number which generated the exception
	 */
	public void setLineNo(int iLine) {
		iLineNo = iLine;
	}

	/**
	 * Checks if the message has been formatted
	 * @return true if the message has already been formatted
	 */
	public boolean isMessageFormatted() {
		return bPreformatted;
	}

	/**
	 * Marks whether the message has been formatted
	 * @param aIsPre true if the message is already formatted
	 */
	public void setFormatted(boolean aIsPre) {
		// The flag is independent of the message text; callers decide whether a header has already
		// been added.
		bPreformatted = aIsPre;
	}
}
