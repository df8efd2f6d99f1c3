package org.lorrotra.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lorrotra.common.Extensions;
import org.lorrotra.common.ICDUserPreferences;

/**
 * This class emulates java.io.File.  Instead of using the host system
 * file system for file access, however, all operations are performed remotely
 * on the server.
 * <p>
 * This class makes use of the ServerHelper class to perform all remote operations
 * for it.  Alternatively, classes  can make use of the RemoteFileSystemView to 
 * work with instances of this class.
 */
public class RemoteFile extends File {
	
    /**
     * The path-separator character, represented as a string
     * for convenience.  This string contains a single character, namely ':'.
     */
    public static final String pathSeparator = ":";

    /**
     * The path-separator character.  This field is initialized
     * to contain the first character of <code>{@link #pathSeparator}</code>.
     */
    public static final char pathSeparatorChar = pathSeparator.charAt(0);

    /**
     * The name-separator character, represented as a
     * string for convenience.  This string contains a single character, namely
     * <code>{@link #separatorChar}</code>.
     */
    public static final String separator = "/";

    /**
     * The name-separator character.  This field is
     * initialized to contain the first character of <code>{@link #separator}</code>,
     * which is '/'.
     */
    public static final char separatorChar = separator.charAt(0);

    /**
     * The basis of paths relative to the top level server file system
     */
    public static final String pathPrefix = "/";
    
    // The helper for talking to the server
    private static ServerHelper remoteHelper = ServerHelper.getDefaultServerHelper();
    
    // Our user data store
    private static ICDUserPreferences userPrefs = ICDUserPreferences.getUserPreferences();
    
    // Flag for is file system absolute or relative
    private boolean bIsAbsolute = false;
    
    // Flag for when server has been asked for info about the file
    private boolean bServerQuery = false;
    
    // Flags for file properties
    private boolean bCanRead = false;
    private boolean bCanWrite = false;
    private boolean bExists = false;
    
    // File properties
    private long size = 0;
    private long mtime = 0;
	private String name = null;
    private String path = null;
    private String type = null;

    
    /**
     * Return a reference to the top level directory of the server file system
     * 
     * @return File object representing the top level directory.
     */
    public static File[] getRoots() {
    	File[] roots = { new RemoteFile(pathPrefix) };
    	return roots;
    }
    
    /**
     * Throws an UnsupportedOperationException if called
     */
    public static File createTempFile(String prefix, String suffix) {
    	throw new UnsupportedOperationException("RemoteFile does not support temporary files.");
    }
    
    /**
     * Throws an UnsupportedOperationException if called
     */
    public static File createTempFile(String prefix, String suffix, File directory) {
    	throw new UnsupportedOperationException("RemoteFile does not support temporary files.");
    }
    
    /**
     * Creates a new File instance from a pathname string.
     */
    public RemoteFile(String path) {
    	super("");
	    init(cleanPath(path));
    }
    
    /**
     * Creates a new File instance from a parent abstract pathname and a child pathname string.
     */
    public RemoteFile(File parent, String child) {
    	// The superclass is given an empty path; every path query is overridden and served from
    	// the path and name fields set by init.
    	super((File)null, "");
    	String path = null;
    	if (parent == null)
    		path = "";
    	else
    		path = parent.getPath();
    	// A null parent leaves only the separator in front of the child, so the result is
    	// absolute.
    	path = path + separator + child;
    	init(cleanPath(path));
    }
    
    /**
     * Creates a new File instance from a parent pathname string and a child pathname string.
     */
    public RemoteFile(String parent, String child) {
    	super((String)null, "");
    	if (parent == null)
    		parent = "";
    	else if (parent.trim().length() == 0)
    		parent = separator;
    	parent = parent + separator + child;
	    init(cleanPath(parent));
    }

    /**
     * Throws an UnsupportedOperationException if called
     */
    public RemoteFile(URI uri) {
    	super(uri);
    	throw new UnsupportedOperationException("RemoteFile does not support URI access.");
    }
    
    /**
     * Constructor
     * @param finfo Map representing file description from server web service
     */
    public RemoteFile(Map finfo) {
    	super("");
    	String mpath = (finfo.get("path")).toString();
    	String mname = (finfo.get("name")).toString();
    	init(cleanPath(mpath + separator + mname));
    	updateFromMap(finfo);
    }
    
	/**
	 * Returns true if file can be read from, false otherwise
	 */
	public boolean canRead() {
		updateFromServer();
		return bCanRead;
	}

	/**
	 * Returns true if file can be written to, false otherwise
	 */
	public boolean canWrite() {
		updateFromServer();
		return bCanWrite;
	}

