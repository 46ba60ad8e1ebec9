/*
 * Reads LF- or CRLF-terminated lines from a byte stream and splits the current line into
 * whitespace-separated tokens. readNewLine stores a line and resets a cursor, which getNextCommand
 * and getNextArgument advance and getRemainderOfLine reads from. Until a line has been read, or
 * after input ends, these token methods throw EOFException. The confirmResponse methods build on
 * this: they read a reply, parse its leading numeric code and check it against the codes the
 * caller expects.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Wrapper class to keep the complex byte-by-byte read operation
 * separate from the basic parsing operations required of an NNTP
 * client.
 */

public class NntpReader {

    private static int CR = 13;
    private static int LF = 10;
    /**
     * A line equal to this single dot ends a block in readMultipleLines.
     */
    public static String MULTI_LINE_TERM = ".";
    private static final boolean DEBUG = false;
    private static final String EMPTY_STRING = "";

    private InputStream m_input;
    /**
     * m_offset and m_length are -1 while no line is held, and m_offset equals m_length once every
     * token has been consumed.
     */
    private String m_line;
    private int m_offset;
    private int m_length;
    /**
     * Set once the stream ends or a read times out, after which every readLineImpl call throws
     * EOFException.
     */
    private boolean m_eof;

    /**
     * Starts with no line, so the token methods throw EOFException until readNewLine succeeds.
     */
    public NntpReader(InputStream input)
    {
        m_input = input;
        m_eof = false;
        m_line = null;
        m_offset = -1;
        m_length = -1;
    }

    public void close() throws IOException
    {
        m_input.close();
    }

    public void readNewLine() throws IOException {
        try {
            m_line = readLine();
            m_offset = 0;
            m_length = m_line.length();
        } catch (EOFException eofe) {
            // The line and cursor are cleared before rethrowing, so later token calls throw
            // instead of returning stale text.
            m_line = null;
            m_offset = -1;
            m_length = -1;
            throw eofe;
        }
    }

    // pull off the next command in the line, skipping any whitespace after it.
    // This version converts the token to lower-case.
    public String getNextCommand() throws EOFException
    {
        return getNextCommand(true);
    }

    // pull off the next argument in the line, skipping any whitespace after it.
    // This version does NOT convert the token to lower-case.
    public String getNextArgument() throws EOFException
    {
        return getNextCommand(false);
    }

    /**
     * Leading whitespace is not skipped, so a line that starts with a space yields an empty token
     * first. Example: for "GROUP  misc.test" at offset 0, the first loop stops at index 5 and
     * returns "group". The second loop skips both spaces and leaves the offset at 7. The next call
     * returns "misc.test" and leaves the offset at 16, the line length.
     */
    public String getNextCommand(boolean lowerCase) throws EOFException
    {
        if (m_line == null) throw new EOFException();
        // A used-up line gives an empty string rather than an exception, so a missing argument
        // shows up as "".
        if (m_offset == m_length) return EMPTY_STRING;

        int i,s;
        for (i=m_offset; i<m_length; i++) {
            s = m_line.charAt(i);
            if (s == ' ' || s == '\t') break;
        }
        String retValue = m_line.substring(m_offset,i);
        for (; i<m_length; i++) {
            s = m_line.charAt(i);
            if (s != ' ' && s != '\t') break;
        }
        m_offset = i;
        return (lowerCase) ? retValue.toLowerCase() : retValue;
    }

    public String getEntireLine() throws EOFException
    {
        if (m_line == null) throw new EOFException();
        return m_line;
    }

    /**
     * Returns the text from the cursor on, inner and trailing whitespace included, without moving
     * the cursor.
     */
    public String getRemainderOfLine() throws EOFException
    {
        if (m_line == null) throw new EOFException();
        if (m_offset == m_length) return EMPTY_STRING;
        return m_line.substring(m_offset);
    }

    public String readLine() throws IOException {
        return readLineImpl();
    }

