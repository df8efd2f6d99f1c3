/*
 * Carries an argument count as a public field, shown by toString.
 */
package org.lorrotra.compiler.cricket;

public class EmitTo {
  public int nargs;
  
  public EmitTo(int nargs) {
    this.nargs = nargs;
  }
  
  public String toString() {
    return "EmitTo with " + nargs + " args";
  }
}
