/*
 * Runs a code editor applet that shows one CodeDocument, compiles it, and downloads it through a
 * serial port. init copies applet parameters into the shared user preferences, gets the comm port
 * menu from a CommPortController, builds the toolbar and menus, picks a chipset, initializes the
 * default ServerHelper, and installs the first document. Toolbar buttons and menu items call the
 * same handler methods, and each handler passes the work to the current codeDocument. A successful
 * compile enables Download; any edit, New or Open disables it again. Choosing another platform
 * swaps in a new document through setCodeDocument, which rewires the clipboard controls and the
 * edit listener.
 */
package org.lorrotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.TextAction;
import javax.swing.filechooser.FileSystemView;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.lorrotra.comm.CommHelper;
import org.lorrotra.comm.CommPortController;
import org.lorrotra.common.Chips;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.io.ICDFileUtil;
import org.lorrotra.io.RemoteFileSystemView;
import org.lorrotra.io.ServerHelper;
import org.lorrotra.ui.CodeDisplay;
import org.lorrotra.ui.CompilerMessageDialog;
import org.lorrotra.ui.ICDAdvancedOptionsDialog;

/**
 * Main class for the icode applet
 */
public class Coder extends JApplet {
	/**
	 * Logged once at start-up as the applet version.
	 */
	public static final String APPLET_VERSION     = "3.0";
	/**
	 * Mirrors the server helper's constant so init can log it next to the applet version as the
	 * script version.
	 */
	public static final String CGI_VERSION        = ServerHelper.CGI_VERSION;
	
	/**
	 * Platform menu-shortcut modifier from the AWT toolkit: Ctrl on most systems, Command on
	 * macOS. Every accelerator and the advanced-options keystroke combine it with their key.
	 */
	public static final int kSHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/**
	 * Document shown in the centre of the content pane. Only setCodeDocument changes it. Every
	 * handler below dereferences it, so it must be set before the user can click anything.
	 */
	private CodeDocument    codeDocument    = null;
	/**
	 * Static so that the static doError and getPrimaryFrame can reach it. Each call to init
	 * overwrites it with the frame that holds this applet.
	 */
	private static Frame    primaryFrame    = null;

	/**
	 * Toolbar buttons. Each is paired with a menu item below and calls the same handler, and both
	 * members of a pair are enabled and disabled together.
	 */
	private JButton        jbCompile;
	private JButton        jbCopy;
	private JButton        jbCut;
	private JButton        jbDataUpload;
	private JButton        jbDownload;
	private JButton        jbFind;
	private JButton        jbNew;
	private JButton        jbOpen;
	private JButton        jbPaste;
	private JButton        jbSave;
	/**
	 * Enabled only when the current document's comm helper supports monitoring. Its listener turns
	 * the monitor on or off.
	 */
	private JCheckBoxMenuItem jcmiEnableMonitor;
	private JMenu          jmChip;
	private JMenu          jmCode;
	/**
	 * Not created in initComponents: init takes it from the CommPortController, and it must be set
	 * before initComponents gives it a title.
	 */
	private JMenu          jmCommPort;
	private JMenu          jmEdit;
	private JMenu          jmFile;
	private JMenu          jmOptions;
	private JMenuBar       jmbMain;
	private JMenuItem      jmiCompile;
	private JMenuItem      jmiCopy;
	private JMenuItem      jmiCut;
	private JMenuItem      jmiDataUpload;
	private JMenuItem      jmiDownload;
	private JMenuItem      jmiFind;
	private JMenuItem      jmiNew;
	private JMenuItem      jmiOpen;
	private JMenuItem      jmiPaste;
	private JMenuItem      jmiSelectAll;
	private JMenuItem      jmiRedo;
	private JMenuItem      jmiSave;
	private JMenuItem      jmiSaveAs;
	private JMenuItem      jmiUndo;
	private JScrollPane    jspMessages;
	/**
	 * Read-only HTML message area shown inside the toolbar. Links in its messages carry line
	 * numbers that the hyperlink listener in initActions selects in the editor.
	 */
	private JEditorPane    jtaMessages;
	private JToolBar       jtbMain;
	
