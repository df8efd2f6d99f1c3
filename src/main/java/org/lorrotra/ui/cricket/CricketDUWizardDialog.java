/*
 * A modal Swing dialog that gathers the settings for a data upload: a delay between points, a list
 * of data source names and a number of points per source. Typing in the fields updates a read-only
 * total, which is the point count times the source count. Cancel and Upload Data each record an
 * ErrorMessage and hide the dialog. The caller that opened it then reads the counts, delay, names
 * and that result through the getters. Integer fields are guarded by an inner InputVerifier, which
 * also rewrites their text to a plain number before focus can leave.
 */
package org.lorrotra.ui.cricket;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.InputVerifier;

import org.lorrotra.common.ErrorMessage;

public class CricketDUWizardDialog extends javax.swing.JDialog { 
    /**
     * Starts at 1 to match the initial text of the delay field, and is reread from that field only
     * when Upload Data is pressed.
     */
    private int delayBetweenPoints = 1;
    /**
     * Mirrors dataSourceNames.size(); it is reset after every add and remove so the total and the
     * upload check use the current number of names.
     */
    private int dataSourceCount = 0;
    /**
     * Updated only by the point-count focus-lost handler, so it holds the last verified value of
     * the point field.
     */
    private int dataPointCount = 0;
    /**
     * Set only by the Cancel and Upload Data handlers, so it stays null if the dialog is hidden
     * any other way.
     */
    private ErrorMessage errorResult = null;
    /**
     * Raw list of String names in the order they were added; the visible list is rebuilt from it
     * after each change.
     */
    private ArrayList dataSourceNames = new ArrayList();
    /**
     * Placeholder rows shown when no names are stored, the same two strings as the initial list
     * model.
     */
    private final String[] defaultList = {"No data","Add source names"}; 
    
    /** Creates new form CricketDUWizardDialog */
    public CricketDUWizardDialog(java.awt.Frame parent, boolean modal) {
        // initComponents later calls setModal(true), so the dialog ends up modal whatever value is
        // passed here.
        super(parent, modal);
        initComponents();
    }

    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds every component first, then sets its properties and listeners, then lays them out
        // and packs the dialog.
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jlDataSourceLabel = new javax.swing.JLabel();
        jlPointLabel = new javax.swing.JLabel();
        jtfPointCount = new javax.swing.JTextField();
        jlTotalDataLabel = new javax.swing.JLabel();
        jtfTotalData = new javax.swing.JTextField();
        jbDataUpload = new javax.swing.JButton();
        jlErrors = new javax.swing.JLabel();
        jbCancel = new javax.swing.JButton();
        jlTimeDelayLabel = new javax.swing.JLabel();
        jtfTimeDelay = new javax.swing.JTextField();
        jlTimeDelayUnitLabel = new javax.swing.JLabel();
        jspDataSourceScroller = new javax.swing.JScrollPane();
        jlstDataSourceList = new javax.swing.JList();
        jtfDataSourceEntry = new javax.swing.JTextField();
        jbDataSourceAdd = new javax.swing.JButton();
        jbDataSourceRemove = new javax.swing.JButton();

        setTitle("Cricket Data Uploader");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // A modal dialog blocks the caller's setVisible(true) until a handler hides it, which is
        // what lets callers read the getters right after showing it.
        setModal(true);
        setName("Cricket Data Uploader");
        setResizable(false);
        jlDataSourceLabel.setText("Data Sources:");

        jlPointLabel.setText("Number of Points:");

