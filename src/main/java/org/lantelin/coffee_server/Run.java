package org.lantelin.coffee_server;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServer;
import org.lantelin.utility.CommandLine;
import org.lantelin.utility.Failed;
import org.lantelin.utility.Misc;
import org.lantelin.utility.SuperVector;
import org.lantelin.utility.logging.DocumentLogger;
import org.lantelin.utility.logging.FileLogger;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.LoggerInterface;
import org.lantelin.utility.logging.LoggingException;
import org.lantelin.utility.logging.MessagePriority;

/**
 * Run is a simple driver utitlity that starts the new intance of the
 * CoffeeServer and waits hopefully forever for incomming requests.
 * It permits extension through extended main and is able to be
 * operate in a very transportable mode as well as transportable
 * location.
 */
public class Run
{
    // Flag states if this is gui based or not (default to false)

    private static boolean s_isGuiBased;

    /**
     * Whether the coffee server has been started.
     */
    private boolean m_started;

    /**
     * The top level frame of the gui if running under a gui
     */
    private JFrame m_frame;

    /**
     * The reference to the coffee server that has been 
     * started and that can be shutdown accordingly.
     */
    private CoffeeServer m_server;

    /**
     * The configuration information for the coffee server.
     */
    private CoffeeServerConfigInfo m_config;

    /**
     * The logger that writes the log messages into the
     * document shown by the gui.
     */
    private DocumentLogger m_guiLogger;

    /**
     * The server name if it is supplied in value form rather
     * than attribute form.
     */
    private String m_serverName;

    /**
     * The command line options that we support via
     * this driver
     */
    private static final String OPT_USER = "user";
    private static final String OPT_GROUP = "group";
    private static final String OPT_GUI = "gui";

    /**
     * Internal thread class that exists to shutdown the
     * target server.  Here we are just really killing 
     * the single server (we should change our server
     * code to issue through our server instance.
     */
    private static class GuiServer extends CoffeeServer implements Runnable
    {
        /**
         * Interact with the thread that started us to cause ourself 
         * to exit.
         */
        public void run()
        {
            // Reached through invokeLater after the shutdown wait, so exit runs on the event
            // thread after events queued before it.
            System.exit(0);
        }

        /**
         * Shutdown the server and then exit the server.
         */
        public void shutdownAndExit()
        {
            // Build the thread that will shutdown and wait no
            // more than maximum specified milliseconds.  We
            // will then once that is done request our self
            // be removed (by way of a thread switch)

            CoffeeServer.ShutdownThread thread;
            thread = new CoffeeServer.ShutdownThread(this, false);

            thread.start();
            try
            {
                // Waits at most MAX_SHUTDOWN_MILLIS, 10 * 1000 = 10000 ms; if the shutdown thread
                // is still running, exit goes ahead. Called from the Exit button this join runs on
                // the event thread, so the window does not repaint meanwhile.
                thread.join(MAX_SHUTDOWN_MILLIS);
            }
            catch (InterruptedException ignore)
            {
                // We really don't expect this to occur within
                // as this thread should be the waiting thread
                // but we can just continue
            }
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * The longest time to wait for the server shutdown
     * before exiting anyway.
     */
    private static final long MAX_SHUTDOWN_MILLIS = 1000 * 10l;

    /**
     * Construct the instance of driver.
     */
    public Run(String serverName, String[] args) throws Exception
    {
        int argc;

        // Parse the arguments as is appropriate

        m_serverName = serverName;
        // m_started stays false until go() returns; both exit paths use it to choose between
        // stopping the server and exiting at once.
        m_started = false;

        // We set our internal default Logger console based since
        // that appears to be the newly expectd behavior of th
        // updated server

        Logger.setDefaultLogger(new FileLogger("-"));

        // Determine what config file they want to load

        CommandLine commandLine = new CommandLine(false);
        // Options must be registered before parse; user and group are string options, gui a flag.
        commandLine.addStringOption(Run.OPT_USER);
        commandLine.addStringOption(Run.OPT_GROUP);
        commandLine.addFlagOption(Run.OPT_GUI);

        try
        {
            // We presume the arguments are grossly in order
            // as the client expects and then try to parse
            // the string option

            argc = commandLine.parse(args);
        }
        catch (Failed exception)
        {
            System.err.println("invalid command line option: "
                + exception.getMessage());
            System.exit(1);

            // Make sure we don't continue when compilers
            // are not smart enough to figure this out

            argc = 0;
        }

        // argc is used as the index of the first argument left after the options, so exactly one
        // must remain: with four arguments and argc 3, args[3] is the configuration file name.
        if ((args.length - argc) != 1)
        {
            System.err.println("usage: Run [options] filename");
            System.exit(1);
        }

        // This is where we define where we start

        String base = Misc.getInstallRoot();

        // The file name is appended directly to the install root. The configuration must be loaded
        // before applyOptions, which overrides its user and group and, for gui, hands it the
        // frame.
        m_config = CoffeeServerConfigInfo.readFromFile(base + args[argc]);
        m_config.loadLibraries();

        // Pick off smid options from the command line an apply
        // those in spite of what is in the config file

        applyOptions(commandLine);

        // Determine the server that is in use based on our
        // configuration

        m_server = m_frame == null ? new CoffeeServer() : new GuiServer();
        // applyOptions must run before the server is chosen, because startGUI is what sets
        // m_frame; GuiServer is used only when the gui flag was given.
        m_server.loadConfig(m_config);

        // Once the processing is done if so specifed then
        // we will take on the permissions of a different
        // user (options can override this as well)

        m_config.changeIdentity();
    }

    /**
     * Start the server by invoking startup and returning.
     */
    public void go()
    {
        // m_started becomes true only once startup returns without throwing.
        m_server.startup();
        m_started = true;
    }

    /**
     * Clear handler simply clears the contents of the document
     * that represents the log information
     */
    private class ClearLogHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            m_guiLogger.clear();
        }
    }

