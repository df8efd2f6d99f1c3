/*
 * Holds one int labelled as a byte; the constructor stores it unchanged.
 */
package org.lorrotra.compiler.cricket;

public class EmitByte {
  public int theByte;
  
  public EmitByte(int theByte) {
    this.theByte = theByte;
  }
  
  public String toString() {
    return "EmitByte " + theByte;
  }
}