	/**
	 * The steps below must stay in this order: the frame is set before any error dialog, debugging
	 * before any log line, the comm menu before initComponents, the components before initActions
	 * and the chip menu, and the menus before the first setCodeDocument.
	 */
	@Override
	public void init() {
		// Set first so that the doError call made when comm loading fails, later in this method,
		// has a parent frame.
		Coder.primaryFrame = JOptionPane.getFrameForComponent(getContentPane());

		// Uses the cross-platform look and feel so the applet looks the same on every host. A
		// failure keeps the default look.
		try {
			UIManager.setLookAndFeel(
				UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception exc) {
			// If we can't set the l&f, don't worry about it.
		}
		
		// Debug output must be configured before the first printMessage call below.
		initDebug();
		Debug.printMessage(Debug.L1, "Applet Version: " + APPLET_VERSION);
		Debug.printMessage(Debug.L1, "Script Version: " + CGI_VERSION);
		Debug.printMessage(Debug.L1, "CodeBase: " + getCodeBase().getFile());

		String sJava = System.getProperty("java.version");
		Debug.printMessage(Debug.L2, "Java VM Version: \"" + sJava + "\"");
		String sOS = System.getProperty("os.arch") + " " +
		             System.getProperty("os.name") + " " +
		             System.getProperty("os.version");
		Debug.printMessage(Debug.L2, "OS: " + sOS);

		// Shared preferences object. The values stored here are read later by code that looks them
		// up by these keys.
		ICDUserPreferences pref = ICDUserPreferences.getUserPreferences();

		// Stays null when PORT_FILTER is absent, and the null is stored as is. For "COM,ttyUSB"
		// the filter list is ["COM", "ttyUSB"]. Arrays.asList gives a fixed-size list.
		List portFilters = null;

		if (getParameter("PORT_FILTER") != null) {
			portFilters = Arrays.asList(getParameter("PORT_FILTER").split(","));
		}

		// Each getParameter result goes in unchanged, so an absent parameter is stored as null.
		pref.setListForKey("icode.param.comm.filter", portFilters);
		pref.setStringForKey("icode.param.comm.defaultport", getParameter("PORT"));
		pref.setStringForKey("icode.param.server.userid", getParameter("USER_ID"));
		pref.setStringForKey("icode.param.server.username", getParameter("USER_NAME"));
		pref.setStringForKey("icode.param.server.cgi_path", getParameter("CGI_PATH"));
		pref.setStringForKey("icode.param.general.platform", getParameter("CHIP"));

		// With no LOCAL_PATH, the path falls back to the code base path plus "Code". For example,
		// "/apps/my%20ide/" becomes "/apps/my ide/Code" after URL decoding. If decoding fails, the
		// encoded path is kept.
		String sLocalPath = getParameter("LOCAL_PATH");
		if (sLocalPath == null || sLocalPath.length() < 1) {
			sLocalPath = getCodeBase().getPath() + "Code";

			try {
				sLocalPath = URLDecoder.decode(sLocalPath, "UTF-8");
			} catch (Exception ex) { }
		}

		pref.setStringForKey("icode.param.server.local_path", sLocalPath);

		// The controller supplies the Comm Port menu. The static setter shares it with every
		// CodeDocument created afterwards, including the ones created when the chip changes.
		CommPortController commController = new CommPortController();
		this.jmCommPort = commController.getTargetMenu();

		// A missing comm driver only shows an error dialog. Start-up goes on, so editing and
		// compiling still work.
		if (! commController.isCommDriverLoaded()) {
			doError("Unable to load comm libraries. Please check the console for any errors.");
		}

		CodeDocument.setCommPortController(commController);

		initComponents();

		initActions();

		// The message area treats this text as HTML. With no USER_NAME parameter it reads "Hello,
		// null".
		showMessage("Hello, " + getParameter("USER_NAME"));

		// Inside the anonymous listener, this would be the listener itself, so the applet is
		// captured here to pass to ServerHelper.initialize.
		final Coder coder = this;
		// Runs when a Platform radio item is chosen. The document is replaced only if the chosen
		// chip differs from the current one, so choosing the current chip again keeps the text.
		// The server helper is then re-initialized with the compiler string for that chip. A
		// failure is shown only when the icode.server.remote preference is true; otherwise it is
		// silent.
		ActionListener chipsetAL = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String chipIdString = e.getActionCommand();

				if (chipIdString == null)
					return;

				int chipId = Chips.getIdForName(chipIdString);

				if (codeDocument.getChipType() != chipId) {
					setCodeDocument(CodeDocument.createCodeDocument(chipId));

					ICDUserPreferences pref = ICDUserPreferences.getUserPreferences();
					boolean bShInit = pref.getBooleanForKey("icode.server.remote");

					ServerHelper sh = ServerHelper.getDefaultServerHelper();
					if (! sh.initialize(coder, Chips.getCompilerStringForChip(chipId))) {
						if (bShInit) {
							doError("Failed to initialize connection to server.");
						}
					} else {
						Debug.printMessage(Debug.L2, "ServerHelper successfully changed to chipset '" +
								Chips.getNameForChip(chipId) + "'");
					}
				}
			}
		};

		// Build a radio button menu item for each chipset and select the one
		// named by the CHIP parameter
		String sChip = getParameter("CHIP");
		// -1 means no chipset has been resolved yet. The fallback loop below runs while it stays
		// -1.
		int iChip = -1;

		// With no CHIP parameter, the default chipset name takes its place and its id is fixed at
		// once. The pattern loop then only marks its radio item as selected.
		if (sChip == null || sChip.trim().length() == 0) {
			sChip = Chips.getDefaultChipset();
			iChip = Chips.getIdForName(sChip);
			Debug.printMessage(Debug.L3, "Default chipset is "+sChip);
		}


		// Create a buttongroup for the user to select their chipset from..
		ButtonGroup bg = new ButtonGroup();

		// Sorted so the Platform menu lists names alphabetically. The same order decides which
		// name wins the substring match below.
		List chipList = Chips.nameList();
		Collections.sort(chipList);

		String chipArr[] = (String[]) chipList.toArray(new String[0]);

		// \Q...\E makes the chip name match literally, and find() matches it anywhere in a name,
		// ignoring case. So CHIP "abc" selects the first sorted name that contains it, such as
		// "ABC-2". The pattern is set to null after the first hit, so only one item is selected.
		Pattern sChipPattern = Pattern.compile("\\Q" + sChip + "\\E", Pattern.CASE_INSENSITIVE);

		for (int i = 0; i < chipArr.length; i++) {
			JRadioButtonMenuItem rb = new JRadioButtonMenuItem(chipArr[i], false);
			rb.addActionListener(chipsetAL);
			rb.setActionCommand(chipArr[i]);
			bg.add(rb);

			// Every chip still gets a menu item after the match. Only the selection step is
			// skipped once the pattern is null.
			Matcher cmatch = null;
			if (sChipPattern != null) {
				cmatch = sChipPattern.matcher(chipArr[i]);
				if (cmatch.find()) {
					rb.setSelected(true);
					sChip = chipArr[i];
					iChip = Chips.getIdForName(sChip);
					Debug.printMessage(Debug.L3, "Selected chipset is "+sChip);
					sChipPattern = null;
				}
			}

			jmChip.add(rb);
		}

		// Runs only when CHIP was given but matched no name. It selects the item whose name equals
		// the default chipset, ignoring case. If none does, iChip stays -1.
		Enumeration v = bg.getElements();
		while (iChip == -1 && v.hasMoreElements()) {
			Object obj = v.nextElement();

			if (obj instanceof JRadioButtonMenuItem) {
				String chipName = ((JRadioButtonMenuItem) obj).getActionCommand();
				if (chipName.equalsIgnoreCase(Chips.getDefaultChipset())) {
					sChip = chipName;
					iChip = Chips.getIdForName(sChip);
					((JRadioButtonMenuItem) obj).setSelected(true);
				}
			}
		}

