package org.lantelin.utility;

import java.io.PrintStream;
import java.io.PrintWriter;

/** Runtime exception for use when an "impossible" event has occurred.
 * <p>
 * This exception is thrown when some impossible event has occurred.  It
 * is a RuntimeException so the Java Compiler will not require the "throws"
 * clause for calling methods.  It also maintains the base exceptions
 * state, so code developers may choose to print the complete stack trace.
 * People do not need to use this exception (or this class), they can also
 * use "impossible("...bad message...")" from the Assert class, which throws
 * an AssertionFailure with a custom message.
 */
public class ImpossibleException extends RuntimeException {

    /**
     * The wrapped exception answers every message, trace and toString call, so output shows the
     * original cause.
     */
    private Exception m_exception;

    /** Constructs an ImpossibleException with the name of the base
        exception as the exception description.  */
    public ImpossibleException(Exception e)
    {
        // The stored message is the full description of the wrapped exception.
        super(e.toString());
	    m_exception = e;
    }

    public String getLocalizedMessage()
    {
        return m_exception.getLocalizedMessage();
    }
    
    public String getMessage()
    {
        return m_exception.getMessage();
    }

    public void printStackTrace()
    {
        m_exception.printStackTrace();
    }

    public void printStackTrace(PrintStream ps)
    {
        m_exception.printStackTrace(ps);
    }

    public void printStackTrace(PrintWriter pw)
    {
        m_exception.printStackTrace(pw);
    }

    public String toString()
    {
        return m_exception.toString();
    }
}
