/*
 * A stateless marker whose only behaviour is a fixed toString label.
 */
package org.lorrotra.compiler.cricket;

public class EmitCloseBracketReporter {
  public String toString() {
    return "EmitCloseBracketReporter";
  }
}
