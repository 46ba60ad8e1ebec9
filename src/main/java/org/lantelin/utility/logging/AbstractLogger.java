/*
 * Base class for the concrete loggers. It keeps the minimum priority, which starts at LOG_DEBUG
 * and is set under the object lock, and it builds the formatted and silent calls on top of the
 * abstract one-string log and reconnect. The formatted log runs MessageFormat over the arguments
 * before it logs, so subclasses only need to implement that log, close and reconnect.
 */
package org.lantelin.utility.logging;

import java.text.MessageFormat;

public abstract class AbstractLogger implements LoggerInterface {
  AbstractLogger() { }

  public synchronized void setMinPriority(MessagePriority priority)
  { m_minPriority = priority; }

  /**
   * True when the priority is less urgent than the minimum; under the LOG_DEBUG default no
   * priority is below it.
   */
  public boolean isPriorityBelowMinimum(MessagePriority priority)
  { return priority.lessThan(m_minPriority); }


  protected synchronized MessagePriority getMinPriority()
  { return m_minPriority; }

  public void logSilently(MessagePriority priority, String message)
  {
    try
    {
      log(priority, message);
    }
    catch (LoggingException ignore)
    { }
  }


  public void log(MessagePriority priority, String format, Object[] args)
          throws LoggingException
  {
    log(priority, MessageFormat.format(format, args));
  }


  // on a formatting failure the error is reported and the
  // unformatted message is logged instead
  public void logSilently(MessagePriority priority, String format, Object[] args)
  {
    try
    {
      log(priority, format, args);
    }
    catch (LoggingException ignore)
    { }
    catch (Exception exception)
    {
      try
      {
        log(MessagePriority.LOG_ERROR,
            "caught exception while logging: " + exception.toString());
        log(priority, format);
      }
      catch (Exception ignore)
      { }
    }
  }


  public void reconnectSilently()
  {
    try
    {
      reconnect();
    }
    catch (LoggingException ignore)
    { }
  }


  public abstract void reconnect() throws LoggingException;

  public abstract void close();

  public abstract void log(MessagePriority priority, String message)
          throws LoggingException;

  private MessagePriority m_minPriority = MessagePriority.LOG_DEBUG;
}
