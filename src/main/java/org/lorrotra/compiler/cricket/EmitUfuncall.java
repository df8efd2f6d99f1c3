/*
 * Holds a Symbol; toString prints it upper-cased, so it needs non-null sym.
 */
package org.lorrotra.compiler.cricket;

public class EmitUfuncall {
  public Symbol sym;
  
  public EmitUfuncall(Symbol v) {
    this.sym = v;
  }
  
  public String toString() {
    return "EmitUfuncall " + sym.toString();
  }
}
