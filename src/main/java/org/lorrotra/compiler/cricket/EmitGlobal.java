/*
 * Carries one global address, set at construction and exposed publicly.
 */
package org.lorrotra.compiler.cricket;

public class EmitGlobal {
  public int addr;
  
  public EmitGlobal(int v) {
    this.addr = v;
  }
  
  public String toString() {
    return "EmitGlobal addr " + addr;
  }
}
