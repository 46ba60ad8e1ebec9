package org.lantelin.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ModifiedEventHelper is a simple helper that attaches the modified flag
 * to a window component which is fired when a modification is made to
 * any of a set of AWT controls. This allows any of a wide range of
 * controls to be easily "watched" for any change.<br/><br/>
 * 
 * This is accomplished by registering for the appropriate listener
 * operations using a single instance of the helper and then
 * proxying or passing the events onto this helper as the
 * method to handle the change event.
 */
public class ModifiedEventHelper
    implements
    DocumentListener,
    ListSelectionListener,
    ActionListener
{

    // The modified flag that specifies if the actual data as changed

    private boolean m_modified;

    // Membership in these classes causes events to be delivered

    private ActionEventHelper m_action;

    /**
     * Construct a new instance of the modified event helper that
     * helps to ease the use of typical Swing events.
     */
    public ModifiedEventHelper()
    {
        // Construct our local field references

        m_action = new ActionEventHelper();
    }

    // Simple document watcher is a one that simply indicates that a change
    // has occured in the document and allows our caller to handle that
    // event in a meaninegful manner.

    public void changedUpdate(DocumentEvent event)
    {
        // All document, selection and action events funnel into changed(), so one helper can watch
        // many controls at once.
        changed();
    }

    public void insertUpdate(DocumentEvent event)
    {
        changed();
    }

    public void removeUpdate(DocumentEvent event)
    {
        changed();
    }

    // Simple selection watcher that indicates a change has occured
    // and allows our caller to handle the event in a meaninegful
    // manner.

    public void valueChanged(ListSelectionEvent event)
    {
        // Every selection event counts, including those fired while the selection is still
        // adjusting; only the first notifies.
        changed();
    }

    // Simple action watcher that indicates a change has occured and allows
    // our caller to handle the event in a meaninegful manner.

    public void actionPerformed(ActionEvent event)
    {
        changed();
    }

    /**
     * Set the changed flag to be true.
     */
    protected void changed()
    {
        // Update the status and notify anyone that may be listening
        // of that change.

        if (m_modified == false)
        {
            // The flag is set before listeners run, so repeated edits fire a single notification
            // until setModified(false) arms it again.
            m_modified = true;

            // Notify the listeners

            m_action.fireActionEvent(new ActionEvent(this, 0, "changed"));
        }
    }

    /**
     * Set the modified status.
     */
    public void setModified(boolean status)
    {
        // Setting true suppresses notification until it is reset; neither value notifies
        // listeners.
        m_modified = status;
    }

    /**
     * @return the modified status.
     */
    public boolean isModified()
    {
        return m_modified;
    }

    /**
     * Add the action listener to our list of listeners that want to watch
     * for change event.  The listener will be invoked only when a new change
     * is added to a false modification state.
     */
    public void addActionListener(ActionListener listener)
    {
        // Listeners hear only the transition from unmodified to modified, not every edit.
        m_action.addActionListener(listener);
    }

    /**
     * Remove the action listener to our list of listeners that want to watch
     * for change event.
     */
    public void removeActionListener(ActionListener listener)
    {
        m_action.removeActionListener(listener);
    }
}
