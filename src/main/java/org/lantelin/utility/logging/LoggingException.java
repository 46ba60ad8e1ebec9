/*
 * Checked exception with a text detail, thrown when a logger cannot open, write or send.
 */
package org.lantelin.utility.logging;

public class LoggingException extends Exception
{
  public LoggingException(String detail)
  { super(detail); }
}
