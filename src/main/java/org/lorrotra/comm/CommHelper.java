package org.lorrotra.comm;

import java.io.IOException;

import javax.swing.JProgressBar;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;

/**
 * The abstract class <tt>CommHelper</tt> provides the basic functionality
 * required to communicate with a microcontroller over a EIA-232 connection.
 *
 */
public abstract class CommHelper
{
    /** The hexadecimal data to be sent to the device */
    private byte[]  baHex               = null;
    /** The maximum number of retries to open the serial connection */
    protected static        int    MAX_RETRIES          = 10;
    /** The default time for the read operations to timeout */
    protected static        int    DEFAULT_TIMEOUT      = 1000;
    /** The serial connection this comm helper will use */
    protected               SerialConnection serialConnection = null;

    /** The serial connection speed for this helper */
    private int             iSpeed                      = 19200;
    /** The flow control for the serial connection */
    private int             iFlow                       = 0;
    /** The number of data bits for the serial connection */
    private int             iData                       = 8;
    /** The number of stop bits for the serial connection */
    private int             iStop                       = 1;
    /** The parity bits for the serial connection */
    private int             iParity                     = 0;

    /** A reference to the comm port controller */
    private CommPortController  commController          = null;
    /** The progress bar shown durring the download */
    private JProgressBar        jpb                     = null;
    /** A reference to the progress dialog */
    private DownloadProgress    progressDialog          = null;


    /**
     * Create a new comm helper instance.
     */
    public CommHelper() {
        super();
    }


    /**
     * Determine if this CommHelper is able to download compiles programs to
     * the target device.
     *
     * @return <tt>true</tt>, if supported. <tt>false</tt>, if not.
     */
    public boolean supportsDownload() {
        return false;
    }


	/**
	 * Specifies if the target device needs to be reset after a device is selected
	 * or not. Normally this is true except for USB bootloader type devices such
	 * as the Cricket. This value is used for prompting the user if the device
	 * needs to be reset.
	 *
	 * @return <tt>true</tt>, if it needs to be reset. <tt>false</tt>, if not.
	 */
	public boolean needsReset() {
		return true;
	}


	/** Set the hex data for that will be downloaded to the target device. */
	public void setHex(byte[] ba) {
		baHex = ba;
	}


	/** Get the hex data for that will be downloaded to the target device. */
	public byte[] getHex() {
		return baHex;
	}


	/** Return <tt>true</tt> if we have hex data, size > 0. */
	public boolean hasHex() {
		return baHex != null && baHex.length > 0;
	}


	/**
	 * Initialize this comm helper with the proper parameters for the connection.
	 *
	 * @param speed The speed of the connection
	 * @param flow The flow control of the connection
	 * @param data The number of data bits
	 * @param stop The number of stop bits
	 * @param parity The parity bits details
	 */
	protected void setParams(int speed, int flow, int data, int stop, int parity) {
        iSpeed  = speed;
        iFlow   = flow;
		iData   = data;
		iStop   = stop;
    	iParity = parity;
	}


 	/**
     * Use this function to download to the currently selected board. 
     *
     * @throws ErrorMessage Any exceptions are rethrown as ErrorMessages
     */
    public abstract void downloadProgram(String prjName, boolean downloadEEPROM, JProgressBar jpb)
        throws ErrorMessage;


