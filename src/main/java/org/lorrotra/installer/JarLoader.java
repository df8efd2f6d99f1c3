/*
 * Reads jar archives fully into memory, keeping each non-directory entry's bytes in a map keyed by
 * its entry name, and keeps a second map from library names to file paths. One shared default
 * instance is used by JarClassLoader to define classes and to locate native libraries. Entries
 * must be loaded before they are looked up. A name already present is skipped with a log message
 * while bIgnoreDuplicate is true, so the first loaded copy wins.
 */
package org.lorrotra.installer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.lorrotra.common.Debug;

public class JarLoader {
    private Map jarEntries = null;
    private Map libEntries = null;
    /**
     * Never changed in this class, so duplicate entries and libraries are skipped rather than
     * raising InstallerException.
     */
    private boolean bIgnoreDuplicate = true;

    private static JarLoader mainJarLoader = null;
    
    /**
     * Lazily creates one shared instance on the first call; later calls return it, so entries
     * loaded through it are visible to every caller of this method.
     */
    public static JarLoader getDefaultLoader() {
        if (mainJarLoader == null) {
            mainJarLoader = new JarLoader();
        }
        return mainJarLoader;
    }
    
    public JarLoader() {
        jarEntries = new HashMap();
        libEntries = new HashMap();
    }

    /**
     * Opens the file, reads it through the stream overload, then closes the file stream.
     */
    public void loadJar(String jarPath) throws IOException, InstallerException {
        FileInputStream finstream = new FileInputStream(jarPath);
        loadJar(finstream);
        finstream.close();
    }

    public void loadJar(URL jarURL) throws IOException, InstallerException {
        InputStream instream = jarURL.openStream();
        loadJar(instream);
        instream.close();
    }

    /**
     * Closing the jar stream in finally also closes the buffered stream and the caller's stream,
     * so the stream given here cannot be read again after this call.
     */
    public void loadJar(InputStream inStream) throws IOException,
        InstallerException {

        BufferedInputStream bufis = null;
        JarInputStream jaris = null;
        try {
            bufis = new BufferedInputStream(inStream);
            jaris = new JarInputStream(bufis);

            JarEntry currEntry = null;
            // Each getNextJarEntry call positions the stream at that entry's data, and read then
            // returns -1 at the end of that entry only.
            while ((currEntry = jaris.getNextJarEntry()) != null) {
                if (currEntry.isDirectory()) {
                    continue;
                }
                if (jarEntries.containsKey(currEntry.getName())) {
                    if (bIgnoreDuplicate) {
                        Debug.printMessage(Debug.L2,
                            new StringBuffer().append("Resource \"").append(currEntry.getName()).append("\" is already loaded, ignoring...").toString());
                        continue;
                    } else {
                        throw new InstallerException(new StringBuffer().append("Resource \"").append(currEntry.getName()).append("\" is already loaded.").toString());
                    }
                }
                Debug.printMessage(Debug.L4,
                    new StringBuffer().append("Loading entry \"").append(currEntry.getName()).append("\"").toString());
                Debug.printMessage(Debug.L5,
                    new StringBuffer().append("\tEntry size: ").append(currEntry.getSize()).toString());
                // The header size may be -1 when unknown, so data is read in chunks until the
                // entry ends instead of being sized up front; a 10000 byte entry is read as 4096,
                // 4096 and 1808 bytes.
                byte[] readbuf = new byte[4096];
                int len = 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while ((len = jaris.read(readbuf, 0, readbuf.length)) > 0) {
                    out.write(readbuf, 0, len);
                }
                byte[] fdata = out.toByteArray();
                Debug.printMessage(Debug.L4,
                    new StringBuffer().append("\tRead in ").append(fdata.length).append(" bytes.").toString());
                jarEntries.put(currEntry.getName(), fdata);
                out.close();
            }
        } catch (NullPointerException npe) {
            throw new InstallerException(npe.getMessage());
        } finally {
            // If the JarInputStream constructor throws, jaris is null and only bufis is closed.
            if (jaris != null)
                jaris.close();
            bufis.close();
        }
    }

    /**
     * Takes the full entry name, such as "org/x/Foo.class", and returns null when no loaded jar
     * had it. The stored array itself is returned.
     */
    public byte[] getResource(String resName) {
        return (byte[])jarEntries.get(resName);
    }
    
    /**
     * Returns the live map, so changes through it affect later lookups.
     */
    public Map getResources() {
        return jarEntries;
    }

    /**
     * Only a null lookup counts as unregistered, so a name first registered with a null path can
     * later be registered again.
     */
    public void registerLibrary(String libName, String libPath)
        throws InstallerException {

        if (libEntries.get(libName) == null) {
            libEntries.put(libName, libPath);
        } else {
            if (bIgnoreDuplicate) {
                Debug.printMessage(Debug.L2,
                    new StringBuffer().append(libName).append(" has already been loaded, ignoring.").toString());
            } else {
                throw new InstallerException(new StringBuffer().append(libName).append(" has already been loaded.").toString());
            }
        }
    }

    public String getPathForLibrary(String libName) {
        // An unregistered library gives null, so the default library path is searched.
        return (String) libEntries.get(libName);
    }

    /**
     * Returns the live map of library names to paths.
     */
    public Map getLibraries() {
        return libEntries;
    }
}
