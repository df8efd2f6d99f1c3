/*
 * Modal Swing dialog that collects a list of unique data source names, a point count per source
 * and a delay in tenths of a second, then hands them back through getters along with a result
 * code. A name typed into the entry field is trimmed, checked against the list without regard to
 * case, and appended. Every add or remove refreshes the shown list, the stored source count and
 * the read-only total (points times sources) together. Both numeric fields share an inner verifier
 * that holds them to non-negative integers. Upload Data and Cancel each set the result and hide
 * the dialog, so the caller's blocking setVisible(true) returns and the caller can then read
 * getDialogResult and the getters.
 */
package org.lorrotra.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.lorrotra.common.ErrorMessage;

/**
 * Cricket data upload wizard dialog.  Collects the data source names, the
 * number of points and the time delay used for a data upload.
 */
public class CricketDUWizardDialog extends javax.swing.JDialog {
    /**
     * Delay in tenths of a second. It is read from its text field only when Upload Data is
     * pressed, so until then the getter returns this initial 1.
     */
    private int delayBetweenPoints = 1;
    /**
     * Kept equal to dataSourceNames.size(); every add and remove reassigns it right after changing
     * the list.
     */
    private int dataSourceCount = 0;
    /**
     * Copied from the point field only when that field loses focus or Enter is pressed in it,
     * never on each keystroke.
     */
    private int dataPointCount = 0;
    /**
     * Stays null until Upload Data or Cancel is pressed, so a dialog closed any other way reports
     * a null result.
     */
    private ErrorMessage errorResult = null;
    /**
     * Raw list holding only the trimmed String names added by addDataSourceToList, with no two
     * equal ignoring case; getDataSourceNames casts each element back to String on that basis.
     */
    private ArrayList dataSourceNames = new ArrayList();

    /**
     * Placeholder rows shown once the last name is removed; they are the same two rows the initial
     * list model shows.
     */
    private final String[] defaultList =
        { "No data", "Add source names" };

    private javax.swing.JTabbedPane jTabbedPane1;

    private javax.swing.JButton jbCancel;

    private javax.swing.JButton jbDataSourceAdd;

    private javax.swing.JButton jbDataSourceRemove;

    private javax.swing.JButton jbDataUpload;

    private javax.swing.JLabel jlDataSourceLabel;

    private javax.swing.JLabel jlErrors;

    private javax.swing.JLabel jlPointLabel;

    private javax.swing.JLabel jlTimeDelayLabel;

    private javax.swing.JLabel jlTimeDelayUnitLabel;

    private javax.swing.JLabel jlTotalDataLabel;

    private javax.swing.JList jlstDataSourceList;

    private javax.swing.JScrollPane jspDataSourceScroller;

    private javax.swing.JTextField jtfDataSourceEntry;

    private javax.swing.JTextField jtfPointCount;

    private javax.swing.JTextField jtfTimeDelay;

    /**
     * Read-only display of points times sources, rewritten by the point-field handler and by every
     * add or remove.
     */
    private javax.swing.JTextField jtfTotalData;