    /**
     * Reads one byte at a time and casts each to a char, so bytes map to chars 0 to 255 with no
     * charset decoding. LF ends a line, a CR directly before it is dropped, and neither terminator
     * appears in the result.
     */
    public String readLineImpl() throws IOException {
        int cin;

        if (m_eof)
            throw new EOFException();

        StringBuffer sb = new StringBuffer();
        // True while a CR has been read and held back until the next byte shows whether it starts
        // a CRLF pair.
        boolean skip = false;

        while (true) {
            try {
                cin = m_input.read();
            } catch (InterruptedIOException iioe) {
                // if no input was received at read() before a socket
                // time out has elapsed, stop reading.
                cin = -1;
            }

            // A final line with no terminator is still returned, and a CR held back at that point
            // is dropped; the next call throws because m_eof is set.
            if (cin == -1) {
                // End of file
                m_eof = true;
                if (sb.length() > 0)
                {
                    return(sb.toString());
                }
                else
                {
                    throw new EOFException();
                }
            }
            else if (cin == LF) {
                // Standard LF or CRLF
                return(sb.toString());
            }
            else if (skip) {
                // insert the skipped char, and check if cin is LF
                if (cin == LF)
                {
                    return(sb.toString());
                }
                else
                {
                    // The held CR was not followed by LF, so it is kept as text; if this byte is
                    // itself a CR it is held in turn. Example: bytes 'a', CR, 'b', LF give "a\rb".
                    sb.append((char) CR);
                    skip = (cin == CR);
                    if (!skip) {
                        sb.append((char) cin);
                    }
                }
            }
            else if (cin == CR) {
                // wait to see if next char is LF
                skip  = true;
            }
            else {
                // Some other character
                sb.append((char) cin);
            }
        }
    }

    /**
     * Returns the lines before the "." line, without that terminator. Dot-stuffed lines are kept
     * as read, with their extra leading dot. If input ends before the terminator, EOFException is
     * thrown and the lines read so far are lost.
     */
    public String[] readMultipleLines() throws IOException {
        Vector v = new Vector();
        readNewLine();
        while (!(m_line.equals(MULTI_LINE_TERM))) {
            v.addElement(m_line);
            readNewLine();
        }
        String[] returnVal = new String[v.size()];
        v.copyInto(returnVal);
        return returnVal;
    }

    /**
     * Each slot but the last takes one token from the cursor, and the last slot takes the rest of
     * the line; a null or empty array reads nothing. Example: after "211" is taken from "211 5 1 5
     * misc.test", a two-slot array gets "5" and "1 5 misc.test".
     */
    private void fillResponseText(String[] responseText) throws IOException {
        if ((responseText != null) && (responseText.length != 0)) {
            int length = responseText.length;
            length--;
            for (int i=0; i<length; i++) {
                responseText[i] = getNextArgument();
            }
            responseText[length] = getRemainderOfLine();
        }
    }

    /**
     * The text array is filled before the code is compared, so it is filled even on a mismatch.
     * The exception text is the line remainder after any tokens fillResponseText took. A
     * non-numeric code becomes a plain IOException carrying the parse message.
     */
    public void confirmResponse(int targetResponse, String[] responseText) throws IOException {
        readNewLine();
        try {
            int response = Integer.parseInt(getNextCommand());
            fillResponseText(responseText);
            if (response != targetResponse) {
                throw new UnexpectedNntpResponseException(response, getRemainderOfLine());
            }
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe.getMessage());
        }
    }

    /**
     * Accepts any listed code and returns the one matched; an empty array rejects every reply. A
     * non-numeric code raises UnexpectedNntpResponseException with the whole line and code -1.
     */
    public int confirmResponse(int[] targetResponse, String[] responseText) throws IOException {
        readNewLine();
        try {
            int response = Integer.parseInt(getNextCommand());
            fillResponseText(responseText);
            for (int i=0; i<targetResponse.length; i++) {
                if (response == targetResponse[i]) {
                    return response;
                }
            }
            throw new UnexpectedNntpResponseException(response, getRemainderOfLine());
        } catch (NumberFormatException nfe) {
            throw new UnexpectedNntpResponseException(getEntireLine());
        }
    }

    public void confirmResponse(int targetResponse) throws IOException {
        confirmResponse(targetResponse, (String[]) null);
    }

    public int confirmResponse(int[] targetResponse) throws IOException {
        return confirmResponse(targetResponse, (String[]) null);
    }

}
