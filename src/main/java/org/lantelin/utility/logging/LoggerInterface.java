/*
 * Contract shared by the loggers: log and reconnect report failures as LoggingException, the
 * silent variants swallow them, and isPriorityBelowMinimum tells whether a priority falls below
 * the logger's minimum.
 */
package org.lantelin.utility.logging;

public interface LoggerInterface {

    void setMinPriority(MessagePriority priority);

    void log(MessagePriority priority, String message) throws LoggingException;

    void close();

    void reconnect() throws LoggingException;

    void logSilently(MessagePriority priority, String message);

    void reconnectSilently();

    void log(MessagePriority priority, String format, Object[] args) throws LoggingException;

    void logSilently(MessagePriority priority, String format, Object[] args);

    boolean isPriorityBelowMinimum(MessagePriority priority);
}
