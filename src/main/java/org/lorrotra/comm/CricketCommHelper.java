package org.lorrotra.comm;

import java.io.IOException;

import javax.swing.JProgressBar;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;

/**
 * This Class extends CommHelper to communicate with the Cricket Board.
 **/
public class CricketCommHelper extends CommHelper
{

	// Static commands
	private static final byte SET_ADDR_REG = (byte) 0x83;
	private static final byte READ_BYTES = (byte) 0x84;
	private static final byte WRITE_BYTES = (byte) 0x85;
	private static final byte IMM_RUN = (byte) 0x86;

	private static final byte CRICKET_CHECK = (byte) 0x87;
	private static final byte CRICKET_CHECK_REPLY = (byte) 0x37;

	// HS_Persona Name
	private final static int CRK_NAME_ADDR = 0x0FF4;    // Address of the name
	private final static int CRK_NAME_LEN = 10;    // Length of HS_Persona name

	// Timeout Value
	private final static int COMM_TIMEOUT_MS = 100;

	// Download Addresses
	private final static int CRK_DATA_LENGTH = 0x09C4;
	private final static int CRK_DATA_END = 0xFEF;

	/**
	 * Sets up the serial parameters: 9600 baud, no parity, 8 data bits,
	 * 1 stop bit, no flow control.
	 */
	public CricketCommHelper()
	{
		super();

		// Set the comm settings
		setParams(9600, 0, 8, 1, 0);
	}


	/**
	 * Method used by CC to determine if the board requires a reset.
	 *
	 * @return false, the Cricket never needs to be reset.
	 */
	public boolean needsReset()
	{
		return false;
	}

	/**
	 * Method used by CC to determine if an HS_Object supports binary download.  This
	 * is implemented so the Downloader can avoid trying to download with HS_Objects that
	 * do not support binary download.  This method always returns true.
	 *
	 * @return  true, since downloading binary is always supported
	 */
	public boolean supportsDownload()
	{
		return true;
	}

	/**
	 * Issues a call to enable crickets for this object's port.
	 *
	 * @param delay not used
	 * @return true if enable crickets succeeds
	 */
	protected boolean identify(int delay)
	{
		return enableCrickets(null);
	}

	/**
	 * Download the hex image to the target. The progress bar is set always to an absolute
	 * value from 0 to 5.
	 */
	public void downloadProgram(String id, boolean run, JProgressBar jpb) throws ErrorMessage
	{
		// The image starts with four header bytes: bytes 0 and 1 are the load address, bytes 2 and
		// 3 the run address, both high byte first.
		byte[] baHex = getHex();
		if (!isOpen())
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Port was closed");

		// The data starts after the 4 header bytes
		int index = 4;
		// For a 100-byte image this sends 96 bytes; an image shorter than four bytes makes length
		// negative.
		int length = baHex.length - index;
		int jpbvalue = 0;

		if (jpb != null)
		{
			jpb.setMinimum(0);
			jpb.setMaximum(5);
			jpb.setValue(jpbvalue);

		}
		try
		{
			// Set the address pointer.
			setAddressPointer(baHex[0], baHex[1]);
			if (jpb != null)
			{
				jpbvalue++;
				jpb.setValue(jpbvalue);
			}

			// Send the data.
			writeBytes(baHex, index, length);
			if (jpb != null)
			{
				jpbvalue++;
				jpb.setValue(jpbvalue);
			}

			// Set the address pointer
			setAddressPointer(0x0FF0);

			// Send the bytes
			writeBytes(baHex, 2, 2);

			// Update the progress Bar
			if (jpb != null)
			{
				jpbvalue++;
				jpb.setValue(jpbvalue);
			}

			// Set the address pointer
			setAddressPointer(0x0FF2);

			// Send the bytes
			writeBytes(baHex, 2, 2);

			// Update the progress Bar
			if (jpb != null)
			{
				jpbvalue++;
				jpb.setValue(jpbvalue);
			}

			// Check to see if we are to run the program or not.
			if (run)
			{
				// Set Address Pointer to where data goes.
				setAddressPointer(baHex[2], baHex[3]);

				// Call the immediate run command
				sarhs(IMM_RUN);
			}

			// Update the progress Bar
			if (jpb != null)
			{
				jpbvalue++;
				jpb.setValue(jpbvalue);
			}

		}
		catch (ErrorMessage em)
		{
			throw em;
		}
		finally
		{
			// The port is closed on every path, so each download needs a fresh open by the caller.
			close();
		}
	}

