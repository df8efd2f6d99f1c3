package org.lorrotra.compiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.compiler.cricket.CRKCompiler;
import org.lorrotra.compiler.cricket.CricketCompilerException;
import org.lorrotra.io.ICDFileUtil;

/**
 * Implementation of iCode's compiler for the Cricket. This class combines the
 * Logo compiler (CRKCompiler) with library loading and initialization and
 * requires the Super 1.5 lib to be available as a resource
 * (under org/lorrotra/compiler/cricket/).
 * @see CRKCompiler
 */

public class CricketCompiler implements Compiler {

    // cricket clogo instance
    private CRKCompiler clogoCompiler = null;

    // the list of primitives to be used by the compiler
    String primList = "stop c 0 output c 1 repeat c 2  if c 2 ifelse c 3  beep c 0 " +
            "note c 2 waituntil c 1 loop c 1 wait c 1 " +
            "timer r 0 resett c 0 send c 1 ir r 0 newir? r 0 random r 0 + r -1 - r -1 * r -1  / r -1 % r -1 " +
            "= r -1 > r -1 < r -1 and r -1 or r -1 xor r -1 not r 1 setglobal c 2 global r 1 aset c 3 aget r 2 " +
            "record c 1 recall r 0 resetdp c 0 setdp c 1 erase c 1 when c 2 whenoff c 0 a, c 0 " +
            "b, c 0 ab, c 0 on c 0 onfor c 1 off c 0 thisway c 0 thatway c 0 rd c 0 sensora r 0  sensorb r 0  switcha r 0 switchb r 0 " +
            "setpower c 1 brake c 0 bsend c 1 bsr r 1 c, c 0 d, c 0 cd, c 0 abcd, c 0 fastsend c 1 stop! c 0 eb r 1 db c 2 low-byte r 1 " +
            "high-byte r 1";

    // default code memory start address
    int codeStart = 0x0000;

    // default code memory end address
    int codeEnd = 0x0fef;

    // default array memory range
    int arrayStart = 0x0000;
    /**
     * The array range ends where the code range ends; it is copied from codeEnd when the object is
     * created, so changing codeEnd later does not move it.
     */
    int arrayEnd = codeEnd;

    // the logo library files to load
    String libraries[] = {"cricket/super15.lib"};

    /**
     * Initializes the Cricket compiler with the primitive list and the
     * code and array address space
     *
     * @return true if the compiler is initialized
     */
    public boolean initialize() {
        Debug.printMessage(Debug.L3, "Attempting to initialize the Cricket compiler.");
        Debug.printMessage(Debug.L4, "\tcodeStart - " + codeStart +
                "\n\tcodeEnd - " + codeEnd);
        Debug.printMessage(Debug.L4, "\tarrayStart - " + arrayStart +
                "\n\tarrayEnd - " + arrayEnd);
        // A constructor never returns null, so only the success branch can run; a failure would
        // show up as an exception instead.
        clogoCompiler = new CRKCompiler(primList, codeStart, codeEnd, arrayStart, arrayEnd);
        if (clogoCompiler != null) {
            Debug.printMessage(Debug.L3, "Successfully initialized the Cricket compiler.");
            return true;
        } else {
            Debug.printMessage(Debug.L1, "Unable to initialize the Cricket compiler.");
            return false;
        }
    }

    /**
     * Loads the contents of the file and compiles them
     *
     * @param src the file to load
     * @see #compileProgram(String)
     * @return compiled Cricket bytecode for the file, or null if the file
     *         is null or cannot be read
     */
    public byte[] compileProgram(File src) throws ErrorMessage {
        // A null file gives null, not an exception.
        if (src == null)
            return null;

        byte[] result = null;
        BufferedReader fileData = null;

        try {
            char[] buffer = new char[1024];
            StringBuffer input = new StringBuffer();
            int readLen = -1;

            // The whole file is read into memory in 1024-character chunks before compiling.
            fileData = new BufferedReader(ICDFileUtil.readFile(src));

            while ((readLen = fileData.read(buffer)) != -1) {
                input.append(buffer, 0, readLen);
            }

            // compiles everything
            result = compileProgram(input.toString());
        } catch (IOException ioe) {
            // A read failure is reported by returning null, which callers cannot tell apart from a
            // null file.
            return null;
        } finally  {
            if(fileData != null)
                try {
                    fileData.close();
                } catch(IOException ioe) { /* do nothing */}
        }

        return result;
    }