    /** Constructor for the dialog, calls initComponents() immediately */
    public CricketDUWizardDialog( java.awt.Frame parent, boolean modal ) {
        super( parent, modal );
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
        this.jTabbedPane1 = new javax.swing.JTabbedPane();
        this.jlDataSourceLabel = new javax.swing.JLabel();
        this.jlPointLabel = new javax.swing.JLabel();
        this.jtfPointCount = new javax.swing.JTextField();
        this.jlTotalDataLabel = new javax.swing.JLabel();
        this.jtfTotalData = new javax.swing.JTextField();
        this.jbDataUpload = new javax.swing.JButton();
        this.jlErrors = new javax.swing.JLabel();
        this.jbCancel = new javax.swing.JButton();
        this.jlTimeDelayLabel = new javax.swing.JLabel();
        this.jtfTimeDelay = new javax.swing.JTextField();
        this.jlTimeDelayUnitLabel = new javax.swing.JLabel();
        this.jspDataSourceScroller = new javax.swing.JScrollPane();
        this.jlstDataSourceList = new javax.swing.JList();
        this.jtfDataSourceEntry = new javax.swing.JTextField();
        this.jbDataSourceAdd = new javax.swing.JButton();
        this.jbDataSourceRemove = new javax.swing.JButton();

        setTitle( "Cricket Data Uploader" );
        setCursor( new java.awt.Cursor( java.awt.Cursor.DEFAULT_CURSOR ) );
        // Forces the dialog modal whatever the constructor's modal argument was, so
        // setVisible(true) always blocks the caller until a button hides the dialog.
        setModal( true );
        setName( "Cricket Data Uploader" );
        // The group layout below is packed once to preferred sizes, and the dialog cannot be
        // resized afterwards.
        setResizable( false );
        this.jlDataSourceLabel.setText( "Data Sources:" );
        this.jlPointLabel.setText( "Number of Points:" );
        this.jtfPointCount.setHorizontalAlignment( javax.swing.JTextField.CENTER );
        this.jtfPointCount.setText( "0" );
        // Holds the field to a non-negative integer and blanks become "0", so the later
        // Integer.parseInt calls on its text get valid input.
        this.jtfPointCount.setInputVerifier( new integerInputVerifier() );
        this.jtfPointCount.setMaximumSize( new Dimension( 78, 22 ) );
        this.jtfPointCount.setMinimumSize( new Dimension( 78, 22 ) );
        this.jtfPointCount.setPreferredSize( new Dimension( 78, 22 ) );
        this.jtfPointCount.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jtfPointCountActionPerformed( evt );
            }
        }
        );
        // Leaving the field is the usual way the point count reaches dataPointCount and the total.
        // A verifier that refuses focus keeps the field focused, and the total is then left
        // unchanged.
        this.jtfPointCount.addFocusListener( new java.awt.event.FocusAdapter() {
            public void focusLost( java.awt.event.FocusEvent evt ) {
                jtfPointCountFocusLost( evt );
            }
        }
        );
        this.jlTotalDataLabel.setText( "Total Points to Upload:" );
        this.jtfTotalData.setEditable( false );
        this.jtfTotalData.setHorizontalAlignment( javax.swing.JTextField.CENTER );
        this.jtfTotalData.setText( "0" );
        // Not focusable, so tabbing skips this computed field and no verifier ever runs on it.
        this.jtfTotalData.setFocusable( false );
        this.jtfTotalData.setMaximumSize( new Dimension( 78, 22 ) );
        this.jtfTotalData.setMinimumSize( new Dimension( 78, 22 ) );
        this.jtfTotalData.setPreferredSize( new Dimension( 78, 22 ) );
        this.jbDataUpload.setText( "Upload Data" );
        this.jbDataUpload.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jbDataUploadActionPerformed( evt );
            }
        }
        );
        // Red label that shows validation messages from the verifier, the name checks and the
        // remove action.
        this.jlErrors.setForeground( new java.awt.Color( 255, 0, 0 ) );
        this.jlErrors.setHorizontalAlignment( javax.swing.SwingConstants.CENTER );
        this.jlErrors.setToolTipText( "Messages" );
        this.jlErrors.setMaximumSize( new Dimension( 45, 16 ) );
        this.jlErrors.setMinimumSize( new Dimension( 45, 16 ) );
        this.jlErrors.setPreferredSize( new Dimension( 45, 16 ) );
        this.jbCancel.setText( "Cancel" );
        this.jbCancel.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jbCancelActionPerformed( evt );
            }
        }
        );
        this.jlTimeDelayLabel.setText( "Time Delay:" );
        this.jtfTimeDelay.setHorizontalAlignment( javax.swing.JTextField.CENTER );
        this.jtfTimeDelay.setText( "1" );
        // Same verifier as the point field, so the time delay is also a non-negative integer when
        // Upload Data parses it. A value of 0 passes here and is rejected only at upload.
        this.jtfTimeDelay.setInputVerifier( new CricketDUWizardDialog.integerInputVerifier() );
        this.jtfTimeDelay.setMaximumSize( new Dimension( 78, 22 ) );
        this.jtfTimeDelay.setMinimumSize( new Dimension( 78, 22 ) );
        this.jtfTimeDelay.setPreferredSize( new Dimension( 78, 22 ) );
        this.jlTimeDelayUnitLabel.setFont( new java.awt.Font( "Tahoma", 0, 10 ) );
        this.jlTimeDelayUnitLabel.setText( "tenth seconds" );
        this.jspDataSourceScroller.setHorizontalScrollBarPolicy( javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        this.jlstDataSourceList.setFont( new java.awt.Font( "Tahoma", 0, 10 ) );
        // Initial model with two placeholder rows that are not in dataSourceNames. The first add
        // replaces it through setListData.
        this.jlstDataSourceList.setModel( new javax.swing.AbstractListModel() {
            String[] strings = {
                                   "No data", "Add source names"
                               };

            public int getSize() {
                return strings.length;
            }

            public Object getElementAt( int i ) {
                return strings[ i ];
            }
        }
        );
        // Single selection lets removeSelectedDataSource treat the selected index and the selected
        // value as the same row.
        this.jlstDataSourceList.setSelectionMode( javax.swing.ListSelectionModel.SINGLE_SELECTION );
        // Mouse and key handlers stop the placeholder rows from staying selected while no real
        // names exist.
        this.jlstDataSourceList.addMouseListener( new java.awt.event.MouseAdapter() {
            public void mouseReleased( java.awt.event.MouseEvent evt ) {
                jlstDataSourceListMouseReleased( evt );
            }
        }
        );
        this.jlstDataSourceList.addKeyListener( new java.awt.event.KeyAdapter() {
            public void keyReleased( java.awt.event.KeyEvent evt ) {
                jlstDataSourceListKeyReleased( evt );
            }
        }
        );
        this.jspDataSourceScroller.setViewportView( this.jlstDataSourceList );
        this.jtfDataSourceEntry.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jtfDataSourceEntryActionPerformed( evt );
            }
        }
        );
        this.jbDataSourceAdd.setText( "+" );
        // Not focusable, so clicking + leaves focus in the entry field and the next name can be
        // typed straight away.
        this.jbDataSourceAdd.setFocusable( false );
        this.jbDataSourceAdd.setMargin( new java.awt.Insets( 1, 5, 1, 5 ) );
        this.jbDataSourceAdd.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jbDataSourceAddActionPerformed( evt );
            }
        }
        );
        this.jbDataSourceRemove.setLabel( "-" );
        this.jbDataSourceRemove.setMargin( new java.awt.Insets( 1, 5, 1, 5 ) );
        this.jbDataSourceRemove.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent evt ) {
                jbDataSourceRemoveActionPerformed( evt );
            }
        }
        );
        // Builds the layout with the org.jdesktop GroupLayout. Horizontally, a right-aligned label
        // column sits beside a column of fields, with the +/- buttons to its right and the error
        // label spanning the rows.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        // The non-resizable parallel group makes the point, total, list and entry fields share one
        // width; the 42-pixel gap indents the Upload/Cancel button row.
        layout.setHorizontalGroup( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                   .add( layout
                                         .createSequentialGroup()
                                         .addContainerGap()
                                         .add( layout
                                               .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                               .add( layout
                                                     .createSequentialGroup()
                                                     .add( 42, 42, 42 )
                                                     .add( this.jbDataUpload )
                                                     .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                     .add( this.jbCancel ) )
                                               .add( layout
                                                     .createParallelGroup( org.jdesktop.layout.GroupLayout.TRAILING, false )
                                                     .add( org.jdesktop.layout.GroupLayout.LEADING, this.jlErrors,
                                                           org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                                     .add( org.jdesktop.layout.GroupLayout.LEADING,
                                                           layout
                                                           .createSequentialGroup()
                                                           .add( layout
                                                                 .createParallelGroup( org.jdesktop.layout.GroupLayout.TRAILING )
                                                                 .add( this.jlDataSourceLabel )
                                                                 .add( this.jlTimeDelayLabel )
                                                                 .add( this.jlTotalDataLabel )
                                                                 .add( this.jlPointLabel ) )
                                                           .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                           .add( layout
                                                                 .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING, false )
                                                                 .add( layout
                                                                       .createSequentialGroup()
                                                                       .add( this.jtfTimeDelay,
                                                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 42,
                                                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                                       .add( this.jlTimeDelayUnitLabel,
                                                                             org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                             Short.MAX_VALUE ) )
                                                                 .add( layout
                                                                       .createSequentialGroup()
                                                                       .add( layout
                                                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.TRAILING, false )
                                                                             .add( org.jdesktop.layout.GroupLayout.LEADING,
                                                                                   this.jtfTotalData,
                                                                                   org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                                   Short.MAX_VALUE )
                                                                             .add( org.jdesktop.layout.GroupLayout.LEADING,
                                                                                   this.jtfPointCount,
                                                                                   org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                                   Short.MAX_VALUE )
                                                                             .add( org.jdesktop.layout.GroupLayout.LEADING,
                                                                                   this.jspDataSourceScroller, 0, 0,
                                                                                   Short.MAX_VALUE )
                                                                             .add( org.jdesktop.layout.GroupLayout.LEADING,
                                                                                   this.jtfDataSourceEntry,
                                                                                   org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 95,
                                                                                   Short.MAX_VALUE ) )
                                                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                                       .add( layout
                                                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                                                             .add( this.jbDataSourceRemove,
                                                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25,
                                                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                                                             .add( this.jbDataSourceAdd,
                                                                                   org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                                   Short.MAX_VALUE ) ) ) ) ) ) )
                                         .addContainerGap( org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );
        // Vertically the rows run time delay, name entry with +, a list 35 pixels tall with the
        // point and total rows beneath it and - beside it, then the error label and the buttons.
        layout.setVerticalGroup( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                 .add( layout
                                       .createSequentialGroup()
                                       .addContainerGap()
                                       .add( layout
                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
                                             .add( this.jlTimeDelayLabel,
                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 16,
                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                             .add( this.jtfTimeDelay,
                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                   org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                   org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                             .add( this.jlTimeDelayUnitLabel ) )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( layout
                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                             .add( this.jlDataSourceLabel )
                                             .add( layout
                                                   .createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
                                                   .add( this.jtfDataSourceEntry,
                                                         org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                         org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                         org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                                   .add( this.jbDataSourceAdd ) ) )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( layout
                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
                                             .add( layout
                                                   .createSequentialGroup()
                                                   .add( this.jspDataSourceScroller,
                                                         org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 35,
                                                         org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                                   .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                   .add( layout
                                                         .createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
                                                         .add( this.jlPointLabel )
                                                         .add( this.jtfPointCount,
                                                               org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                               org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                               org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) )
                                                   .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                                   .add( layout
                                                         .createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
                                                         .add( this.jlTotalDataLabel )
                                                         .add( this.jtfTotalData,
                                                               org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                               org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                               org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) ) )
                                             .add( this.jbDataSourceRemove ) )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( this.jlErrors,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                             org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                             org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
                                       .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
                                       .add( layout
                                             .createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
                                             .add( this.jbDataUpload )
                                             .add( this.jbCancel ) )
                                       .addContainerGap( org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );
        // Sizes the dialog to the layout's preferred sizes; because the dialog is not resizable,
        // these stay its final size.
        pack();
    }
    // </editor-fold>

    private void jtfPointCountActionPerformed( ActionEvent evt ) {
        // Pressing Enter in the point field runs the field's verifier, then the same update as
        // leaving it. The event is passed as null, which the focus handler never reads.
        if( this.jtfPointCount.getInputVerifier().shouldYieldFocus( this.jtfPointCount ) )
            jtfPointCountFocusLost( null );
    }

    /**
     * Cancel uses the same GENERAL_ERROR code as a rejected upload, so only the message text tells
     * the two apart.
     */
    private void jbCancelActionPerformed( ActionEvent evt ) {
        // GENERAL_ERROR marks a failed or cancelled result and NO_ERROR marks success, matching
        // the upload handler. Callers read this code through getDialogResult after the modal
        // dialog returns.
        this.errorResult = new ErrorMessage( ErrorMessage.GENERAL_ERROR, "Data upload canceled" );
        setVisible( false );
    }

    /**
     * Recomputes the total whenever the point field loses focus or the Enter handler calls in with
     * a null event.
     */
    private void jtfPointCountFocusLost( FocusEvent evt ) {
        // The input verifier keeps this field to a non-negative integer, rewriting an empty entry
        // to "0", before focus leaves it or Enter is handled.
        int pointCount = Integer.parseInt( this.jtfPointCount.getText() );
        // The list size equals dataSourceCount, because every add and remove updates both.
        int dsCount = dataSourceNames.size();
        // Only the point count is stored here; the time delay is read when Upload Data is pressed.
        this.dataPointCount = pointCount;
        // The total is points per source times the current source count, for example 10 points and
        // 3 sources show 30. Adding or removing a source refreshes it too.
        this.jtfTotalData.setText( new Integer( pointCount * dsCount ).toString() );
    }

    /**
     * Records the delay, checks the inputs and hides the dialog. The dialog is hidden whether the
     * check passes or fails, so errors are reported to the caller rather than shown here.
     */
    private void jbDataUploadActionPerformed( ActionEvent evt ) {
        // Safe to parse because the verifier keeps this field to a non-negative integer before
        // focus can leave it for the button.
        this.delayBetweenPoints = Integer.parseInt( this.jtfTimeDelay.getText() );
        // The zero-points check runs first: with no sources, or a point count of 0, this message
        // is chosen even when the delay is also 0.
        if( ( dataSourceCount * dataPointCount ) == 0 ) {
            this.errorResult = new ErrorMessage( ErrorMessage.GENERAL_ERROR, "Zero datapoints to transfer" );
        }
        else if( delayBetweenPoints < 1 ) {
            this.errorResult = new ErrorMessage( ErrorMessage.GENERAL_ERROR, "Invalid time delay between points" );
        }
        else {
            this.errorResult = new ErrorMessage( ErrorMessage.NO_ERROR,
                                                 "Data Upload settings complete" );
        }
        // Hiding a modal dialog returns control to the caller waiting in setVisible(true).
        setVisible( false );
    }

    /**
     * The + button and Enter in the entry field follow the same verify-then-add path.
     */
    private void jbDataSourceAddActionPerformed( ActionEvent evt ) {
        if( verifyDataSourceInput() ) {
            addDataSourceToList();
        }
    }

    private void jtfDataSourceEntryActionPerformed( ActionEvent evt ) {
        if( verifyDataSourceInput() ) {
            addDataSourceToList();
        }
    }

    /**
     * Uses key release, so by then the list has already applied any Up/Down selection change from
     * the key press.
     */
    private void jlstDataSourceListKeyReleased( KeyEvent evt ) {
        final int keyCode = evt.getKeyCode();
        // Delete removes the selected name, just like the - button.
        if( keyCode == KeyEvent.VK_DELETE ) {
            removeSelectedDataSource();
        }
        else if( ( keyCode == KeyEvent.VK_UP ) || ( keyCode == KeyEvent.VK_DOWN ) ) {
            // With only placeholder rows shown, an arrow key would select one, so the selection is
            // cleared and focus moves back to the previous component.
            if( this.dataSourceNames.size() == 0 ) {
                jlstDataSourceList.clearSelection();
                jlstDataSourceList.transferFocusBackward();
            }
        }
    }

    private void jbDataSourceRemoveActionPerformed( ActionEvent evt ) {
        removeSelectedDataSource();
    }

    /**
     * Clicking a placeholder row gets the same treatment as an arrow key: its selection is dropped
     * and focus leaves the list.
     */
    private void jlstDataSourceListMouseReleased( MouseEvent evt ) {
        if( this.dataSourceNames.size() == 0 ) {
            jlstDataSourceList.clearSelection();
            jlstDataSourceList.transferFocusBackward();
        }
    }

    /**
     * Main method calls the class for testing
     *
     * @param args The command-line arguments
     */
    public static void main( String args[] ) {
        // Test entry point: the dialog gets a fresh hidden frame as parent and, being modal,
        // blocks inside setVisible(true) until a button hides it.
        java.awt.EventQueue.invokeLater( new Runnable() {
            public void run() {
                new CricketDUWizardDialog( new javax.swing.JFrame(), true )
                    .setVisible( true );
            }
        }
        );
    }

    /**
     * Gets the number of points expected to upload
     *
     * @return int indicating how many points to upload
     */
    public int getDataPointCount() {
        // Value from the last time the point field lost focus or handled Enter; 0 until then.
        return this.dataPointCount;
    }

    /**
     * Gets the number of data sources to upload data from
     *
     * @return int indicating how many sources there are
     */
    public int getDataSourceCount() {
        // Equals the number of names in the list at the time of the call.
        return this.dataSourceCount;
    }

    /**
     * Gets the delay between each point upload from any source
     *
     * @return int indicating how many tenths of a second to wait before the next point
     */
    public int getDataPointDelay() {
        // Defaults to 1 until Upload Data is pressed; after that it can be 0 when the upload was
        // rejected for that reason.
        return delayBetweenPoints;
    }

    /**
     * Returns the name of the data sources chosen for upload
     *
     * @return String[] with all the data source names
     */
    public String[] getDataSourceNames() {
        // Copies the names into a new array, so callers cannot change the dialog's list through
        // the result. An empty list gives a zero-length array, not null.
        String[] sources = new String[ this.dataSourceNames.size() ];
        Object[] objects = this.dataSourceNames.toArray();
        try {
            for( int i = 0; i < sources.length; i++ ) {
                sources[ i ] = (String)objects[ i ];
            }
        }
        catch( ArrayIndexOutOfBoundsException aie ) {
            System.out.println( "Insanity Error: dataSources array should not be that"
                                + " short!" );
        }
        return sources;
    }

    /**
     * Returns the error results from the dialog to determine if the dialog was
     * exited normally or canceled
     *
     * @return ErrorMessage of the dialog result
     */
    public ErrorMessage getDialogResult() {
        // Null until Upload Data or Cancel has been pressed. NO_ERROR is set only when both counts
        // are non-zero and the delay is at least 1.
        return this.errorResult;
    }

    /**
     * Removes the selected name, refreshes the list and total, and keeps a selection on a nearby
     * row so repeated deletes can continue.
     */
    private void removeSelectedDataSource() {
        int index = jlstDataSourceList.getSelectedIndex();
        if( index >= 0 ) {
            // Removes by value, not index. A selected placeholder row is not in the list, so
            // remove returns false and the not-found message appears.
            if( this.dataSourceNames.remove( jlstDataSourceList.getSelectedValue() ) ) {
                this.dataSourceCount = this.dataSourceNames.size();
                if( this.dataSourceNames.size() > 0 ) {
                    jlstDataSourceList.setListData( this.dataSourceNames.toArray() );
                    // When the last row was removed, the selection moves up one: removing index 2
                    // of 3 names leaves 2 names and selects index 1. Removing index 0 keeps index
                    // 0, which selects the row that moved up.
                    if( index >= this.dataSourceNames.size() ) {
                        index--;
                    }
                    jlstDataSourceList.setSelectedIndex( index );
                }
                else {
                    // An emptied list shows the placeholders again, and the mouse and key handlers
                    // then keep them unselected.
                    jlstDataSourceList.setListData( this.defaultList );
                }
                // Keeps the total in step with the new source count; for example, 10 points and 3
                // sources drops from 30 to 20.
                this.jtfTotalData.setText( Integer.toString( this.dataPointCount * this.dataSourceCount ) );
                // Clears any message left from an earlier failed action once a removal succeeds.
                jlErrors.setText( "" );
            }
            else {
                jlErrors.setText( "Data source not found" );
            }
        }
        else {
            // Reached when nothing is selected, for example after the handlers cleared the
            // selection on an empty list.
            jlErrors.setText( "No data to remove" );
        }
    }

    /**
     * Called only after verifyDataSourceInput has accepted the current entry text.
     */
    private void addDataSourceToList() {
        // The trimmed text is stored, as uniqueness was checked on the trimmed text.
        this.dataSourceNames.add( jtfDataSourceEntry.getText().trim() );
        // The list shows an array copy of the names, so every change to dataSourceNames needs this
        // setListData call to become visible.
        jlstDataSourceList.setListData( this.dataSourceNames.toArray() );
        // Refreshes the count before the total uses it on the next line.
        this.dataSourceCount = this.dataSourceNames.size();
        this.jtfTotalData.setText( Integer.toString( this.dataPointCount * this.dataSourceCount ) );
        // Empties the entry field so the next name can be typed; this field has no verifier, so
        // blank text is allowed here.
        jtfDataSourceEntry.setText( "" );
    }

    /**
     * Returns true only for a non-blank trimmed name not already present in any letter case, so
     * "Temp" is refused when "temp" exists. On refusal it clears the field, shows a message and
     * puts focus back in the entry field.
     */
    private boolean verifyDataSourceInput() {
        String input = this.jtfDataSourceEntry.getText().trim();
        // Clears the previous message before checking, so only the outcome of this attempt is
        // shown.
        jlErrors.setText( "" );
        if( ( input != null ) && ( input.length() != 0 ) ) {
            try {
                for( int i = 0; i < this.dataSourceNames.size(); i++ ) {
                    String dataSource = (String)this.dataSourceNames.get( i );

                    // Case-insensitive match, while removal uses exact equals. The two stay
                    // consistent because removal passes the stored String itself.
                    if( dataSource.equalsIgnoreCase( input ) ) {
                        jtfDataSourceEntry.setText( "" );
                        jlErrors.setText( "Data source name already exists." );
                        jtfDataSourceEntry.requestFocus();

                        return false;
                    }
                }

                return true;
            }
            catch( ArrayIndexOutOfBoundsException aie ) {
                System.out.println( "Insanity Error: dataSources array should not be that"
                                    + " short!" );
                return true;
            }
        }
        // Blank or all-whitespace entries end up here, with the same clear-and-refocus handling as
        // a duplicate.
        jtfDataSourceEntry.setText( "" );
        jlErrors.setText( "Invalid data source name." );
        jtfDataSourceEntry.requestFocus();
        return false;
    }

    /**
     * Non-static inner class, so shouldYieldFocus can write rejection messages into this dialog's
     * error label.
     */
    private class integerInputVerifier extends InputVerifier {
        /**
         * Accepts text that parses as an int of 0 or more: "007" passes, while "-3", "12a" and "
         * 5" (with its leading space) fail. Components other than JTextField always pass.
         */
        public boolean verify( JComponent input ) {
            if( input instanceof JTextField ) {
                boolean result = true;
                JTextField inputField = (JTextField)input;

                try {
                    int value = Integer.parseInt( inputField.getText() );
                    if( value < 0 ) {
                        result = false;
                    }
                }
                catch( NumberFormatException nfe ) {
                    result = false;
                }

                return result;
            }

            // field being verified is not a JTextField object
            return true;
        }

        /**
         * Returning false keeps focus in the field. An empty field is first set to "0" and
         * accepted, so clearing a field never traps focus.
         */
        public boolean shouldYieldFocus( JComponent input ) {
            if( input instanceof JTextField ) {
                boolean result = true;
                JTextField inputField = (JTextField)input;
                if( inputField.getText().length() == 0 ) {
                    inputField.setText( "0" );
                    result = true;
                }
                else {
                    result = verify( input );
                    if( result ) {
                        // Rewrites a valid entry in canonical form, so "007" becomes "7" before
                        // the focus handler parses it.
                        String numString = new Integer( inputField.getText() ).toString();
                        inputField.setText( numString );
                    }
                    else {
                        // Shows the rejected text in quotes, for example "abc" is not a valid
                        // integer. This message is not cleared when a later entry passes.
                        jlErrors.setText( "\"" + inputField.getText() +
                                          "\" is not a valid integer" );
                    }
                }
                return result;
            }
            else {
                // field being verified is not a JTextField object
                return true;
            }
        }
    }
}
