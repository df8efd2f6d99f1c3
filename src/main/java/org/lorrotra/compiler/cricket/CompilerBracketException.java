/*
 * An exception type distinguished from its CricketCompilerException parent only by its class;
 * toString returns just the message.
 */
package org.lorrotra.compiler.cricket;

public class CompilerBracketException extends CricketCompilerException {
  public CompilerBracketException() {
    super();
  }

  public CompilerBracketException(String message) {
    super(message);
  }

  public String toString() {
    return super.toString();
  }
}