	/**
	 * Sends the bytes of data from index base up to index length to the
	 * Cricket.
	 *
	 */
	private void sendBytes(byte[] data, int base, int length) throws ErrorMessage
	{
		int i = 0;

		try
		{
			// for i to length.
			for (i = base; i < length; i++)
			{
				// Send a Byte to the Cricket.
				// If something goes wrong throw exception.
				sarhs(data[i]);
			}
		}
		catch (ErrorMessage em)
		{
			// Here i is the index reached, counted from base, not the number of bytes sent.
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					em.getErrorMessage() +
							"Transfer aborted after" + i + " bytes.");
		}
	}

	/**
	 *
	 * Sends a bulk transfer request to the attached crickets to enable them for
	 * building mode.
	 *
	 * @return true if one cricket was found, false otherwise
	 *
	 *
	 */
	private boolean enableCrickets(String crkName)
	{
		char newCrkName[];

		// Set the number of crickets to 0
		int i = 0;
		boolean crkFound = false;

		try
		{
			if ((crkName == null) || (crkName.length() == 0))
			{
				newCrkName = new char[1];
				newCrkName[0] = 0;
			}
			else
				newCrkName = crkName.toCharArray();

			// Send the command
			sarhs(CRICKET_CHECK);

			// Send the HS_Persona Name
			for (i = 0; (i < CRK_NAME_LEN) && (newCrkName[i] != 0x00); i++)
			{
				// Send a Byte to the Cricket.
				sarhs((byte) (newCrkName[i] & 0xFF));
			}

			//  Send a byte of 0x00 to terminate the name.
			sarhs((byte) 0x00);

			// Wait for the reply from the cricket
			byte[] input = read(1, COMM_TIMEOUT_MS);

			// Check for the correct reply
			if (input[0] == CRICKET_CHECK_REPLY)
				crkFound = true;
		}
		catch (ErrorMessage em)
		{
			return false;
		}
		catch (IOException ioe)
		{
			return false;
		}
		return crkFound;
	}

	/**
	 * Send And Receive Handshake using a single byte - base for all SarHs operations.
	 *
	 * @param aByte the byte to send and receive
	 */
	private void sarhs(byte aByte) throws ErrorMessage
	{
		// Starts as the complement so that it can never equal aByte before a real echo arrives.
		byte reply = (byte) ~aByte;
		ErrorMessage failureMessage = null;

		try
		{
			// Send the byte and wait for its echo.
			send(aByte);
			reply = readbyte(DEFAULT_TIMEOUT);
			if (reply == aByte) // If it was successfull we can return.
			{
				return;
			}
		}
		catch (IOException ioex)
		{
			failureMessage = new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Error transmitting byte to Cricket: VF_ERR - " + ioex);
		}
		finally
		{
			// This finally block also runs after the successful return, but only the failure path
			// goes on to use the message, and it always replaces the IOException text.
			failureMessage = new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Error transmitting byte to Cricket: VF_ERR");
		}
		Debug.printMessage(Debug.L3,
				"Attempting to send 0x" + hexdump(aByte) + " failed.");
		throw failureMessage;
	}

	/**
	 * Used for Sending a single byte to the Cricket while doing Mass data transfers!
	 *
	 * @param aByte  the byte to send to and receive to the target
	 */
	private void sarhs_wv(byte aByte) throws ErrorMessage
	{
		// The starting values are both wrong for the check below, so a byte that gets no reply
		// fails it.
		byte[] reply = new byte[2];
		reply[0] = (byte) ~aByte;
		reply[1] = aByte;

		send(aByte);

		int i = 0;
		// Up to ten tries of COMM_TIMEOUT_MS each, so one missing reply byte costs up to about a
		// second before the check fails.
		while (i < 10)
		{
			byte[] tmp = null;
			try
			{
				tmp = read(1, COMM_TIMEOUT_MS);
				reply[0] = tmp[0];
				break;
			}
			catch (IOException ioex)
			{
			}
			i++;
		}
		i = 0;
		while (i < 10)
		{
			byte[] tmp = null;
			try
			{
				tmp = read(1, COMM_TIMEOUT_MS);
				reply[1] = tmp[0];
				break;
			}
			catch (IOException ioex)
			{
			}
			i++;
		}

		// The Cricket echoes the byte and then its complement.
		if ((reply[0] != aByte) || (reply[1] != (byte) ~aByte))
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Error transmitting byte to Cricket: MWVF_ERR. ");

	}

	/**
	 * This method sends a request to set the Address pointer on the Cricket.
	 *
	 * @param addr - absolute 16-bit address
	 */
	private void setAddressPointer(int addr) throws ErrorMessage
	{
		// For example 0x0FF2 is sent as high byte 0x0F and low byte 0xF2.
		setAddressPointer((byte) ((addr >> 8) & 0xff), (byte) (addr & 0xff));
	}

	/**
	 * This method sends a request to set the Address pointer on the Cricket.
	 *
	 * @param hiAddr - high-byte of address
	 * @param loAddr - low-byte of address
	 */
	private void setAddressPointer(byte hiAddr, byte loAddr) throws ErrorMessage
	{

		try
		{
			// Send the set address command
			sarhs(SET_ADDR_REG);

			// Send the Hi Byte
			sarhs(hiAddr);

			// Send the Lo Byte
			sarhs(loAddr);
		}
		catch (ErrorMessage em)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Set Address Failed. " + em.getMessage());
		}
	}

	/**
	 * Writes the bytes to the Cricket.  The bytes are offset by offset from the start
	 *
	 * @param   data    bytes to transmits
	 * @param offset offset into data to start at
	 * @param length is the number of bytes to transmit from data
	 */
	private void writeBytes(byte[] data,
						 int offset,
						 int length) throws ErrorMessage
	{
		int i = 0;

		try
		{
			// Send the Write Bytes Command.
			sarhs(WRITE_BYTES);

			// Send the length
			sarhs((byte) ((length >> 8) & 0xff));
			sarhs((byte) (length & 0xff));

			// Send the data to the Cricket
			// Send a Byte to the Cricket.
			// If something goes wrong throw exception.
			for (i = 0; i < length; i++)
			{

				// Bulk data bytes use the two-byte echo check, while the command and length bytes
				// use the single echo.
				sarhs_wv(data[i + offset]);
			}
		}
		catch (ErrorMessage em)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Error writing to Cricket. " + em.getMessage());
		}
	}


	/**
	 * Read length bytes from Cricket and return them.
	 *
	 * @param length length of bytes to read
	 * @return array of read in bytes
	 * @throws ErrorMessage read from serial device failed
	 */
	private byte[] readBytes(int length) throws ErrorMessage
	{
		byte[] data;

		try
		{
			// Send the read bytes request command.
			sarhs(READ_BYTES);

			// Send the length to read.
			sarhs((byte) ((length >> 8) & 0xff));
			sarhs((byte) (length & 0xff));

			// Wait before reading the reply
			try
			{
				// This gives the cricket time before reading; each byte read then waits up to
				// COMM_TIMEOUT_MS.
				Thread.currentThread().sleep(200);
			}
			catch (InterruptedException ie)
			{
			}

			// Read the data from the HS_Object and return it to the caller.
			data = readFromSerial(length);
		}
		catch (Exception em)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Read from Cricket failed: " + em.getMessage());
		}

		// Return the bytes that were read.
		return data;
	}


	/**
	 * Reads length bytes one at a time from the serial port.
	 *
	 * @param length length of bytes to read
	 * @return array of read in bytes
	 * @throws ErrorMessage read from serial device failed
	 */
	private byte[] readFromSerial(int length) throws ErrorMessage
	{
		byte[] data = new byte[length];
		try
		{
			byte[] tmpdata;
			for (int i = 0; i < length; i++)
			{
                tmpdata=read(1, COMM_TIMEOUT_MS);
                data[i]=tmpdata[0];
				try
				{
					// This waits for 100 nanoseconds between bytes.
					Thread.sleep(0, 100);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		catch (Exception ex)
		{

			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, ex.getMessage());
		}
		return data;
	}


	/**
	 * Method that always throws an exception since the Cricket does not handle downloading
	 * commands.
	 */
	public void downloadCommand(String id, JProgressBar jpb) throws ErrorMessage
	{
		throw new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Command not supported");
	}

	/**
	 * Uploads length number of bytes from the address baseAddr on the Cricket.  If the address
	 * is past the allowed ranges, the request is scaled back to be within range.
	 *
	 * @param baseAddr - the effective address from which reading begins
	 * @param length - the number of bytes to be read back
	 *
	 */
	public byte[] uploadData(String id, int baseAddr, int length, JProgressBar jpb)
			throws ErrorMessage
	{
		byte data[] = null;

		// validate the proposed range for proper bounds
		if (length > CRK_DATA_LENGTH) length = CRK_DATA_LENGTH;
		// A base address already past CRK_DATA_END leaves a zero or negative length.
		if ((baseAddr + length) > CRK_DATA_END) length -= (baseAddr + length) - CRK_DATA_END;

		// set the progress indicator into indeterminate mode
		if (jpb != null) jpb.setIndeterminate(true);

		// make sure the port is open
		if (!isOpen())
		{
			if (jpb != null) jpb.setIndeterminate(false);
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Unable to open port");
		}

		try
		{
			// set the proper address in the controller
			setAddressPointer(baseAddr);

			// retrieve the requested data from the controller
			data = readBytes(length);
		}
		catch (ErrorMessage em)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,
					"Data Upload Failed: " + em.getMessage());

		}
		finally
		{
			// make sure to clean up
			if (jpb != null) jpb.setIndeterminate(false);
			close();
		}

		return data;
	}
}
