/*
 * A stateless marker whose only behaviour is a fixed toString label.
 */
package org.lorrotra.compiler.cricket;

public class EmitOpenBracket {
  public String toString() {
    return "EmitOpenBracket";
  }
}
