/*
 * Holds a Symbol; toString prints it upper-cased, so it needs non-null sym.
 */
package org.lorrotra.compiler.cricket;

public class EmitUfuntail {
  public Symbol sym;
  
  public EmitUfuntail(Symbol v) {
    this.sym = v;
  }
  
  public String toString() {
    return "EmitUfuntail " + sym.toString();
  }
}
