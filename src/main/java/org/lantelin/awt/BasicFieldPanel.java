/*
 * Builds a grid of labelled text fields. addField places each label and its field in the next two
 * free columns of the given row and stores the pair in insertion order. That order is the index
 * that getField, setMnemonic and the value accessors use. Pressing Enter in a field reaches
 * actionPerformed in the parent panel, which notifies its listeners and marks the panel changed.
 */
package org.lantelin.awt;

import java.awt.GridBagConstraints;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;

import org.lantelin.utility.Tuple;

/**
 * A panel with multiple labelled
 * fields.
 */
public class BasicFieldPanel extends BasicContainerPanel {

    /**
     * Only fields that already exist get the listener, so fields added afterwards are not covered.
     */
    public void addDocumentListener(DocumentListener l) {
        Enumeration e = m_fields.elements();
        while ( e.hasMoreElements() ) {
            JTextField field = (JTextField) ((Tuple)e.nextElement()).getElement(1);
            field.getDocument().addDocumentListener(l); 
        }
    }

    public void removeDocumentListener(DocumentListener l) {
        Enumeration e = m_fields.elements();
        while ( e.hasMoreElements() ) {
            JTextField field = (JTextField) ((Tuple)e.nextElement()).getElement(1);
            field.getDocument().removeDocumentListener(l); 
        }
    }
    
    /**
     * Returns the next free grid column in the row and reserves two columns for the label and its
     * field. Example: the first call for row 1 pads the vector with zeros for rows 0 and 1,
     * returns 0 and stores 2; the next call for row 1 returns 2.
     */
    private int nextRowIndexFor(int row) {
        for ( int i = m_rowIndicies.size(); i <= row; i++ ) {
            m_rowIndicies.addElement(new Integer(0));
        }
        
        int ix = ((Integer)m_rowIndicies.elementAt(row)).intValue();
        m_rowIndicies.setElementAt(new Integer(ix + 2), row);
        return ix;
    }
    
    public BasicFieldPanel() {
        super();        
        m_gb = new GridBagHelper(this);
        m_gb.setInsets(2, 2, 2, 2);
        m_fields = new Vector();
        m_rowIndicies = new Vector();
    }
    
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        Enumeration e = m_fields.elements();
        while ( e.hasMoreElements()) {
            JTextField field = (JTextField) ((Tuple)e.nextElement()).getElement(1);
            field.setEnabled(flag);
        }
    }
    
    public synchronized JTextField addField(int row, String label, String value, int sizeInChars) {
        int index = nextRowIndexFor(row);
        JLabel lbl = new JLabel(label, SwingConstants.RIGHT);
        JTextField tf = new JTextField(value, sizeInChars);
        lbl.setLabelFor(tf);
        // Enter in the field calls this panel's actionPerformed, which fires to listeners and sets
        // the changed flag.
        tf.addActionListener(this);
        tf.addFocusListener(AutoSelectAll.s());
        
        m_gb.setFill(GridBagConstraints.NONE);
        m_gb.setAnchor(GridBagConstraints.EAST);
        m_gb.setBounds(index, row, 1, 1);
        m_gb.setWeights(0.0, 0.0);
        m_gb.addComponent(lbl);
        m_gb.setFill(GridBagConstraints.HORIZONTAL);        
        m_gb.setAnchor(GridBagConstraints.WEST);
        m_gb.setBounds(index + 1, row, 1, 1);
        m_gb.setWeights(1.0, 0.0);
        m_gb.addComponent(tf);
        
        m_fields.addElement(new Tuple(lbl,tf));
        
        return tf;
    }
    
    public void setMnemonic(int index, char keyEvent) {
        // Index is the field's position in insertion order across all rows, not its grid position.
        JLabel lbl = (JLabel) ((Tuple)m_fields.elementAt(index)).getElement(0);
        lbl.setDisplayedMnemonic(keyEvent);
    }
    
    public JTextField getField(int index) {
        return (JTextField) ((Tuple)m_fields.elementAt(index)).getElement(1);
    }
    
    public void setIntFieldValue(int index, int value) {
        getField(index).setText(String.valueOf(value));
    }
    
    public int getIntFieldValue(int index) {
        // Throws NumberFormatException if the text is empty or not an integer.
        return Integer.parseInt(getField(index).getText());
    }
    
    public void setFieldValue(int index, String value) {
        getField(index).setText(value);
    }
    
    public String getFieldValue(int index) {
        return getField(index).getText();
    }

    //
    // Data
    //
    private GridBagHelper m_gb;
    /**
     * Each entry is a Tuple holding the label at element 0 and the text field at element 1.
     */
    private Vector m_fields;
    
    /**
     * Per row, the next free grid column; it grows by two for each field added.
     */
    private Vector m_rowIndicies;
}
