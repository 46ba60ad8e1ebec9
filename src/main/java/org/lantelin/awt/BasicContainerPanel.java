package org.lantelin.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * The core implementation of a generic panel
 * which also supports one or more interested
 * listeners.
 */
public class BasicContainerPanel extends JPanel implements ActionListener {

    /**
     * The panel registers itself as ActionListener on its child components and forwards their
     * events.
     */
    public BasicContainerPanel() {
        super();
        m_helper = new ActionEventHelper();
        m_changed = false;
    }

    /**
     * Register the given ActionListener
     * as an interested party in notifications
     * of changes as they occur to the panel.
     */
    public void addActionListener(ActionListener listener) {
        m_helper.addActionListener(listener);
    }
    
    /**
     * Remove the given listener from the set
     * of interested parties in notification of
     * changes as they occur to the panel.
     */
    public void removeActionListener(ActionListener listener) {
        m_helper.removeActionListener(listener);
    }
    
    /**
     * Hook on changes from underlying components.
     */
    public void actionPerformed(ActionEvent ev) {
        // Listeners are notified before the flag is set, so a listener calling getChanged during
        // the event still sees the old value.
        fireActionEvent(ev);
        m_changed = true;
    }
    
    /**
     * Flag to indicate whether anything has changed
     * in this panel.
     */
    public boolean getChanged() {
        return m_changed;
    }
    
    /**
     * Force dirtiness to some state. 
     */
    public void setChanged(boolean flag) {
        // Typically used to reset the flag to false once the panel's contents have been taken.
        m_changed = flag;
    }
    
    
    /**
     * Notify registered listeners of the
     * given action.
     */
    protected void fireActionEvent(ActionEvent ev) {
        m_helper.fireActionEvent(ev);
    }
    
    //
    // Data
    //
    private ActionEventHelper m_helper;
    private boolean m_changed;
}
