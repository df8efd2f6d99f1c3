/*
 * Wraps a Symbol in a package-private field; toString prints "quote" and its upper-cased name.
 */
package org.lorrotra.compiler.cricket;

public class QuotedSymbol {
  Symbol sym;
  
  public QuotedSymbol(Symbol sym) {
    this.sym = sym;
  }
  
  public String toString() {
    return "quote " + this.sym.toString();
  }

}
