package org.lorrotra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import jeditor.RECTypes;
import jeditor.RELogoTypes;

import org.lorrotra.comm.CommHelper;
import org.lorrotra.comm.CommPortController;
import org.lorrotra.comm.CricketDataUploader;
import org.lorrotra.comm.DataUploader;
import org.lorrotra.comm.DownloadProgress;
import org.lorrotra.common.Chips;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.Extensions;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.compiler.CricketCompiler;
import org.lorrotra.compiler.LocalAVRCompiler;
import org.lorrotra.compiler.LocalPICCompiler;
import org.lorrotra.compiler.RemoteCompiler;
import org.lorrotra.io.ICDFileUtil;
import org.lorrotra.io.ServerHelper;
import org.lorrotra.ui.CodeDisplay;
import org.lorrotra.ui.SearchDialog;
import org.lorrotra.ui.TextCodeDisplay;

/**
 * CodeDocument is the scrollable editor panel of the iCODE IDE.
 * It holds the code display and handles opening, saving, compiling,
 * downloading and data uploading for the active document.
 */
public class CodeDocument extends JScrollPane
{
	/**
	 * Static CommPortController used by all CodeDocuments to handle USB communications.
	 */
	private static CommPortController commController = null;

	/**
	 * Method for setting the CommPortController for the app.
	 * @param aCPM
	 */
	public static void setCommPortController(CommPortController aCPM)
	{
		// A null controller is ignored, so once set the shared controller is never cleared through
		// this method.
		if (aCPM != null) {
			commController = aCPM;
		}
	}

	/**
	 * Static getter for the controller these guys use.
	 * @return the shared CommPortController
	 */
	public static CommPortController getCommController()
	{
		return commController;
	}

	/**
	 * When the app shuts down, saves the active document if it has a name.
	 */
	public static void destroy()
	{
		// Assumes a document has already been created; with none, getActiveDocument returns null.
		CodeDocument doc = CodeDocument.getActiveDocument();
		if (doc.hasName())
			doc.doSave();
	}

	/**
	 * Static method for getting the active document.
	 * @return the current active document
	 */
	public static CodeDocument getActiveDocument()
	{
		return currentDocument;
	}

	/**
	 * Static factory method used for creating CodeDocuments.
	 * @param type the chip type of the new document
	 * @return the appropriately-configured CodeDocument
	 */
	public static CodeDocument createCodeDocument(int type)
	{
		/* Preference for currentDocument is to morph the existing doc */
		if ((currentDocument != null) && (currentDocument.getChipType() == type) )
		{
			// Reusing the document for the same chip keeps its display, compiler and uploader;
			// createNewDocument still prompts to save first.
			currentDocument.createNewDocument();
			return currentDocument;
		}

		/* If the current document is not saved, prompt to save. */
		if ((currentDocument != null) && !currentDocument.promptToSave())
			return currentDocument;

		/* Only create one if we have to. */
		if (currentDocument == null)
			currentDocument = new CodeDocument();

		boolean remote = ICDUserPreferences.getUserPreferences().getBooleanForKey("icode.server.remote");

		/* Initialize the comm stack to support this guy. */
		CodeDocument.getCommController().initCommHelperForChipset(type);

		// Any type not listed here leaves the document uninitialized, with no display or compiler
		// set.
		switch (type)
		{
			// The AVR chips share the C highlighting and the AVR compiler (the server's in
			// remote mode), and have no data uploader.
			case Chips.CHIP_ATMEGA168:
			case Chips.CHIP_ARDUINO:
			case Chips.CHIP_ORANGUTAN:
				currentDocument.init(type,
						new TextCodeDisplay(currentDocument,
											"/jeditor/keywords.txt", new RECTypes.Kit(), 
											new String[]{"C Source File (.c)", "C Header File (.h)"}),
						null,
						remote ? new RemoteCompiler(type) : new LocalAVRCompiler());
				break;

			/* Cricket board: Logo source with data uploading */
			case Chips.CHIP_CRICKET:
				currentDocument.init(type,
						new TextCodeDisplay(currentDocument,
											"/jeditor/cricket_keywords.txt", new RELogoTypes.Kit(), 
											new String[]{"Logo File (.logo)", "CSV File (.csv)"}),
											new CricketDataUploader(currentDocument),
						new CricketCompiler());
				break;

			// The PIC uses C highlighting with the PIC compiler (the server's in remote mode) and no
			// data uploader.
			case Chips.CHIP_PIC:
				currentDocument.init(type,
						new TextCodeDisplay(currentDocument,
											"/jeditor/keywords.txt", new RECTypes.Kit(), 
											new String[]{"C Source File (.c)", "C Header File (.h)"}),
						null,
						remote ? new RemoteCompiler(type) : new LocalPICCompiler());
				break;
		}

		return currentDocument;
	}