	/**
	 * Compares two abstract pathnames lexicographically.
	 */
	public int compareTo(File o) {
		return this.toString().compareTo(o.toString());
	}

	/**
	 * Creates a new empty file at this location.
	 */
	public boolean createNewFile() {
		// Only a path the server reports as missing is created; an existing file gives false and
		// is not overwritten.
		if (!this.exists())
		{
			Map result = remoteHelper.saveFile(this.getAbsolutePath(), "", ICDFileUtil.getType(this));
			if (result != null)
			{
				updateFromMap(result);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the file described by this abstract pathname.
	 */
	public boolean delete() {
		return remoteHelper.deleteFile(this);
	}
	
	/**
	 * Compares this abstract pathname to another object and returns true if they are equivalent.
	 */
	public boolean equals(Object obj) {
		// Equality ignores case, and so does hashCode, so equal instances hash alike.
		if (obj instanceof RemoteFile)
			return this.toString().equalsIgnoreCase(obj.toString());
		else
			return false;
	}
	
	/**
	 * Tests whether the file or directory denoted by this abstract pathname exists.
	 * @returns boolean True if exists, false otherwise
	 */
	public boolean exists() {
		updateFromServer();
		return bExists;
	}

	/**
	 * Returns absolute representation of this file
	 */
	public File getAbsoluteFile() {
		return new RemoteFile(this.getAbsolutePath());
	}
	
	/**
	 * Returns the absolute pathname string of this abstract pathname.
	 */
	public String getAbsolutePath() {
		if (bIsAbsolute) {
			return this.getPath();
		}
		// not absolute, so need to append to working directory
		String cwd = this.getWorkingDirectory();
		// Relative paths are resolved against the working directory stored in the user
		// preferences, not a local process directory.
		return cleanPath(cwd + separator + this.getPath());
	}
	
	/**
	 * Returns the canonical form of this abstract pathname.
	 */
	public File getCanonicalFile() {
		return this.getAbsoluteFile();
	}
	
	/**
	 * Returns the canonical pathname string of this abstract pathname.
	 */
	public String getCanonicalPath() throws IOException {
		updateFromServer();
		return getAbsolutePath();
	}
	
	/**
	 * Returns the name of the file or directory denoted by this abstract pathname.
	 */
	public String getName() {
		if (name == null || name.length() == 0)
			return separator;
		else
			return name;
	}
	/**
	 * Returns the pathname string of this abstract pathname's parent.
	 */
	public String getParent() {
		// The root has an empty name and so has no parent; for anything else the parent is built
		// from the stored directory path, made absolute.
		if (name == null || name.length() == 0)
			return null;
		else
			return cleanPath(separator + path);
	}
	
	/**
	 * Returns the abstract pathname of this abstract pathname's parent.
	 *  @return File abstract representing the parent of this file
	 */
	public File getParentFile() {
		String parentPath = this.getParent();
		return (parentPath == null) ? null : new RemoteFile(parentPath);
	}
	
	/**
	 * Converts this abstract pathname into a pathname string.
	 */
	public String getPath() {
		String result = null;
		if (bIsAbsolute)
		{
			// Absolute paths get the leading separator back that init stripped; cleanPath then
			// removes doubled or trailing separators, so the root comes out as "/".
			result = separator + path + separator + name;
		} 
		else
		{
			// A relative file with no folder is just its name, so it stays relative.
			result = (path.length() == 0) ? name : path + separator + name;
		}
		return cleanPath(result);
	}
	
	/**
	 * Returns a hash code for this abstract pathname.
	 */
	public int hashCode() {
		return this.toString().toLowerCase().hashCode();
	}
	
	/**
	 * Tests whether this abstract pathname is absolute.
	 *  
	 * @return boolean True if path is absolute, false if relative
	 */
	public boolean isAbsolute() {
		return bIsAbsolute; 
	}

	/**
	 * Tests whether the file denoted by this abstract pathname is a directory.
	 */
	public boolean isDirectory() {
		// The root is known to be a directory without asking the server.
		if (this.getPath().equals(separator))
			return true;
		else
		{
			updateFromServer();
			return ((type != null) && type.equalsIgnoreCase("d"));
		}
	}
	
	/**
	 * Tests whether the file denoted by this abstract pathname is a normal file.
	 */
	public boolean isFile() {
		updateFromServer();
		return ((type != null) && type.equalsIgnoreCase("f"));
	}
	
	/**
	 * Tests whether the file named by this abstract pathname is a hidden file.
	 */
	public boolean isHidden() {
		return this.getName().startsWith(".");
	}
	
	/**
	 * Creates the directory named by this abstract pathname.
	 */
	public boolean mkdir() {
		return remoteHelper.makeDirectory(this, false);
	}
	
	/**
	 * Returns the time that the file denoted by this abstract pathname was last modified.
	 *
	 * @return long Time since 1/1/70 0:0:0 GMT
	 */
	public long lastModified() {
		updateFromServer();
		return mtime;
	}
	
	/**
	 * Returns the length of the file denoted by this abstract pathname.
	 */
	public long length() {
		updateFromServer();
		return size;
	}
	
	/**
	 * Creates the directory named by this abstract pathname, including any necessary but nonexistent parent directories.
	 */
	public boolean mkdirs() {
		return remoteHelper.makeDirectory(this, true);
	}
	
	/**
	 * Renames the file denoted by this abstract pathname.
	 */
	public boolean renameTo(File dest) {
		if (! (dest instanceof RemoteFile))
		{
			return false;
		}
		else if ((this.getName().length() == 0) || (dest.getName().length() == 0))
		{
			return false;
		}
		else
		{
			try {
				if (!remoteHelper.moveFile(this.getCanonicalPath(), dest.getCanonicalPath(),
						ICDFileUtil.getType(this)))
				{
					return false;
				}
				else
				{
					// On a successful move this instance is re-pointed at the destination, but its
					// cached server answer still describes the old file.
					this.init(dest.getCanonicalPath());
				}
			} catch (IOException ioe) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns an array of strings naming the files and directories in the directory denoted by this abstract pathname.
	 */
	public String[] list() {		
		if (!this.isDirectory())
			return null;
		
        // get the collection of file information objects
		Map[] infoArray = remoteHelper.listFiles(this, new String[] { Extensions.getTypeForExtension("*") });
        
        // convert to regular java file array
        String[] nameArray = new String[infoArray.length];
        for (int i = 0; i < infoArray.length; i++)
        	nameArray[i] = cleanPath(infoArray[i].get("name").toString());
        
        return nameArray;
	}
	
	/**
	 * Returns an array of strings naming the files and directories in the directory denoted by this abstract pathname that satisfy the specified filter.
	 */
	public String[] list(FilenameFilter filter) {
		String[] nameArray = this.list();
		
		if (nameArray == null)
			return null;
		else
		{
			List filteredArray = new ArrayList(nameArray.length);
			for (int i = 0; i < nameArray.length; i++)
			{
				if (filter.accept(this, nameArray[i]))
					filteredArray.add(nameArray[i]);
			}
			return (String[]) filteredArray.toArray(new String[] {});
		}
	}
	
	/**
	 * Returns an array of abstract pathnames denoting the files in the directory denoted by this abstract pathname.
	 * @return File[] List of files representing contents of given directory
	 */
	public File[] listFiles() {
		Map[] infoArray = null;
		File[] fileArray = null;
		
		if (!this.isDirectory())
			return null;
		
        // get the collection of file information objects
		infoArray = remoteHelper.listFiles(this, new String[] { Extensions.getTypeForExtension("*") });
        
        // convert to regular java file array
		fileArray = new File[infoArray.length];
        for (int i = 0; i < infoArray.length; i++)
        	fileArray[i] = new RemoteFile(infoArray[i]);
        
        return fileArray;
	}
	
	/**
	 * Returns an array of abstract pathnames denoting the files and directories in the directory denoted by this abstract pathname that satisfy the specified filter.
	 * @param FileFilter filter to be applied to file listing
	 * @return File[] Array of files that match filter
	 */
	public File[] listFiles(FileFilter filter) {
		File[] fileList = this.listFiles();
		List filteredList = null;
		
		if (fileList == null)
			return null;
		else
		{
			filteredList = new ArrayList(fileList.length);
			for (int i = 0; i < fileList.length; i++)
			{
				if (filter.accept(fileList[i]))
					filteredList.add(fileList[i]);
			}
			return (File[])filteredList.toArray(new File[] {});
		}
	}
	
	/**
	 * Returns an array of abstract pathnames denoting the files and directories in the directory denoted by this abstract pathname that satisfy the specified filter.
	 * @param FilenameFilter filter to apply to list of files
	 * @return File[] Array of files that match filter
 	 */
	public File[] listFiles(FilenameFilter filter) {
		String[] fileNameList = this.list();
		List fileList = null;
		
		if (fileNameList == null)
			return null;
		else
		{
			fileList = new ArrayList(fileNameList.length);
			for (int i = 0; i < fileNameList.length; i++)
			{
				if (filter.accept(this, fileNameList[i]))
					fileList.add(new RemoteFile(this.getPath(), fileNameList[i]));
			}
			return (File[])fileList.toArray(new File[] {});
		}
	}

	/**
	 * Converts this abstract pathname into a pathname string.
	 */
	public String toString() {
		return this.getPath();
	}
	
	/**
	 * Sets the last-modified time of the file or directory named by this abstract pathname.
	 */
	public boolean setLastModified(long modtime) {
		// not sent to the server; always reports success
		return true;
	}
	
	/**
	 * Marks the file or directory named by this abstract pathname so that only read operations are allowed.
	 */
	public boolean setReadOnly() {
		// Only the cached flag changes; nothing is sent to the server.
		bCanWrite = false;
		return true;
	}
	
	// Initialization
	private void init(String aPath) {
		int idx = -1;
		
		// figure out if path is relative or absolute
		if (aPath.startsWith(separator) || (aPath.length() == 0))
		{
			bIsAbsolute = true;
			aPath = aPath.length() > 1 ? aPath.substring(1) : ""; 
		}
		else 
		{
			bIsAbsolute = false;
		}
	
		// find path and name of file within path
		if ((idx = aPath.lastIndexOf('/')) != -1)
		{
			path = aPath.substring(0, idx);
			name = aPath.substring(idx+1);
		}
		else
		{
			path = "";
			name = aPath;
		}	
	}
	
	// gets the working directory from the user preferences
	// so that relative paths can be calculated
	private String getWorkingDirectory()
	{
		// get the id of the current working directory
		String path = userPrefs.getStringForKey("jfc.user.cwd");
		if (path == null || path.trim().length() == 0) // no user preference exists
		{
			path = separator;
		}
		else
		{
			// A preference without a leading separator gets one, and a trailing separator is then
			// removed.
			if (!path.startsWith("/"))
			{
				path = separator + path;
				path = path.replaceAll(separator + "$", "");
			}
		}
		return path;
	}
	
	// start with a path with directories separated by ONLY one '/'
	// this ensures there are no addidional appended slashes
	private String cleanPath(String path)
	{
		// Runs of separators collapse to one and a trailing separator is dropped, so "a//b/"
		// becomes "a/b"; a lone "/" is kept so the root stays "/".
		path = path.replaceAll(separator + "{2,}", separator);
		if (path.length() > 1)
			return path.replaceAll(separator + "$", "");
		else
			return path;		
	}
	
	// Queries the server once for this file's information and caches the result
	private void updateFromServer()
	{
		// The server is asked at most once per instance; after that every property is served from
		// the cached fields, so changes made on the server later are not seen by this object.
		if (bServerQuery)
			return;
		
		Map finfo = remoteHelper.validateFile(this, Extensions.getTypeForExtension("*"));
		if (finfo != null)
			updateFromMap(finfo);
		else
		{
			// A missing server answer is cached as "does not exist" too, so later calls on this
			// instance will not ask again.
			bExists = false;
			bServerQuery = true;
		}
	}
	
	// Parse the response from the server into instance variables
	private void updateFromMap(Map finfo)
	{
		// required keys
		name = finfo.get("name").toString();
		path = finfo.get("path").toString();
		bCanRead = finfo.get("read").toString().equals("1");
		bCanWrite = finfo.get("write").toString().equals("1");
		
		// special cases
		if (finfo.get("type") == null)
		{
			if (name.endsWith("/"))
			{
				type = "d";
				name = name.substring(0, name.length() - 1);
			}
			else
				type = "f";
		}
		else
		{
			type = finfo.get("type").toString();
		}
		
		// handle optional keys
		try {
			// The server's mtime is in seconds and is scaled to milliseconds to match
			// File.lastModified; for example 1000 becomes 1000000. An unparsable or missing value
			// gives 0.
			mtime = Long.parseLong(String.valueOf(finfo.get("mtime"))) * 1000L;
		} catch (NumberFormatException nfe) {
			mtime = 0L;
		}
		try {
			size = Long.parseLong(String.valueOf(finfo.get("size")));
		} catch(NumberFormatException nfe) {
			// An unparsable or missing size gives -1, so callers can tell it apart from an empty file
			// of length 0.
			size = -1L;
		}
		
		// finish by cleaning up the parsed attributes
		this.path = cleanPath(this.path);
		// A name of "/" is stored as empty, which getName and getParent read as the root.
		if (name.equals(separator))
			name = "";
		// Server paths starting with "/" or empty are absolute; a path of exactly "/" is stored
		// empty so getPath does not produce a doubled separator.
		if (path.startsWith(separator) || (path.length() == 0))
		{
			if (path.equals(separator))
				path = "";
			bIsAbsolute = true;
		}
		else
		{
			bIsAbsolute = false;
		}
		
		// default modes
		this.bExists = true;
		this.bServerQuery = true;
	}
}
