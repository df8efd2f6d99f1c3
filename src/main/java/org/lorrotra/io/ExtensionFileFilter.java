package org.lorrotra.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.lorrotra.common.Extensions;

public class ExtensionFileFilter extends FileFilter {
    private String supportedExtension = null;
    
    public ExtensionFileFilter(String type) {
        super();
        // Stays null when Extensions has no extension for the type, and then accept throws
        // NullPointerException for any non-directory file.
        this.supportedExtension = Extensions.getExtensionForType(type);
    }

    public String getExtension() {
        return this.supportedExtension;
    }

    public String getDescription() {
        return Extensions.getTypeForExtension(this.supportedExtension);
    }

    // Accept directories and files with the supported extension.
    public boolean accept(File aFile) {
        if (aFile.isDirectory()) {
            return true;
        }
        // Case-sensitive test for a name ending in "." plus the extension.
        if (aFile.getName().endsWith(".".concat(this.supportedExtension))) {
            return true;
        }
        return false;
    }
}
