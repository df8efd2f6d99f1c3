/*
 * A message-only CricketCompilerException subtype whose toString keeps the parent's message-only
 * form.
 */
package org.lorrotra.compiler.cricket;

public class CompilerNoOutputException extends CricketCompilerException {
  public CompilerNoOutputException(String message) {
    super(message);
  }

  public String toString() {
    return super.toString();
  }
}