	/**
	 * Use this function to send a command to the currently selected board. If
	 * this feature is not supported on this platform, an ErrorMessage is raised.
	 */
	public void downloadCommand(String prjName, JProgressBar jpb)
	    throws ErrorMessage
	{
        throw(new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Platform not supported."));
	}


	/**
	 * Use this function to upload program data from a board. If this 
	 * feature is not supported on this platform, an ErrorMessage is raised.
	 */
	public byte[] uploadData(String id, int baseAddr, int length, JProgressBar jpb)
	    throws ErrorMessage
	{
        throw(new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Platform not supported."));
    }


	/**
	 * Will close the serial port if open.
	 */
	public void close() {
        if (serialConnection != null) {
            if (isOpen())
                serialConnection.closeConnection();
        }
	}


	/**
	 * <tt>true</tt> if the connection is open, <tt>false</tt> if not.
	 */
	public boolean isOpen() {
	    if (serialConnection != null)
    	    return serialConnection.isOpen();

        return false;
	}


	/**
	 * Open the serial port with all the current parameters to the specified port
	 *
	 * @param sPort The port to open.
	 */
	private void open(String sPort)
	    throws SerialConnectionException
	{
        // Port names are compared ignoring case; a match reuses the existing connection object and
        // only reopens it with the current parameters if it was closed.
        if ((serialConnection != null) && serialConnection.getPortName().equalsIgnoreCase(sPort)) {
            // Already created. If isn't open, re-open it
            if (!serialConnection.isOpen()) {
                serialConnection.setConnectionParameters(iSpeed, iFlow, iData, iStop, iParity);
                serialConnection.openConnection();
            }
        } else {
            // We're opening a new port
            if (serialConnection != null)
                serialConnection.closeConnection();

            // Create a new serial connection
            serialConnection = new SerialConnection(sPort, iSpeed, iFlow, iData, iStop, iParity);
            serialConnection.openConnection();
        }
	}


	/**
	 * Attempts to open a connection with the comm port defined in the comm port
	 * controller object.
	 *
	 * @return True if a connection was opened without a problem, false if not.
	 */
	public boolean open() {
	    return open((DownloadProgress)null);
	}


	/**
	 * Attempts to open the serial connections if the port it was previously
	 * opened on has changed or not open for some reason.
	 *
	 * @return True if a connection was opened without a problem, false if not.
	 */
	public boolean open(DownloadProgress dp) {
        String resultPort = null;
        // The dialog is only kept for the duration of this call so that probe can post messages to
        // it; every return path below clears it except the probe failure and interrupt paths.
        progressDialog = dp;

        // An already open connection is reused as is, without probing or checking which port it is
        // on.
        if ((serialConnection != null) && serialConnection.isOpen()) {
            progressDialog = null;
            return true;
        }

        // Abort if we don't have a CPC
        if (getCommPortController() == null) {
            progressDialog = null;
            return false;
        }

        // With a port chosen by hand, only that port is probed; autodetect instead scans all
        // filtered ports and returns the first where a board answers, or null.
        if (getCommPortController().isAutodetectEnabled() == false) {
            // Dont' do the whole port rescan and stuff. We'll just use the selected.
			resultPort = getCommPortController().getSelectedPortName();
			try {
                if (this.probe(resultPort) == false)
					return false;
			} catch (InterruptedException ie) {
            	// Download failed.
			    Debug.printMessage(Debug.L2, "Port probe interrupted, download failed");
				return false;
			}
        } else {
            // We're doing auto detect. Probe the ports for the first good one.
			try {
			    resultPort = getCommPortController().probePorts(this);
			} catch (InterruptedException ie) {
			    Debug.printMessage(Debug.L2, "Port probe interrupted, download failed");
				return false;
			}
        }
        progressDialog = null;

        // If we have a serial port to connect to, do so now
        if (resultPort != null) {
            try {
                // Probing normally leaves the port open already, so this reopen is a no-op in that
                // case and only reconnects if it was closed.
                open(resultPort);
                return true;
            } catch (SerialConnectionException sce) {
                Debug.printMessage(Debug.L1, "An error occurred while opening port \""+ resultPort +"\": "+ sce);
			    // On failure the half-opened port is released before false is returned.
			    close();
            }
        }

        return false;
	}


    /**
     * Identify a target board. Return true if the first handshake is accepted.
     *
     * @param timeout The time to wait for the board's response.
     */
    protected abstract boolean identify(int timeout);


	/**
     * Opens the specified serial port and attempts to detect a valid board on
     * the serial port.
     *
     * @return true, if a board is found on the port. false, if not.
     */
	protected boolean probe(final String aPortName) throws InterruptedException {
        boolean bValidPort = false;
        StringBuffer sb = null;

		// Any port held from an earlier probe is closed first, so only one port is ever open while
		// ports are scanned.
		if (serialConnection != null) {
			close();
		}

		try {
            open(aPortName);

            sb = new StringBuffer();
            sb.append("Trying \"").append(aPortName).append("\"");
            Debug.printMessage(Debug.L3, sb.toString());

			if (progressDialog != null) {
			    // The reset prompt is only shown when the helper reports needsReset(), since
			    // bootloader-type devices do not need it.
			    sb.append(needsReset() ? ".\nPlease press reset." : ".");
				progressDialog.showMessage(sb.toString());
			}

			// Try to detect it, waiting a little longer on each attempt
			for (int i=0; i < MAX_RETRIES && bValidPort == false; i++) {
				if (Thread.currentThread().isInterrupted()) {
                    // A thread interrupt is only noticed here, between attempts; an identify call
                    // already waiting runs until its own timeout expires.
                    Debug.printMessage(Debug.L2, "Probe Interrupted");
					throw(new InterruptedException("Probe interrupted"));
				}

				try {
                    // Stale bytes from an earlier attempt or from the board's reset are discarded
                    // first, so identify only sees the reply to its own handshake.
                    purge();
					// The wait grows by 50 ms per attempt: 100 ms on the first try, 550 ms on the
					// tenth with MAX_RETRIES at 10, so about 3.25 seconds in all before a port is
					// given up.
					bValidPort = identify(100+(i*50));
				} catch (Exception ex) {
				    // Any failure of one attempt is logged and the loop moves on to the next,
				    // longer attempt rather than abandoning the port.
				    Debug.printMessage(Debug.L3, "Caught exception ("+ ex.getClass().getName() +") on attempt "+ i +": "+ ex);
				}
			}
		} catch (SerialConnectionException sce) {
            Debug.printMessage(Debug.L1, "An error occurred while opening port '"+ aPortName +"': "+ sce);
		} finally {
			// A port that failed detection is closed here so it is not left held; a port that
			// passed stays open for the caller to use.
			if (bValidPort == false) {
				close();
			}
		}

        return bValidPort;
	}


    /**
     * Reads and discards bytes from the port for as long as there are bytes
     * waiting, each read timing out after 10 ms.
     */
	protected void purge() {
        try {
            // Reading continues as long as bytes are reported waiting, so a device that keeps
            // sending keeps this loop running.
            while(serialConnection.byteswaiting() > 0) {
    			    Debug.printMessage(Debug.L4, "Purging byte: 0x"+ hexdump(serialConnection.readbyte(10)));
                }
		} catch (IOException sce) {
		    // If the port were closed before this purging must have been sucessfull.
		}
	}


    /**
     * Sends the byte array, <tt>buff</tt> of length <tt>size</tt> to the
     * target device.
     */
    protected void send(byte[] buff, int size) {
        serialConnection.send(buff, size);
    }


    /**
     * Sends the byte, <tt>b</tt>, to the target device.
     */
    protected void send(byte b) {
        serialConnection.send(b);
    }


	/**
	 * Returns the number of bytes waiting at the serial port.
	 */
	protected int bytesWaiting()
	{
        return serialConnection.byteswaiting();
    }


    /**
     * Gets a series of byte responses from the serial port.
     */
    protected byte[] read(int size, int timeout)
        throws java.io.IOException
    {
        return serialConnection.readbytes(size, timeout);
    }


	/**
	 * Returns a byte array read from the serial port.
	 */
	protected byte[] read(int timeout)
	    throws java.io.IOException
	{
		return serialConnection.readbytes(timeout);
	}


	/**
	 * Returns the byte at the serial port.
	 */
	protected byte readbyte(int timeout)
	    throws java.io.IOException
	{
		return serialConnection.readbyte(timeout);
	}


    /** Private table for <tt>hexdump</tt> use. */
    private static final char[] hex = "0123456789ABCDEF".toCharArray();


    /** Return the string hexadecimal representation of a byte. */
    public static String hexdump(byte b) {
      // The unsigned shift and mask pick out the high and low nibble even for negative bytes: 0xA5
      // gives "A5", -1 gives "FF".
      return ""+hex[(b >>> 4) & 0xf]+hex[b & 0xf];
    }


	/**
	 * Return the string hexadecimal representation in a byte array. If the length
	 * is greater than the size of the byte array, it will be set to size of the
	 * byte array.
	 */
	public static String hexdump(byte[] buf, int len) {
		StringBuffer sb = new StringBuffer();

		// The length is clamped to the buffer size, so a larger len never indexes past the end; a
		// negative len yields an empty string.
		if (len > buf.length) len = buf.length;

		for (int i=0; i < len; i++) {
			sb.append(hexdump(buf[i]));
		}

		return sb.toString();
	}


    ////////////////////////////////////////
    // CPC Specific Methods
    ////////////////////////////////////////
    /**
     * Turn on the port monitor. Not supported by default.
     *
     * @param pollDelayMS The number of milliseconds between polls.
     */
    public void enableMonitor(long pollDelayMS)
        throws ErrorMessage
    {
        throw(new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Platform not supported."));
    }


    /**
     * Turn off the port monitor.
     */
    public void disableMonitor()
        throws ErrorMessage
    {
        throw(new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Platform not supported."));
    }


    /**
     * Determine if the port monitor is enabled or not. Always <tt>false</tt>
     * for abstract.
     *
     * @return <tt>true</tt> if the monitor is enabled.
     */
    public boolean isMonitorEnabled() {
        return false;
    }


    /**
     * Determine if this platform supports port monitoring or not. Always
     * <tt>false</tt> for abstract.
     *
     * @return <tt>true</tt> if port monitoring is supported.
     */
    public boolean isMonitorSupported() {
        return false;
    }


    /** Set or change the <tt>CommPortController</tt> for this helper. */
    public void setCommPortController(CommPortController aCpc) {
		commController = aCpc;
	}


	/** Get the <tt>CommPortController</tt> for this helper. */
	public CommPortController getCommPortController() {
		return commController;
	}


	/** get reference to serial connection */
	protected SerialConnection getSerialConnection() {
        return serialConnection;
    }
}
