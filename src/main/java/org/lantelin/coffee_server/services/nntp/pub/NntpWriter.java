/*
 * Writes NNTP replies and text blocks through a PrintWriter and ends every line with CRLF. Output
 * stays buffered until flush or close, since no method flushes on its own. PrintWriter records
 * write errors instead of throwing them.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class NntpWriter {
    private static char DOT = '.';
    private static char[] CRLF = { '\r', '\n' };
    private static char[] MULTI_LINE_TERM = { '.', '\r', '\n' };
    private static final boolean DEBUG = false;

    private PrintWriter m_output;

    public NntpWriter(OutputStream output)
    {
        m_output = new PrintWriter(output);
    }

    public void close() throws IOException {
        m_output.close();
    }

    public void flush() throws IOException {
        m_output.flush();
    }

    public void writeResponse(int number, String text) throws IOException {
        m_output.print(number);
        m_output.print(' ');
        m_output.print(text);
        m_output.print(CRLF);
    }

    /**
     * Dot-stuffs the line, so ".hidden" goes out as "..hidden" and cannot be mistaken for the
     * block terminator; an empty string writes just CRLF.
     */
    public void writeText(String text) throws IOException {
        if (text.length() == 0) {
            m_output.print(CRLF);
        } else {
            if (text.charAt(0) == DOT) {
                m_output.print(DOT);
            }
            m_output.print(text);
            m_output.print(CRLF);
        }
    }

    public void writeText(String[] text) throws IOException {
        for (int i=0; i<text.length; i++) {
            writeText(text[i]);
        }
    }

    /**
     * Writes the text unchanged, so any line starting with "." must already be escaped.
     */
    public void writeEscapedText(String text) throws IOException {
        m_output.print(text);
        m_output.print(CRLF);
    }

    public void writeEscapedText(String[] text) throws IOException {
        for (int i=0; i<text.length; i++) {
            m_output.print(text[i]);
            m_output.print(CRLF);
        }
    }

    /**
     * Closes a block with the "." line; it does not flush.
     */
    public void writeEndOfText() throws IOException {
        m_output.print(MULTI_LINE_TERM);
    }
}
