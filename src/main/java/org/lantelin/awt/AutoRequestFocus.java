package org.lantelin.awt;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener that automatically provides focus
 * to the given child when the window opens.
 */
public class AutoRequestFocus extends WindowAdapter {

    public AutoRequestFocus(Window parent, Component child) {
        m_child = child;
        // The listener registers itself, so constructing it is enough. windowOpened fires only the
        // first time the window is shown, so it must be built before then.
        parent.addWindowListener(this);
    }

    public void windowOpened(WindowEvent ev) {
        m_child.requestFocus();
    }
    
    private Component m_child;
}
