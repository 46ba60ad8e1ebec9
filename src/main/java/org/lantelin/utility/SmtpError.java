/*
 * Checked exception whose text is kept in its own field; read it through message() or toString().
 */
package org.lantelin.utility;

public class SmtpError extends Exception {
    private String m_message;
    public SmtpError(String message) {
        m_message = message;
    }

    public final String message() {
        return m_message;
    }

    public String toString() {
        return "SmtpError: " + m_message;
    }
}
