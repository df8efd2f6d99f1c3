/*
 * Exception for install and jar-loading failures that can carry a wrapped exception; the wrapped
 * one is kept in its own field rather than passed to super, so it is read with
 * getWrappedException, not getCause.
 */
package org.lorrotra.installer;

public class InstallerException extends Exception {
    private Exception originalEx = null;

    public InstallerException() {
        super();
    }

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(String message, Exception fwdException) {
        super(message);
        originalEx = fwdException;
    }

    /**
     * Appends the wrapped exception's message directly after this one's, with no separator added.
     */
    public String getMessage() {
        if (originalEx != null) {
            return new StringBuffer().append(super.getMessage()).append(originalEx.getMessage()).toString();
        } else {
            return super.getMessage();
        }
    }

    public Exception getWrappedException() {
        return originalEx;
    }
}
