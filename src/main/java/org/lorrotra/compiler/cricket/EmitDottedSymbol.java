/*
 * Carries an integer index as a public field, shown by toString.
 */
package org.lorrotra.compiler.cricket;

public class EmitDottedSymbol {
  public int ix;
  
  public EmitDottedSymbol(int ix) {
    this.ix = ix;
  }
  
  public String toString() {
    return "EmitDottedSymbol index " + ix;
  }
}
