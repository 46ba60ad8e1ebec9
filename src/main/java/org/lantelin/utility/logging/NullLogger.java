/*
 * Logger that discards everything. Each method is empty and none throws, and
 * isPriorityBelowMinimum returns false, so no priority is ever reported as filtered even though
 * nothing is written. Logger holds one as its current and default logger until another is
 * installed.
 */
package org.lantelin.utility.logging;

public class NullLogger implements LoggerInterface
{
    public synchronized void setMinPriority(MessagePriority priority)
    {
    }

    public void log(MessagePriority priority, String message)
            throws LoggingException
    {
    }


    public void log(MessagePriority priority, String format,
                    Object[] args) throws LoggingException
    {
    }

    public void close()
    {
    }

    public void reconnect() throws LoggingException
    {
    }


    public void logSilently(MessagePriority priority, String message)
    {
    }


    public void logSilently(MessagePriority priority, String format,
                            Object[] args)
    {
    }


    public void reconnectSilently()
    {
    }


    public boolean isPriorityBelowMinimum(MessagePriority priority)
    {
        return false;
    }
}