    /**
     * Simple internal class to handle the exit button and start
     * shutting down the server.  The shutdown is deferred to
     * the event queue by way of invokeLater.
     */
    private class ShutdownHandler implements ActionListener, Runnable
    {
        public synchronized void run()
        {
            // Runs on the event thread via invokeLater. Before go() has completed there is no
            // started server to stop, so the process exits straight away.
            if (m_started)
                m_server.shutdownAndExit();
            else
                System.exit(0);
        }

        public synchronized void actionPerformed(ActionEvent event)
        {
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Simple internal class to intercept the close of a window 
     * and start shutting down the server.  The shutdown is
     * deferred to the event queue by way of invokeLater.
     */
    private static class WindowHandler extends WindowAdapter implements Runnable
    {
        // The owning object

        final private Run owner;

        /**
         * Construct associated with the run object (if no, then
         * this code cannot compile since a static class cannot
         * access a non "this" static context)
         */
        private WindowHandler(Run owner)
        {
            this.owner = owner;
        }

        public synchronized void run()
        {
            // Same decision as ShutdownHandler; the owner reference is needed because this nested
            // class is static.
            if (owner.m_started)
                owner.m_server.shutdownAndExit();
            else
                System.exit(0);
        }

        public synchronized void windowClosing(WindowEvent event)
        {
            // Closing the window takes the same deferred path as the Exit button.
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Intitialize the gui that is associated with the run method
     * and present it.
     */
    private void startGUI() throws LoggingException
    {
        // For now, set this to be trus since we already
        // determined that the command line said go gui

        s_isGuiBased = true;

        // Create the main frame that will reference the
        // application for the framework

        m_frame = new JFrame(getServerName());
        // s_isGuiBased is set before this, so any later failure is reported by extended_main in a
        // dialog rather than on the console.
        m_frame.addWindowListener(new WindowHandler(this));

        // Setup the client to be a gui based application

        m_config.setGuiBased(true);
        // The configuration learns about the gui before the constructor creates the server from
        // it.
        m_config.setParentFrame(m_frame);

        // Setup the interface to contain the containing
        // a single canvas that holds the log message

        JTextArea area = new JTextArea(20, 40);
        area.setEditable(false);

        // Connect the logging for this into the new location
        // allowing us to both the file based mechanism and
        // a specialized GUI based version

        m_guiLogger = new DocumentLogger(area.getDocument());
        // Log output from here on goes to the text area that the Clear button empties.
        Logger.setDefaultLogger(m_guiLogger);

        // Check if the current logger is one to a terminal
        // device (console) and that we need to chage that
        // logger to the new instance

        if (Logger.isToConsole())
        {
            // Now, since we know this is not null we can
            // replace the old instance with a new one

            LoggerInterface oldLogger = Logger.s();

            // Change the singleton (since it will not be used
            // from this point forward, we just keep the old
            // instance to be freed

            Logger.initSingleton(m_guiLogger);

            // Now we close the old logger manually since
            // we are not going to do so late in main

            oldLogger.close();
        }

        // Now allocate the button panel with two buttons.  The first
        // button is a simple action handler and the other is the
        // exit button (and that is a shutdown handler)

        JPanel buttons = new JPanel();
        // Two rows, one column, 5 pixel gaps: Clear above Exit.
        buttons.setLayout(new GridLayout(2, 1, 5, 5));

        // Add the clear button definition and the event handling
        // mechanism

        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ClearLogHandler());
        buttons.add(clearButton);

        // Add the exit button and associated handler

        JButton exitButton = new JButton("Exit");
        exitButton.addActionListener(new ShutdownHandler());
        buttons.add(exitButton);

        //  Construct the additional containers that describe the 
        // display we see

        JPanel panel = new JPanel();
        // The default FlowLayout of this panel keeps the buttons at preferred size instead of
        // stretching to the height of the EAST region.
        panel.add(buttons);

        // Construct the home panel for all of the 
        // configuration

        m_frame.getContentPane().setLayout(new BorderLayout());
        m_frame.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        m_frame.getContentPane().add(panel, BorderLayout.EAST);

        // Pack and show the display of the application

        m_frame.pack();

        Dimension frameSize = m_frame.getSize();
        Dimension screenSize = m_frame.getToolkit().getScreenSize();

        // Places the frame a sixth of the free space from the top-left corner: screen 1200 by 900
        // and frame 600 by 300 give (100, 100).
        m_frame.setLocation(
            (screenSize.width - frameSize.width) / 6,
            (screenSize.height - frameSize.height) / 6);
        m_frame.show();
    }
    /**
     * Apply the options that were specified on the command line
     * to the configuration information loaded from the ocnfig file.
     * Any options on the command line take precedence.
     */
    private void applyOptions(CommandLine commandLine) throws LoggingException
    {
        // A null default marks an absent option, keeping the configuration file value.
        String userName = commandLine.getString(OPT_USER, null);
        if (userName != null)
            m_config.setUserName(userName);

        String groupName = commandLine.getString(OPT_GROUP, null);
        if (groupName != null)
            m_config.setGroupName(groupName);

        // startGUI runs here, inside the constructor, so the frame exists before the server type
        // is chosen.
        if (commandLine.getFlag(OPT_GUI, false))
            startGUI();
    }

    /**
     * Build the error message into a nice display formated message 
     * that we can deliver to the user in either console or gui based
     * mode as is appropriate.
     */
    private static String[] buildErrorMessage(String problem)
    {
        SuperVector message = new SuperVector();

        message.addElement("Server terminated with fatal error:\n");
        message.addElement(" \n");

        // Wrap the problem line to some reasonable
        // width so it looks nice

        String[] lines = Misc.wrapString(problem, 75, 2, 2);
        // Each wrapped line ends in a newline; the " \n" entries give blank spacing before and
        // after the problem text.
        for (int index = 0; index < lines.length; index++)
            message.addElement(lines[index] + "\n");

        message.addElement(" \n");

        // Finaly do the last wrap around the entire 
        // message to shift out the multi line formatting

        return (Misc.wrapStrings(message.getStrings(), 75, 0, 0));
    }

    /**
     * Simple main method to extend the default behavior of a
     * main invocation of the server.
     */
    public static void main(String[] args)
    {
        // A null server name means the frame title comes from the configuration.
        extended_main(null, args);
    }

    /**
     * Allows a custom configuration to be loaded by this program and to
     * override the default server name as loaded from the configuration
     * file.
     */
    public static void extended_main(String serverName, String[] args)
    {
        // Set to be false by default (but setting done here to avoid
        // coding errors)

        s_isGuiBased = false;

        // Try the server start and on any failure present
        // a dialog box to indicate failure and then exit

        try
        {
            // Everything from argument parsing to startup runs inside this try, so any exception
            // becomes the fatal message below.
            new Run(serverName, args).go();
        }
        catch (Exception exception)
        {
            String[] message = null;

            message = buildErrorMessage(exception.getMessage());

            // s_isGuiBased is true only if startGUI ran before the failure, so earlier failures go
            // to standard output even with the gui flag.
            if (s_isGuiBased == false)
                for (int index = 0; index < message.length; index++)
                    System.out.println(message[index]);
            else
                JOptionPane.showMessageDialog(
                    null,
                    message,
                    "Server Failure",
                    JOptionPane.ERROR_MESSAGE);

            // Duplicate the message back to the log we did not have
            // some error before we log the message

            for (int index = 0; index < message.length; index++)
                Logger.s().logSilently(MessagePriority.LOG_ERROR, message[index]);
            // showMessageDialog is modal, so in gui mode the exit comes only after the user
            // dismisses it; the message is logged either way.
            System.exit(1);
        }
    }

    /**
     * Return the name of the specific server that is to be 
     * displayed in the top level frame as a title.
     */
    private String getServerName()
    {
        // Initialize the name to be the default name
        // and then refine that if necessary

        String name = m_serverName;
        // An explicit name from extended_main takes precedence over the configuration; a missing
        // configured name gives an empty title.
        if (name != null)
            return (name);

        // Determine the name based on the configuration information
        // that is currently loaded

        name = m_config.getServerName();
        if (name == null)
            name = "";
        return (name);
    }
}
