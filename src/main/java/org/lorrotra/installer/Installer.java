package org.lorrotra.installer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.lorrotra.common.Debug;

/**
 * Copies resources found through the shared JarLoader into files on disk, either as temp files or
 * under the Java home or a given directory.
 */
public class Installer {
    private static final int BUFFER_LENGTH = 2048;
    private static final boolean bFAIL_ON_OVERWRITE = false;

    /**
     * Installs the desired resource to a temp file which will be deleted upon
     * program exit.
     *
     * Throws an InstallerException if an error occurs while creating the 
     * target temp file.
     */
    public static String installTemporary(String aSource,
        String aFilePrefix, String aFileExtension) throws InstallerException {

        File tmpFile = null;
        try {
            /* Create a temp file. */
            tmpFile = File.createTempFile(aFilePrefix,
                new StringBuffer().append(".").append(aFileExtension).toString());

            /* Ensure the temp file is deleted upon Java Virtual Machine
                shutdown. */
            tmpFile.deleteOnExit();
        } catch (IOException ioe) {
            throw new InstallerException("Error installing temp file: " +
                ioe.getMessage(), ioe);
        }

        // Passing true replaces the zero-length file that createTempFile has just made; with false
        // the empty file would be copied over anyway, since only non-empty files count as
        // existing.
        if (install(aSource, tmpFile, true)) {
            return tmpFile.getPath();
        } else {
            // Unreachable through install as shown, which returns false only for a null target,
            // and tmpFile is never null here.
            return null;
        }
    }

    /**
     * Local helper method to properly assemble the requested archive name
     * and location.
     * 
     * @param sSource
     * @param sInstall
     * @throws org.lorrotra.installer.InstallerException
     */
    public static void installHome(String sSource,
        String sInstall) throws InstallerException {

        // With java.home unset the path falls back to "" plus a separator, so the target lands
        // under the filesystem root.
        install(sSource, new File(
            new StringBuffer().append(System.getProperty("java.home", "")).append(
                File.separatorChar).append(sInstall).toString()), false);
    }

    /*
     * Overload to make using this easier.
     */
    public static void install(String aSource, String aDirectory,
        String aFileName) throws InstallerException {
        install(aSource,
            new File(aDirectory + File.separatorChar + aFileName), false);
    }
    
    /**
     * Main install method.  Called by all other installation methods to do
     * the actual work.  Returns true if the target file has been installed,
     * false if not.
     * 
     * If the file already exists and deleteIfExists is not set to true,
     * this method returns true.
     */
    public static boolean install(String src, File dest, boolean deleteIfExists) 
        throws InstallerException {
        
        // A null target returns false instead of throwing.
        if (dest == null) {
            return false;
        }
        
        /*
         * Check to see if the file exists, and if we are allowed to
         * overwrite it.
         */
        if (!dest.getParentFile().canWrite()) {
            // The parent directory is checked before the file itself, so an existing file in a
            // read-only directory still fails even when deleteIfExists is false. A target with no
            // parent directory has a null getParentFile and throws NullPointerException here.
            throw new InstallerException(
                new StringBuffer().append("Install of ").append(dest.getName()).append(" failed: \"").append(dest.getParentFile()).append("\" not writable.").toString());
        } else if ( (dest.exists()) && (dest.length() > 0) ) {
            // Only a non-empty file counts as installed; a zero-length leftover is always
            // rewritten.
            if (!deleteIfExists) {
                Debug.printMessage(Debug.L2, 
                    new StringBuffer().append(dest.getPath()).append(" exists.").toString());
                return true;
            } else {
                Debug.printMessage(Debug.L3, 
                    new StringBuffer().append(dest.getPath()).append(" exists, deleting old file.").toString());
                // The result of delete is ignored; if it fails, the FileOutputStream below
                // truncates the file anyway.
                dest.delete();
            }
        }

        try {
            /* Create the target file. */
            dest.createNewFile();
            
            // Resource lookup goes through the JarLoader class's own loader, not the entries
            // JarLoader has read. A missing resource fails like a failed copy below.
            URL srcURL = JarLoader.getDefaultLoader().getClass().getResource(src);
            if (srcURL == null)
                throw new FileNotFoundException(src);
            
            try (BufferedInputStream in = 
                new BufferedInputStream(srcURL.openStream());
            FileOutputStream out = new FileOutputStream(dest)) {
            
            byte[] b = new byte[BUFFER_LENGTH];
            int readlen = -1;
            Debug.printMessage(Debug.L3, 
                new StringBuffer().append("Beginning install of ").append(dest.getName()).toString());
            // Copies in 2048-byte chunks; a final short read writes only readlen bytes.
            while ((readlen = in.read(b, 0, BUFFER_LENGTH)) != -1) {
                Debug.printMessage(Debug.L4, 
                    new StringBuffer().append("Read ").append(readlen).append(" bytes.").toString());
                out.write(b, 0, readlen);
            }
            
            // Both streams are closed however the copy ends; the file of a failed copy is removed
            // below.
            }
        
            Debug.printMessage(Debug.L2, new StringBuffer().append(dest.getName()).append(" installed").toString());
        
        } catch (IOException e) {
            dest.delete();
            throw new InstallerException
                (new StringBuffer().append("An exception has occurred while installing ").append(dest.getName()).append(": ").toString(), e);
        }
        
        // True means the file was copied or was already present and non-empty.
        return true;
        
    }
    
    /**
     * Checks the file type of a file to be loaded; no loading is done for
     * any type.
     * 
     * @param aFile The file to load.
     */
    private static void loadFile(File aFile) throws InstallerException {
        Debug.printMessage(Debug.L3, 
            new StringBuffer().append("Attempting to load ").append(aFile.getName()).toString());
        // The call only makes sure the shared JarLoader exists; its result is unused.
        JarLoader.getDefaultLoader();
        try {
            if (aFile.getName().toLowerCase().endsWith(".jnilib")
            || aFile.getName().toLowerCase().endsWith(".dll")
            || aFile.getName().toLowerCase().endsWith(".jar")) {
            }
        } catch (Exception ex) {
            throw new InstallerException("Failed to load: " + aFile.getName(), ex);
        }

        Debug.printMessage(Debug.L3, 
            new StringBuffer().append("Successfully loaded ").append(aFile.getName()).toString());
    }
}
