package org.lantelin.hdl;

import java.io.PrintWriter;

import org.lantelin.utility.Misc;

/**
 * Tokens are used to represent parsed values in an HDL source file.
 * A token value is an identifier, string, or integer.
 */
public class Token {
  /**
   * Identifier token. All identifiers are interned meaning that tokens with the
   * same identifier value will directly match via <code>equals</code>.
   */
  public static final int IDENTIFIER = 2;
  /**
   * String token.
   */
  public static final int STRING = 1;
  /**
   * Integer token.
   */
  public static final int INTEGER = 3;

  /**
   * Creates an int token with associated filename and line number.
   * 
   * @param intval Integer value of token.
   * @param filename Name of file token was generated from.
   * @param line Line number within file where token was generated.
   */
  public static Token intToken(int intval, String filename, int line) {
    return new Token(INTEGER, null, intval, filename, line);
  }

  /**
   * Creates a string token with associated filename and line number.
   * 
   * @param s String value of token.
   * @param filename Name of file token was generated from.
   * @param line Line number within file where token was generated.
   */
  public static Token strToken(String s, String filename, int line) {
    return new Token(STRING, s, 0, filename, line);
  }

  /**
   * Creates an ID token with associated filename and line number.
   * 
   * @param id ID value of token.
   * @param filename Name of file token was generated from.
   * @param line Line number within file where token was generated.
   */
  public static Token idToken(String id, String filename, int line) {
    // Interning makes identifier equality a reference comparison in equals. A null id throws a
    // NullPointerException here.
    return new Token(IDENTIFIER, id.intern(), 0, filename, line);
  }

  /**
   * Creates an int token.
   * 
   * @param intval Integer value of token.
   */
  public static Token intToken(int intval) {
    // Tokens created without a source location get an empty filename and line 0.
    return Token.intToken(intval, "", 0);
  }

  /**
   * Creates a string token.
   * 
   * @param s String value of token.
   */
  public static Token strToken(String s) {
    return Token.strToken(s, "", 0);
  }

  /**
   * Creates an ID token. The ID string is interned so that token equality
   * checks only need to compare the <code> m_string</code> with an equality
   * compare. This optimizes token checking and verification.
   * 
   * @param id ID value of token.
   */
  public static Token idToken(String id) {
    return Token.idToken(id, "", 0);
  }

  /**
   * Returns the type of the token value.
   * 
   * @return Token type.
   */
  public final int tokenType() {
    return m_type;
  }

  /**
   * Returns the integer value of a token.
   * 
   * @return Integer value of token.
   */
  public final int intValue() {
    return m_integer;
  }

  /**
   * Sets the integer value associated with a token.
   * 
   * @param integer New integer value associated with token.
   */
  public final void setIntValue(int integer) {
    m_integer = integer;
  }

  /**
   * Returns the string value of the token.
   * 
   * @return String value associated with token.
   */
  public final String strValue() {
    return m_string;
  }

  /**
   * Returns the name of the file associated with the token.
   * 
   * @return File name associated with a token.
   */
  public final String filename() {
    return m_filename;
  }

  /**
   * Returns the line number associated with the token.
   * 
   * @return Line number associated with a token.
   */
  public final int line() {
    return m_line;
  }

  /**
   * Compares this token to another.
   * 
   * @param t Token to compare.
   * @return True if tokens are equal.
   */
  public boolean equals(Token t) {
    // Tokens of different types are never equal, even when their text matches.
    if (m_type != t.m_type) {
      return false;
    }

    switch (m_type) {
      case STRING:
        // A string token built with a null value throws a NullPointerException here.
        return m_string.equals(t.m_string);

      case IDENTIFIER:
        // Identity comparison is only correct because every identifier is created through idToken,
        // which interns its text.
        return (m_string == t.m_string);

      case INTEGER:
        return (m_integer == t.m_integer);

      default:
        return false;
    }
  }

  /**
   * Converts this token to a string representation.
   * 
   * @return String form of token.
   */
  public String asString() {
    switch (m_type) {
      case STRING:
        // String tokens are written quoted, while identifiers are written bare, so the two can be
        // told apart in output.
        return Misc.quoteString(m_string, '"');

      case IDENTIFIER:
        return m_string;

      case INTEGER:
        return Integer.toString(m_integer);

      default:
        return null;
    }
  }

  /**
   * Writes this token to an output stream.
   * 
   * @param out <code>PrintWriter</code> to write token to.
   */
  public final void write(PrintWriter out) {
    out.print(asString());
  }

  /**
   * Retrieves a token type name.
   * 
   * @param type Token type for which a name is needed.
   * @return Token type name.
   */
  public static String typeName(int type) {
    // Only types 1 to 3 are meaningful. Index 0 yields an empty name, and any other value throws
    // ArrayIndexOutOfBoundsException.
    return TYPE_NAMES[type];
  }

  /**
   * Converts this token to a string representation.
   * 
   * @return String representation of this token.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append(this.getClass());
    s.append("(");
    s.append(m_type);
    s.append(",");
    s.append(m_string);
    s.append(",");
    s.append(m_integer);
    s.append(",");
    s.append(m_filename);
    s.append(",");
    s.append(m_line);
    s.append(")");

    return s.toString();
  }

  /**
   * Constructs a token type.
   * 
   * @param type Type of token.
   * @param string String value of token.
   * @param integer Integer value of token.
   * @param filename Filename where token was encountered.
   * @param line Line number where token was encountered.
   */
  private Token(int type, String string, int integer, String filename, int line) {
    m_type = type;
    m_string = string;
    m_integer = integer;
    m_filename = filename;
    m_line = line;
  }

  private int m_type;
  private String m_string;
  private int m_integer;
  private String m_filename;
  private int m_line;

  // Indexed directly by token type, which starts at 1.
  private static String[] TYPE_NAMES = {"", "string", "identifier", "integer"};

  /**
   * These use a null filename, unlike the public overloads, which default to an empty string.
   */
  static final Token TOK_BEGIN = idToken("begin", null, 0);
  static final Token TOK_END = idToken("end", null, 0);
}
