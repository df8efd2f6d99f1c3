/*
 * Routes file operations to either the local disk or a remote server, depending on whether a File
 * is a RemoteFile. Reads and writes dispatch on the runtime type: local files use java.io streams,
 * while remote files go through a shared ServerHelper that loads a file's text into a buffer and
 * saves text together with a type name from Extensions. The chooser and file system view switch to
 * the remote view when the "icode.server.remote" preference is true. getType maps a file's
 * extension to a type name and falls back to the "*" type.
 */
package org.lorrotra.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.lorrotra.common.Extensions;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.ui.RemoteFileChooser;

public class ICDFileUtil {

    /**
     * Obtained once when the class is initialized and shared by every remote read and write.
     */
    private static ServerHelper remoteHelper =
        ServerHelper.getDefaultServerHelper();

    /**
     * Remote paths always use "/", whatever the local platform separator is, such as "\" on
     * Windows.
     */
    public static String getSeparator(File aFile) {
        if (aFile instanceof RemoteFile) {
            return "/";
        } else {
            return File.separator;
        }
    }

    /**
     * The preference is read on each call, so a changed setting applies to the next chooser
     * created.
     */
    public static FileSystemView getFileSystemView() {
        /* Just always return a remote filesystem view if we are
            remote. */
        ICDUserPreferences defaultPrefs =
            ICDUserPreferences.getUserPreferences();
        if (defaultPrefs.getBooleanForKey("icode.server.remote")) {
            return RemoteFileSystemView.getFileSystemView();
        } else {
            return FileSystemView.getFileSystemView();
        }
    }

    public static JFileChooser createFileChooser() {
        return createFileChooser(null);
    }

    /**
     * The chooser allows a single file or directory; a non-null base is pre-selected, which also
     * opens the dialog in that file's parent directory.
     */
    public static JFileChooser createFileChooser(File base) {
        JFileChooser fchooser = new RemoteFileChooser(getFileSystemView());
        
        /* Default chooser behaviors. */
        fchooser.setMultiSelectionEnabled(false);
        fchooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        if (base != null) {
            fchooser.setSelectedFile(base);
        }
        
        return fchooser;
    }

    /**
     * Dispatch happens on the runtime type, because overload resolution on the static File type
     * would always pick the local version. Returns null instead of throwing when a local file
     * cannot be opened or the server returns nothing.
     */
    public static Reader readFile(File aFile) throws IOException {
        if (aFile instanceof RemoteFile) {
            return _readFile((RemoteFile)aFile);
        } else {
            return _readFile(aFile);
        }
    }

    /**
     * A RemoteFile target reaches the stream version, which throws UnsupportedOperationException;
     * remote writes need the Reader overload.
     */
    public static boolean writeFile(File targetFile, InputStream fileData)
        throws IOException {

        if (targetFile instanceof RemoteFile) {
            return _writeFile((RemoteFile)targetFile, fileData);
        } else {
            return _writeFile(targetFile, fileData);
        }
    }

    public static boolean writeFile(File targetFile, Reader fileData)
        throws IOException {

        if (targetFile instanceof RemoteFile) {
            return _writeFile((RemoteFile)targetFile, fileData);
        } else {
            return _writeFile(targetFile, fileData);
        }
    }

    /**
     * Takes the text after the last dot, so "notes.txt" gives "txt" and "a." gives "". A name with
     * no dot, such as "Makefile", looks up the whole name because lastIndexOf returns -1.
     * Directories use the "dir" key.
     */
    public static String getType(File aFile) {
        String fileType = null;

        if (aFile == null) {
            return null;
        }

        if (aFile.isDirectory()) {
            fileType = Extensions.getTypeForExtension("dir");
        } else {
            String ext = aFile.getName();
            ext = ext.substring(ext.lastIndexOf(".") + 1);
            fileType = Extensions.getTypeForExtension(ext);
        }

        // An unknown extension falls back to the type registered for "*".
        if (fileType == null) {
            fileType = Extensions.getTypeForExtension("*");
        }

        return fileType;
    }

    /**
     * The whole remote file is loaded into memory and served from a string.
     */
    private static Reader _readFile(RemoteFile aFile) {
        if (aFile == null) {
            return null;
        }

        StringBuffer input = remoteHelper.loadFile(aFile);
            if (input != null) {
                return new StringReader(input.toString());
        }

        return null;
    }

    /**
     * A file that cannot be opened yields null rather than an exception, so callers must check the
     * result.
     */
    private static Reader _readFile(File aFile) {
        try {
            return new FileReader(aFile);
        } catch (FileNotFoundException fnfe) {
            return null;
        }
    }

    private static boolean _writeFile(RemoteFile aFile, InputStream fileData)
        throws IOException {
        throw
            new UnsupportedOperationException(
                "InputStreams are not supported with RemoteFile.");
    }

    /**
     * Copies one byte at a time and returns true once the input ends. When fileData is null, the
     * target is still created or truncated and false is returned.
     */
    private static boolean _writeFile(File aFile, InputStream fileData)
        throws IOException {
        
        /* Do only a byte copy here. */
        FileOutputStream fos = null;
        
        // carry holds a failure so that both streams are closed before it is rethrown; errors from
        // those closes are ignored.
        IOException carry = null;
        try {
            int data = -1;

            fos = new FileOutputStream(aFile);
            
            if ((fos != null) && (fileData != null)) {
                while ((data = fileData.read()) != -1) {
                    fos.write(data);
                }
                return true;
            }
        } catch (IOException ioe) {
            carry = ioe;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
            if (fileData != null) {
                try {
                    fileData.close();
                } catch (IOException ioe) {
                }
            }
        }

        if (carry != null) {
            throw carry;
        }
        
        return false;            
    }

    /**
     * Collects the whole reader into a string and sends it in one saveFile call along with the
     * type from getType; any non-null reply from the server counts as success.
     */
    private static boolean _writeFile(RemoteFile aFile, Reader fileData)
        throws IOException {
        if (fileData != null) {
            // Reads 1024 characters at a time, appending only the readLen characters actually
            // filled.
            char buffer[] = new char[1024];
            StringBuffer input = new StringBuffer();
            int readLen = -1;
            while ((readLen = fileData.read(buffer)) != -1) {
                input.append(buffer, 0, readLen);
            }
            /* Send the contents to the server in the foreground. */
            if (remoteHelper.saveFile(aFile.getPath(), input.toString(),
                getType(aFile)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies one character at a time; a null reader leaves an empty or truncated target and gives
     * false.
     */
    private static boolean _writeFile(File aFile, Reader fileData)
        throws IOException {
        
        FileWriter fwr = null;
        
        // As in the byte version, a failure is held until both streams are closed and then
        // rethrown.
        IOException carry = null;
        try {
            int data = -1;

            fwr = new FileWriter(aFile);
            
            if ((fwr != null) && (fileData != null)) {
                while ((data = fileData.read()) != -1) {
                    fwr.write(data);
                }
                // The writer's buffer is flushed by this close, so its failure fails the write. As
                // in the byte version, the caller's reader is always closed here, whether the
                // write succeeds or fails.
                fwr.close();
                return true;
            }
        } catch (IOException ioe) {
            carry = ioe;
        } finally {
            if (fwr != null) {
                try {
                    fwr.close();
                } catch (IOException ioe) {
                }
            }
            if (fileData != null) {
                try {
                    fileData.close();
                } catch (IOException ioe) {
                }
            }
        }

        if (carry != null) {
            throw carry;
        }
        
        return false;            
    }
}