    /**
     * Allows a single string of code (or a string of logo code representing
     * multiple procedures and expressions) to be compiled together with the
     * libraries, followed by the address of the main stub and the main stub
     * itself.
     *
     * @param source single string of logo code representing one or more expressions
     * @see CRKCompiler#compileString(String)
     * @return the compiled logo bytecodes
     */
    public byte[] compileProgram(String source) throws ErrorMessage {
        // compileProgram(String) needs initialize() to have run first; otherwise it throws
        // ErrorMessage.
        if (clogoCompiler != null) {
            StringBuffer libsbuf = new StringBuffer();

            // reset the parse and dp pointers and the logo symbol table
            // for compilation
            clogoCompiler.resetCompiler();

            // read in all of the library files
            for (int i = 0; i < libraries.length; i++) {
                // Libraries are loaded as resources relative to this class's package. A missing
                // library is only logged, and compilation goes on without it.
                InputStream inStream = this.getClass().getResourceAsStream(libraries[i]);

                if (inStream != null) {
                    BufferedReader librd = new BufferedReader(new InputStreamReader(inStream));
                    String tmpString = null;
                    // The library reader is closed however the read ends.
                    try (librd) {
                        while ((tmpString = librd.readLine()) != null) {
                            // Lines are trimmed and rejoined with line feeds, and the libraries
                            // come before the user source, so user procedures can call library
                            // ones.
                            libsbuf.append(tmpString.trim() + "\n");
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    Debug.printMessage(Debug.L1, "Unable to load library \"" + libraries[i] +
                            "\"");
                }
            }

            byte[] bytecode = null;
            byte[] runthis = null;
            byte[] finalByteCode = null;

            // append string to compile
            libsbuf.append("\n" + source);

            // Procedures must be compiled before the "main" stub, because both calls advance the
            // parser's dp and the stub has to land right after the procedures.
            try {
                // compiles the libs and the user procedures (modifies dp of parser)
                bytecode = clogoCompiler.compileProcs(libsbuf.toString());
                // compiles the main stub that runs the program we've loaded
                // (also modifies dp of parser)
                runthis = clogoCompiler.compileString("main");

                // set the size of the buffer
                finalByteCode = new byte[bytecode.length + runthis.length + 2];
            } catch (CricketCompilerException cce) {
                // A compile error is rewrapped as a generic ErrorMessage with COMPILER_ERROR; its
                // line detail survives only in the text.
                throw new ErrorMessage(ErrorMessage.COMPILER_ERROR, cce.toString());
            }

            // install the bytes from the library
            finalByteCode[0] = bytecode[0]; // high
            // The first two output bytes repeat the procedures' start address, high byte first.
            finalByteCode[1] = bytecode[1]; // low

            // the main stub starts right after the compiled procedures
            int rtAddr = bytecode[0] << 8 | bytecode[1] & 0xFF;
            rtAddr += bytecode.length - 2;

            // install high byte first, then low
            finalByteCode[2] = (byte) ((rtAddr >> 8) & 0xFF);
            // Bytes 2 and 3 hold the stub address, high byte then low, so the output is four
            // address bytes, then the procedures, then the stub.
            finalByteCode[3] = (byte) (rtAddr & 0xFF);

            // add the procedures (starting at index 4)
            for (int i = 2; i < bytecode.length; i++)
                finalByteCode[i + 2] = bytecode[i];

            // add the main stub after the procedures
            for (int i = 0; i < runthis.length; i++)
                finalByteCode[i + bytecode.length + 2] = runthis[i];

            // The total length is bytecode.length + runthis.length + 2: the leading address pair
            // is kept, plus one extra address pair.
            return finalByteCode;
        } else {
            throw new ErrorMessage(ErrorMessage.COMPILER_ERROR,"Compiler not initialized.");
        }
    }

    /**
     * Not supported for Cricket
     * @throws ErrorMessage always
     * @see Compiler#compileCommand(String)
     */
    public byte[] compileCommand(String command) throws ErrorMessage {
        // Always throws, even if the compiler has been initialized.
        throw new ErrorMessage(ErrorMessage.GENERAL_ERROR, "CompileCommmand not supported.");
    }
}
