package org.lorrotra.compiler;

import java.io.File;

/**
 * RemoteCompilerResult holds the information for a remotely
 * compiled program: the outcome, line, command, message and hex file.
 **/
public class RemoteCompilerResult {
  boolean result = false;
  /**
   * -1 when no line is tied to the result.
   */
  int line = -1;
  String command = null;
  String resultString = null;
  File hexFile = null; 

  public RemoteCompilerResult(boolean aResult, int aLine, String aCmd, String aResultStr, File aHex) {
    this.result = aResult;
    this.line = aLine;
    this.command = aCmd;
    this.resultString = aResultStr;
    this.hexFile = aHex;
  }

  public int getLine() {
    return this.line;
  }

  public boolean getResult() {
    return this.result;
  }

  public String getCommand() {
    return this.command;
  }

  public String getMessage() {
    return this.resultString;
  }

  public File getHexFile() {
    return this.hexFile;
  }
}
