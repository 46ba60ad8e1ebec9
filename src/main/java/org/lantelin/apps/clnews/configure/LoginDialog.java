/*
 * Modal dialog that collects the host, port, username and password used to reach the server. The
 * accepted values live in member fields, not in the text fields: the constructor seeds defaults,
 * setVisible(true) copies them into the form each time the dialog opens, and only OkListener
 * copies the form back. Because the dialog is modal, a caller of setVisible(true) blocks until OK
 * or Cancel hides it, then reads isCancelled and the getters. Enter and Escape are bound to the
 * same actions as OK and Cancel.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.lantelin.awt.AutoRequestFocus;
import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.BasicIntegerDocument;
import org.lantelin.awt.DialogUtil;
import org.lantelin.awt.EqualSizeLayout;
import org.lantelin.awt.Gap;

public class LoginDialog extends JDialog
{
    private BasicFieldPanel m_fields;
    private JButton         m_ok;
    private JButton         m_cancel;
    
    /**
     * Last accepted values. They persist across showings, so reopening the dialog shows what was
     * last confirmed, and Cancel leaves them untouched.
     */
    private String             m_host;
    private int                m_port;
    private String             m_username;
    private String             m_password;
    private boolean            m_cancelled;
    
    /**
     * Keys that identify each row in the field panel; a field must be added, set and read with the
     * same constant.
     */
    private static final int    HOSTNAME = 0;
    private static final int    PORT = 1;
    private static final int    USERNAME = 2;
    private static final int   PASSWORD = 3;

    public LoginDialog(Frame owner)
    {
        // The third argument makes the dialog modal, which lets callers read the results as soon
        // as setVisible(true) returns.
        super(owner, "Login To Server", true);
        initDisplay();
    }
    
    private void initDisplay()
    {
        // Defaults shown the first time the dialog opens: local host, port 119 and user admin.
        m_host = "localhost";
        m_port = 119;
        m_username = "admin";
        m_password = "";
        
        
        JPanel panel;

        /************************************
          Create the field panel
        ************************************/            
        panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 15, 10, 15));
        panel.setLayout(new BorderLayout(15, 15));

        m_fields = new BasicFieldPanel();
        panel.add(m_fields, BorderLayout.CENTER);
       
        m_fields.addField(HOSTNAME, "Host: ", "", 20);
        m_fields.addField(PORT, "Port: ", "", 5);
        m_fields.addField(USERNAME, "Username: ", "", 20);
        m_fields.addField(PASSWORD, "Password: ", "", 20);

        // The port field gets an integer document, but reading it can still throw
        // NumberFormatException, which OkListener turns into port 0.
        m_fields.getField(PORT).setDocument(new BasicIntegerDocument(false));
        
        
        /************************************
          Set initial values for the fields
        ************************************/        
        m_fields.setFieldValue(HOSTNAME, m_host);
        m_fields.setIntFieldValue(PORT, m_port);
        m_fields.setFieldValue(USERNAME, m_username);
        m_fields.setFieldValue(PASSWORD, m_password);
        
        /************************************
          Set mnemonics and create buttons
        ************************************/                    
        m_fields.setMnemonic(HOSTNAME, 'H');
        m_fields.setMnemonic(PORT, 'P');
        m_fields.setMnemonic(USERNAME, 'U');
        // 'P' already belongs to Port, so Password uses 'W'.
        m_fields.setMnemonic(PASSWORD, 'W');

        m_ok = new JButton("OK");
        m_cancel = new JButton("Cancel");

        // The same listener instance serves each button and its keyboard shortcut, which is
        // registered at the end of this method.
        OkListener okListener = new OkListener();
        CancelListener cancelListener = new CancelListener();
        
        m_ok.addActionListener(okListener);
        m_cancel.addActionListener(cancelListener);

        m_ok.setMnemonic('O');
        m_cancel.setMnemonic('C');

        /**************************************
         Layout the buttons
        **************************************/                            
        JPanel buttons = new JPanel();
        buttons.setLayout(new EqualSizeLayout(5));
        buttons.add(new Gap());
        buttons.add(m_ok);
        buttons.add(m_cancel);
        buttons.add(new Gap());

        /**************************************
         Lay it all out
        **************************************/                            
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);

        pack();
        // Placed after pack so the final size is used when positioning over the owner; with a null
        // owner, as in main, Swing centres the dialog on the screen.
        setLocationRelativeTo(getParent());
        addWindowListener(new AutoRequestFocus(this, m_fields.getField(HOSTNAME)));
        
        /**************************************
         Set up keyboard accelerators
        **************************************/                                    
        DialogUtil.setKeyStrokeListener(this, KeyEvent.VK_ESCAPE, cancelListener);
        // Enter runs the same code as the OK button, so pressing it in any field accepts the whole
        // form.
        DialogUtil.setKeyStrokeListener(this, KeyEvent.VK_ENTER, okListener);
    }
    
    public class OkListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            m_host = m_fields.getFieldValue(HOSTNAME);

            // If the port text does not parse, the port becomes 0 rather than keeping the previous
            // value, and getPort then returns 0.
            try
            {
                m_port = m_fields.getIntFieldValue(PORT);
            } catch (NumberFormatException ex)
            {
                m_port = 0;
            }

            m_username = m_fields.getFieldValue(USERNAME);
            m_password = m_fields.getFieldValue(PASSWORD);
            
            // Cleared on every OK so that an earlier Cancel does not remain in effect.
            m_cancelled = false;
            // Hiding the modal dialog returns control to the caller blocked in setVisible(true).
            setVisible(false);
        }
    }
    
    public class CancelListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The stored values are not touched, so the getters still return whatever was accepted
            // before.
            m_cancelled = true;
            setVisible(false);
        }
    }

    /**
     * Overridden so every showing refills the form from the stored values, discarding edits left
     * over from a cancelled showing; hiding just passes through.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            m_fields.setFieldValue(HOSTNAME, m_host);
            m_fields.setIntFieldValue(PORT, m_port);
            m_fields.setFieldValue(USERNAME, m_username);
            m_fields.setFieldValue(PASSWORD, m_password);
        }
        
        super.setVisible(visible);
    }
    
    public String getHost()
    {
        return m_host;
    }
    
    public int getPort()
    {
        return m_port;
    }
    
    public String getUser()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }
    
    /**
     * Only meaningful after the dialog has been shown and dismissed; before any OK or Cancel it is
     * false.
     */
    public boolean isCancelled()
    {
        return m_cancelled;
    }
    
    public static void main(String args[])
    {
		// Opens the dialog on its own, with no owner window.
		LoginDialog dialog = new LoginDialog(null);
		dialog.show();
    }
}
