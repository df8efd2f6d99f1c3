/*
 * Carries one array address as a public field; toString is for display.
 */
package org.lorrotra.compiler.cricket;

public class EmitArray {
  public int addr;
  
  public EmitArray(int addr) {
    this.addr = addr;
  }
  
  public String toString() {
    return "EmitArray addr " + addr;
  }
}
