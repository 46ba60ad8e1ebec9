/*
 * Lays out the Swing controls for editing a list of services: a scrolling list, name, port and
 * class fields, a three-way thread-model choice, and New, Remove, Update and Configure buttons.
 * The panel holds no configuration itself. A driver such as ServicesConfigPanelDriver, which
 * ConfigFrameDriver creates, attaches listeners through the getters and moves values in and out
 * through the field accessors and enable methods.
 */
package org.lantelin.coffee_server.config;

import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.BasicJList;
import org.lantelin.awt.BasicRadioPanel;
import org.lantelin.awt.GridBagHelper;

public class ServicesConfigPanel
extends JPanel
{

    /**
     * List of services; the helper adds the list's scroll pane, not the list itself.
     */
    private BasicJList  m_list;
    private JTextField  m_name;
    private JTextField  m_port;
    private JTextField  m_class;
    private JButton     m_new;
    private JButton     m_update;
    private JButton     m_configure;
    private JButton     m_remove;
    /**
     * Holds the three text fields; allowInput enables or disables it as a whole.
     */
    private BasicFieldPanel m_fields;
    private BasicRadioPanel m_threadButtons;

    /**
     * Same values as the thread model constants in ServiceConfigInfo.
     */
    final static private int SINGLE_THREADED = 0;
    final static private int MULTI_THREADED = 1;
    final static private int THREAD_POOLED = 2;

    // ============================================================ Constructor

    public ServicesConfigPanel()
    {
        super();
        initDisplay();
    }

    // ============================================================ Display

    private void initDisplay()
    {
        GridBagHelper helper = new GridBagHelper(this);
        helper.setPadding(5, 5);
        helper.setFill(GridBagConstraints.BOTH);
        
        // Add the updateable list to the top half of the panel.
        
        helper.setWeights(1.0, 1.0);
        helper.setBounds(0, 0, 2, 3);
        m_list = new BasicJList();
        helper.addComponent(m_list.getScrollPane());
        
    	// Add the fields to the left bottom of the panel.
    	
        m_fields = new BasicFieldPanel();
    	// Field rows 0, 1 and 2 hold the name, port and class.
    	m_name = m_fields.addField(0, "Name: ", "", 30);
    	m_port = m_fields.addField(1, "Port: ", "", 30);
    	m_class = m_fields.addField(2, "Class: ", "", 30);
    
    	helper.setFill(GridBagConstraints.HORIZONTAL);
    	helper.setWeights(0.0, 0.0);
    	helper.setBounds(0, 3, 1, 1);
    	helper.addComponent(m_fields);
    
    	// Add the thread model buttons in the right area.
        
        helper.setAnchor(GridBagConstraints.CENTER);
    	helper.setBounds(1, 3, 1, 1);
        // Button order sets each index: 0 single, 1 multi, 2 thread pool, matching the thread
        // model constants in ServiceConfigInfo.
        m_threadButtons = new BasicRadioPanel(3, 1);
        m_threadButtons.addButton("Single Threaded", true);
        m_threadButtons.addButton("Multi Threaded", false);
        m_threadButtons.addButton("Thread Pool", false);
        helper.addComponent(m_threadButtons);
	    
	    // And the buttons at the bottom.
	    
        JPanel buttons = new JPanel();

        // The plain JPanel uses its default FlowLayout, so the four buttons appear in a row in the
        // order they are added.
        m_new = new JButton("New");
        buttons.add(m_new);

        m_remove = new JButton("Remove");
        buttons.add(m_remove);

        m_update = new JButton("Update");
        buttons.add(m_update);

        m_configure = new JButton("Configure");
        buttons.add(m_configure);

        helper.setAnchor(GridBagConstraints.CENTER);
	   	helper.setBounds(0, 4, 2, 1);
        helper.addComponent(buttons);

    }

    // ============================================================

	public static final void main(String argv[])
    {    
        // Standalone preview of the panel in its own frame.
        JFrame frame = new JFrame("Testing");
        frame.getContentPane().add(new ServicesConfigPanel());
        frame.pack();
        frame.show();
    }
    
    // ============================================================ Accessors

    public JButton getNewButton()
    {
        // Returned so that a driver can attach its own listener; the panel adds none to any
        // button.
        return(m_new);
    }

    // ============================================================

    public JButton getUpdateButton()
    {
        return(m_update);
    }

    // ============================================================

    public JButton getConfigureButton()
    {
        return(m_configure);
    }

    // ============================================================

    public JButton getRemoveButton()
    {
        return(m_remove);
    }

    // ============================================================
    // JList

    public BasicJList getServicesList()
    {
        // The list is exposed whole, and the caller manages its contents and selection.
        return(m_list);
    }

    // ============================================================
    // Name Field

    public String getName()
    {
        return(m_name.getText());
    }  

    // ============================================================

    public void setName(String name)
    {
        // Null is shown as an empty field.
        m_name.setText(name == null ? "" : name);
    }

    // ============================================================
    // Port Field

    public int getPort()
    {
        try {
            // Empty or non-numeric text gives 0, which ServiceConfigInfo.isValid accepts as a
            // port.
            return(Integer.parseInt(m_port.getText()));
        } catch (NumberFormatException ex) {
            return(0);
        }
    }

    // ============================================================

    public void setPort(int port)
    {
        m_port.setText(String.valueOf(port));
    }

    // ============================================================
    // Classname Field

    public String getClassName()
    {
        return(m_class.getText());
    }  

    // ============================================================

    public void setClassName(String className)
    {
        m_class.setText(className == null ? "" : className);
    }

    // ============================================================
    // Thread Model Buttons

    public int getThreadModel()
    {
        // Returns the selected button's index, in the order the buttons were added in initDisplay.
        return(m_threadButtons.getSelectedIndex());
    }

    // ============================================================

    public void setThreadModel(int threadModel)
    {
        // Expects an index in that same order, such as a ServiceConfigInfo thread model value.
        m_threadButtons.setSelectedIndex(threadModel);
    }

    // ============================================================
    // Configure Button

    public void enableConfigureButton(boolean enable)
    {
        m_configure.setEnabled(enable);
    }

    // ============================================================
    // Remove Button

    public void enableRemoveButton(boolean enable)
    {
        m_remove.setEnabled(enable); 
    }

    // ============================================================
    // Update Button

    public void enableUpdateButton(boolean enable)
    {
        m_update.setEnabled(enable); 
    }

    // ============================================================
    // Input

    public void allowInput(boolean enable)
    {
        // Enables or disables the three fields and the thread-model buttons; the list and the four
        // buttons keep their state.
        m_fields.setEnabled(enable);
        m_threadButtons.setEnabled(enable);
    }

}
