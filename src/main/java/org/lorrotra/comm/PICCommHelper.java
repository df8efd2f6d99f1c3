/*
 * Downloads a program image to a PIC board over serial, using single-byte command and acknowledge
 * codes. downloadProgram opens the port and reads the image from getHex() one record at a time: a
 * 4-byte address, a length byte, the data bytes and a 0xFF terminator. It passes each record to
 * picWriteBytes, which sends a WRITE frame and expects DATA_OK and then WOK. After the last record
 * it sends DONE, and the port is closed whether or not the download succeeded. identify sends
 * IDENT and succeeds only if IDACK comes back.
 */
package org.lorrotra.comm;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.swing.JProgressBar;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ihex.IntelHexRecord;

public class PICCommHelper extends CommHelper
{
	public static final byte READ		=(byte) 0xE0;
	public static final byte RACK		=(byte) 0xE1;
	public static final byte WRITE		=(byte) 0xE3;
	public static final byte WOK		=(byte) 0xE4;
	public static final byte WBAD		=(byte) 0xE5;
	public static final byte DATA_OK	=(byte) 0xE7;
	public static final byte DATA_BAD	=(byte) 0xE8;
	public static final byte IDENT		=(byte) 0xEA;
	public static final byte IDACK		=(byte) 0xEB;
	public static final byte DONE		=(byte) 0xED;
	private static final int BOOTLOADER_BASE=0x2000;
	private static final int BOOTLOADER_LENGTH=0xFF;


	public PICCommHelper()
	{
        super();
        MAX_RETRIES = 15;
        DEFAULT_TIMEOUT = 100; //Micro controller should respond within 100ms
        // The serial parameters for the PIC boards
        this.setParams(19200, 0, 8, 1, 0);
	}

	public boolean supportsDownload()
	{
		return true;
	}

	public void downloadProgram(String id, boolean run, JProgressBar jpb) throws ErrorMessage
	{
        // Initialize the serial coms.
        if(!open())
        {
        	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Unable to find PIC board");
        }

        ByteBuffer progBuffer=null;

        try
        {
        	purge();

            // Retrieve the hex data from the parser
            progBuffer=ByteBuffer.wrap(getHex().clone());

            // Create some variables for communicating with the programming methods
            int count=0;
            // The progress bar counts bytes of the image, and after each record its value is set
            // to the buffer position.
            int total=progBuffer.remaining();

            // Set up the progress bar
            jpb.setMinimum(count);
            jpb.setMaximum(total);

            // Loop through the data to download
	        while(progBuffer.hasRemaining())
	        {
                byte[] address=new byte[4];
                byte[] data=null;
                byte dataLen=0;
                byte term=(byte)0xFF;

                // With one length byte of 4 and four data bytes, a record takes 4+1+4+1 = 10
                // bytes; a truncated record raises BufferUnderflowException, handled below.
                progBuffer.get(address);
                dataLen=progBuffer.get();
                // The length byte is signed, so it is read back unsigned.
                data=new byte[dataLen & 0xFF];
                progBuffer.get(data);
                if((term=progBuffer.get())!=(byte)0xFF)
                {
                	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Invalid record terminator 0x"+Integer.toHexString(term&0xFF));
                }

                picWriteBytes(address,data);

                //Send progress update
                jpb.setValue(progBuffer.position());
	        }

	        sendDone();
        }
        catch(BufferUnderflowException bue)
        {
        	// A failed bulk get does not advance the buffer, so the reported position is where the
        	// incomplete read began.
        	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Invalid record format at index '"+progBuffer.position()+"'");
        }
        catch(ErrorMessage em)
        {
        	// Rethrown unchanged so it is not wrapped again; the finally block still closes the
        	// port.
        	throw em;
        }
		finally
		{
	        close();
        }


	}

    /**
     * Writes one record of data to the given address and checks the
     * board's acknowledgements.
     */
    private void picWriteBytes(byte[] address, byte[] data) throws ErrorMessage
    {
        byte checksum = 0;
        // The checksum is the byte-wrapped sum of the data, e.g. 0x80 + 0x90 gives 0x10.
        for (int i = 0; i < data.length; i++) checksum += data[i];

        int base=address.length-2;
        // Only the last two of the four address bytes are used, e.g. 00 00 20 10 gives 0x2010.
        int saddr=(address[base]&0xFF)<<8|address[base+1]&0xFF;
        saddr&=0xFFFF;

        StringBuffer msg=new StringBuffer(55);
        msg.append("Writing 0x"+Integer.toHexString(data.length));
        msg.append(" bytes to address 0x"+IntelHexRecord.padField(Integer.toHexString(saddr),'0',4));
        msg.append(" with checksum 0x"+Integer.toHexString(checksum&0xFF));
        Debug.printMessage(Debug.L3, msg.toString());

        //The address is sent halved
        saddr>>=1;

        send(PICCommHelper.WRITE);
        send((byte) (saddr >> 8));
        send((byte) saddr);
        // Only the low byte of the length is sent, matching the one-byte length field in the
        // record.
        send((byte) (data.length & 0xFF));
        send(checksum);
        // This loop reads data[i + 1], so the data length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
        {
            // Each pair of bytes is sent in swapped order
            send( data[i + 1]);
            send( data[i]);
        }

        try
        {
	        // The board must answer in order: DATA_OK for the received frame, then WOK for the
	        // completed write.
	        byte response = readbyte(DEFAULT_TIMEOUT);
	        if (response != PICCommHelper.DATA_OK)
	        {
	        	Debug.printMessage(Debug.L1,"PIC data error - 0x" + Integer.toHexString(response&0xFF).toUpperCase());
	        	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Error while writing to PIC");
	        }
	
	        response = readbyte(DEFAULT_TIMEOUT);
	        if (response != PICCommHelper.WOK)
	        {
	        	Debug.printMessage(Debug.L1,"PIC write error - 0x" + Integer.toHexString(response&0xFF));
	        	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Error while writing to PIC");
	        }
        }
        catch(IOException ioe)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Data download failed: "+ioe);
		}
    }

    private boolean sendDone() throws ErrorMessage
    {
        send(DONE);
		try
		{
			byte response;
	        response = readbyte(DEFAULT_TIMEOUT);
	        // Any reply other than WOK yields false rather than an exception.
	        return response == WOK;
		}
		catch(IOException ioe)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Data download failed: "+ioe);
		}
    }

    /**
     * Query the board to identify itself.
     * @param delay The maximum time the function will wait for a response
     * @return success or failure
     */
    protected boolean identify(int delay)
    {
        int response = -1;

        // The wait is capped at DEFAULT_TIMEOUT, e.g. a delay of 500 becomes 100.
        delay=(DEFAULT_TIMEOUT<delay)?DEFAULT_TIMEOUT:delay;

        try
        {
        	send(IDENT);

        	try
        	{
				// The 25 ms pause gives the board time to answer before the read starts.
				Thread.sleep(25L);
			}
			catch(InterruptedException ie)
			{
			}

            response = readbyte(delay);
        }
        catch(IOException e)
        {
        	Debug.printMessage(Debug.L1,"IOEx in identify: "+e);
        }

        // If the read failed, response stays -1 and the result is false; a byte read back is
        // sign-extended, as IDACK is, so the comparison holds.
        return response==IDACK;
    }
}
