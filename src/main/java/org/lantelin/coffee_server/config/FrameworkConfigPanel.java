/*
 * Swing panel holding one labelled text field for the server's thread count. ConfigFrameDriver
 * fills the field with setNumThreads when a configuration is loaded and reads it back with
 * getNumThreads when one is stored. initDisplay builds the field once, from the constructor.
 */
package org.lantelin.coffee_server.config;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.lantelin.awt.GridBagHelper;

/**
 * Framework configuration panel.
 */

public class FrameworkConfigPanel
extends JPanel
{

    private JTextField m_threads;

    // ============================================================ Constants

    private final static int NUM_THREADS_WIDTH = 10;

    // ============================================================ Constructor

    public FrameworkConfigPanel()
    {
        super();
        initDisplay();
    }

    // ============================================================ Accessors

    public void setNumThreads(int num)
    {
        m_threads.setText(String.valueOf(num));
    }

    public int getNumThreads()
    {
        try {
            // parseInt does not trim, so empty, blank or non-numeric text, such as "abc" or " 4",
            // gives 0 rather than an exception.
            return(Integer.parseInt(m_threads.getText()));
        } catch (NumberFormatException ex) {
            return(0);
        }
    }

    // ============================================================ Display

    private void initDisplay()
    {
        GridBagHelper helper = new GridBagHelper(this);
        helper.setBounds(0, 0, 1, 1);
        helper.addComponent(new JLabel("Threads:", SwingConstants.RIGHT));
        helper.setBounds(1, 0, 2, 1);
        m_threads = new JTextField(NUM_THREADS_WIDTH);
        helper.addComponent(m_threads);
    }

    // ============================================================

    public static final void main(String[] argv)
    {
        // Standalone preview of the panel in its own frame.
        JFrame frame = new JFrame("Testing");
        frame.getContentPane().add(new FrameworkConfigPanel());
        frame.pack();
        frame.show();
    }

    // ============================================================

    public JTextField getThreads() {
        // Exposes the field itself, so callers can change its text or attach listeners directly.
        return m_threads;
    }

}
