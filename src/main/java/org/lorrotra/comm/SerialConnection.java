package org.lorrotra.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.lorrotra.common.Debug;

/**
 * A serial port opened through gnu.io. Reads are made by the caller's thread
 * straight from the port, so no byte is taken from the port unasked; a read
 * that gets no byte in time throws an IOException.
 */
public class SerialConnection
{
    private String portName;
    private int speed, flow, data, stop, parity;
    private SerialPort port = null;
    private InputStream in = null;
    private OutputStream out = null;

    /**
     * The parameters are gnu.io's values, e.g. SerialPort.FLOWCONTROL_NONE,
     * DATABITS_8, STOPBITS_1 and PARITY_NONE.
     */
    public SerialConnection(String port, int speed, int flow, int data, int stop, int parity)
    {
        this.portName = port;
        setConnectionParameters(speed, flow, data, stop, parity);
    }

    public void setConnectionParameters(int speed, int flow, int data, int stop, int parity)
    {
        this.speed = speed;
        this.flow = flow;
        this.data = data;
        this.stop = stop;
        this.parity = parity;
    }

    public void openConnection() throws SerialConnectionException
    {
        try {
            CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 2000 ms for another owner to release the port.
            port = (SerialPort) id.open("iCODE", 2000);
            // From here on the port is held. The UnsupportedCommOperationException and IOException
            // handlers therefore call closeConnection to release it. The two earlier failures
            // happen before the port is held.
            port.setSerialPortParams(speed, data, stop, parity);
            port.setFlowControlMode(flow);
            in = port.getInputStream();
            out = port.getOutputStream();
        } catch (NoSuchPortException e) {
            throw new SerialConnectionException("No such port: " + portName);
        } catch (PortInUseException e) {
            throw new SerialConnectionException("Port in use: " + portName);
        } catch (UnsupportedCommOperationException e) {
            closeConnection();
            throw new SerialConnectionException("Unsupported parameters for " + portName + ": " + e.getMessage());
        } catch (IOException e) {
            closeConnection();
            throw new SerialConnectionException("Unable to open streams of " + portName + ": " + e.getMessage());
        }
    }

    public void closeConnection()
    {
        if (port != null) {
            // gnu.io leaves the port open when closed by an interrupted thread (a cancelled
            // download), so the flag is cleared for the close and set again after it; as the
            // cancel's interrupt can land again just after it is cleared, the close is repeated
            // until none came (a second close of a closed port does nothing).
            boolean interrupted = false;
            do {
                interrupted |= Thread.interrupted();
                port.close();
            } while (Thread.currentThread().isInterrupted());
            if (interrupted)
                Thread.currentThread().interrupt();
        }
        // The fields are cleared even when nothing was open, so isOpen is false after any close.
        port = null;
        in = null;
        out = null;
    }

    public boolean isOpen()
    {
        return port != null;
    }

    public String getPortName()
    {
        return portName;
    }

    /** The open port, or null when closed. */
    public SerialPort getPort()
    {
        return port;
    }

    /**
     * Any I/O error counts as no bytes waiting.
     */
    public int byteswaiting()
    {
        try {
            // Copied to a local, so a close on another thread between the null check and the call
            // cannot cause a NullPointerException.
            InputStream is = in;
            return (is == null) ? 0 : is.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Waits up to ms milliseconds for one byte. */
    public byte readbyte(int ms) throws IOException
    {
        // Polls every millisecond rather than blocking in read, so a timeout, close or interrupt
        // ends the wait. With ms = 0 the port is still checked once.
        long deadline = System.currentTimeMillis() + ms;
        for (;;) {
            InputStream is = in;
            if (is == null)
                throw new IOException("Port " + portName + " is closed");
            // read is called only when a byte is already available, so it cannot block past the
            // deadline.
            if (is.available() > 0) {
                int b = is.read();
                if (b != -1)
                    return (byte) b;
            }
            if (System.currentTimeMillis() >= deadline)
                throw new IOException("Timed out reading from " + portName);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers, including closeConnection, still see
                // it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted reading from " + portName);
            }
        }
    }

    /** Reads exactly size bytes, waiting up to ms milliseconds for each. */
    public byte[] readbytes(int size, int ms) throws IOException
    {
        // size 0 returns an empty array without reading. Each byte gets its own wait, so the total
        // wait can reach size × ms.
        byte[] buf = new byte[size];
        for (int i = 0; i < size; i++)
            buf[i] = readbyte(ms);
        return buf;
    }

    /** Waits up to ms milliseconds for a first byte, then returns every byte waiting. */
    public byte[] readbytes(int ms) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(readbyte(ms));
        // Reading stops as soon as nothing is waiting. Bytes that arrive after that stay on the
        // port.
        while (byteswaiting() > 0)
            buf.write(readbyte(ms));
        return buf.toByteArray();
    }

    public void send(byte b)
    {
        send(new byte[] { b }, 1);
    }

    public void send(byte[] buf, int size)
    {
        try {
            // On a closed port the bytes are dropped. Write errors are logged at level L2 and not
            // passed to the caller.
            if (out != null) {
                out.write(buf, 0, size);
                out.flush();
            }
        } catch (IOException e) {
            Debug.printMessage(Debug.L2, "Unable to write to " + portName + ": " + e);
        }
    }
}
