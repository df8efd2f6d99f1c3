/*
 * Bundles a procedure's symbol with its argument and body arrays, argument count and output flag.
 * The arrays are stored by reference, and toLongString adds the count to the name.
 */
package org.lorrotra.compiler.cricket;

public class Ufun {
  public Symbol sym;
  public Object args[], body[];
  public int nargs;
  public boolean outputs;
  
  public Ufun(Symbol sym, Object args[], Object body[], int nargs, boolean outputs) {
    this.sym  = sym;
	  this.args = args;
    this.body = body;
    this.nargs = nargs;
    this.outputs = outputs;
  }
  
  public String toLongString() {
    return "Ufun name " + this.sym.toString() + " nargs " + this.nargs;
  }
  
  public String toString() {
    return "procedure " + this.sym.toString();
  }
}
