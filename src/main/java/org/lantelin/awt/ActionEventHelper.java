/*
 * Keeps a list of ActionListeners and passes each fired event to all of them in the order they
 * were added. A listener added twice is called twice. Panels delegate to it instead of managing
 * the list themselves.
 */
package org.lantelin.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import org.lantelin.utility.SuperVector;

/**
 * Helper to simplify implementation of
 * a component that has ActionListeners.
 */
public class ActionEventHelper {

    public ActionEventHelper() {
        // Starts with room for two listeners, which covers the usual case.
        m_listeners = new SuperVector(2);
    }
    
    public void addActionListener(ActionListener listener) {
        m_listeners.addElement(listener);
    }
    
    public void removeActionListener(ActionListener listener) {
        m_listeners.removeElement(listener);        
    }
    
    public void fireActionEvent(ActionEvent e) {
        for ( Enumeration e1 = m_listeners.elements(); e1.hasMoreElements(); ) {
            ActionListener listener = (ActionListener)e1.nextElement();
            listener.actionPerformed(e);
        }
    }
    
    private SuperVector m_listeners;

}
