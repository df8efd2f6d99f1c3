/*
 * Class loader that defines classes from entry bytes held by the shared JarLoader and resolves
 * native library names to paths registered there. One lazily created default instance uses
 * PARENT_CLASSLOADER as parent when it is non-null, else the loader of this class. A class is
 * found only if its .class entry was read in by a loadJar call before the lookup.
 */
package org.lorrotra.installer;

import org.lorrotra.common.Debug;

public class JarClassLoader extends ClassLoader {

    private static ClassLoader PARENT_CLASSLOADER =
        null;
    private JarLoader resourceLoader = null;
    private static JarClassLoader mainJarClassLoader = null;

    public static JarClassLoader getDefaultClassLoader() {
        if (mainJarClassLoader == null) {
            if (PARENT_CLASSLOADER != null) {
                mainJarClassLoader = new JarClassLoader(PARENT_CLASSLOADER);
            } else {
                mainJarClassLoader = new JarClassLoader(
                    JarClassLoader.class.getClassLoader());
            }
        }
        return mainJarClassLoader;
    }

    public JarClassLoader(ClassLoader parent) {
        super(parent);
        resourceLoader = JarLoader.getDefaultLoader();
    }

    /**
     * Reached through the standard loadClass delegation only after the parent fails to find the
     * class; a name with no loaded entry ends in ClassNotFoundException.
     */
    public Class findClass(String className) throws ClassNotFoundException {
        Debug.printMessage(Debug.L4,
            new StringBuffer().append("Attempting to load class \"").append(className).append("\"").toString());
        byte[] classBytes = loadClassData(className);
        if (classBytes == null) {
            throw new ClassNotFoundException();
        }
        Debug.printMessage(Debug.L3,
            new StringBuffer().append("Loaded class \"").append(className).append("\"").toString());
        return defineClass(className, classBytes, 0, classBytes.length);
    }

    private byte[] loadClassData(String name) {
        name = reformatClassName(name);
        return resourceLoader.getResource(name);
    }

    /**
     * A non-null return makes the JVM load the library from that exact path.
     */
    protected String findLibrary(String libName) {
        Debug.printMessage(Debug.L3,
            new StringBuffer().append("Searching for ").append(libName).toString());
        // A libName that was never registered gives null, so the default library path is
        // searched.
        String libPath = resourceLoader.getPathForLibrary(libName);
        Debug.printMessage(Debug.L3,
            new StringBuffer().append(libName).append(" is located at ").append(libPath).toString());
        return libPath;
    }

    /**
     * Turns a binary class name into a jar entry name, e.g. "org.x.Foo" becomes "org/x/Foo.class",
     * the key JarLoader stores entries under.
     */
    private String reformatClassName(String name) {
        return new StringBuffer().append(name.replace('.', '/')).append(".class").toString();
    }

}
