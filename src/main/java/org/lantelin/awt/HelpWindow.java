package org.lantelin.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.lantelin.utility.LinkedList;

/**
 * A simple web browser window that installs an appropriate title and
 * button bar on top of an automatically managed web browser window.
 */
public class HelpWindow extends JFrame implements HyperlinkListener
{

    // The url for the top level contents of the help content

    private String m_contentsURL;

    // The url of the index of the help content

    private String m_indexURL;

    // The buttons that permit a single help menu

    private JButton m_backButton;

    private JButton m_contentsButton;

    private JButton m_indexButton;

    // The browser pane that presents the help content

    private JEditorPane m_browser;

    // The list of the page request that occurred and causes the back
    // button to have the correct orders of page resets

    private LinkedList m_history;

    /**
     * Create a new help window with the specified title and
     * build its initial display.
     */
    public HelpWindow(String title)
    {
        super(title);

        initDisplay();
    }

    /**
     * ContentsHandler is the action handler that is invoked in
     * order to display the top level contents of the help.
     */
    private class ContentsHandler implements ActionListener
    {

        /**
         * Set the url to the top level contents of the help.
         */
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // The history is cleared only if setPage returns without throwing; a failed load
                // leaves it as it was.
                m_browser.setPage(m_contentsURL);
                m_history.clear();
            }
            catch (IOException exception)
            {
                showError(exception);
            }
        }
    }

    /**
     * IndexHandler is the action handler that is invoked in
     * order to display the index of the help.
     */
    private class IndexHandler implements ActionListener
    {

        /**
         * Set the url to the index of the help.
         */
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // As with Contents, a failed load leaves the history unchanged.
                m_browser.setPage(m_indexURL);

                // Showing the index starts a fresh history

                m_history.clear();
            }
            catch (IOException exception)
            {
                showError(exception);
            }
        }
    }

    /**
     * BackHandler is the handler for the back button that 
     * simply restores the previous entry in the history.
     */
    private class BackHandler implements ActionListener
    {
        /**
         * Pop the topmost entry from the history and set that 
         * to the content presentation area.  If no history exists
         * then set the content to the contents of the content.
         */
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // With nothing to go back to, Back falls through to the contents page rather than
                // doing nothing.
                if (m_history.isEmpty() == true)
                    m_browser.setPage(m_contentsURL);
                else
                {
                    // The entry is popped only once its page has loaded.
                    m_browser.setPage((String)m_history.head().value());
                    m_history.pop();
                }
            }
            catch (IOException exception)
            {
                showError(exception);
            }
        }
    }
        
    /**
     * WindowHandler is a simple window handling that exist to 
     * intercept system messages to the line of our browser
     * windows so we can react accordingly.  In this case only
     * one window event is of interest and this is when our 
     * window has been asked to close.
     */
    private static class WindowHandler extends WindowAdapter
    {
        // Hold onto our owner

        final private HelpWindow owner;

        /**
         * Construct the handler for the specified window.
         */
        private WindowHandler(HelpWindow owner)
        {
            this.owner = owner;
        }

        /**
         * Hide the window that's being closed.
         */
        public void windowClosing(WindowEvent event)
        {
            // The window is only hidden, not disposed, so showURL and showTop can bring the same
            // frame back.
            event.getWindow().setVisible(false);
        }
    }

    /**
     * Simple implementation of the hyper link handler that switches
     * the content in the first purpose presentation area.
     */
    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        // Only a clicked link switches the page, not hovering

        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
            return;

        // The current page is pushed before the switch and popped again if the switch fails, so a
        // link that cannot be loaded leaves no history entry.
        try
        {
            // Remember where we are

            m_history.push(m_browser.getPage().toString());

            // We first push our current page location before
            // we update our browser window so we can easily
            // back up to the original content

            m_browser.setPage(event.getURL());
        }

        // Since we can "fail" before we display the content of the
        // file we must be very careful to reset back to the orignal
        // page so we do no leave in a bad state

        catch (IOException exception)
        {
            // Restore to the page we were at before
            // the failure (since we've pushed it)

            try
            {
                // Popping here both reloads the previous page and removes the entry pushed above.
                m_browser.setPage((String)m_history.pop());
            }
            catch (IOException nested)
            {
                // We really should never experience this exceptio
                // n since the original page must be a good one 
                // or else how did we see it in the first place

                showError(nested);
            }
        }
    }

    /**
     * Tells the user that a page could not be loaded.
     */
    private void showError(IOException exception)
    {
        JOptionPane.showMessageDialog(this, exception.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Build and initialize the display for the current instance of
     * the help window.
     */
    private void initDisplay()
    {
        // Read-only, so the pane acts as a viewer and hyperlink events are delivered to this
        // window.
        m_browser = new JEditorPane();
        m_browser.addHyperlinkListener(this);
        m_browser.setEditable(false);

        m_history = new LinkedList();

        m_backButton = new JButton("Back");
        m_indexButton = new JButton("Index");
        m_contentsButton = new JButton("Contents");

        // Create the top level button that appears 

        JPanel menu = new JPanel();
        menu.setBorder(new EmptyBorder(5, 5, 5, 5));
        // One row of four equal slots; the empty label in the third slot separates Back from
        // Contents and Index.
        menu.setLayout(new GridLayout(1, 4));
        menu.add(m_contentsButton);
        menu.add(m_indexButton);
        menu.add(new JLabel(""));
        menu.add(m_backButton);

        // Add the panel that contains the presentation

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(menu, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(m_browser), BorderLayout.CENTER);
        // pack uses the overridden getPreferredSize, so the window opens at 480 by 320.
        pack();

        // Add the window watcher to intercept those window
        // related events

        addWindowListener(new WindowHandler(this));

        // Add our click handlers for the buttons

        m_contentsButton.addActionListener(new ContentsHandler());
        // Handlers are attached after the history list exists, since every one of them touches it.
        m_indexButton.addActionListener(new IndexHandler());
        m_backButton.addActionListener(new BackHandler());
    }

    /**
     * Determine the preferred size for this panel.
     */
    public Dimension getPreferredSize()
    {
        // Fixed regardless of the page shown; the scroll pane handles larger content.
        return (new Dimension(480, 320));
    }

    /**
     * Set the contents URL.
     */
    public void setContents(String contents)
    {
        m_contentsURL = contents;
    }

    /**
     * Set the index URL.
     */
    public void setIndex(String index)
    {
        // A null index URL disables the Index button.
        m_indexURL = index;

        // Enable the index button if and only if the index URL
        // was specified

        m_indexButton.setEnabled(index != null);
    }

    /**
     * Display the content at the specified URL location.
     */
    public void showURL(String url) throws IOException
    {
        // The first URL shown becomes the contents page when none was set, so Contents and an
        // empty Back return to it.
        if (m_contentsURL == null)
            m_contentsURL = url;

        // Load the content specified by the url

        m_browser.setPage(url);

        // Make the window visible

        setVisible(true);

        // Make sure this is on the top of the window stack
        // it is likely not since it could be within the context
        // of one of the parents windows

        toFront();
    }

    /**
     * Force the content back to the top of the help content.
     */
    public void showTop() throws IOException
    {
        // Load the content specified by the url

        m_browser.setPage(m_contentsURL);

        // Make the window visible

        setVisible(true);

        // Make sure this is on the top of the window stack
        // it is likely not since it could be within the context
        // of one of the parents windows

        toFront();
    }

    /**
     * Provide a simple stand alone driver for the help window.
     */
    public static void main(String[] args) throws IOException
    {
        // Exactly one file name is accepted.
        if (args.length != 1)
        {
            System.err.println("usage: HelpWindow filename");
            return;
        }

        HelpWindow window = new HelpWindow("HTML Window");
        window.setLocation(10, 30);
        // The window handler only hides the window; closing it ends this driver.
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Builds a file: URL from the absolute path, for example "file:/docs/help.html"; that URL
        // also becomes the contents page.
        window.showURL("file:" + new File(args[0]).getAbsolutePath());
    }
}
