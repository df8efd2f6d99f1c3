/*
 * A modal dialog that runs a program download through a CommHelper on a background SwingWorker and
 * shows its progress. Showing the dialog fires componentShown. That checks that the helper has a
 * hex image, and then a worker opens the port, downloads into the dialog's progress bar and closes
 * the port. The worker's finished() then reports the outcome. The single button swaps listeners:
 * interruptDownload while a download may run, closeWindow once it has ended or could not start.
 * bCancelPressed is shared between the event thread and the worker, so a failed open after Cancel
 * reads as a cancel rather than a missing board.
 */
package org.lorrotra.comm;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.ui.worker.SwingWorker;

/**
 *
 * Simple download progress dialog for CommHelper Class.
 *
 **/
public class DownloadProgress extends JDialog
{
    /**
     * A new worker is created on each showing, so it is null until the first showing;
     * interruptDownload and stop both check for that.
     */
    private SwingWorker worker = null;
    CommHelper ch = null;
    // View Components
    private JLabel jLabel1 = null;
    private JPanel jPanel1 = null;
    private JScrollPane jScrollPane1 = null;
    private JTextArea jTextArea1 = null;
    private JButton jbCancel = null;
    private JLabel jlMessages = null;
    private JProgressBar jpbDownload = null;
    /**
     * Volatile because the cancel listener writes it on the event thread while the worker thread
     * reads it.
     */
    private volatile boolean bCancelPressed = false;

    /**
     *
     * The Constructor loads the view components of the dialog and sets the size.
     *
     *@param aComm CommHelper to use
     *@param aFrame Frame to pass into Jdialog superclass constructor
     */
    public DownloadProgress(CommHelper aComm, Frame aFrame)
    {
        // Modal, so the thread that makes the dialog visible blocks until the dialog is hidden.
        super(aFrame, true);
        initViewComponents();   // Create all the visual components
        // Assigned after the components are built; that is enough, because componentShown cannot
        // fire before the dialog is first made visible.
        ch = aComm; // Set the CommHelper to be used by this object

        // Set up standard button behavior
        jbCancel.addActionListener(interruptDownload);
        jbCancel.setText("Cancel");
    }

