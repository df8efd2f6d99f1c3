/*
 * Modal dialog with two tabs, each holding a JTable in a scroll pane. One table uses a debug table
 * model and the other a user preference table model. The Close button and the menu-shortcut+W
 * binding hide the dialog, while the window's close box disposes it. Sizes and table settings are
 * applied after initComponents, because the components exist only after that call.
 */
package org.lorrotra.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Dialog window holding advanced options: a debugger table and a user
 * preference table
 */
public class ICDAdvancedOptionsDialog extends javax.swing.JDialog {
    private JTabbedPane advOptionsTabPane;
    private JButton closeButton;
    private JScrollPane debugScrollPane;
    private JTable debugTable;
    private JScrollPane preferenceScrollPane;
    private JTable preferenceTable;

    /** Sole constructor for the dialog */
    public ICDAdvancedOptionsDialog( java.awt.Frame parent, boolean modal ) {
        super( parent, modal );

        // Set before initComponents runs pack(), so pack sizes the dialog to this preferred
        // 500x300, and the minimum stops it from being shrunk below that.
        setPreferredSize( new java.awt.Dimension( 500, 300 ) );
        setMinimumSize( new java.awt.Dimension( 500, 300 ) );
        initComponents();
        // These table and scroll-pane settings come after initComponents because the panes and
        // tables are created there.
        preferenceScrollPane
            .setHorizontalScrollBarPolicy( JScrollPane
                                          .HORIZONTAL_SCROLLBAR_AS_NEEDED );
        // Width changes made by dragging a column are absorbed by the last column.
        preferenceTable
            .setAutoResizeMode( javax
                               .swing
                               .JTable
                               .AUTO_RESIZE_LAST_COLUMN );
        // Each table's viewport is given its scroll pane's preferred size. The table itself follows
        // the row count, so the scroll pane scrolls when the rows do not fit.
        preferenceTable
            .setPreferredScrollableViewportSize( preferenceScrollPane
                              .getPreferredSize() );
        debugScrollPane
            .setHorizontalScrollBarPolicy( JScrollPane
                                          .HORIZONTAL_SCROLLBAR_AS_NEEDED );
        debugTable
            .setAutoResizeMode( javax
                               .swing
                               .JTable
                               .AUTO_RESIZE_LAST_COLUMN );
        debugTable
            .setPreferredScrollableViewportSize( debugScrollPane
                              .getPreferredSize() );

        // Runs after pack so the final size is known when centering over the parent; a null parent
        // centers the dialog on the screen.
        setLocationRelativeTo( parent );

        // menu shortcut + W hides the dialog
        KeyStroke closeStroke = KeyStroke
                                    .getKeyStroke( KeyEvent.VK_W, Toolkit
                                                                  .getDefaultToolkit()
                                                                  .getMenuShortcutKeyMask() );
        ( (JComponent)this.getContentPane() )
            .getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
            .put( closeStroke, "close" );
        ( (JComponent)this.getContentPane() )
            .getActionMap()
            .put( "close", new AbstractAction() {
            // Hides rather than disposes, matching the Close button, so the same dialog and its
            // tables can be shown again. The binding sits in the content pane's ancestor map, so
            // it fires wherever focus is inside the dialog.
            public void actionPerformed( ActionEvent e ) {
                setVisible( false );
            }
        }
        );
    }

    private void initComponents() {
        this.advOptionsTabPane = new JTabbedPane();
        this.debugScrollPane = new JScrollPane();
        this.debugTable = new JTable();
        this.preferenceScrollPane = new JScrollPane();
        this.preferenceTable = new JTable();
        this.closeButton = new JButton();

        // Only the title-bar close disposes the dialog; Close and the shortcut just hide it.
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        setTitle( "Advanced Options" );
        // Makes the dialog modal whatever value was passed to the constructor.
        setModal( true );
        setName( "advancedOptionsDialog" );
        // A vertical box stacks the tab pane above the Close button.
        getContentPane().setLayout( new javax.swing.BoxLayout( getContentPane(),
                                                               javax.swing.BoxLayout.Y_AXIS ) );
        // Each dialog builds its own instances of both table models.
        this.debugTable.setModel( new org.lorrotra.ui.table.ICDDebugTableModel() );
        this.debugScrollPane.setViewportView( debugTable );
        this.advOptionsTabPane.addTab( "Debugger", this.debugScrollPane );
        preferenceTable.setModel( new org.lorrotra.ui.table.ICDUserPreferenceTableModel() );
        this.preferenceScrollPane.setViewportView( preferenceTable );
        this.advOptionsTabPane.addTab( "User Preferences",
                                       this.preferenceScrollPane );
        getContentPane().add( advOptionsTabPane );
        this.closeButton.setText( "Close" );
        this.closeButton.setActionCommand( "close" );
        // Centers the button horizontally within the vertical box.
        this.closeButton.setAlignmentX( 0.5F );
        this.closeButton
            .addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                closeButtonActionPerformed( evt );
            }
        }
        );
        getContentPane().add( this.closeButton );
        pack();
    }

    /**
     * Hides without disposing, the same as the keyboard shortcut.
     */
    private void closeButtonActionPerformed( ActionEvent evt ) {
        setVisible( false );
    }

}
