package org.lorrotra.compiler;

import java.io.File;

import org.lorrotra.common.ErrorMessage;

/**
 * Provides a simple interface to a compiler. Compilers provide 
 * methods to initialize, a method to compile a single file or a string
 * of source code, and a method to compile a single command.
 */

public interface Compiler {

    /**
     * Initializes the compiler
     *
     * @return true if the compiler is ready
     */
    public boolean initialize();

    /**
     * Compiles a file containing the source code. This method should not handle
     * UI code it's perfectly acceptable to throw ErrorMessages during processing
     * and let control classes capture this for UI interactions. It is at the
     * compiler's prerogative about what types of messages to send back.
     *
     * @param src the file containing the source code (or preprocessed code)
     * @see ErrorMessage
     * @return bytecode (if compiled only to bytecode)
     */
    public byte[] compileProgram(File src) throws ErrorMessage;

    /**
     * Allows a single large string of code to be compiled.
     * @param src string containing the code
     * @return bytecode (if compiled only to bytecode)
     */
    public byte[] compileProgram(String src) throws ErrorMessage;

    /**
     * Compiles a single expression from the string
     *
     * @param expr a single expression (for compilers supporting for it)
     * @return bytecode (if compiled only to bytecode)
     */
    public byte[] compileCommand(String expr) throws ErrorMessage;
}
