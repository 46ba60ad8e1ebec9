/*
 * Swing panel that edits the Unix user and group the server switches to on startup, read and
 * written through a ServerConnection. A checkbox turns the switch on, and two text fields hold the
 * user and group IDs. All three controls report changes to the ModifiedEventHelper given to the
 * constructor. loadFromServer fills the controls, and sendToServer writes them back and saves the
 * configuration.
 */
package org.lantelin.apps.clnews.configure;

import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.GapFlowLayout;
import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;

//---------------------------------------------------------------------------

public class ServerUnixDetailPanel extends JPanel implements ControlPanelInterface {
    private JCheckBox m_setuidButton;
    private BasicFieldPanel m_fields;

    public ServerUnixDetailPanel(ModifiedEventHelper listener)
    {
	initDisplay(listener);
    }

    private void initDisplay(ModifiedEventHelper listener)
    {
	m_setuidButton = new JCheckBox("Change Identity On Startup");
	m_setuidButton.addActionListener(listener);
	m_setuidButton.setMnemonic('C');

	m_fields = new BasicFieldPanel();
	m_fields.addField(USER_NAME, "Unix User ID: ", "", 20);
	m_fields.addField(GROUP_NAME, "Unix Group ID: ", "", 20);
	m_fields.addDocumentListener(listener);

	setBorder(Constants.PANEL_BORDER);
	setLayout(new GapFlowLayout(5, true));
	add(m_setuidButton);
	add(m_fields);
    }


    //-----------------------------------------------------------------------
    // Public Interface Methods
    //-----------------------------------------------------------------------

    public void loadFromServer(ServerConnection connection) throws IOException
    {
	String[] ids = connection.getUnixIdentity();
	// An empty user ID means no identity change, so the checkbox is ticked only when a user ID is
	// set.
	m_setuidButton.setSelected(ids[0].length() > 0);
	m_fields.setFieldValue(USER_NAME, ids[0]);
	m_fields.setFieldValue(GROUP_NAME, ids[1]);
    }

    public void sendToServer(ServerConnection connection) throws IOException
    {
	String uid = m_fields.getFieldValue(USER_NAME);
	String gid = m_fields.getFieldValue(GROUP_NAME);
	// Both IDs must be non-empty. With the box ticked, user "news" and a blank group still count
	// as invalid.
	boolean valid = (uid.length() > 0 && gid.length() > 0);

	if (valid && m_setuidButton.isSelected()) {
	    connection.setUnixIdentity(uid, gid);
	}
	else {
	    // Settings that are switched off or incomplete are sent as two empty strings, and the
	    // panel is cleared to match, so the next load shows the box unchecked.
	    connection.setUnixIdentity("", "");
	    m_setuidButton.setSelected(false);
	    m_fields.setFieldValue(USER_NAME, "");
	    m_fields.setFieldValue(GROUP_NAME, "");
	}
	connection.saveConfig();
    }


    //-----------------------------------------------------------------------
    //  constants
    //-----------------------------------------------------------------------

    public static final int USER_NAME = 0;
    /**
     * These are field indices into m_fields. loadFromServer reads the identity array in the same
     * order, with the user at 0 and the group at 1.
     */
    public static final int GROUP_NAME = 1;
}
