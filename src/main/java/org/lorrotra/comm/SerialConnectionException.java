/*
 * Checked exception type, with or without a message text.
 */
package org.lorrotra.comm;

public class SerialConnectionException extends Exception
{
	public SerialConnectionException(String message)
	{
		super(message);
	}

	public SerialConnectionException()
	{
		super();
	}
}
