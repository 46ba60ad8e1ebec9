/*
 * Reports a reply with an unexpected code, keeping the numeric code and the text apart from the
 * combined message; the code is -1 when the reply had no parsable code.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.io.IOException;

public class UnexpectedNntpResponseException extends IOException {
    int m_code;
    String m_message;

    public UnexpectedNntpResponseException(int code, String message) {
        super(String.valueOf(code) + " " + message);
        m_code = code;
        m_message = message;
    }

    public UnexpectedNntpResponseException(String response) {
        super(response);
        m_code = -1;
        m_message = response;
    }

    public int code() { return m_code; }
    public String message() { return m_message; }
}
