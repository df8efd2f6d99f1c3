/*
 * Wraps a Symbol as dotted; toString prefixes the symbol's upper-cased name.
 */
package org.lorrotra.compiler.cricket;

public class DottedSymbol {
  public Symbol sym;
  
  public DottedSymbol(Symbol sym) {
    this.sym = sym;
  }
  
  public String toString() {
    return "Dotted " + this.sym.toString();
  }
}
