/*
 * Swing panel that edits where the server writes its log and how much detail it logs, reading and
 * writing these settings over a ServerConnection. Three grouped radio buttons choose the
 * destination: console, file or syslog. A text field holds the file name and another holds the
 * syslog host, and a combo box picks the level. loadFromServer fills the controls from the
 * connection, and sendToServer writes the choice back and then calls saveConfig. Every control
 * reports its changes to the ModifiedEventHelper passed to the constructor.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.Container;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.lantelin.awt.AutoSelectAll;
import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.Gap;
import org.lantelin.awt.GapFlowLayout;
import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;
import org.lantelin.utility.Misc;

public class ServerLoggingDetailPanel extends JPanel implements ControlPanelInterface {
    private JRadioButton m_logToConsole;
    private JRadioButton m_logToFile;
    private JRadioButton m_logToSyslog;
    private JTextField m_filename;
    private JTextField m_hostname;
    /**
     * Its items are LOG_LEVEL_DESCRIPTIONS, and the selected index is also the index into
     * LOG_LEVEL_CODES, the values the server actually receives.
     */
    private JComboBox m_logLevel;


    //-----------------------------------------------------------------------

    public ServerLoggingDetailPanel(ModifiedEventHelper listener) {
        initDisplay(listener);
    }


    //-----------------------------------------------------------------------
    //  private methods
    //-----------------------------------------------------------------------

    private void initDisplay(ModifiedEventHelper listener)
    {
	m_logToConsole = new JRadioButton("Log To Java Console");
	m_logToFile = new JRadioButton("Log To File");
	m_logToSyslog = new JRadioButton("Log To Unix Syslog Server");

	// The radio buttons, the combo box and both text fields all report to this one listener, so
	// any change anywhere in the panel reaches it.
	m_logToConsole.addActionListener(listener);
	m_logToFile.addActionListener(listener);
	m_logToSyslog.addActionListener(listener);

	m_logToConsole.setMnemonic('C');
	m_logToFile.setMnemonic('F');
	m_logToSyslog.setMnemonic('S');

	// Grouping makes the three choices exclusive. Until one is selected, or loadFromServer runs,
	// none is selected, and sendToServer treats that case as console.
	ButtonGroup bg = new ButtonGroup();
	bg.add(m_logToConsole);
	bg.add(m_logToFile);
	bg.add(m_logToSyslog);

	m_logLevel = new JComboBox(LOG_LEVEL_DESCRIPTIONS);
	m_logLevel.setEditable(false);
	m_logLevel.addActionListener(listener);


	setBorder(Constants.PANEL_BORDER);
	setLayout(new GapFlowLayout(10, true));

	{
	    // Logging group
	    Container logGroup = new JPanel();
	    logGroup.setLayout(new GapFlowLayout(5, true));

	    logGroup.add(m_logToConsole);

	    logGroup.add(m_logToFile);
	    {
		// File Name
		BasicFieldPanel fnamePanel = new BasicFieldPanel();
		fnamePanel.addField(0, "File Name: ", "", 20);
		m_filename = fnamePanel.getField(0);
		m_filename.addFocusListener(AutoSelectAll.s());
		fnamePanel.addDocumentListener(listener);
		logGroup.add(fnamePanel);
	    }

	    logGroup.add(m_logToSyslog);
	    {
		// Syslog host name
		BasicFieldPanel unixPanel = new BasicFieldPanel();
		unixPanel.addField(0, "Host Name: ", "", 20);
		m_hostname = unixPanel.getField(0);
		m_hostname.addFocusListener(AutoSelectAll.s());
		// The host field gets its character-filtering document before the panel's document
		// listener is added, because a DocumentListener hears only the Document it is registered
		// on.
		m_hostname.setDocument(new RejectChars(RejectChars.HOST_CHARS));
		unixPanel.addDocumentListener(listener);

		logGroup.add(unixPanel);
	    }

	    add(logGroup);
	}

	{
	    JPanel levelGroup = new JPanel();
	    levelGroup.setBorder(new TitledBorder("Level Of Detail"));
	    levelGroup.add(m_logLevel);

	    add(new Gap());
	    add(levelGroup);
	    add(new Gap());
	}
    }


    //-----------------------------------------------------------------------
    //  Interface Methods
    //-----------------------------------------------------------------------

    public void loadFromServer(ServerConnection connection) throws IOException
    {
	String[] filename = new String[1];
	// getLogging fills filename[0] with the file name, or the syslog host when it returns
	// LOG_TO_SYSLOG; the return value selects the destination.
	int loggingType = connection.getLogging(filename);

	// For syslog the returned name is a host and goes in the host field; the file field is
	// cleared so only one destination shows.
	if (loggingType == ServerConnection.LOG_TO_SYSLOG) {
	    m_logToSyslog.setSelected(true);
	    m_filename.setText("");
	    m_hostname.setText(filename[0]);
	}
	else if (loggingType == ServerConnection.LOG_TO_FILE
	    && ! filename[0].equals("-"))
	{
	    m_logToFile.setSelected(true);
	    m_filename.setText(filename[0]);
	    m_hostname.setText("");
	}
	else {
	    // This branch is reached for file logging to "-", which is the marker sendToServer writes
	    // for console. It is also reached for any type other than syslog or file.
	    m_logToConsole.setSelected(true);
	    m_filename.setText("");
	    m_hostname.setText("");
	}
	// A level code that the array does not contain falls back to DEFAULT_LOG_LEVEL, which is
	// supplied as the lookup's third argument.
	int index = logLevelCodeToIndex(connection.getLogLevel());
	m_logLevel.setSelectedIndex(index);
    }

    public void sendToServer(ServerConnection connection) throws IOException
    {
	// Only the field for the chosen destination is sent. The other field is cleared so the panel
	// matches what the server now holds.
	if (m_logToSyslog.isSelected()) {
	    connection.setLogging(ServerConnection.LOG_TO_SYSLOG, m_hostname.getText());
	    m_filename.setText("");
	}
	else if (m_logToFile.isSelected()) {
	    connection.setLogging(ServerConnection.LOG_TO_FILE, m_filename.getText());
	    m_hostname.setText("");
	}
	else {
	    // This also covers the case where no button is selected, and it selects console so the
	    // display agrees with what is sent.
	    m_logToConsole.setSelected(true);
	    // Console logging is sent as file logging with the file name "-", which loadFromServer
	    // reads back as console.
	    connection.setLogging(ServerConnection.LOG_TO_FILE, "-");
	    m_filename.setText("");
	    m_hostname.setText("");
	}

	// The combo index picks the code, so index 2 sends "quiet"; this relies on both arrays keeping
	// the same order. saveConfig runs after the level is set, so the destination and the level are
	// saved together.
	connection.setLogLevel(LOG_LEVEL_CODES[m_logLevel.getSelectedIndex()]);
	connection.saveConfig();
    }


    //-----------------------------------------------------------------------
    //  private methods
    //-----------------------------------------------------------------------

    private int logLevelCodeToIndex(String logLevelCode)
    {
	// Does a lookup of the code in LOG_LEVEL_CODES; for example, "normal" gives 1.
	return Misc.findStringInArray(
	    logLevelCode, LOG_LEVEL_CODES, DEFAULT_LOG_LEVEL);
    }


    //-----------------------------------------------------------------------
    //  constants
    //-----------------------------------------------------------------------
    // These constants are used to convert between the index of the combo box
    // and the codes that the server uses.
    // These string arrays have to be kept in synch.

    private static final String[] LOG_LEVEL_DESCRIPTIONS =
    {
	"Verbose: Maximum amount of information.",
	"Normal: Notices, warnings and errors.",
	"Quiet: Only warnings and errors.",
    };
    private static final String[] LOG_LEVEL_CODES =
    {
	"verbose",
	"normal",
	"quiet",
    };

    /**
     * This is an index into LOG_LEVEL_CODES, not a level code itself.
     */
    private static final int DEFAULT_LOG_LEVEL = 1;  // "normal"
}