		// First initialization for the chosen chip. Only success is logged here.
		ServerHelper sh = ServerHelper.getDefaultServerHelper();
		if (sh.initialize(this, Chips.getCompilerStringForChip(iChip))) {
			Debug.printMessage(Debug.L2, "ServerHelper successfully initialized with chipset \"" + 
					Chips.getNameForChip(iChip) + "\"");
		}

		// Self-test of the file system views; only runs at a high debug level
		testFileSystemView(false);

		// Must come after the menus are built: setCodeDocument enables or disables the Data Upload
		// and monitor controls and attaches the clipboard actions to the menu items.
		setCodeDocument(CodeDocument.createCodeDocument(iChip));

		// Shortcut+Shift+F3 is bound on the content pane with WHEN_IN_FOCUSED_WINDOW, so it works
		// wherever focus sits inside the applet window.
		KeyStroke advancedStroke =  KeyStroke.getKeyStroke(KeyEvent.VK_F3,
			 Coder.kSHORTCUT_KEY_MASK | KeyEvent.SHIFT_MASK);
		((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
		put(advancedStroke, "openAdvancedOptions");
		((JComponent)getContentPane()).getActionMap().put("openAdvancedOptions", new AbstractAction() {
				// The action is disabled around setVisible, so the keystroke does nothing while
				// that call is still running.
				public void actionPerformed(ActionEvent e) {
					setEnabled(false);
					ICDAdvancedOptionsDialog optionsDialog = new ICDAdvancedOptionsDialog(getPrimaryFrame(), true);
					optionsDialog.setVisible(true);
					setEnabled(true);
				}});

		setVisible(true);
	}


	@Override
	public void destroy() {
		// Static cleanup of the CodeDocument class runs before the applet's own destroy.
		CodeDocument.destroy();
		super.destroy();
	}


	/**
	 * Builds the toolbar, the message area and the menus.
	 */
	private void initComponents() {
		// Every component is created before any is configured, because later steps refer to
		// components created further down the list. jmCommPort is not created here because init
		// has already taken it from the controller.
		jtbMain = new JToolBar();
		jbNew = new JButton();
		jbOpen = new JButton();
		jbSave = new JButton();
		jbCut = new JButton();
		jbCopy = new JButton();
		jbPaste = new JButton();
		jbFind = new JButton();
		jbDataUpload = new JButton();
		jbCompile = new JButton();
		jbDownload = new JButton();
		jspMessages = new JScrollPane();
		jtaMessages = new JEditorPane();
		jmbMain = new JMenuBar();
		jmFile = new JMenu();
		jmiNew = new JMenuItem();
		jmiOpen = new JMenuItem();
		jmiSave = new JMenuItem();
		jmiSaveAs = new JMenuItem();
		jmEdit = new JMenu();
		jmiUndo = new JMenuItem();
		jmiRedo = new JMenuItem();
		jmiCut = new JMenuItem();
		jmiCopy = new JMenuItem();
		jmiPaste = new JMenuItem();
		jmiSelectAll = new JMenuItem();
		jmiFind = new JMenuItem();
		jmCode = new JMenu();
		jmiCompile = new JMenuItem();
		jmiDownload = new JMenuItem();
		jmOptions = new JMenu();
		jmChip = new JMenu();
		jmiDataUpload = new JMenuItem();
		jcmiEnableMonitor = new JCheckBoxMenuItem();

		// Icons load from classpath resources. A missing image gives a null URL, and the ImageIcon
		// constructor then throws, so these files must be packaged with the applet.
		jbNew.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/New24.gif")));
		jbNew.setToolTipText("New");
		jtbMain.add(jbNew);

		// A 2-pixel strut separates buttons. An extra 11-pixel strut after a group (13 pixels in
		// total) marks the gap between the file, edit and build groups.
		jtbMain.add(Box.createHorizontalStrut(2));

		jbOpen.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Open24.gif")));
		jbOpen.setToolTipText("Open");
		jtbMain.add(jbOpen);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbSave.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Save24.gif")));
		jbSave.setToolTipText("Save");
		jtbMain.add(jbSave);

		jtbMain.add(Box.createHorizontalStrut(2));

		jtbMain.add(Box.createHorizontalStrut(11));

		jbCut.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Cut24.gif")));
		jbCut.setToolTipText("Cut");
		jtbMain.add(jbCut);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbCopy.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Copy24.gif")));
		jbCopy.setToolTipText("Copy");
		jtbMain.add(jbCopy);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbPaste.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Paste24.gif")));
		jbPaste.setToolTipText("Paste");
		jtbMain.add(jbPaste);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbFind.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Find24.gif")));
		jtbMain.add(jbFind);

		jtbMain.add(Box.createHorizontalStrut(2));

		jtbMain.add(Box.createHorizontalStrut(11));

		// Uses a 32-pixel icon with fixed sizes so it lines up with the 24-pixel buttons. It stays
		// disabled until setCodeDocument finds an uploader that supports upload.
		jbDataUpload.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Clock32.gif")));
		jbDataUpload.setToolTipText("Data Upload");
		jbDataUpload.setEnabled(false);
		jbDataUpload.setMaximumSize(new Dimension(32, 34));
		jbDataUpload.setMinimumSize(new Dimension(32, 32));
		jbDataUpload.setPreferredSize(new Dimension(32, 32));
		jtbMain.add(jbDataUpload);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbCompile.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Export24.gif")));
		jbCompile.setToolTipText("Compile");
		jbCompile.setMaximumSize(new Dimension(32, 34));
		jtbMain.add(jbCompile);

		jtbMain.add(Box.createHorizontalStrut(2));

		jbDownload.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Import24.gif")));
		jbDownload.setToolTipText("Download");
		// Disabled until a compile succeeds. See jmiCompileActionPerformed.
		jbDownload.setEnabled(false);
		jbDownload.setMaximumSize(new Dimension(32, 34));
		jtbMain.add(jbDownload);

		jtbMain.add(Box.createHorizontalStrut(11));

		// Sets up the message area with a titled border, the toolbar's background and a fully
		// transparent foreground colour (alpha 0). It is preferred at 300 by 48 pixels.
		jspMessages.setBorder(BorderFactory.createTitledBorder(null, "Messages"));
		jspMessages.setBackground(jtbMain.getBackground());
		jspMessages.setForeground(new Color(0, 0, 0, 0));
		jspMessages.setPreferredSize(new Dimension(300, 48));

		// A JEditorPane fires hyperlink events only when it is not editable, so this flag is
		// needed for the line links handled in initActions.
		jtaMessages.setEditable(false);
		// HTML content type: strings passed to showMessage are parsed as HTML, so markup and links
		// in compiler messages are rendered.
		jtaMessages.setContentType("text/html");
		jtaMessages.setBackground(jspMessages.getBackground());
		jspMessages.setViewportView(jtaMessages);

		// The message area goes inside the toolbar rather than the content pane, so it sits on the
		// same row as the buttons.
		jtbMain.add(jspMessages);

		getContentPane().add(jtbMain, BorderLayout.NORTH);

		jmFile.setText("File");
		jmFile.setMnemonic(KeyEvent.VK_F);
		jmiNew.setText("New");
		jmiNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Coder.kSHORTCUT_KEY_MASK));
		jmiNew.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/New16.gif")));
		jmiNew.setMnemonic(KeyEvent.VK_N);
		jmiNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiNewActionPerformed(evt);
			}
		});

		jmFile.add(jmiNew);

		jmiOpen.setText("Open...");
		jmiOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Coder.kSHORTCUT_KEY_MASK));
		jmiOpen.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Open16.gif")));
		jmiOpen.setMnemonic(KeyEvent.VK_O);
		jmiOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiOpenActionPerformed(evt);
			}
		});

		jmFile.add(jmiOpen);

		jmFile.addSeparator();

		jmiSave.setText("Save");
		jmiSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Coder.kSHORTCUT_KEY_MASK));
		jmiSave.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Save16.gif")));
		jmiSave.setMnemonic(KeyEvent.VK_S);
		jmiSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiSaveActionPerformed(evt);
			}
		});

		jmFile.add(jmiSave);

		jmiSaveAs.setText("Save As...");
		jmiSaveAs.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Blank16.gif")));
		// "Save As..." has an 'a' at index 1 and an 'A' at index 5. Index 5 puts the underline on
		// the capital A instead of the first letter that matches.
		jmiSaveAs.setMnemonic('A');
		jmiSaveAs.setDisplayedMnemonicIndex(5);
		jmiSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Coder.kSHORTCUT_KEY_MASK | KeyEvent.SHIFT_MASK));
		jmiSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiSaveAsActionPerformed(evt);
			}
		});

		jmFile.add(jmiSaveAs);

		jmbMain.add(jmFile);

		jmEdit.setText("Edit");
		jmEdit.setMnemonic(KeyEvent.VK_E);
		// Undo and Redo act on the undo manager of the current document's CodeDisplay, so they
		// always follow the document shown.
		jmiUndo.setText("Undo");
		jmiUndo.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Blank16.gif")));
		jmiUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Coder.kSHORTCUT_KEY_MASK));
		jmiUndo.setMnemonic(KeyEvent.VK_U);
		jmiUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiUndoActionPerformed(evt);
			}
		});

		jmEdit.add(jmiUndo);

		jmiRedo.setText("Redo");
		jmiRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Coder.kSHORTCUT_KEY_MASK));
		jmiRedo.setMnemonic(KeyEvent.VK_R);
		jmiRedo.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Blank16.gif")));
		jmiRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiRedoActionPerformed(evt);
			}
		});

		jmEdit.add(jmiRedo);

		jmEdit.addSeparator();

		// Cut, Copy, Paste and Select All get no listener here. setCodeDocument attaches the
		// editor's own text actions to them each time a document is installed.
		jmiCut.setText("Cut");
		jmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Coder.kSHORTCUT_KEY_MASK));
		jmiCut.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Cut16.gif")));
		jmiCut.setMnemonic(KeyEvent.VK_T);
		
		jmEdit.add(jmiCut);

		jmiCopy.setText("Copy");
		jmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Coder.kSHORTCUT_KEY_MASK));
		jmiCopy.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Copy16.gif")));
		jmiCopy.setMnemonic(KeyEvent.VK_C);
		
		jmEdit.add(jmiCopy);

		jmiPaste.setText("Paste");
		jmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Coder.kSHORTCUT_KEY_MASK));
		jmiPaste.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Paste16.gif")));
		jmiPaste.setMnemonic(KeyEvent.VK_P);
		jmEdit.add(jmiPaste);

		jmiSelectAll.setText("Select All");
		jmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Coder.kSHORTCUT_KEY_MASK));
		jmiSelectAll.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Blank16.gif")));
		jmEdit.add(jmiSelectAll);

		jmEdit.addSeparator();

		jmiFind.setText("Find & Replace...");
		jmiFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Coder.kSHORTCUT_KEY_MASK));
		jmiFind.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Find16.gif")));
		jmiFind.setMnemonic(KeyEvent.VK_F);
		jmiFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiFindActionPerformed(evt);
			}
		});

		jmEdit.add(jmiFind);

		jmbMain.add(jmEdit);

		// The Develop menu holds Compile, Download & Run and Data Upload.
		jmCode.setText("Develop");
		jmCode.setMnemonic(KeyEvent.VK_D);
		jmiCompile.setText("Compile");
		jmiCompile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Coder.kSHORTCUT_KEY_MASK));
		jmiCompile.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Export16.gif")));
		jmiCompile.setMnemonic(KeyEvent.VK_C);
		jmiCompile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiCompileActionPerformed(evt);
			}
		});

		jmCode.add(jmiCompile);

		jmiDownload.setText("Download & Run");
		jmiDownload.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Coder.kSHORTCUT_KEY_MASK));
		jmiDownload.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Import16.gif")));
		jmiDownload.setMnemonic(KeyEvent.VK_R);
		// Disabled at start: Download is enabled only by a successful compile.
		jmiDownload.setEnabled(false);
		jmiDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiDownloadActionPerformed(evt);
			}
		});

		jmCode.add(jmiDownload);

		jmCode.addSeparator();

		jmiDataUpload.setText("Data Upload...");
		jmiDataUpload.setIcon(new ImageIcon(getClass().getResource("/org/lorrotra/resources/images/Blank16.gif")));
		jmiDataUpload.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Coder.kSHORTCUT_KEY_MASK | KeyEvent.SHIFT_MASK));
		jmiDataUpload.setMnemonic(KeyEvent.VK_U);
		// Its enabled state is decided in setCodeDocument, from the document's uploader.
		jmiDataUpload.setEnabled(false);
		jmiDataUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiDataUploadActionPerformed(evt);
			}
		});

		jmCode.add(jmiDataUpload);

		jmbMain.add(jmCode);

		jmOptions.setText("Options");
		jmOptions.setMnemonic(KeyEvent.VK_O);

		// Titles the controller's menu and puts it under Options next to the Platform menu that
		// init fills with chip items.
		jmCommPort.setText("Comm Port");
		jmCommPort.setMnemonic('C');
		jmOptions.add(jmCommPort);

		jmChip.setText("Platform");
		jmChip.setMnemonic('P');
		jmOptions.add(jmChip);

		// The listener toggles serial monitoring for the current document.
		jcmiEnableMonitor.setText("CheckBox");
		jcmiEnableMonitor.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jcmiEnableMonitorActionPerformed(evt);
			}
		});
		
		
		jmbMain.add(jmOptions);

		setJMenuBar(jmbMain);
	}

	/**
	 * Checks the current state, then flips it. The helper comes from the current document, so
	 * after a chip change the toggle acts on the new document's helper. An ErrorMessage is shown
	 * in the message area, and the checkbox state is not changed back.
	 */
	private void jcmiEnableMonitorActionPerformed(java.awt.event.ActionEvent evt) {
		CommHelper ch = codeDocument.getCommHelper();
		try {
			if (ch.isMonitorEnabled()) {
				ch.disableMonitor();
			}
			else {
				ch.enableMonitor(30L);
			}
		}
		catch(ErrorMessage em) {
			showMessage("Monitor Failure: " + em.getErrorMessage());
		}
		
	}

	private void jmiDataUploadActionPerformed(ActionEvent evt) {
		codeDocument.uploadData();
	}

	/**
	 * Focus moves to the editor before the find starts, so the search works on the code text.
	 */
	private void jmiFindActionPerformed(ActionEvent evt) {
		codeDocument.getCodeDisplay().requestFocusInWindow();
		codeDocument.doFind();
	}

	private void jmiDownloadActionPerformed(ActionEvent evt) {
		codeDocument.download();   }

	private void jmiCompileActionPerformed(ActionEvent evt) {
		// Close the last message dialog
		CompilerMessageDialog.closeActiveDialog();
		showMessage("Compiling...");

		// A null result means the compile ended abnormally. A result whose isSuccess() is false
		// means compiler errors, and its message is shown as is. Only a successful result enables
		// Download, and a failed one disables it.
		ErrorMessage em = codeDocument.compile();
		
		if (em == null) {
			showMessage("Compilation failed");
			Debug.printMessage(Debug.L2, "Compilation ended abnormally");
		} else if (em.isSuccess()== true) {
			showMessage(em.getErrorMessage());
			jmiDownload.setEnabled(true);
			jbDownload.setEnabled(true);
		} else {
			showMessage(em.getErrorMessage());
			jmiDownload.setEnabled(false);
			jbDownload.setEnabled(false);
		}
	}

	private void jmiSaveActionPerformed(ActionEvent evt) {
		codeDocument.doSave();
	}

	/**
	 * Download is disabled before the text is replaced, because the new document has not been
	 * compiled.
	 */
	private void jmiNewActionPerformed(ActionEvent evt) {
		showMessage("");
		jmiDownload.setEnabled(false);
		jbDownload.setEnabled(false);
		codeDocument.createNewDocument();
	}

	private void jmiSaveAsActionPerformed(ActionEvent evt) {
		codeDocument.doSaveAs();   }

	/**
	 * Redo with nothing to redo throws CannotRedoException. Catching it makes the menu item do
	 * nothing in that case.
	 */
	private void jmiRedoActionPerformed(ActionEvent evt) {
		try {
			codeDocument.getCodeDisplay().getUndoManager().redo();
		} catch (CannotRedoException e) {
		}
	}

	/**
	 * Undo with nothing left to undo does nothing, for the same reason.
	 */
	private void jmiUndoActionPerformed(ActionEvent evt) {
		try {
			codeDocument.getCodeDisplay().getUndoManager().undo();
		} catch (CannotUndoException e) {
		}
	}

	/**
	 * Like New: the message is cleared and Download disabled, because the opened file has not been
	 * compiled.
	 */
	private void jmiOpenActionPerformed(ActionEvent evt) {
		showMessage("");
		jmiDownload.setEnabled(false);
		jbDownload.setEnabled(false);
		codeDocument.doOpen();
	}

	/**
	 * Connects the toolbar buttons to the same handlers as their menu items. Cut, Copy and Paste
	 * buttons are left out because setCodeDocument wires them to the editor's actions.
	 */
	private void initActions() {
		jbOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiOpenActionPerformed(evt);
			}
		});

		jbNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiNewActionPerformed(evt);
			}
		});

		jbSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiSaveActionPerformed(evt);
			}
		});

		jbFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiFindActionPerformed(evt);
			}
		});

		jbCompile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiCompileActionPerformed(evt);
			}
		});

		jbDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiDownloadActionPerformed(evt);
			}
		});

		jbDataUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmiDataUploadActionPerformed(evt);
			}
		});

		jtaMessages.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// The link description carries a line number, and the loop below turns it into
					// a character range of the editor text. For "a\nbb\nc" with description "2",
					// the first pass gives prev=0, curr=1 and the second gives prev=2, curr=4, so
					// select(2, 4) highlights "bb".
					int   iTo = Integer.parseInt(e.getDescription());
					int   curr = 0;
					int   prev = 0;
					CodeDisplay cCodeDisplay = codeDocument.getCodeDisplay();
					String s = cCodeDisplay.getText();

					// If the first character is a newline, subtract 1 from iTo to reflect
					//  the extra character; otherwise line 1 starts at index 0
					if (s.length() > 0 && s.charAt(0) == '\n')
						iTo--;
					else
						curr = -1;

					// Each pass moves to the next line's start and end. For text "\nab" with
					// description "2": iTo becomes 1 and curr 0; the one pass gives prev=1, finds
					// no newline, and sets curr=3, so "ab" is selected. A number past the last
					// line stops at the end of the text and selects the last line.
					while (iTo-- > 0) {
						prev = curr + 1;
						curr =  s.indexOf('\n', prev);
						if (curr < 0) {
							curr = s.length();
							break;
						}
					}

					// Focus goes to the editor first so the selection is visible.
					cCodeDisplay.requestFocusInWindow();
					cCodeDisplay.select(prev, curr);
				}
			}
		});
	}

	/**
	 * Replaces the shown document. The old one is removed from the pane, the controls that depend
	 * on the new document are enabled or disabled, the clipboard controls are rewired to its
	 * editor actions, and the pane is laid out again. A null argument leaves no document and shows
	 * an error dialog.
	 */
	private void setCodeDocument(final CodeDocument cd) {
		Container pane = getContentPane();

		if (codeDocument != null) {
			pane.remove(codeDocument);
			codeDocument = null;
		}

		if (cd != null) {
			codeDocument = cd;

			// Data Upload is enabled only when the document has an uploader and that uploader
			// reports upload support.
			if ((codeDocument.getDataUploader() != null) &&
				codeDocument.getDataUploader().isUploadSupported()) {
				jmiDataUpload.setEnabled(true);
				jbDataUpload.setEnabled(true);
			} else {
				jmiDataUpload.setEnabled(false);
				jbDataUpload.setEnabled(false);
			}
			
			if(codeDocument.getCommHelper() == null)
				System.out.println("Oh SHIT");
			
			// The monitor checkbox follows the capability of the new document's comm helper.
			if (codeDocument.getCommHelper().isMonitorSupported()) {
				jcmiEnableMonitor.setEnabled(true);
			} else {
				jcmiEnableMonitor.setEnabled(false);				
			}

			// No constraint is given, so the document goes in the centre of the content pane's
			// BorderLayout, under the toolbar at NORTH.
			pane.add(codeDocument);

			// Every edit clears the message line and disables Download, since the last compile
			// may no longer match the text.
			codeDocument.getCodeDisplay().addDocumentListener(new DocumentListener() {
				// Insert and remove both pass on to changedUpdate, so every kind of edit takes the
				// same path.
				public void insertUpdate(DocumentEvent e) {
					removeUpdate(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void changedUpdate(DocumentEvent e) {
					showMessage("");
					jbDownload.setEnabled(false);
					jmiDownload.setEnabled(false);
				}
			});

			// Maps each editor action's NAME to the action, so the standard text actions can be
			// found by their names, such as "cut-to-clipboard".
			HashMap actions = new HashMap();

			Action[] actionsArray = codeDocument.getCodeDisplay().getActions();
        	for (int i = 0; i < actionsArray.length; i++) {
        		Action a = actionsArray[i];
        		actions.put(a.getValue(Action.NAME), a);
        	}

        	// The editor actions added for an earlier document are taken off first, so each control
        	// fires its action once.
        	removeTextActions(new AbstractButton[] {jmiCut, jbCut, jmiCopy, jbCopy, jmiPaste, jbPaste, jmiSelectAll});
        	// The same Action object serves the menu item and the button. If the editor has no
        	// action with that name, the lookup gives null.
        	jmiCut.addActionListener((Action) actions.get("cut-to-clipboard"));
        	jbCut.addActionListener((Action) actions.get("cut-to-clipboard"));
        	
        	jmiCopy.addActionListener((Action) actions.get("copy-to-clipboard"));
        	jbCopy.addActionListener((Action) actions.get("copy-to-clipboard"));
        	
        	jmiPaste.addActionListener((Action) actions.get("paste-from-clipboard"));
        	jbPaste.addActionListener((Action) actions.get("paste-from-clipboard"));
        	
        	jmiSelectAll.addActionListener((Action) actions.get("select-all"));
        	
        	// Focus returns to the new editor, and validate and repaint lay out and redraw the
        	// pane after the component swap.
        	codeDocument.getCodeDisplay().requestFocusInWindow();
			pane.validate();
			pane.repaint();
		} else {
			// The codeDocument field is already null at this point.
			doError("Error initializing the applet. Please close your browser and try again later.");
			Debug.printMessage(Debug.L1, "In Coder.createCodeDocument: cd is null!");
		}
	}

	/**
	 * Removes only TextAction listeners, so any other listener on a control stays.
	 * getActionListeners returns an array, so removing entries while looping over it does not
	 * change the loop.
	 */
	private static void removeTextActions(AbstractButton[] controls) {
		for (int i = 0; i < controls.length; i++) {
			ActionListener[] listeners = controls[i].getActionListeners();
			for (int j = 0; j < listeners.length; j++) {
				if (listeners[j] instanceof TextAction)
					controls[i].removeActionListener(listeners[j]);
			}
		}
	}

	private void doOpen() {
		codeDocument.doOpen();
	}

	////////////////////////////////////////////////////////////////////////////
	// HELPER CODE SEGMENT
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes the debug output and debug levels.
	 *
	 */
	private void initDebug() {
		// Debug output goes to stdout, and each line gets a timestamp header.
		Debug.enableDebug();
		Debug.useStdout();
		Debug.enableTimestampHeader();
		
		// Packages not listed here log only L1. Most of the application's own packages log up to
		// L3, the compiler package up to L2 and the installer package only L1.
		Debug.setDefaultDebugLevel(Debug.L1);
		Debug.setDebugLevelForClasspath("org.lorrotra", Debug.L3);
		Debug.setDebugLevelForClasspath("org.lorrotra.comm", Debug.L3);
		Debug.setDebugLevelForClasspath("org.lorrotra.common", Debug.L3);
		Debug.setDebugLevelForClasspath("org.lorrotra.compiler", Debug.L2);
		Debug.setDebugLevelForClasspath("org.lorrotra.installer", Debug.L1);
		Debug.setDebugLevelForClasspath("org.lorrotra.io", Debug.L3);
		Debug.setDebugLevelForClasspath("org.lorrotra.ui", Debug.L3);
	}

	/**
	 * Reassigns the menu accelerators; Download & Run gets the D key here.
	 *
	 */
	private void initCustomize() {
		jmiNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Coder.kSHORTCUT_KEY_MASK));
		jmiOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Coder.kSHORTCUT_KEY_MASK));
		jmiSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Coder.kSHORTCUT_KEY_MASK));

		jmiUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Coder.kSHORTCUT_KEY_MASK));
		jmiRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Coder.kSHORTCUT_KEY_MASK));
		jmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Coder.kSHORTCUT_KEY_MASK));
		jmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Coder.kSHORTCUT_KEY_MASK));
		jmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Coder.kSHORTCUT_KEY_MASK));
		jmiFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Coder.kSHORTCUT_KEY_MASK));

		jmiCompile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Coder.kSHORTCUT_KEY_MASK));
		jmiDownload.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Coder.kSHORTCUT_KEY_MASK));
	}

	/**
	 * Shows the given message in an error dialog.
	 */
	public static void doError(String s) {
		// A null message is replaced, so the dialog never shows an empty body.
		if (s == null)
			s = "Unknown Error";

		// Uses the frame saved in init as parent. Before init sets it the parent is null, and
		// JOptionPane then uses its default frame.
		JOptionPane.showMessageDialog(Coder.getPrimaryFrame(), s, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reports a string to the messages display.
	 */
	public void showMessage(String msg) {
		// The pane is emptied and the toolbar repainted before the new text goes in. The message
		// is read as HTML.
		jtaMessages.setText("");
		jtbMain.repaint();
		jtaMessages.setText(msg);
  		jtbMain.repaint();
	}

	/**
	 * primary frame is used as the parent frame for any dialogs.
	 */
	public static Frame getPrimaryFrame() {
		return Coder.primaryFrame;
	}


	/**
	 * Returns null, so the applet reports no info string.
	 */
	public String getAppletInfo() {
		return null;
	}

	/**
	 * Each row gives a parameter's name, type and description.
	 */
	public String[][] getParameterInfo() {
		String[][] paramInfo = {
				{"CGI_PATH", "URL", "Location of CGI scripts."},
				{"USER_ID", "String", "Unique identifier for a user."},
				{"USER_NAME", "String", "Display name for the user."},
				{"CHIP", "String", "Default chipset to use for the compiler"},
				{"PORT_FILTER", "String", "Comma-separated list of valid port substrings."},
				{"LOCAL_PATH", "String", "Local Path for compilation"}
		};

		return paramInfo;
	}

	/**
	 * Test code that exercises all the methods in the fsv
	 * stuff
	 */
	private void testFileSystemView(boolean bDieOnFinish) {

		// The self-test runs only at debug level L4 or above, which initDebug never sets, so at
		// normal start-up this method returns at once.
		if (Debug.getDebugLevel() < Debug.L4)
			return;

		// Runs the same checks on the local file system view and on the remote one.
		List fsvList = new ArrayList();

		String rootDir = "";
		String fileName = "";
		String dirName = "";
		File rootFile = null;
		File aFile = null;
		File aDir = null;

		fsvList.add(FileSystemView.getFileSystemView());
		fsvList.add(RemoteFileSystemView.getFileSystemView());

		for (Iterator iter = fsvList.iterator(); iter.hasNext(); ) {
			FileSystemView fsv = (FileSystemView) iter.next();
			System.out.println("***TESTING: " + fsv.getClass().getName());

			// Sample names for each view. The remote view always uses "/", and the local view
			// picks a Windows or Unix-style root by os.name.
			if (fsv instanceof RemoteFileSystemView) {
				rootDir = "/";
				dirName = "New Folder";
				fileName = "somefile.logo";
			}
			else if (System.getProperty("os.name").startsWith("Windows")) {
				rootDir = "C:\\";
				dirName = "XP_SP3_SS_OEM";
				fileName = "WXPSP3.exe";
			} else {
				rootDir = "/";
				dirName = "Users/sampleuser";
				fileName = "dev_setup.bash";
			}
			
			// test createFileObject(String dirName)
			System.out.println("Root file is: " + fsv.createFileObject(rootDir));
			rootFile = fsv.createFileObject(rootDir);
			
			// The assert statements run only when assertions are enabled in the JVM. Otherwise the
			// method only prints the results.
			assert(rootDir.equals(rootFile.getPath()));
			
			// test createFileObject(File dirName, String fileName)
			System.out.println("createFileObject: " + fsv.createFileObject(rootFile, dirName));
			aDir = fsv.createFileObject(rootFile, dirName);
			// The expected directory path is the root followed by the name, such as "/" + "New
			// Folder" = "/New Folder".
			assert(aDir.getPath().equals(rootDir + dirName));
			
			// test getChild
			System.out.println("getChild: " + fsv.getChild(aDir, fileName));
			aFile = fsv.getChild(aDir, fileName);
			// The expected file path adds the separator that ICDFileUtil reports for the
			// directory, then the file name.
			assert(aFile.getPath().equals(rootDir + dirName + ICDFileUtil.getSeparator(aDir) + fileName));
			
			// test getParentDirectory
			System.out.println("getParentDirectory: " + fsv.getParentDirectory(aFile));
			assert(aDir.equals(fsv.getParentDirectory(aFile)));
			
			// test isParent
			System.out.println("isParent: " + fsv.isParent(aDir, aFile));
			assert(fsv.isParent(aDir, aFile));
			
			// =================================================================
			// FileSystemView Tests - Root
			System.out.println("Root Tests:");
			System.out.println("\tisComputerNode: " + fsv.isComputerNode(rootFile));
			System.out.println("\tisDrive: " + fsv.isDrive(rootFile));
			System.out.println("\tisFileSystem: " + fsv.isFileSystem(rootFile));
			System.out.println("\tisFileSystemRoot: " + fsv.isFileSystemRoot(rootFile));
			System.out.println("\tisFloppyDrive: " + fsv.isFloppyDrive(rootFile));
			System.out.println("\tisHiddenFile: " + fsv.isHiddenFile(rootFile));
			System.out.println("\tisRoot: " + fsv.isRoot(rootFile));
			
			assert(fsv.isRoot(rootFile));
			
			System.out.println("\tisTraversable: " + fsv.isTraversable(rootFile));
			
			assert(fsv.isTraversable(rootFile));
			
			
			// =================================================================
			// FileSystemView Tests - Directory
			System.out.println("Directory FSV Tests: " + aDir);
			System.out.println("\tisComputerNode: " + fsv.isComputerNode(aDir));
			System.out.println("\tisDrive: " + fsv.isDrive(aDir));
			System.out.println("\tisFileSystem: " + fsv.isFileSystem(aDir));
			System.out.println("\tisFileSystemRoot: " + fsv.isFileSystemRoot(aDir));
			System.out.println("\tisFloppyDrive: " + fsv.isFloppyDrive(aDir));
			System.out.println("\tisHiddenFile: " + fsv.isHiddenFile(aDir));
			System.out.println("\tisRoot: " + fsv.isRoot(aDir));
			
			assert(!fsv.isRoot(aDir));
			
			System.out.println("\tisTraversable: " + fsv.isTraversable(aDir));
			
			assert(fsv.isTraversable(aDir));
			
			
			// =================================================================
			// FileSystemView Tests - File
			System.out.println("File FSV Tests: " + aFile);
			System.out.println("\tisComputerNode: " + fsv.isComputerNode(aFile));
			System.out.println("\tisDrive: " + fsv.isDrive(aFile));
			System.out.println("\tisFileSystem: " + fsv.isFileSystem(aFile));
			System.out.println("\tisFileSystemRoot: " + fsv.isFileSystemRoot(aFile));
			System.out.println("\tisFloppyDrive: " + fsv.isFloppyDrive(aFile));
			System.out.println("\tisHiddenFile: " + fsv.isHiddenFile(aFile));
			System.out.println("\tisRoot: " + fsv.isRoot(aFile));
			
			assert(!fsv.isRoot(aFile));
			
			System.out.println("\tisTraversable: " + fsv.isTraversable(aFile));
			
			assert(!fsv.isTraversable(aFile));
			
			// =================================================================
			// File Tests
			System.out.println("File Class Tests: " + aFile);
			System.out.println("\tcanRead: " + aFile.canRead());
			System.out.println("\tcanWrite: " + aFile.canWrite());
			System.out.println("\texists: " + aFile.exists());
			System.out.println("\tgetAbsoluteFile: " + aFile.getAbsoluteFile());
			System.out.println("\tgetAbsolutePath: " + aFile.getAbsolutePath());
			// Canonical paths can throw IOException. With assertions enabled, that fails the test.
			try {
				System.out.println("\tgetCanonicalFile: " + aFile.getCanonicalFile());
				System.out.println("\tgetCanonicalPath: " + aFile.getCanonicalPath());
			} catch (IOException ioe) {
				assert(false);
			}
			System.out.println("\tgetName: " + aFile.getName());
			System.out.println("\tgetParent: " + aFile.getParent());
			System.out.println("\tgetParentFile: " + aFile.getParentFile());
			System.out.println("\tgetPath: " + aFile.getPath());
			System.out.println("\tisAbsolute: " + aFile.isAbsolute());
			System.out.println("\tisDirectory: " + aFile.isDirectory());
			System.out.println("\tisFile: " + aFile.isFile());
			System.out.println("\tisHidden: " + aFile.isHidden());
			System.out.println("\tlastModified: " + aFile.lastModified());
			System.out.println("\tlength: " + aFile.length());
			
			// =================================================================
			// File Tests
			System.out.println("File Class Tests: " + aDir);
			System.out.println("\tcanRead: " + aDir.canRead());
			System.out.println("\tcanWrite: " + aDir.canWrite());
			System.out.println("\texists: " + aDir.exists());
			System.out.println("\tgetAbsoluteFile: " + aDir.getAbsoluteFile());
			System.out.println("\tgetAbsolutePath: " + aDir.getAbsolutePath());
			try {
				System.out.println("\tgetCanonicalFile: " + aDir.getCanonicalFile());
				System.out.println("\tgetCanonicalPath: " + aDir.getCanonicalPath());
			} catch (IOException ioe) {
				assert(false);
			}
			System.out.println("\tgetName: " + aDir.getName());
			System.out.println("\tgetParent: " + aDir.getParent());
			System.out.println("\tgetParentFile: " + aDir.getParentFile());
			System.out.println("\tgetPath: " + aDir.getPath());
			System.out.println("\tisAbsolute: " + aDir.isAbsolute());
			System.out.println("\tisDirectory: " + aDir.isDirectory());
			System.out.println("\tisFile: " + aDir.isFile());
			System.out.println("\tisHidden: " + aDir.isHidden());
			System.out.println("\tlastModified: " + aDir.lastModified());
			System.out.println("\tlength: " + aDir.length());
		}
		
		// Printed whenever the loop finishes. Without assertions enabled it does not prove that
		// any check passed.
		System.out.println("TESTS COMPLETED SUCCESSFULLY");
		
		// When true, the failed assert stops the run if assertions are on; otherwise the null
		// dereference throws a NullPointerException. init passes false, so start-up continues.
		if (bDieOnFinish) {
			assert(false);
			((Object) null).toString();
		}
	}
}
