package org.lantelin.awt;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The core implementation of JList-based data
 * collection with specific behaviour as to how
 * remove and insert operations are handled.
 */
public class BasicJList extends JList {

    /**
     * Delete anything that has currently been
     * selected in the list.
     */
    public void removeSelection(boolean refresh) {
        int[] selected = getSelectedIndices();
        if ( selected.length == 0 ) {
            return;
        }
        
        // Remove from the highest index down so earlier indices stay valid
        for ( int i = selected.length - 1; i >= 0; i-- ) {
            m_model.removeElementAt(selected[i]);
        }
        
        if ( refresh ) {
            // The item that moved into the first removed slot gets selected. If that slot was past
            // the end, the new last item is selected. When the list is empty, ix becomes -1.
            int ix = selected[0];
            int size = m_model.size();
            if ( ix >= size ) {
                ix = size-1;
            }
            ensureIndexIsVisible(ix);
            setSelectedIndex(ix);
        }    
    }
    
    public void addItem(Object item) {
        m_model.addElement(item);
        // The new item is scrolled to and selected, which notifies selection listeners.
        int ix = (m_model.size()-1);
        ensureIndexIsVisible(ix);
        setSelectedIndex(ix);
    }
    

    public void removeItemAt(int ix, boolean refresh) {
        m_model.removeElementAt(ix);
        
        // After removal, the same index is selected if it still exists, otherwise the new last
        // item. Nothing is selected when the list becomes empty.
        int size = m_model.size();
        if ( size > 0 ) {
            if ( ix < size ) {
                setSelectedIndex(ix);                
            } else {
                setSelectedIndex(size-1);
            }
        }
        
        // With refresh set, the selection is repeated; an empty list yields ix -1 here.
        if ( refresh ) {
            size = m_model.size();
            if ( ix >= size ) {
                ix = size-1;
            }
            ensureIndexIsVisible(ix);
            setSelectedIndex(ix);
        }
    }
    
    
    /**
     * Highlight the given index.
     */
    public void setSelectedIndex(int ix) {
        // Scrolling happens before selecting, so every caller, including Swing itself, brings the
        // item into view.
        ensureIndexIsVisible(ix);
        super.setSelectedIndex(ix);
    }

    /**
     * Force a refresh of the given item.
     */
    public void updateItemAt(int ix) {
        Object obj = m_model.elementAt(ix);
        // Setting the same object fires a contents-changed event, so an item changed in place is
        // repainted.
        m_model.setElementAt(obj, ix);        
    }
    
    /**
     * Get the scrollpane that encloses this
     * list.
     */
    public JScrollPane getScrollPane() {
        return m_scroller;
    }
    
    /**
     * Get container for items in this list.
     */
    public DefaultListModel getContents() {
        return m_model;
    }

    public BasicJList() {
        super();
        m_model = new DefaultListModel();
        // The list lives inside this scroll pane. Add getScrollPane() to a container rather than
        // the list, since a component has only one parent.
        m_scroller = new JScrollPane(this);
        setModel(m_model);
    }
    
    //
    // Data
    //
    private DefaultListModel m_model;
    private JScrollPane m_scroller;

}
