/*
 * Process-wide access to one current logger, which s returns and which starts as a NullLogger,
 * plus a separate default logger that restoreDefaultLogger reconnects and reinstalls.
 */
package org.lantelin.utility.logging;

public abstract class Logger {
	
  public static void initSingleton(LoggerInterface defaultLogger)
  {
	Logger.s_instance = defaultLogger;  
  }

  public static LoggerInterface s()
  { return s_instance; }

  public static boolean isToConsole()
  {
    try
    {
      // A logger of any other type fails the cast and counts as not writing to the console.
      FileLogger logger = (FileLogger) s_instance;
      return (logger != null) && logger.isToConsole();
    }
    catch (ClassCastException ignore)
    { return false; }
  }

  public static boolean isNull()
  { return (s_instance == null) || s_instance instanceof NullLogger; }

  /**
   * reconnects the default logger and installs it as the current logger
   *
   * @throws org.lantelin.utility.logging.LoggingException
   *     if the configured logger couldn't be restored, i.e. reconnected
   */
  public static void restoreDefaultLogger() throws LoggingException
  {
    s_defaultLogger.reconnect();
    initSingleton(s_defaultLogger);
  }

  public static void setDefaultLogger(LoggerInterface logger)
  {
    // null becomes a NullLogger, so restoreDefaultLogger never calls reconnect on null.
    if (logger == null)
      s_defaultLogger = new NullLogger();
    else
      s_defaultLogger = logger;
  }

  private static LoggerInterface s_instance = new NullLogger();

  private static LoggerInterface s_defaultLogger = new NullLogger();
}
