/*
 * Document for text fields that accepts an insertion only when every character is a letter, a
 * digit or one of the allowed characters. If any character fails, the whole inserted string is
 * dropped silently.
 */
package org.lantelin.apps.clnews.configure;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

class RejectChars extends DefaultStyledDocument {
    private char[] m_chars;

    public RejectChars(char[] allowed_chars) {
        m_chars = allowed_chars;
    }

    public void setAllowedChars(char[] allowed_chars) {
        m_chars = allowed_chars;
    }

    private boolean isAllowed(char c) {
        for (int i = 0; i < m_chars.length; ++i)
            if (m_chars[i] == c)
                return true;
        return false;
    }

    /**
     * Example with GROUP_CHARS: inserting "comp.lang" is accepted, while "comp lang" is rejected
     * in full because the space is not allowed.
     */
    public void insertString(int offset, String str, AttributeSet a)
            throws BadLocationException {
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; ++i)
            if (!Character.isLetterOrDigit(c[i]) &&
                    !isAllowed(c[i]))
                return;

        super.insertString(offset, str, a);
    }

    /**
     * Shared character sets for group names, user names and host names, passed to the constructor
     * or to setAllowedChars.
     */
    public static char[] GROUP_CHARS = {'.', '-', '_'};
    public static char[] NAME_CHARS = {'_', '-'};
    public static char[] HOST_CHARS = {'.', '-'};
}
