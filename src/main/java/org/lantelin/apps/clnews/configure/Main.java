/*
 * Main window of the server control panel: it hosts a MainConfigPanel under a Server and Help menu
 * bar, and turns I/O failures into error dialogs. When the window first opens, WindowHandler runs
 * login, which shows the shared LoginDialog and hands the accepted host, port, user and password
 * to MainConfigPanel.setServerParams; a cancelled or failed first login exits the program. Menu
 * actions then work through the connection returned by m_main.getServer(), to cancel a message by
 * ID or to shut the server down. IOExceptions from these calls end in handleIOException, which
 * picks a message by exception type and response code.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.lantelin.coffee_server.services.nntp.pub.UnexpectedNntpResponseException;
import org.lantelin.utility.Misc;

public class Main extends JFrame implements ErrorHandler
{
    /**
     * Created on the first login and reused, so later logins start from the values last accepted.
     */
    private LoginDialog    m_login;
    private MainConfigPanel m_main;
    
    /**
     * Response code that handleInvalidResponse reports as a permission failure rather than as an
     * unexpected reply.
     */
    private static final int   PERMISSION_DENIED = 502;
    /**
     * Wrap width passed to Misc.wrapString and wrapStrings for the dialog messages.
     */
    private static final int    DIALOG_WIDTH = 60;
    private static final String TITLE = Constants.PRODUCT_NAME + " Control Panel";
    
    public Main()
    {
        super(TITLE);        
        initDisplay();
    }
    
    private void initDisplay()
    {
        // Registered before the frame is shown, so that windowOpened can start the first login.
        addWindowListener(new WindowHandler(this));
        
        // Receives this frame, which implements ErrorHandler.
        m_main = new MainConfigPanel(this);
        getContentPane().add(m_main);
        
		JMenuBar    bar;
		JMenu       menu;
		JMenuItem   item;

		/**********************************************
		*  Set up the menu bar
		**********************************************/
		bar = new JMenuBar();

		menu = new JMenu("Server");
		menu.setMnemonic('s');

		item = new JMenuItem("Login To Server...");
		item.setMnemonic('L');
		item.addActionListener(new LoginItemListener());
		menu.add(item);
		
		item = new JMenuItem("Cancel Message On Server...");
		item.setMnemonic('C');
		item.addActionListener(new CancelMessageItemListener());
		menu.add(item);
		
		item = new JMenuItem("Shutdown Server");
		item.setMnemonic('S');
		item.addActionListener(new ShutdownItemListener());
		menu.add(item);
		
		menu.addSeparator();

		item = new JMenuItem("Exit");
		item.setMnemonic('X');
		item.addActionListener(new QuitItemListener());
		menu.add(item);

		bar.add(menu);

		menu = new JMenu("Help");
		menu.setMnemonic('h');

		item = new JMenuItem("About " + Constants.PRODUCT_NAME + "...");
		item.setMnemonic('A');
		menu.add(item);
		item.addActionListener(new AboutItemListener());
		
		bar.add(menu);
		
		setJMenuBar(bar);

		setTitle(TITLE);
    }
    
    /**
     * Returns true only when the user pressed OK and setServerParams succeeded. Cancel returns
     * false without calling setServerParams, and an IOException is shown as a dialog and also
     * returns false.
     */
    private boolean login()
    {
        if (m_login == null)
        {
            m_login = new LoginDialog(this);
        }
        
        // Blocks here until the modal dialog is closed with OK or Cancel.
        m_login.setVisible(true);
        
        if (!m_login.isCancelled())
        {
            try
            {
                m_main.setServerParams(
                    m_login.getHost(), 
                    m_login.getPort(), 
                    m_login.getUser(), 
                    m_login.getPassword()
                );
                
                // The warning does not stop the login; it appears only after setServerParams has
                // already succeeded.
                if (m_login.getUser().equals("admin") && m_login.getPassword().equals("admin"))
                {
                    JOptionPane.showMessageDialog(
                        this, 
                        Misc.wrapString(
                            "Please change the \"admin\" user's "
                            + "password to something other than "
                            + "\"admin\" as soon as possible.", 
                            DIALOG_WIDTH, 0, 0
                        ),
                        "Security Warning", 
                        JOptionPane.WARNING_MESSAGE
                    );
                }
                
                return true;
            } catch (IOException e)
            {
                handleIOException(e);
            }
        }
        
        return false;        
    }
    
    public static class WindowHandler extends WindowAdapter
    {
        private final Main owner;
        
        public WindowHandler(Main owner)
        {
            this.owner = owner;
        }
        
        /**
         * The first login is mandatory: if it is cancelled or fails, the process exits before the
         * panel can be used.
         */
        public void windowOpened(WindowEvent evt)
        {
            if (!owner.login()) System.exit(0);
        }
        
        /**
         * Closing the window ends the process the same way as the Exit item.
         */
        public void windowClosing(WindowEvent evt)
        {
            owner.shutdownRequested();
        }
    }
    
    /**
     * Ends only this control panel process; the server keeps running unless the Shutdown Server
     * item is used.
     */
    private void shutdownRequested()
    {
        System.exit(0);
    }
    
    /**
     * Receives only UnexpectedNntpResponseException. Code 502 yields a permission message that
     * names the current user; any other code shows the server's own message and suggests that the
     * host or port may not point at a running server of this product.
     */
    private void handleInvalidResponse(UnexpectedNntpResponseException ex)
    {
    	String[]	lines = null;
    	
        if (ex.code() == PERMISSION_DENIED)
        {
        	lines = Misc.wrapString(
        		"The current userid (" + m_main.getServer().getUserName() 
        			+ ") does not have" 
        			+ " permission to perform the requested operation."
        			+ " No changes have been made at the server.",
        		DIALOG_WIDTH, 0, 0
        	);
        }
        else
        {
        	lines = Misc.wrapString(
        		"Unexpected response from the server: \n" 
        			+ "    \"" +ex.getMessage() +"\"\n"
        			+ "Check to ensure that the hostname and port used when logging"
        			+ " in refer to an operational " + Constants.PRODUCT_NAME + ".",
        		DIALOG_WIDTH, 0, 0
        	);
        }
        
        JOptionPane.showMessageDialog(
        	this, 
        	lines,
        	"Operation Failure", 
        	JOptionPane.ERROR_MESSAGE
        );
    }
    
    /**
     * Protocol replies get a specific message through handleInvalidResponse; any other
     * IOException, such as a failed connection, gets a generic network message that quotes the
     * exception text.
     */
    public void handleIOException(IOException ex)
    {
        if (ex instanceof UnexpectedNntpResponseException)
        {
            handleInvalidResponse((UnexpectedNntpResponseException)ex);
        }
        else
        {
            JOptionPane.showMessageDialog(
                this, 
                Misc.wrapString(
                    "Error encountered while communicating with the server:\n" 
                    + "  \"" + ex.getMessage() + "\"\n"
                    + "\nPlease check to ensure that the server is running and"
                    + " that your network connection to the server is operating"
                    + " correctly.", 
                    DIALOG_WIDTH, 0, 0
                ), 
                "Operation Failure", 
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    public class LoginItemListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // The result is ignored here: unlike the first login, a cancelled or failed re-login
            // does not exit.
            login();
        }
    }
    
	public class QuitItemListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{	    
		    shutdownRequested();
		}
	}
	
    public class AboutItemListener implements ActionListener
    {
		public void actionPerformed(ActionEvent evt)
		{
			String[]	lines;
				    
			lines = new String[] {
			    Constants.PRODUCT_NAME_AND_VERSION + "\n",
				"Copyright (C) 1998,1999,2000,2001 Sample Vendor Inc.\n",
				"All Rights Reserved\n",
				"http://www.sample-vendor.example\n",
				" \n",
				"WARNING: This program is protected by copyright law and ",
				"international treaties."
			};
			
			// wrapStrings wraps the whole block of lines to the same width as the other dialogs.
			JOptionPane.showMessageDialog(
			    Main.this, 
			    Misc.wrapStrings(lines, DIALOG_WIDTH, 0, 0), 
			    "About " + Constants.PRODUCT_NAME, 
			    JOptionPane.INFORMATION_MESSAGE
			);
		}
    }      
    
    public class ShutdownItemListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            String[] lines = new String[] {
                "Once shut down, the server must be",
                "restarted manually on the server host.",
                "Really shut down the server?"
            };
            
            // Only an explicit Yes proceeds; No, or closing the confirmation dialog, does nothing.
            if (JOptionPane.showConfirmDialog(
                    Main.this, 
                    lines,
                    "Confirm Server Shutdown",
                    JOptionPane.YES_NO_OPTION
                ) == JOptionPane.YES_OPTION)
            {
                try
                {
                    // Sends the shutdown over the current connection; the control panel itself
                    // stays open afterwards.
                    m_main.getServer().shutdown();
                }  catch (IOException e)
                {
                    handleIOException(e);
                }
            }
        }
    }
    
    public class CancelMessageItemListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // A null result means the user cancelled the input dialog, so nothing is sent.
            String messageId = JOptionPane.showInputDialog(
                m_main,
                "Message ID of message to cancel:",
                "Cancel Message",
                JOptionPane.QUESTION_MESSAGE
            );
            
            if (messageId == null) return;
            
            // Input is accepted only if the first character is '<' and a '>' appears after it. For
            // "<abc@host>" start is 0 and end is 9, so it passes; "abc@host>" gives start -1 and
            // "<abc@host" gives end -1, and both are rejected.
            int start = messageId.indexOf('<');
            int end = messageId.lastIndexOf('>');
            
            if (start != 0 || end < 1 || start > end)
            {
                String[] lines = new String[] {
                    "The value you entered: ",
                    "  \"" + messageId + "\"",
                    "is not a valid message-ID.  Message-IDs always begin with",
                    "a '<' character and end with a '>' character.  An article's",
                    "message-ID can be found near the beginning of the article on",
                    "a line beginning with \"Message-ID: \""
                };
                
                JOptionPane.showMessageDialog(
                    Main.this,
                    lines,
                    "Invalid Message-ID",
                    JOptionPane.ERROR_MESSAGE
                );
                
                return;
            }
            
            try
            {
                // The ID is sent exactly as typed, including the angle brackets.
                m_main.getServer().cancel(messageId);
            } catch (IOException e)
            {
                handleIOException(e);
            }
        }
    }
    
    
    public static void main(String args[])
    {        
		Main main = new Main();
        // Pack first so that getSize returns the real frame size used for centring; for example, a
        // 400x300 frame on a 1024x768 screen is placed at (312, 234).
        main.pack();

		Dimension mySize = main.getSize();
		Dimension globalSize = main.getToolkit().getScreenSize();

		main.setLocation(
			(globalSize.width-mySize.width)/2,
			(globalSize.height-mySize.height)/2
		);
		
		// Showing the frame fires windowOpened, which starts the mandatory login.
		main.show();       
    }
}
