/*
 * Reads the whole input into memory and builds a Statement tree from it by recursive descent.
 * parse resets the text, position, line and file name fields, and nextToken advances them.
 * parseStatement pulls tokens from nextToken and calls itself for each statement nested in a
 * block. Because this state lives in instance fields, one Parser can run only one parse at a time.
 * Errors are thrown as HDLException with the file name and the line reached.
 */
package org.lantelin.hdl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads HDL text into a tree of <code>Statement</code>s.  The text holds exactly one
 * top-level statement, which is returned:
 *
 * <pre>
 * statement := 'begin' IDENT arg* ';' statement* 'end' ';'
 *            | IDENT arg* ';'
 * arg       := IDENT | STRING | INTEGER
 * </pre>
 */
public class Parser
{
   public Parser()
   {
   }

   /**
    * Parses a file; the file is closed when done.
    *
    * @param filename   Name of the file to parse.
    */
   public Statement parse(String filename)
      throws HDLException, IOException
   {
      // The file name is passed down so that every token and HDLException carries it.
      BufferedReader in = new BufferedReader(new FileReader(filename));
      try {
         return parse(in, filename);
      } finally {
         in.close();
      }
   }

   public Statement parse(BufferedReader in)
      throws HDLException, IOException
   {
      // An empty file name makes error messages start with the line number alone.
      return parse(in, "");
   }

   public Statement parseString(String text)
      throws HDLException, IOException
   {
      return parse(new BufferedReader(new StringReader(text)), "");
   }

   private Statement parse(BufferedReader in, String filename)
      throws HDLException, IOException
   {
      StringBuffer text = new StringBuffer();
      char[] buf = new char[4096];
      // Collects all input before tokenizing so that nextToken can index into one string.
      for (int n; (n = in.read(buf)) > 0; ) {
         text.append(buf, 0, n);
      }
      m_text = text.toString();
      // Resetting the position and line lets the same Parser be used again for another input.
      m_pos = 0;
      m_line = 1;
      m_filename = filename;

      Token first = nextToken();
      if (first == null) {
         throw new HDLException(filename, m_line, "no statement found");
      }
      Statement result = parseStatement(first);
      // Anything but whitespace after the first complete statement is an error. For "a; b;", the
      // token b is found here.
      if (nextToken() != null) {
         throw new HDLException(filename, m_line, "only one top-level statement is allowed");
      }
      return result;
   }

   /**
    * Parses the statement that starts with <code>first</code>.
    */
   private Statement parseStatement(Token first)
      throws HDLException
   {
      // A first token equal to TOK_BEGIN marks a block, and the statement's name is then the token
      // that follows it.
      boolean isBlock = first.equals(Token.TOK_BEGIN);
      Token name = isBlock ? nextToken() : first;
      // SEMICOLON is compared by identity because only nextToken hands out that instance. This
      // catches "begin ;" and a lone ";". A string, an integer or the word end cannot name a
      // statement.
      if (name == null || name == SEMICOLON || name.tokenType() != Token.IDENTIFIER
          || name.equals(Token.TOK_END)) {
         throw new HDLException(m_filename, m_line, "statement name expected");
      }
      Statement stmt = new Statement(name, isBlock);
      Token tok;
      // Every token up to the semicolon becomes an argument whatever its type, so "x begin end;"
      // gives x the two arguments begin and end.
      while ((tok = nextToken()) != SEMICOLON) {
         if (tok == null) {
            throw new HDLException(m_filename, m_line, "';' expected at end of input");
         }
         stmt.addArgument(tok);
      }
      if (isBlock) {
         // Each token before end starts a child statement, and nested blocks recurse. For "begin
         // a; b 1; end;", the loop adds child b with argument 1 and stops at end.
         while (true) {
            tok = nextToken();
            if (tok == null) {
               throw new HDLException(m_filename, m_line, "end expected at end of input");
            }
            if (tok.equals(Token.TOK_END)) {
               break;
            }
            stmt.addChild(parseStatement(tok));
         }
         // The semicolon after end is required and is read here, separately from the end token.
         if (nextToken() != SEMICOLON) {
            throw new HDLException(m_filename, m_line, "';' expected after end");
         }
      }
      return stmt;
   }

   /**
    * Returns the next token, SEMICOLON for ';', or null at the end of the text.
    */
   private Token nextToken()
      throws HDLException
   {
      // Counts newlines while skipping whitespace, so m_line holds the line of the token that
      // follows.
      while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos))) {
         if (m_text.charAt(m_pos++) == '\n') {
            m_line++;
         }
      }
      if (m_pos >= m_text.length()) {
         return null;
      }
      char c = m_text.charAt(m_pos);
      int start = m_pos;
      if (c == ';') {
         m_pos++;
         return SEMICOLON;
      } else if (Character.isLetter(c) || c == '_') {
         while (m_pos < m_text.length() && isIdChar(m_text.charAt(m_pos))) {
            m_pos++;
         }
         return Token.idToken(m_text.substring(start, m_pos), m_filename, m_line);
      } else if (Character.isDigit(c) || c == '-') {
         m_pos++;
         while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos))) {
            m_pos++;
         }
         try {
            return Token.intToken(Integer.parseInt(m_text.substring(start, m_pos)), m_filename, m_line);
         } catch (NumberFormatException e) {
            throw new HDLException(m_filename, m_line, "bad integer");
         }
      } else if (c == '"') {
         // Keeps the line where the string opens, so both its token and an unterminated-string
         // error point there, while m_line still counts newlines inside the string.
         int line = m_line;
         StringBuffer s = new StringBuffer();
         for (m_pos++; ; m_pos++) {
            if (m_pos >= m_text.length()) {
               throw new HDLException(m_filename, line, "unterminated string");
            }
            c = m_text.charAt(m_pos);
            if (c == '"') {
               m_pos++;
               return Token.strToken(s.toString(), m_filename, line);
            }
            // A backslash makes the next character literal: \" adds a quote and \\ adds a
            // backslash, and no escape letters are translated. A backslash as the last character
            // is kept, and the string then fails as unterminated.
            if (c == '\\' && m_pos + 1 < m_text.length()) {
               c = m_text.charAt(++m_pos);
            }
            if (c == '\n') {
               m_line++;
            }
            s.append(c);
         }
      }
      throw new HDLException(m_filename, m_line, "unexpected character '" + c + "'");
   }

   private static boolean isIdChar(char c)
   {
      return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
   }

   private String             m_text;
   private int                m_pos;
   private int                m_line;
   private String             m_filename;

   /**
    * Only nextToken returns this instance, which is why callers test it with == instead of equals.
    */
   private static final Token SEMICOLON = Token.idToken(";");
}