    /**
     *
     * initViewComponents will populate the jdialog with physical objects and instantiate them.
     * The layout will also be setup as well.
     *
     */
    private void initViewComponents()
    {
        // The window's close box is ignored while the dialog is in this state; finished() switches
        // it to HIDE_ON_CLOSE once the download has ended.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(getParent());
        setTitle("Download Progress");
        setResizable(false);

        // This listener is what starts the download, once per showing of the dialog.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        jPanel1 = new JPanel();
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));
        jPanel1.setMinimumSize(new Dimension(400, 150));
        jPanel1.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

        jlMessages = new JLabel();
        jlMessages.setText("Preparing to download");
        jlMessages.setAlignmentX(0.5F);
        jPanel1.add(jlMessages);
        jPanel1.add(Box.createVerticalStrut(11));

        jTextArea1 = new JTextArea();
        jTextArea1.setColumns(32);
        jTextArea1.setRows(2);
        jTextArea1.setEditable(false);
        jTextArea1.setWrapStyleWord(false);

        jScrollPane1 = new JScrollPane();
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setViewportView(jTextArea1);
        jScrollPane1.setAlignmentX(0.5F);
        jPanel1.add(jScrollPane1);
        jPanel1.add(Box.createVerticalStrut(11));

        jpbDownload = new JProgressBar();
        jpbDownload.setAlignmentX(0.5F);
        jPanel1.add(jpbDownload);

        jPanel1.add(Box.createVerticalStrut(16));

        jbCancel = new JButton();
        jbCancel.setText("Cancel");
        jbCancel.setEnabled(true);
        jbCancel.setAlignmentX(0.5F);
        jPanel1.add(jbCancel);

        contentPane.add(jPanel1, BorderLayout.CENTER);
        contentPane.setVisible(true);

        pack();

    }

    /**
     * Starts the download of the program when the dialog is shown.
     */
    private void formComponentShown(ComponentEvent evt)
    {
        // Begin threaded stuff
        if (!(ch.hasHex()))
        {
            // With no hex image no worker is started, and the button turns into Close; the close
            // box stays disabled, so only the button can hide the dialog.
            showMessage("Unable to set Hex File");

            jbCancel.removeActionListener(interruptDownload);
            jbCancel.setEnabled(true);
            jbCancel.setText("Close");
            jbCancel.addActionListener(closeWindow);
            return;
        }
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Captured so the anonymous worker can hand the dialog itself to open().
        final DownloadProgress dp = this;

        worker = new SwingWorker()
        {
            public Object construct()
            {
                ErrorMessage result = null;

                try
                {
                    if (!ch.open(dp))
                    {
                        // open() also returns false after a cancel, so the flag picks which of the
                        // two messages is reported.
                        if (!bCancelPressed)
                            throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Failed to find board");
                        else
                            throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Download canceled");
                    }

                    showMessage("Board found on " + ch.getCommPortController().getSelectedPortName() + ".\nBeginning download...");
                    jbCancel.setEnabled(true);
                    // A null id and run=true are passed, and the dialog's bar is given so the
                    // helper can advance it as each step completes.
                    ch.downloadProgram(null, true, jpbDownload);
                    result = new ErrorMessage(ErrorMessage.NO_ERROR, "Download successful");
                }
                catch (ErrorMessage em)
                {
                    Debug.printMessage(Debug.L2, "ErrorMessage encountered during download: " + em);
                    result = em;
                }
                catch (Exception ex)
                {
                    if (ex instanceof NullPointerException) ex.printStackTrace();
                    Debug.printMessage(Debug.L2, "General exception encountered during download: " + ex);
                    ex.printStackTrace();
                    result = new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, ex.getMessage());
                }
                finally
                {
                    // The port is closed on every path out of construct; finished() calls close
                    // again afterwards.
                    ch.close();
                }

                return result;
            }

            public void finished()
            {
                // Yields the ErrorMessage built by construct, which sets one for success and for
                // every caught Exception.
                ErrorMessage em = (ErrorMessage) get();
                ch.close();

                if (em.isSuccess())
                {
                    Debug.printMessage(Debug.L2, "Download finished successfully");
                    showMessage("Download finished successfully");
                }
                else
                {
                    Debug.printMessage(Debug.L1, "Program download failed: " + em);
                    showMessage(em.getMessage());
                }

                // Swapping listeners means a later click hides the dialog instead of interrupting
                // a worker that has already ended.
                jbCancel.removeActionListener(interruptDownload);
                setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                jbCancel.setEnabled(true);
                jbCancel.setText("Close");
                jbCancel.addActionListener(closeWindow);
            }
        };

        worker.start();

    }

    public void showDialog()
    {
        // Both listeners are removed before one is added again, so repeated showings never stack
        // duplicate handlers on the button.
        bCancelPressed = false;
        jpbDownload.setValue(0);
        showMessage("Turn your power switch to ON or hit reset to begin.");
        jbCancel.removeActionListener(closeWindow);
        jbCancel.removeActionListener(interruptDownload);
        jbCancel.setText("Cancel");
        jbCancel.addActionListener(interruptDownload);
        jbCancel.setEnabled(true);
        pack();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * Stops the worker thread by interrupting it and waits until it has ended.
     */
    public void stop()
    {
        // Interrupts the worker and then spins until its thread is no longer alive, so the caller
        // blocks for as long as the worker takes to end.
        while ((worker != null && worker.isAlive()))
        {
            if (worker != null)
                worker.interrupt();

            while (worker.isAlive())
            {
                ;
            }
        }
    }

    /**
     * Show message to the text area
     *
     * @param s the String to show in this area
     */
    protected void showMessage(String s)
    {
        // The text is replaced rather than appended, so only the latest message is ever shown.
        jTextArea1.setText("");
        jTextArea1.setText(s);
        jTextArea1.repaint();
    }


    /**
     * Called when cancel button is selected.
     */
    ActionListener interruptDownload = new ActionListener()
    {
        public void actionPerformed(ActionEvent event)
        {
            // The worker may not have been created yet if cancel is hit
            // as soon as it appears.
            if (worker != null)
                worker.interrupt();

            // Disabled so that Cancel takes effect once; finished() enables the button again as
            // Close.
            jbCancel.setEnabled(false);

            // Set after the interrupt; the worker reads it only if open() returns false.
            bCancelPressed = true;

            showMessage("Download cancelled");
        }
    };

    /**
     * Hides the dialog when close button is pressed.
     */
    ActionListener closeWindow = new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Hiding a modal dialog returns control to the code that showed it, for example the
            // setVisible call in showDialog.
            setVisible(false);
        }
    };
}