	/**
	 * Suppress default constructor for noninstantiability.
	 */
	private CodeDocument() {}

	/**
	 * Initialization method for CodeDocument, basically acting as a second constructor.
	 * @param type the type of chip this CodeDocument represents
	 * @param disp the TextArea manager
	 * @param dataup the data upload manager, if one is required
	 * @param comp the code-to-hex compiler
	 */
	private void init(int type, CodeDisplay disp, DataUploader dataup, org.lorrotra.compiler.Compiler comp)
	{
		chipType = type;
		dataUploader = dataup;

		/* Set up the download progress dialog */
		dlProgress = new DownloadProgress(getCommHelper(), Coder.getPrimaryFrame());

		/* And set up the main viewport */
		codeDisplay = disp;
		// Each call replaces the display, but listeners added to an older display are not removed
		// here.
		this.setViewportView(codeDisplay);

		/* This is for updating the "is saved" check. */
		codeDisplay.addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				// Any edit, including the text set by loadTemplate or openFile, clears the flag;
				// those callers set it back to true afterwards.
				bSaved = false;
			}

			public void removeUpdate(DocumentEvent e)
			{
				bSaved = false;
			}

			public void changedUpdate(DocumentEvent e)
			{
				bSaved = false;
			}
		});

		compiler = comp;
		// Initializes the compiler before createNewDocument, which may prompt the user to save and
		// compile.
		compiler.initialize();
		// On a fresh display this loads the template for the chip and marks the document as saved.
		createNewDocument();
	}

	/**
	 * Updates the border (titled) element to reflect the name of the active file.
	 */
	private void updateBorder()
	{
		String borderText = "Editing '" +  this.getFilename() + "' - " + this.getChipName();
		TitledBorder titledBorder = javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(), borderText, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null);
		Border insideBorder = BorderFactory.createLoweredBevelBorder();
		this.setBorder(BorderFactory.createCompoundBorder(titledBorder,
				insideBorder));
	}

	/* Private data members */
	private CodeDisplay codeDisplay = null;
	private int chipType;
	private File currentFile = null;
	/**
	 * Shared by all callers: only one document exists, and it is morphed in place between chip
	 * types.
	 */
	private static CodeDocument currentDocument = null;
	private boolean bSaved = true;
	private ServerHelper sh = ServerHelper.getDefaultServerHelper();
	private org.lorrotra.compiler.Compiler compiler = null;
	private DataUploader dataUploader = null;
	private DownloadProgress dlProgress = null;
	private SearchDialog sd = null;

	/**
	 * Get method for the text area manager.
	 */
	public CodeDisplay getCodeDisplay()
	{
		return codeDisplay;
	}

	/**
	 * Gets the full name for the chip type of this document
	 * @return the chip name
	 */
	public String getChipName()
	{
		return Chips.getNameForChip(chipType);
	}

	/**
	 * Gets the chip type of this document.
	 * @return the chip type
	 */
	public int getChipType()
	{
		return chipType;
	}

	/**
	 * Get method for the active file.
	 * @return the current activeFile
	 */
	public File getFile()
	{
		return currentFile;
	}

	/**
	 * Returns a boolean indicating whether or not this document is identified with a name.
	 * @return true if the document has a file
	 */
	public boolean hasName()
	{
		if (currentFile != null)
			return true;
		else
			return false;
	}

	/**
	 * Get method for the name of the active file.
	 * @return the name of the current activeFile
	 */
	public String getFilename()
	{
		if (currentFile != null) {
			return currentFile.getName();
		}

		return "untitled";
	}

	/**
	 * Get method for the path of the active file.
	 * @return the path of the current activeFile
	 */
	public String getPath()
	{
		if (currentFile != null) {
			return currentFile.getParent();
		}

		return null;
	}

	/**
	 * Get method for the type of the active file.
	 * @return the type of the current activeFile
	 */
	public String getFileExtension()
	{
		if (currentFile != null) {
			return ICDFileUtil.getType(currentFile);
		}

		return null;
	}

	/**
	 * Get method for the type of the active file as a readable string.
	 * @return the real name of the current activeFile's type value
	 */
	public String getReadableFileExtension()
	{
		if (currentFile != null) {
			return Extensions.getExtensionForType(ICDFileUtil.getType(currentFile));
		}

		return null;
	}

	/**
	 * Set method for the ServerHelper object.
	 * @param aSvrHelper the server helper object to use
	 */
	private void setServerHelper(ServerHelper aSvrHelper)
	{
		sh = aSvrHelper;
	}

	/**
	 * Get method for the ServerHelper object.
	 * @return the server helper object
	 */
	public ServerHelper getServerHelper()
	{
		return sh;
	}

	/**
	 * Get method for the active file
	 * @return the active file
	 */
	public File getActiveFile()
	{
		return currentFile;
	}

	/**
	 * Set method for the active file (do not change unless necessary)
	 * @param aFile the new active file
	 */
	public void setActiveFile(File aFile)
	{
		currentFile = aFile;
	}

	/**
	 * Check to see if the current document has any unsaved changes.
	 * @return saved status
	 */
	public boolean isSaved()
	{
		// The first two branches are the same test, so the file check has no effect; an unsaved
		// edit counts as saved only when the text is blank.
		if ( (getActiveFile() != null) && bSaved)
			return true;
		else if (bSaved)
			return true;
		else if (codeDisplay.getText().trim().length() == 0) // whitespace-only text counts as saved
			return true;
		else
			return false;
	}

	/**
	 * Returns the data upload manager for this doc.
	 * @return the data uploader, or null if none
	 */
	public DataUploader getDataUploader()
	{
		return dataUploader;
	}

	/**
	 * Initializes the download process for the current document.
	 */
	public void download()
	{
		/* Get a refresh on available ports. */
		CodeDocument.getCommController().rescanPorts();

		// Chips whose comm helper cannot download get the compiled hex written to a chosen file
		// instead.
		if (this.getCommHelper().supportsDownload())
		{
			/* The comm helper can download directly */
			dlProgress.showDialog();
		}
		else
		{
			/* Otherwise, let user save to choosable path */
			JFileChooser fc = new JFileChooser();
			int returnVal = fc.showSaveDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				System.out.println("Saving " + file.getAbsolutePath());

				// The hex is copied one character at a time until the reader returns -1; both are
				// closed on every path.
				try ( FileWriter w = new FileWriter( file ); Reader r = sh.getHexFileArray() )
				{
					int c;
					while( (c = r.read()) != -1)
					{
						w.write( c );
					}
				}
				catch( FileNotFoundException ex )
				{
					Coder.doError((file.getAbsolutePath() + " not found."));
				}
				catch( IOException iox )
				{
					Coder.doError("IOException writing file ");
				}
			}
		}
	}

	/**
	 * Initializes the data upload process for the current document.
	 * @return the result of the upload
	 */
	public ErrorMessage uploadData()
	{
		if ( (dataUploader != null) && (dataUploader.isUploadSupported()) )
			return dataUploader.uploadData();
		else
			return new ErrorMessage(ErrorMessage.GENERAL_ERROR, 
					"Data uploading not supported on \"" + Chips.getNameForChip(chipType) + "\"");
	}

	/**
	 * Saves the document and compiles it, handing the resulting hex to the comm helper.
	 * @return the result of the compilation
	 */
	public ErrorMessage compile()
	{
		try
		{
			/* If we don't save the file, we're not compiling anything. */
			if (!doSave())
				return new ErrorMessage(ErrorMessage.GENERAL_ERROR, "Compilation canceled");

			byte[] hexResult = compiler.compileProgram(this.getActiveFile());
			if (hexResult != null) {
				getCommHelper().setHex(hexResult);
				return new ErrorMessage(ErrorMessage.NO_ERROR, "Compilation successful");
			} else {
				// Clears any older hex so a failed build cannot be downloaded.
				getCommHelper().setHex(null);
				return new ErrorMessage(ErrorMessage.COMPILER_ERROR, "Compilation failed due to errors");
			}
		}
		catch(ErrorMessage em)
		{
			return em;
		}
	}

	/**
	 * Initializes the save process for the current document.
	 * @return a bool indicating success/failure
	 */
	public boolean doSave()
	{
		if (!hasName())
		{
			return doSaveAs();
		}
		else
		{
			// An already named, unchanged file is not rewritten.
			if (bSaved == false)
				return saveData(currentFile);
			else
				return true;
		}
	}

	/**
	 * Initializes the Save As process for the current document.
	 * @return a bool indicating success/failure
	 */
	public boolean doSaveAs()
	{
		File tmpFile = null;
		JFileChooser fchooser = ICDFileUtil.createFileChooser(this.getFile());

		// Add suffix options to the dialog.
		String[] types = codeDisplay.getSupportedFileExtensions();
		FileFilter[] filters = Extensions.getChoosableFileFilters(types);
		for (int i=0; i<filters.length; i++) fchooser.addChoosableFileFilter(filters[i]);
		// Assumes the display reports at least one extension; with none, filters[0] throws.
		fchooser.setFileFilter(filters[0]);

		int returnVal = fchooser.showSaveDialog(Coder.getPrimaryFrame());

		// Any other result leaves tmpFile null, and saveData would then be called with null.
		switch (returnVal)
		{
			case JFileChooser.APPROVE_OPTION:
				tmpFile = fchooser.getSelectedFile();
				break;
			case JFileChooser.CANCEL_OPTION:
			case JFileChooser.ERROR_OPTION:
				return false;
		}

		if (!saveData(tmpFile))
			return false;

		return true;
	}

	/**
	 * Internal method for writing a new file.
	 * @param aFile
	 * @return true if the file was written
	 */
	private boolean saveData(File aFile)
	{
		try
		{
			if (!ICDFileUtil.writeFile(aFile, new StringReader(codeDisplay.getText())))
				return false;

			// The file becomes active only after a successful write, so a failed Save As keeps the
			// old name.
			currentFile = aFile;
			bSaved = true;

			updateBorder();
			return true;
		}
		catch (IOException ioe)
		{
			Debug.printMessage(Debug.L1, 
					"An exception occurred while writing " + aFile.getName() + ": " + ioe.toString());
			Coder.doError("Unable to save '" + aFile.getName() + "'. \n" + ioe.toString());
			return false;
		}
	}

	/**
	 * Initializes the create new file process for the current document.
	 * If a file is loaded, prompts to prevent overwriting
	 */
	public void createNewDocument()
	{
		// Cancelling the prompt keeps the current text and file unchanged.
		if (!promptToSave())
			return;

		/* Populate with a default template */
		loadTemplate();

		/* Reset appropriate data */
		setActiveFile(null);
		// Marks the document as saved after loadTemplate's setText has cleared the flag, so the
		// template alone never triggers a save prompt.
		bSaved = true;
		updateBorder();

		/* Make sure our textarea is in focus */
		codeDisplay.requestFocusInWindow();
	}

	/**
	 * Initializes the open process for the current document.
	 */
	public void doOpen()
	{
		if (!promptToSave())
			return;

		File tmpFile = null;

		String local = ICDUserPreferences.getUserPreferences().getStringForKey("icode.param.server.local_path");
		// On the server the chooser starts in the user's folder.
		if (local != null && !ICDUserPreferences.getUserPreferences().getBooleanForKey("icode.server.remote")) {
			tmpFile = new File(local);
		}

		Debug.printMessage("Opening directory " + local + "; converts to File " + (tmpFile != null ? tmpFile.getAbsolutePath() : "null"));
		JFileChooser fchooser = ICDFileUtil.createFileChooser();
		// A null directory lets the chooser pick its default.
		fchooser.setCurrentDirectory(tmpFile);

		String[] types = codeDisplay.getSupportedFileExtensions();
		FileFilter[] filters = Extensions.getChoosableFileFilters(types);
		for (int i=0; i<filters.length; i++) fchooser.addChoosableFileFilter(filters[i]);
		fchooser.setFileFilter(filters[0]);
		int returnVal = fchooser.showOpenDialog(Coder.getPrimaryFrame());

		switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			tmpFile = fchooser.getSelectedFile();
			break;
		case JFileChooser.CANCEL_OPTION:
		case JFileChooser.ERROR_OPTION:
			tmpFile = null;
			break;
		}

		if (tmpFile == null)
			return;

		// Choosing a directory is ignored rather than treated as a failed open.
		if (tmpFile.isDirectory())
			return;

		this.openFile(tmpFile);
	}

	/**
	 * Loads the given file into the editor; a null file starts a new document.
	 * @param aFile
	 */
	public void openFile(File aFile)
	{
		if (aFile == null) {
			this.createNewDocument();
			return;
		}

		Debug.printMessage(Debug.L2, "Attempting to open file: " + aFile.getName());

		BufferedReader inFile = null;
		StringBuffer sb = new StringBuffer();
		File oldFile = this.getActiveFile();

		try
		{
			// Any failure during reading keeps the current text and restores the previous active
			// file, so the display is reset to what it showed before.
			inFile = new BufferedReader(ICDFileUtil.readFile(aFile));
			int read_len = -1;
			char[] cbuf = new char[1024];

			while ((read_len = inFile.read(cbuf)) != -1 )
				sb.append(cbuf, 0, read_len);

			/* File was read, so make it the active file */
			this.setActiveFile(aFile);
		}
		catch (Exception ioe)
		{
			Debug.printMessage(Debug.L1, 
					"Encountered an exception while opening " + aFile.getName() + ": " + ioe.toString());
			sb = new StringBuffer(codeDisplay.getText());
			Coder.doError("Failed to open file " + aFile.getName());
			this.setActiveFile(oldFile);
		}
		finally
		{
			if (inFile != null) {
				try
				{
					inFile.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}

		codeDisplay.setText(sb.toString());

		// Set after setText, since the listener clears the flag on every text change.
		bSaved = true;

		updateBorder();

		/* Make sure our textarea is in focus */
		codeDisplay.requestFocusInWindow();
	}

	/**
	 * Checks to see if the user would like to save the current file before continuing.
	 * @return true if the caller may continue
	 */
	public boolean promptToSave()
	{
		if (isSaved() )
			return true;

		String savePrompt = "The open document has unsaved changes. Do you want to save the changes before continuing?";
		int result = JOptionPane.showConfirmDialog(Coder.getPrimaryFrame(),
				savePrompt,
				"iCODE Developer",
				JOptionPane.YES_NO_CANCEL_OPTION);

		switch (result) {
		case JOptionPane.YES_OPTION:
			// The caller continues only if the save really happened; cancelling Save As counts as
			// cancel.
			return this.doSave();

		case JOptionPane.NO_OPTION:
			return true;

		case JOptionPane.CANCEL_OPTION:
		// Closing the dialog returns CLOSED_OPTION, which is treated as cancel.
		default:
			return false;
		}
	}

	/**
	 * Call this method to invoke the find/search dialog.
	 */
	public void doFind()
	{
		if (sd == null)
		{
			sd = new SearchDialog(this, Coder.getPrimaryFrame());
			// The search dialog is created once and then follows later edits as a document
			// listener.
			codeDisplay.addDocumentListener(sd);
		}

		sd.pack();
		sd.setLocationRelativeTo(sd.getParent());
		sd.setVisible(true);
	}

	public CommHelper getCommHelper()
	{
		CommHelper ch = CodeDocument.getCommController().getCommHelper();
		// The helper is created lazily for this document's chip type, then read again from the
		// controller.
		if (ch == null)
			CodeDocument.getCommController().initCommHelperForChipset(this.getChipType());

		return getCommController().getCommHelper();
	}

	/**
	 * Loads a code template for the editor based on the chip this document
	 * represents.
	 */
	public void loadTemplate()
	{
		// The template resource is named after the chip name, for example templates/<name>.tpl;
		// when it is missing, the editor starts empty.
		String templateName = "/org/lorrotra/resources/templates/" + getChipName() + ".tpl";
		InputStream tplInStream = getClass().getResourceAsStream(templateName);
		StringBuffer inputResult = new StringBuffer();
		int readInt = -1;

		if (tplInStream == null)
		{
			codeDisplay.setText("");
			return;
		}

		// The stream is closed however the read ends.
		try (tplInStream)
		{
			while ((readInt = tplInStream.read()) != -1)
			{
				// Each byte becomes one char, so the template is read as single-byte text;
				// multi-byte UTF-8 would be split into separate characters.
				inputResult.append((char)(readInt & 0x00FF));
			}
		}
		catch (IOException ioe)
		{
			codeDisplay.setText("");
			return;
		}

		codeDisplay.setText(inputResult.toString());
	}
}