        jtfPointCount.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jtfPointCount.setText("0");
        // The verifier keeps focus in this field until its text is a non-negative integer or
        // empty, and empty text becomes "0".
        jtfPointCount.setInputVerifier(new integerInputVerifier());
        jtfPointCount.setMaximumSize(new java.awt.Dimension(78, 22));
        jtfPointCount.setMinimumSize(new java.awt.Dimension(78, 22));
        jtfPointCount.setPreferredSize(new java.awt.Dimension(78, 22));
        // Enter in a text field does not move focus, so this listener is the only route by which
        // Enter updates the total.
        jtfPointCount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtfPointCountActionPerformed(evt);
            }
        });

        jtfPointCount.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jtfPointCountFocusLost(evt);
            }
        });

        jlTotalDataLabel.setText("Total Points to Upload:");

        // The total is display-only: it cannot be edited or focused and is written only by code.
        jtfTotalData.setEditable(false);
        jtfTotalData.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jtfTotalData.setText("0");
        jtfTotalData.setFocusable(false);
        jtfTotalData.setMaximumSize(new java.awt.Dimension(78, 22));
        jtfTotalData.setMinimumSize(new java.awt.Dimension(78, 22));
        jtfTotalData.setPreferredSize(new java.awt.Dimension(78, 22));
        jbDataUpload.setText("Upload Data");
        jbDataUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbDataUploadActionPerformed(evt);
            }
        });

        // Red label shared by every handler and by the verifier for one-line messages; successful
        // actions clear it.
        jlErrors.setForeground(new java.awt.Color(255, 0, 0));
        jlErrors.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlErrors.setToolTipText("Messages");
        jlErrors.setMaximumSize(new java.awt.Dimension(45, 16));
        jlErrors.setMinimumSize(new java.awt.Dimension(45, 16));
        jlErrors.setPreferredSize(new java.awt.Dimension(45, 16));
        jbCancel.setText("Cancel");
        jbCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbCancelActionPerformed(evt);
            }
        });

        jlTimeDelayLabel.setText("Time Delay:");

        jtfTimeDelay.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jtfTimeDelay.setText("1");
        // The verifier allows 0 here, but Upload Data later rejects any delay below 1.
        jtfTimeDelay.setInputVerifier(new integerInputVerifier());
        jtfTimeDelay.setMaximumSize(new java.awt.Dimension(78, 22));
        jtfTimeDelay.setMinimumSize(new java.awt.Dimension(78, 22));
        jtfTimeDelay.setPreferredSize(new java.awt.Dimension(78, 22));
        jlTimeDelayUnitLabel.setFont(new java.awt.Font("Tahoma", 0, 10));
        jlTimeDelayUnitLabel.setText("tenth seconds");
        jspDataSourceScroller.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jlstDataSourceList.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Until the first name is added the list shows placeholder rows that are not in
        // dataSourceNames, so the handlers below keep them from being selected.
        jlstDataSourceList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = {"No data", "Add source names"};
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jlstDataSourceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jlstDataSourceList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jlstDataSourceListMouseReleased(evt);
            }
        });

        jlstDataSourceList.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jlstDataSourceListKeyReleased(evt);
            }
        });

        jspDataSourceScroller.setViewportView(jlstDataSourceList);

        // Enter in the entry field adds a name just as the + button does.
        jtfDataSourceEntry.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtfDataSourceEntryActionPerformed(evt);
            }
        });

        jbDataSourceAdd.setText("+");
        // Not focusable, so clicking + leaves focus in the entry field, ready for the next name.
        jbDataSourceAdd.setFocusable(false);
        jbDataSourceAdd.setMargin(new java.awt.Insets(1, 5, 1, 5));
        jbDataSourceAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbDataSourceAddActionPerformed(evt);
            }
        });

        jbDataSourceRemove.setLabel("-");
        jbDataSourceRemove.setMargin(new java.awt.Insets(1, 5, 1, 5));
        jbDataSourceRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbDataSourceRemoveActionPerformed(evt);
            }
        });

        // Horizontally, the labels form a right-aligned column and the fields a second column,
        // with the + and - buttons beside the entry field and list; the error label spans both
        // columns.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(42, 42, 42)
                        .add(jbCancel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbDataUpload))
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, jlErrors, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                .add(jlDataSourceLabel)
                                .add(jlTimeDelayLabel)
                                .add(jlTotalDataLabel)
                                .add(jlPointLabel))
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                .add(layout.createSequentialGroup()
                                    .add(jtfTimeDelay, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 42, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(jlTimeDelayUnitLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .add(layout.createSequentialGroup()
                                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, jtfTotalData, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, jtfPointCount, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, jspDataSourceScroller, 0, 0, Short.MAX_VALUE)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, jtfDataSourceEntry, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE))
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                        .add(jbDataSourceRemove, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .add(jbDataSourceAdd, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the rows run: time delay, entry field with +, then the 35-pixel list with
        // the point and total rows beneath it and - beside it, then errors, then the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jlTimeDelayLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jtfTimeDelay, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jlTimeDelayUnitLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jlDataSourceLabel)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jtfDataSourceEntry, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jbDataSourceAdd)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jspDataSourceScroller, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 35, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jlPointLabel)
                            .add(jtfPointCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jlTotalDataLabel)
                            .add(jtfTotalData, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(jbDataSourceRemove))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jlErrors, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jbCancel)
                    .add(jbDataUpload))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }

    
    private void jtfPointCountActionPerformed(ActionEvent evt) {
    	// Pressing Enter in the point field runs the field's verifier, then reuses the focus-lost
    	// handling with no event, because the handler never reads its argument.
    	if(jtfPointCount.getInputVerifier().shouldYieldFocus(jtfPointCount))
    		jtfPointCountFocusLost(null);
    }
    
    /**
     * Records a failure result, so a caller that checks the result treats Cancel as an aborted
     * upload.
     */
    private void jbCancelActionPerformed(java.awt.event.ActionEvent evt) {
    	errorResult = new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Data upload canceled");
        setVisible(false);
    }
    
    private void jtfPointCountFocusLost(FocusEvent evt) {
    	// The field's verifier has already normalised the text to a non-negative integer, or set
    	// "0" for empty input, before focus can leave it or Enter is handled. The total is the
    	// number of points times the number of sources. For example, 10 points and 3 sources shows 30.
    	int pointCount = Integer.parseInt(jtfPointCount.getText());
    	int dsCount = dataSourceNames.size();
    	dataPointCount = pointCount;
    	// The total is also recomputed when sources are added or removed.
    	jtfTotalData.setText(new Integer(pointCount * dsCount).toString());
    }

    /**
     * Reads the delay, checks the settings and records the outcome, then always hides the dialog,
     * even when the settings are rejected.
     */
    private void jbDataUploadActionPerformed(ActionEvent evt) {
    	delayBetweenPoints = Integer.parseInt(jtfTimeDelay.getText());
    	// A product of zero means no sources or no points were entered, for example 3 sources with
    	// 0 points; this check runs before the delay check, so that message wins when both are
    	// wrong.
    	if((dataSourceCount * dataPointCount) == 0) { 
    		errorResult = new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Zero datapoints to transfer");
    	} else if(delayBetweenPoints < 1) { 
    		errorResult = new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Invalid time delay between points");
    	} else {
    		// NO_ERROR marks success, while GENERAL_ERROR is used for every cancel or error path in
    		// this dialog.
    		errorResult = new ErrorMessage(ErrorMessage.NO_ERROR, "Data Upload settings complete");
    	}
    	// Hiding the modal dialog returns control to the code that showed it.
    	setVisible(false);
    }
    
    /**
     * Adds the name only if it is non-blank and not already stored; otherwise the verifier writes
     * a message and keeps focus in the entry field.
     */
    private void jbDataSourceAddActionPerformed(ActionEvent evt) {
    	if(verifyDataSourceInput()) {
    		addDataSourceToList();
    	}
    }
    
    private void jtfDataSourceEntryActionPerformed(ActionEvent evt) {
    	if(verifyDataSourceInput()) {
    		addDataSourceToList();
    	}
    }
    
    /**
     * Delete removes the selected name; Up or Down while only placeholders are shown drops the
     * selection and sends focus back out of the list.
     */
    private void jlstDataSourceListKeyReleased(KeyEvent evt) {
    	int keyCode = evt.getKeyCode();
    	if(keyCode == KeyEvent.VK_DELETE) {
    		removeSelectedDataSource();
    	} else if((keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN) 
				&& dataSourceNames.size() == 0) { 
    		jlstDataSourceList.clearSelection();
    		jlstDataSourceList.transferFocusBackward();
    	}
    }
    
    private void jbDataSourceRemoveActionPerformed(ActionEvent evt) {
    	removeSelectedDataSource();	
    }

    /**
     * A click on the placeholder rows selects one, so with no stored names the selection is
     * cleared and focus moves back to the previous component.
     */
    private void jlstDataSourceListMouseReleased(MouseEvent evt) {
    	if(dataSourceNames.size() == 0) { 
    		jlstDataSourceList.clearSelection();
    		jlstDataSourceList.transferFocusBackward();
    	}
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Starts the dialog alone on the event dispatch thread, owned by a fresh hidden frame.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new CricketDUWizardDialog(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }
    
    /**
     * Last point count taken from the point field when it lost focus or Enter was pressed.
     */
    public int getDataPointCount() {
    	return dataPointCount;
    }
    
    /**
     * Number of stored source names at the time of the call.
     */
    public int getDataSourceCount() {
    	return dataSourceCount;
    }
    
    /**
     * Delay as read when Upload Data was pressed, or 1 if it was never pressed.
     */
    public int getDataPointDelay() {
    	return delayBetweenPoints;
    }
    
    /**
     * Copies the stored names into a new String array in insertion order; an empty list gives an
     * empty array.
     */
    public String[] getDataSourceNames() {
    	String[] sources = new String[dataSourceNames.size()];
    	Object[] objects = dataSourceNames.toArray();
    	
    	try {
    		for(int i=0; i<sources.length; i++) {
    			sources[i] = (String)objects[i];
    		}
    	} catch (ArrayIndexOutOfBoundsException aie) {
    		System.out.println("Insanity Error: dataSources array should not be that short!");
    	}
    	
    	return sources;
    }
    
    /**
     * Null until Cancel or Upload Data is pressed; NO_ERROR only when both the counts and the
     * delay passed the checks.
     */
    public ErrorMessage getDialogResult() {
    	return errorResult;
    }

    /**
     * Removes the selected name, keeps a selection near the same place and refreshes the total, or
     * writes a message when nothing can be removed.
     */
    private void removeSelectedDataSource() {
		int index = jlstDataSourceList.getSelectedIndex();
		if(index >= 0) {
			// Removal is by value, so a selected placeholder row is not found in dataSourceNames
			// and leads to the not-found message.
			if(dataSourceNames.remove(jlstDataSourceList.getSelectedValue())) {
				dataSourceCount = dataSourceNames.size();
				if(dataSourceNames.size() > 0) {
					jlstDataSourceList.setListData(dataSourceNames.toArray());
					// Keeps the selection at the same position, or at the new last row when the
					// last row was removed; with 3 names and row 2 removed, 2 names remain and row
					// 1 is selected.
					if(index >= dataSourceNames.size()) {
						index--;
					}	
					jlstDataSourceList.setSelectedIndex(index);
				} else {
					// With no names left, the placeholders return, and the total below becomes 0.
					jlstDataSourceList.setListData(defaultList);
				}
				jtfTotalData.setText(Integer.toString(dataPointCount * dataSourceCount));
				jlErrors.setText("");
			} else {
				jlErrors.setText("Data source not found");
			}
		} else {
			jlErrors.setText("No data to remove");
		}
	}
    
    /**
     * Called only after verifyDataSourceInput succeeds; clears the entry field so the next name
     * can be typed at once.
     */
    private void addDataSourceToList() {
    	// The trimmed text is stored, the same text that verifyDataSourceInput checked.
    	dataSourceNames.add(jtfDataSourceEntry.getText().trim());
 		jlstDataSourceList.setListData(dataSourceNames.toArray());
 		dataSourceCount = dataSourceNames.size();
 		jtfTotalData.setText(Integer.toString(dataPointCount * dataSourceCount));
 		jtfDataSourceEntry.setText("");
    }
    
    /**
     * Accepts the entry only if its trimmed text is non-blank and differs from every stored name;
     * on rejection it clears the field, shows why and puts focus back in it.
     */
    private boolean verifyDataSourceInput() {
    	String input = jtfDataSourceEntry.getText().trim();
    	jlErrors.setText("");
    	
    	if(input == null || input.length() == 0) {
    		jtfDataSourceEntry.setText("");
			jlErrors.setText("Invalid data source name.");
			jtfDataSourceEntry.requestFocus();
    		return false;
    	}
    	
		try {
			// Matching ignores case, so "Temp" is rejected when "temp" is already stored.
			for(int i=0; i<dataSourceNames.size(); i++) {
				String dataSource = (String)dataSourceNames.get(i);
				if(dataSource.equalsIgnoreCase(input)) {
					jtfDataSourceEntry.setText("");
					jlErrors.setText("Data source name already exists.");
					jtfDataSourceEntry.requestFocus();
					return false;
				}
			}
		} catch (ArrayIndexOutOfBoundsException aie) {
			System.out.println("Insanity Error: dataSources array should not be that short!");
		}
		return true;
    }
    
    /**
     * Guards an integer text field: verify checks the text, while shouldYieldFocus, which Swing
     * calls before focus leaves, also rewrites or reports it.
     */
    private class integerInputVerifier extends InputVerifier {  	
    	public boolean verify(javax.swing.JComponent input) {
    		if(input instanceof javax.swing.JTextField) {
    			boolean result = true;
    			javax.swing.JTextField inputField = (javax.swing.JTextField)input;
    			try {
    				// Text that does not parse, such as "abc", "1.5" or a number beyond int range,
    				// fails here, as does any negative value.
    				int value = Integer.parseInt(inputField.getText());
    				if(value < 0) {
    					result = false;
    				}
    			} catch (NumberFormatException nfe) {
    				result = false;
    			}
    			return result;
    		}
    		// Components that are not text fields are always accepted.
    		return true;
    	}
    	
    	/**
    	 * Returning false keeps focus in the field, so bad text cannot be left behind unseen by
    	 * the handlers that parse it.
    	 */
    	public boolean shouldYieldFocus(javax.swing.JComponent input) {
    		if(input instanceof javax.swing.JTextField) {
    			boolean result = true;
    			javax.swing.JTextField inputField = (javax.swing.JTextField) input;
    			// Empty text is accepted and replaced by "0", so later parseInt calls on this
    			// field never see an empty string.
    			if(inputField.getText().length() == 0) {
    				inputField.setText("0");
    				result = true;
    			} else {
    				result = verify(input);
    				if(result) {
    					// Rewrites valid text in plain form, for example "007" becomes "7", so the
    					// field shows the value that is used.
    					String numString = new Integer(inputField.getText()).toString();
    					inputField.setText(numString);
    				} else {
    					jlErrors.setText("\"" + inputField.getText() + "\" is not a valid integer");
    				}
    			}
    			return result;
    		}
    		return true;
    	}
    }
    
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

    private javax.swing.JTextField jtfTotalData;
    // End of variables declaration

}
