package org.lantelin.awt;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * A panel with radiobuttons and notification
 * of changes occurring.
 */
public class BasicRadioPanel extends BasicContainerPanel {

    /**
     * Create configuration panel for given
     * rows and columns.
     */
    public BasicRadioPanel(int rows, int cols) {
        super();
        setLayout(new GridLayout(rows, cols));
        m_group = new ButtonGroup();
        m_numButtons = 0;
        // With rows or cols of 0 the array starts empty. GridLayout rejects both being 0.
        m_buttons = new JRadioButton[rows*cols];
    }
    
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        for ( int i = 0; i < m_numButtons; i++ ) {
            m_buttons[i].setEnabled(flag);
        }
    }
    
    
    /**
     * Add a button to this panel with
     * the given text and selected state.
     */
    public void addButton(String text, boolean selected) {
        JRadioButton button = new JRadioButton(text);
        // Rows or columns of 0 mean any number, so the array grows as buttons are added.
        if (m_numButtons == m_buttons.length) {
            m_buttons = Arrays.copyOf(m_buttons, m_numButtons + 1);
        }
        // A button's index is its order of addition, as used by getSelectedIndex and
        // setSelectedIndex.
        m_buttons[m_numButtons++] = button;
        m_group.add(button);
        add(button);
        
        button.addActionListener(this);
        // setSelected fires no ActionEvent, so an initial selection does not mark the panel
        // changed. The ButtonGroup deselects any earlier selected button.
        button.setSelected(selected);
    }
    
    /**
     * Look for selected index.
     * 
     * @return index of selected button, or
     * -1 if none currently is selected.
     */
    public int getSelectedIndex() {
        for ( int i = 0; i < m_numButtons; i++ ) {
            if ( m_buttons[i].isSelected()) {
                return i;
            }
        }
        
        return -1;
    }
    
    public void setSelectedIndex(int ix) {
        // Selecting by code fires no ActionEvent and leaves the changed flag alone. ix must be
        // below the number of buttons added.
        m_buttons[ix].setSelected(true);
    }
    
    //
    // Data
    //
    private ButtonGroup m_group;
    private JRadioButton[] m_buttons;
    private int m_numButtons;
}
