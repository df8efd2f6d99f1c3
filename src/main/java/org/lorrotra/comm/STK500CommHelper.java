package org.lorrotra.comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JProgressBar;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.comm.stk500.STK500;
import org.lorrotra.compiler.RemoteCompiler;

/**
 * A implementation of the serial protocol used by STK500.
 */
public class STK500CommHelper extends CommHelper
{
	/**
	 * Bytes per flash page. Pages are always sent full, padded with 0xFF.
	 */
	private int flashPageSize=128;

	public STK500CommHelper()
	{
		this.DEFAULT_TIMEOUT=1000;
		this.MAX_RETRIES=15;
		
		//Set the parameters for communicating with STK500
		this.setParams(19200, 0, 8, 1, 0);
	}

	public boolean supportsDownload()
	{
		return true;
	}

	/**
     * Asks the board for its sign-on string and logs it.
     *
     * @param timeout The minimum number of ms to wait for a response
     * @return success or failure
     */
    public boolean identify(int timeout)
    {
    	byte[] recvdata = null;
    	int i;

    	// Raises the timeout to at least DEFAULT_TIMEOUT; it is never lowered.
    	if(DEFAULT_TIMEOUT>timeout)
    	{
    		timeout=DEFAULT_TIMEOUT;
    	}
    	
    	// Hardware reset device, by toggling DTR
        serialConnection.getPort().setDTR(true);

        // Give the board enough time to reset
        try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException ie)
		{
		}
        
        try
        {
            send(STK500.Cmnd_STK_GET_SIGN_ON);
            send(STK500.Sync_CRC_EOP);

            // windows needs some extra time
            if (System.getProperty("os.name").startsWith("Windows"))
                try
        		{
        			Thread.sleep(250);
        		}
        		catch(InterruptedException ie)
        		{
        		}

            // Read the response from the board
            recvdata = readResponse(timeout);
        }
        catch(IOException ioe)
		{
        	Debug.printMessage(Debug.L3,"Error identifying STK500 chipset: "+ioe);
		}
        finally
        {
            // DTR is released whatever happened. Returning from finally means a missing or short
            // reply gives false even after an I/O error.
            serialConnection.getPort().setDTR(false);
            
            if (recvdata == null)
            {
            	Debug.printMessage(Debug.L3,"No data available");
            	return false;
            }

            // A sign-on reply shorter than 7 bytes counts as a failed identify.
            if (recvdata.length < 7)
            {
                StringBuffer output=new StringBuffer();

                for(i = 0; i < recvdata.length; i++)
                {
                    output.append(" 0x"+hexdump(recvdata[i]));
                }

                Debug.printMessage(Debug.L4,"Invalid response:"+output);
                Debug.printMessage(Debug.L3,"Identify of STK500 failed");

                return false;
            }
        }

        StringBuffer sb=new StringBuffer();
        for(i=0;i<recvdata.length;i++)
        {
        	// Each byte is widened to a char as-is; no character set is applied.
        	sb.append((char) recvdata[i]);
        }
        
        String AVRBoardName=sb.toString();
        
        Debug.printMessage(Debug.L2,"Found "+AVRBoardName);

