/*
 * Holds one int labelled as a word; the constructor stores it unchanged.
 */
package org.lorrotra.compiler.cricket;

public class EmitWord {
  public int theWord;
  
  public EmitWord(int theWord) {
    this.theWord = theWord;
  }
  
  public String toString() {
    return "EmitWord " + theWord;
  }
}
