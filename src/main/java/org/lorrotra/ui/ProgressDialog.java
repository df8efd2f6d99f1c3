package org.lorrotra.ui;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.lorrotra.Coder;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.ui.worker.ProgressWorker;

/**
 * Progress Dialog.  Shows a progress bar and status of a supplied
 * ProgressWorker thread.
 *
 * @see org.lorrotra.ui.worker.ProgressWorker
 * @see java.lang.Thread
 */
public class ProgressDialog extends JDialog {
    ProgressWorker worker = null;
    ErrorMessage dialogResult = null;
    public JButton jbClose;
    private JLabel jlStatus;
    public JProgressBar jpbProgress;

    /**  Basic constructor.  Takes a ProgressWorker thread associated with the
     *  dialog.
     *
     * @param aWorker The worker thread
     */
    public ProgressDialog( ProgressWorker aWorker ) {
        // The dialog is modal and owned by the primary frame. setVisible(true) blocks the caller
        // until the dialog is hidden.
        super( Coder.getPrimaryFrame(), true );

        // The worker must be set before the window opens, because the worker is started from
        // windowOpened, and after the components exist, so it gets the progress bar.
        initComponents();
        setWorkerThread( aWorker );
    }

    public ProgressDialog() {
        super( Coder.getPrimaryFrame(), true );

        initComponents();
    }

    private void initComponents() {
        this.jpbProgress = new javax.swing.JProgressBar();
        this.jbClose = new javax.swing.JButton();
        this.jlStatus = new javax.swing.JLabel();

        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        addWindowListener( new java.awt.event.WindowAdapter() {
            public void windowOpened(
                java.awt.event.WindowEvent evt ) {
                formWindowOpened( evt );
            }
        }
        );
        jpbProgress.setPreferredSize( new java.awt.Dimension( 300, 18 ) );
        this.jbClose.setText( "Close" );
        this.jbClose.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(
                java.awt.event.ActionEvent evt ) {
                jbCloseActionPerformed( evt );
            }
        }
        );
        this.jlStatus.setHorizontalAlignment( javax.swing.SwingConstants.CENTER );
        this.jlStatus.setMaximumSize( new Dimension( 400, 15 ) );
        this.jlStatus.setMinimumSize( new Dimension( 400, 15 ) );
        this.jlStatus.setPreferredSize( new Dimension( 400, 15 ) );
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        layout.setHorizontalGroup( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                   .add( layout
                                         .createSequentialGroup()
                                         .add( layout
                                               .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                               .add( layout
                                                     .createSequentialGroup()
                                                     .add( 68, 68, 68 )
                                                     .add( this.jpbProgress,
                                                           org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) )
                                               .add( layout
                                                     .createSequentialGroup()
                                                     .add( 181, 181, 181 )
                                                     .add( this.jbClose ) )
                                               .add( layout
                                                     .createSequentialGroup()
                                                     .addContainerGap()
                                                     .add( this.jlStatus,
                                                           org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) ) )
                                         .addContainerGap( org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );
        layout.setVerticalGroup( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                 .add( layout
                                       .createSequentialGroup()
                                       .addContainerGap()
                                       .add( this.jlStatus,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( this.jpbProgress,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( this.jbClose )
                                       .addContainerGap( org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );
        pack();
    }

    private void formWindowOpened(
        java.awt.event.WindowEvent evt ) {
        // Clearing the result on each opening means a reused dialog does not report the previous
        // run's outcome.
        setDialogResult( null );
        if( this.worker != null ) {
            setMessage( "Ready" );
            // The worker is started only once the window is shown. A Thread cannot be started
            // twice, so reopening the dialog with the same worker throws
            // IllegalThreadStateException.
            this.worker.start();
        }
        else {
            setMessage( "No worker present!" );
        }
    }

    private void jbCloseActionPerformed(
        java.awt.event.ActionEvent evt ) {
        if( this.worker != null ) {
            // Interrupting only asks the worker to stop. It keeps running unless it checks its
            // interrupt status.
            this.worker.interrupt();
        }
        setVisible( false );
    }

    /**
     * Main method creates the dialog for testing
     *
     * @param args Arguments passed in from the command-line
     */
    public static void main( String args[] ) {
        java.awt.EventQueue.invokeLater( new Runnable() {
            public void run() {
                // The dialog is created but never made visible.
                new ProgressDialog( null );
            }
        }
        );
    }

    /**
     * Sets the dialog text status message
     *
     * @param s New message in dialog
     */
    public void setMessage( final String s ) {
        // The update is queued on the event dispatch thread, so worker threads may call this
        // method directly.
        EventQueue.invokeLater( new Runnable() {
            public void run() {
                jlStatus.setText( s );
            }
        }
        );
    }

    /**
     * Sets the worker thread associated with this dialog
     *
     * @param aWorker The new ProgressWorker
     */
    public void setWorkerThread( ProgressWorker aWorker ) {
        this.worker = aWorker;
        if( this.worker != null ) {
            // Progress is reported through this dialog's progress bar, which initComponents
            // creates before the constructor calls this.
            this.worker.setProgressBar( getProgressBar() );
        }
    }

    /**
     * Sets the dialog result message.  A successful result hides the dialog.
     *
     * @param em The new result
     */
    public void setDialogResult( ErrorMessage em ) {
        // Only a success result hides the dialog. A failure leaves it open so the status stays
        // visible until Close is pressed.
        this.dialogResult = em;
        if( em != null ) {
            if( em.isSuccess() ) {
                setVisible( false );
            }
        }
    }

    /**
     * Returns handle to the dialog progressbar
     *
     * @return JProgressBar inside the dialog
     */
    public JProgressBar getProgressBar() {
        return this.jpbProgress;
    }

    /**
     * Returns the dialog result set by the parent
     *
     * @return ErrorMessage containing the status of the parent
     */
    public ErrorMessage getDialogResult() {
        return this.dialogResult;
    }

}
