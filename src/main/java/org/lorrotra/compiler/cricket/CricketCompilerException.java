/*
 * A checked base exception for this package whose toString omits the class name.
 */
package org.lorrotra.compiler.cricket;

public class CricketCompilerException extends Exception {
  public CricketCompilerException() {
    super();
  }

  public CricketCompilerException(String message) {
    super(message);
  }

  /**
   * Per Throwable, this returns null when the exception was built without a message.
   */
  public String toString() {
    return super.getMessage();
  }
}
