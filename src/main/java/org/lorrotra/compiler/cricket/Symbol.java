/*
 * Interns symbols by name in one static table. lookup returns the registered Symbol or creates
 * one, and every constructor call registers itself, replacing any earlier entry with that name.
 * clear swaps in an empty table, so Symbols obtained before it are no longer returned by lookup.
 */
package org.lorrotra.compiler.cricket;

import java.util.Enumeration;
import java.util.Hashtable;

public class Symbol {
  
  static Hashtable hash = new Hashtable();
  public String name;
  public int type;
  public int nargs, addr;
  public boolean special, outputs;
  
  public Symbol(String name) {
    this.name = name;
    this.type = 0;
    hash.put(name,this);
  }
  
  public static synchronized Symbol lookup(String nm) {
    Symbol s;
    s = (Symbol)hash.get(nm);
    if (s==null)
    s = new Symbol(nm);
    return s;
  }
  
  public String toLongString() {
    return "Symbol " + this.name + ", opcode " + this.addr + ", special " + this.special;
  }
  
  /**
   * The name is upper-cased only for display; symbolValue and table keys keep the original case,
   * so lookup is case-sensitive.
   */
  public String toString() {
    return this.name.toUpperCase();
  }
  
  public String symbolValue() {
    return this.name;
  }
  
  public static void clear() {
    hash = new Hashtable();
  }
  
  public static void printSymbolTable() {
    Enumeration e = hash.elements();
    while (e.hasMoreElements()) {
      System.out.println(e.nextElement());
    }
  }

}
