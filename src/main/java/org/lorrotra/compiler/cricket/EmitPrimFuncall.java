/*
 * Holds a Symbol; toString prints its upper-cased name, so sym must be non-null then.
 */
package org.lorrotra.compiler.cricket;

public class EmitPrimFuncall {
  public Symbol sym;
  
  public EmitPrimFuncall(Symbol v) {
    this.sym = v;
  }
  
  public String toString() {
    return "EmitPrimFuncall " + sym.toString();
  }
}
