/*
 * Checked exception carrying an integer code and a message; the code is -1 when only a message is
 * given.
 */
package org.lantelin.utility;

/** Exception with error code and error message. */
public class Failed extends Exception {

    private int m_code;
    private String m_message;

    public Failed(int code, String message)
    {
        // The superclass message prefixes the code, so code 3 and "x" give "3: x", while message()
        // returns the bare "x".
        super(String.valueOf(code) + ": " + message);
        m_code = code;
        m_message = message;
    }

    public Failed(String message)
    {
        super(message);
        m_code = -1;
        m_message = message;
    }

    public int code()
    {
        return m_code;
    }

    public String message()
    {
        return m_message;
    }
}
