/*
 * Writes each message as one line, "date:priority:message", to a PrintWriter that is either passed
 * in or wrapped around an OutputStream. setStream closes any current writer before switching,
 * which is how FileLogger changes targets. log builds the line outside the lock and does only the
 * write and the error check under it.
 */
package org.lantelin.utility.logging;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class StreamLogger extends AbstractLogger {
    public StreamLogger(OutputStream stream) {
        setStream(stream);
    }

    public StreamLogger(PrintWriter stream) {
        setStream(stream);
    }


    protected synchronized void setStream(PrintWriter stream) {
        close();
        m_stream = stream;
    }


    protected synchronized void setStream(OutputStream stream) {
        close();

        // A null stream leaves no writer, so log throws until a later setStream supplies one;
        // FileLogger starts this way.
        if (stream != null)
            m_stream = new PrintWriter(stream);
    }


    protected synchronized PrintWriter getStream() {
        return m_stream;
    }


    public void log(MessagePriority priority, String message)
            throws LoggingException {
        if (isPriorityBelowMinimum(priority))
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append((new Date()).toString());
        buffer.append(":");
        buffer.append(priority.getName());
        buffer.append(":");
        buffer.append(message);

        synchronized (this) {
            // After close, or a reconnect that could not open the next file, there is no stream.
            if (m_stream == null)
                throw new LoggingException("stream closed");
            m_stream.println(buffer.toString());

            // PrintWriter swallows IOException; checkError flushes and reports whether any write
            // so far has failed.
            if (m_stream.checkError())
                throw new LoggingException("write failed");
        }
    }


    public synchronized void close() {
        if (m_stream != null) {
            m_stream.close();
            m_stream = null;
        }
    }


    public synchronized void reconnect()
            throws LoggingException {
    }

    private PrintWriter m_stream;
}
