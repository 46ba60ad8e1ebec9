package org.lantelin.hdl;

/**
 * Thrown when HDL text cannot be parsed or a statement breaks its syntax declaration.
 * The message names the file and line where the error was found.
 */
public class HDLException extends Exception
{
   /**
    * Constructs an exception for an error found at a token.
    *
    * @param token     Token where the error was found.
    * @param message   Description of the error.
    */
   public HDLException(Token token, String message)
   {
      this(token.filename(), token.line(), message);
   }

   /**
    * Constructs an exception for an error found at a line of a file.
    *
    * @param filename  Name of the file, or null or empty when there is none.
    * @param line      Line number within the file.
    * @param message   Description of the error.
    */
   public HDLException(String filename, int line, String message)
   {
      super(((filename == null || filename.length() == 0) ? "" : filename + ":") +
            line + ": " + message);
   }
}
