package org.lorrotra.compiler.cricket;

import java.util.Vector;

/**
 * Reads Logo source: blank-separated words, whole lines, and items. An item
 * is an Integer for a number, a DottedSymbol for :name, a QuotedSymbol for
 * "name, an Object[] for a bracketed list, and a Symbol for any other word;
 * brackets and parentheses stand alone even when no blank separates them.
 */
public class TokenStream {
  private String str;
  private int offset = 0;

  public TokenStream(String str) {
    this.str = str;
  }

  private void skipSpace() {
    while (offset < str.length() && Character.isWhitespace(str.charAt(offset)))
      offset++;
  }

  /** True when only blanks are left. */
  public boolean eof() {
    skipSpace();
    return offset >= str.length();
  }

  /** True if the text after the blanks starts with s. */
  public boolean startsWith(String s) {
    skipSpace();
    // Moves offset past the blanks, as eof does.
    return str.startsWith(s, offset);
  }

  public void skipToNextLine() {
    // Moves past the newline, or to the end on the last line.
    int nl = str.indexOf('\n', offset);
    offset = (nl < 0) ? str.length() : nl + 1;
  }

  /** The rest of the current line, without its leading and trailing blanks. */
  public String nextLine() {
    skipSpace();
    int start = offset;
    skipToNextLine();
    // The substring includes the newline, and trim removes it along with any '\r'.
    return str.substring(start, offset).trim();
  }

  /** The next blank-separated word, or null at the end. */
  public String nextToken() {
    if (eof())
      return null;
    int start = offset;
    // Splits only on blanks, so "[beep]" comes back as one word, unlike in readToken.
    while (offset < str.length() && !Character.isWhitespace(str.charAt(offset)))
      offset++;
    return str.substring(start, offset);
  }

  /** The next word as a String. */
  public String next() {
    return nextToken();
  }

  /** The next item, or null at the end. */
  public Object readToken() throws CricketCompilerException {
    if (eof())
      return null;
    char c = str.charAt(offset++);
    if (c == '[') {
      Vector list = new Vector();
      // Nested lists recurse. The eof check comes first, so "[a b" throws instead of adding a
      // null.
      while (!startsWith("]")) {
        if (eof())
          throw new CompilerBracketException("Missing close bracket");
        list.addElement(readToken());
      }
      // Skips the ']' found by startsWith, which already skipped the blanks before it.
      offset++;
      return list.toArray();
    }
    if (c == ']')
      throw new CompilerBracketException("Unexpected close bracket");
    if (c == '(' || c == ')')
      return Symbol.lookup(String.valueOf(c));
    int start = offset - 1;
    // A word also ends at a bracket or parenthesis: "beep]" gives "beep", then "]".
    while (offset < str.length() && !Character.isWhitespace(str.charAt(offset))
        && "[]()".indexOf(str.charAt(offset)) < 0)
      offset++;
    return toItem(str.substring(start, offset));
  }

  private static Object toItem(String word) {
    // "-5" becomes an Integer and "-" alone becomes a Symbol. Digits beyond int range make
    // Integer.valueOf throw NumberFormatException.
    if (word.matches("-?[0-9]+"))
      return Integer.valueOf(word);
    // A lone ":" or '"' stays a plain Symbol.
    if (word.length() > 1 && word.charAt(0) == ':')
      return new DottedSymbol(Symbol.lookup(word.substring(1)));
    if (word.length() > 1 && word.charAt(0) == '"')
      return new QuotedSymbol(Symbol.lookup(word.substring(1)));
    return Symbol.lookup(word);
  }

  /** All the items of s. */
  public static Object[] parse(String s) throws CricketCompilerException {
    TokenStream ts = new TokenStream(s);
    Vector items = new Vector();
    while (!ts.eof())
      items.addElement(ts.readToken());
    return items.toArray();
  }
}
