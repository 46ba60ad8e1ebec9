package org.lantelin.awt;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Filtered document to restrict valid
 * integer numbers in numeric fields.
 */
public class BasicIntegerDocument extends DefaultStyledDocument {
    
    public BasicIntegerDocument(boolean allowSign) {
        super();
        m_allowSign = allowSign;        
    }


    /**
     * Checks that the specific character at the
     * given index in the provided array is a digit,
     * or, when signs are allowed, a sign at the
     * start of the document.
     */
    private boolean isAllowed(int offset, int ix, char[] array) {
        // A sign is accepted only at document offset 0 and only as the first character of the
        // inserted string.
        if ( Character.isDigit(array[ix])) {
            return true;
        } else if ( m_allowSign && offset + ix == 0) {
            return array[0] == '+' || array[0] == '-';
        }
        
        return false;
    }
    
    public void insertString(int offset, String str, AttributeSet a)
    throws BadLocationException {
        
        char[] array = str.toCharArray();
        for ( int i = 0; i < array.length; i++ ) {            
            // One disallowed character rejects the whole insertion silently, so pasting "12a"
            // inserts nothing.
            if ( !isAllowed(offset, i, array) ) {
                return;
            }
        }
        
        // Only insertions are filtered; removals can leave empty text or a lone sign.
        super.insertString(offset, str, a);
    }
    
    //
    // Data
    //
    private boolean m_allowSign;
    
}
