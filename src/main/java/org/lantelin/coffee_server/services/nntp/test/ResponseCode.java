/*
 * Parses one NNTP-style response line into a numeric code and the text after it, and checks that
 * code against the codes a command may return, turning any other code into an IOException whose
 * message names the command, the code and the text.
 */
package org.lantelin.coffee_server.services.nntp.test;

import java.io.IOException;

class ResponseCode {
    int m_code;

    String m_message;

    // Constructors --------------------------------------------------------------------------------

    ResponseCode() {
    }

    ResponseCode(String line) {
        init(line);
    }

    /**
     * Splits at the first space: "211 3 1 3 misc" gives code 211 and message "3 1 3 misc"; a line
     * with no space makes the code substring throw.
     */
    void init(String line) {
        int index = line.indexOf(" ");
        m_message = line.substring(index + 1);
        m_code = Integer.parseInt(line.substring(0, index));
    }

    final String error(String command) {
        StringBuffer msg = new StringBuffer();

        msg.append("unexpected response for command '");
        msg.append(command);
        msg.append("': CODE(");
        msg.append(m_code);
        msg.append(") MESSAGE(");
        msg.append(m_message);
        msg.append(")");

        return msg.toString();
    }

    final void verify(String command, int expectedResp) throws IOException {
        verify(command, new int[] { expectedResp });
    }

    final void verify(String command, int[] expectedResponses) throws IOException {
        for (int i = 0; i < expectedResponses.length; i++) {
            if (m_code == expectedResponses[i]) {
                return;
            }
        }
        throw new IOException(error(command));
    }

    final int getCode() {
        return m_code;
    }

    final String getMessage() {
        return m_message;
    }
}