        return true;
    }

    /**
     * Unlike the PIC helper, this needs the port already open and never closes it.
     */
    public void downloadProgram(String id, boolean run, JProgressBar jpb) throws ErrorMessage
    {
        int start=0;

        // Initialize the serial coms.
        if(!isOpen())
        {
        	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Couldn't open port.");
        }

        try
		{
        	purge();

            // Retrieve the hex data from the parser
            byte[] baHex = getHex();
            
            int i=0;
            int j=0;
            int len=0;
            int total=baHex.length;

            // Set up the progress bar
            jpb.setMinimum(start);
            jpb.setMaximum(total);

            // Start programming mode
            send(STK500.Cmnd_STK_CHIP_ERASE);
            send(STK500.Sync_CRC_EOP);

            // Ensure success
            if(!verifyResponse(3000))
            {
            	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Unable to erase chip.");
            }

            send(STK500.Cmnd_STK_ENTER_PROGMODE);
            send(STK500.Sync_CRC_EOP);

            // Ensure success
            if(!verifyResponse())
            {
            	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Unable to enter programming mode.");
            }

            // The board takes a word address, so setAddress halves this byte offset.
            setAddress(start);

            boolean fastmode=true;

            // Write each page to the hardware
            byte[] flashpagebuffer=new byte[flashPageSize];
            for(i=start; i<baHex.length; i+=flashPageSize)
            {
                // Update the progress bar
                jpb.setValue(i);

                // Skip pages with no data, as they are erased in bulk by Cmnd_STK_CHIP_ERASE
                Arrays.fill(flashpagebuffer,(byte)0xFF);
                len=flashPageSize;

                //Pull the correct amount of data out for the buffer
                if(i + len >= baHex.length)
                {
                	//Last packet is a partial or exactly full page
                	len = baHex.length - i;
                }
                
                Debug.printMessage(Debug.L4,"arraycopy(baHex, "+i+", flashpagebuffer, 0, "+len+");");
                System.arraycopy(baHex, i, flashpagebuffer, 0, len);

                boolean blankpage = true;
                // A page that is all 0xFF matches the erased chip and is not sent.
                for(j=0;j<flashPageSize;j++)
                {
                    if(flashpagebuffer[j] != (byte)0xFF)
                    {
                        blankpage = false;
                        break;
                    }
                }

                if (blankpage)
                {
                    System.out.println("Skipping "+i);
                    setAddress(i + flashPageSize);
                    continue;
                }
                else
                {
                    // The address is reloaded before every page, so earlier skips cannot leave it
                    // pointing at the wrong page.
                    setAddress(i);

                    // Always send a full page
                    len = flashPageSize;

                    send(STK500.Cmnd_STK_PROG_PAGE);
                    // The length is sent high byte first, while LOAD_ADDRESS sends low byte first.
                    send( (byte) (len >>> 8)); // Number of bytes
                    send( (byte) len); // Number of bytes
                    send( 'F'); // Memtype

                    send(flashpagebuffer, len); // Data

                    send(STK500.Sync_CRC_EOP);

                    // Verify that it was successfully programmed
                    if(!verifyResponse())
                    {
                        throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Bad return value writing page.");
                    }
                              
                    // The thread's interrupt flag is checked after each page so a long download
                    // can be stopped between pages.
                    if(Thread.currentThread().isInterrupted())
                    {
                    	throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"Interrupt recieved, halting download.");
					}
                }
            }

            jpb.setValue(jpb.getMaximum());

            // Exit programming
            send(STK500.Cmnd_STK_LEAVE_PROGMODE);
            send(STK500.Sync_CRC_EOP);

            // Ensure success
            if(!verifyResponse())
            {
                throw new IOException("Bad response from board");
            }
		}
		catch(ErrorMessage em)
		{
			// The progress bar is reset so a failed download does not look partly done.
			jpb.setValue(0);
			throw em;
		}
		catch(IOException e)
		{
			throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR,"IOException: "+e+".");
		}
    }

    /**
     * Updates the address the board is holding.
     *
     * @param addr byte address; it is sent as a 16-bit word address.
     */
    public void setAddress(int addr) throws IOException
    {
        //The board addresses flash in 16-bit words
        addr /= 2;

        send(STK500.Cmnd_STK_LOAD_ADDRESS);
        send(  (byte) addr);
        send(  (byte)(addr >>> 8));
        send(STK500.Sync_CRC_EOP);

        // Make sure it was set right
        if(!verifyResponse())
        {
        	throw new IOException("Unable to set address");
		}
    }

    /**
     * Ensure proper programmer response
     */
    private boolean verifyResponse(int timeout) throws IOException
    {
    	return readResponse(timeout) != null;
    }

    private boolean verifyResponse() throws IOException
    {
        return verifyResponse(DEFAULT_TIMEOUT);
    }

    /**
     * The memory type is an ASCII letter, so the char is narrowed to its low byte.
     */
    private void send(char c)
    {
    	super.send((byte)c);
    }

    /**
     * Reads the bytes between the in-sync code and the OK code.<br>
     * Returns null if no complete response arrives within MAX_RETRIES attempts.
     */
    protected byte[] readResponse(int timeout) throws IOException
	{
        boolean bStartCodeFound=false;
        byte input=(byte)0;
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        int attempts=0;

        while(attempts<MAX_RETRIES)
        {
        	input=readbyte(timeout);

            // Check for start and end codes
            if(input == STK500.Resp_STK_INSYNC)
            {
                bStartCodeFound=true;
                continue;
            }
            else if(input == STK500.Resp_STK_OK)
            {
            	if(bStartCodeFound)
            	{
            		return buffer.toByteArray();
            	}
                attempts++;
            }

            // Do not start until you have seen the start code
            if (bStartCodeFound)
            {
            	//Do not write the start character itself.
            	buffer.write(input);
            	continue;
            }

            attempts++;
        }

        return null;
	}

	/**
	 * Standalone test: picks a hex file, downloads it, and always exits the JVM once a file has
	 * been chosen.
	 */
	public static void main(String[] args)
	{
		STK500CommHelper ach=new STK500CommHelper();
		final JFileChooser fc=new JFileChooser();
		
		int returnVal=fc.showOpenDialog(null);

		
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            System.out.println("Opening: " + file.getName() + ".");
            
            try
			{
				ach.setHex(RemoteCompiler.readIHexFile(new FileReader(file)));
				ach.downloadProgram(null, true, new JProgressBar());
				
				System.out.println("Programming complete.");
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
			}
			finally
			{
				System.exit(0);
			}
        }
        else
        {
            System.out.println("Open command cancelled by user.");
        }
	}
}
