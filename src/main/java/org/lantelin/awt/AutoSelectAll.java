package org.lantelin.awt;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A singular FocusListener that automatically
 * selects the contents of a JTextField and
 * clears the selection as appropriate.
 * To add the listener :
   tf.addFocusListener (AutoSelectAll.s ());
 */
public class AutoSelectAll implements FocusListener {

    public void focusGained(FocusEvent e) {
        // Every source is cast to JTextField, so attaching this listener to any other component
        // throws ClassCastException. Empty fields are skipped.
        JTextField c = (JTextField) e.getSource();
        if ( c.getText().length() > 0 ) {
            c.selectAll();
        }
    }

    public void focusLost(FocusEvent e) {
        JTextField c = (JTextField) e.getSource();
        if ( c.getText().length() > 0 ) {
            // Selecting 0..0 clears the selection and leaves the caret at the start.
            c.select(0, 0);
        }
    }

    
    /**
     * One shared listener serves every field because it holds no per-field state. The method is
     * synchronized so the lazy creation yields a single instance.
     */
    public static synchronized AutoSelectAll s() {
        if ( instance == null ) {
            instance = new AutoSelectAll();
        }
        
        return instance;
    }
    
    private static AutoSelectAll instance = null;

}
