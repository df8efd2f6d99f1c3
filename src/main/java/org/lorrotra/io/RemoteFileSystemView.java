package org.lorrotra.io;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * A file system view abstraction which can be used by the GUI
 * elements to work with the remote file system which resides
 * on the server.
 * <p>
 * This class works in concert with the RemoteFile implementation 
 * to capture the file abstractions needed to present the file
 * navigation interface.
 */
public class RemoteFileSystemView extends FileSystemView {

	/** The name given to newly created folder entries */
	public static final String DEFAULT_FOLDER_NAME = "New Folder";
	
	/** The name given to newly created file entries */
	public static final String DEFAULT_FILE_NAME = "untitled";
	
	// The default remote file system view to be made accessible through static
	// method call.  We implement as a singleton class
	public static FileSystemView defaultRemoteView = null;
	
	// the root file of the file system
	private static RemoteFile ROOT_FILE = new RemoteFile(RemoteFile.pathPrefix);
	
	/**
	 * Returns the default file system view.
	 * @returns A default file system view
	 */
	public static synchronized FileSystemView getFileSystemView() {
		if (defaultRemoteView == null)
			defaultRemoteView = new RemoteFileSystemView();
		return defaultRemoteView;
	}

	/**
	 * Creates a File object with the given path. 
	 * @param dir the parent directory
	 * @param filename the name for the file
	 * @return a File object with the given path
	 */
	public File createFileObject(File dir, String filename) {
		// A null or blank file name is replaced by the default file name.
		if (filename != null && filename.trim().length() != 0)
			return new RemoteFile(dir, filename);
		else
			return new RemoteFile(dir, DEFAULT_FILE_NAME);
	}

	/**
	 * Creates a File object with the given path. 
	 * @param path the path for the file
	 * @return a File object with the given path
	 */
	public File createFileObject(String path) {
		return new RemoteFile(path);
	}
	
	/**
	 * Creates a generic object used as a root in this filesystem.
	 * @param f
	 * @return the new root
	 */
	protected File createFileSystemRoot(File f) {
		// Returns a plain java.io.File for the root path, not a RemoteFile, whatever f is.
		return new File(ROOT_FILE.getPath());
	}
	
	/**
	 * Creates a new folder with a default folder name. 
	 * @param containingDir the parent directory
	 */
	public File createNewFolder(File containingDir) throws IOException {
		// Probes "New Folder", then "New Folder 1", "New Folder 2" and so on, asking the server
		// each time, until a free name is found.
		RemoteFile tempFolder = new RemoteFile(containingDir, DEFAULT_FOLDER_NAME);
		int counter = 1;
		while (tempFolder.exists())
		{
			tempFolder = new RemoteFile(containingDir, DEFAULT_FOLDER_NAME + " " + counter);
			counter++;
		}
		// A folder the server did not create is reported to the chooser.
		if (!tempFolder.mkdir())
			throw new IOException("Unable to create the folder " + tempFolder.getName());
		return tempFolder;
	}
	
	/**
	 * Returns the child of a directory given its name. The
	 * child file does not have to exist.
	 * @param parent The parent directory
	 * @param fileName The name of the child file
	 */
	public File getChild(File parent, String fileName) {
		System.out.println("Get Child: " + parent + " - " + fileName);
		return new RemoteFile(parent, fileName);
	}
	
	/**
	 * Gets the default directory, which is the root of the remote
	 * file system.
	 */
	public File getDefaultDirectory() {
		return ROOT_FILE;
	}
	
	/**
	 * Returns the files contained in this directory.
	 */
	public File[] getFiles(File dir, boolean useFileHiding) {
		// File hiding is not applied; every entry the server lists is returned.
		return dir.listFiles();
	}
	
	/**
	 * Return a File object representing the home directory in this 
	 * file system.
	 */
	public File getHomeDirectory() {
		return ROOT_FILE;
	}
	
	/**
	 * Returns the parent directory of dir.  Null is returned if dir
	 * is null.
	 */
	public File getParentDirectory(File dir) {
		if (dir == null)
			return null;
		else
			return dir.getParentFile();
	}
	
	/**
	 * Gets the list of file system roots for the files in this system.
	 */
	public File[] getRoots() {
		return new File[] { ROOT_FILE };
	}
	
	/**
	 * Returns the name used to display a file in the file chooser
	 */
	public String getSystemDisplayName(File f) {
		if (this.isRoot(f))
			return f.getPath();
		else
			return f.getName();
	}
	
	/**
	 * Returns the type description for a file.
	 * 
	 * @param f The File
	 * @return A String containing the file type description
	 */
	public String getSystemTypeDescription(File f) {
		return "iCode User Files";
	}

	/**
	 * Returns true if dir is a system file location
	 */
	public boolean isComputerNode(File dir) {
		return false;
	}

	/**
	 * Returns true if dir is a drive in this file system.
	 */
	public boolean isDrive(File dir) {
		return isRoot(dir);
	}
	
	/**
	 * f is an actual file.
	 * 
	 * @param f The object to be tested as a valid computer file
	 * @return always true
	 */
	public boolean isFileSystem(File f) {
		return true;
	}
	
	/**
	 * Determines if the given directory is a "root" directory of the file
	 * system.
	 */
	public boolean isFileSystemRoot(File dir) {
		return isRoot(dir);
	}
	
	/**
	 * Returns true if d is a removable drive such as a floppy drive.
	 */
	public boolean isFloppyDrive(File dir) {
		return false;
	}
	
	/**
	 * Returns whether a file is hidden or not.
	 */
	public boolean isHiddenFile(File f) {
		// Only the root is reported as hidden; names starting with "." are not treated as hidden
		// here.
		return this.isRoot(f);
	}
	
	/**
	 * Returns true if folder is the parent directory of the regular file file.
	 */
	public boolean isParent(File folder, File file) {
		// Only regular files are checked; a directory never counts as having a parent here.
		if ((folder != null) && (file != null) && file.isFile())
			return folder.equals(file.getParentFile());
		else
			return false;
	}
	
	/**
	 * Returns true if the given file is a root in this File system.
	 */
	public boolean isRoot(File f) {
		// Root detection relies on RemoteFile.equals, so only RemoteFile arguments can match the
		// root.
		return (f != null) && f.equals(ROOT_FILE);
	}
	
	/**
	 * Returns whether a file is a readable directory that can be traversed.
	 */
	public Boolean isTraversable(File f) {
		// Both checks go to the server unless f has already cached its answer.
		return new Boolean(f.isDirectory() && f.canRead());
	}
}
