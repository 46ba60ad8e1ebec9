/*
 * Panel with six labeled fields for the server's address, ports and limits, keyed by the public
 * constants. loadFromServer fills them from a ServerConnection, and sendToServer writes them back
 * and then saves the configuration.
 */
package org.lantelin.apps.clnews.configure;

import java.io.IOException;

import javax.swing.JPanel;

import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.BasicIntegerDocument;
import org.lantelin.awt.GapFlowLayout;
import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;

public class ServerGeneralDetailPanel extends JPanel implements ControlPanelInterface {
    private BasicFieldPanel m_fields;

    /**
     * Field ids in the BasicFieldPanel, used by every get and set call below; they are also the
     * order in which the fields are added.
     */
    public static final int HOST_NAME = 0;
    public static final int PRIMARY_PORT = 1;
    public static final int ALTERNATE_PORT = 2;
    public static final int MAX_MESSAGE_SIZE = 3;
    public static final int MAX_MESSAGE_DAYS = 4;
    public static final int MAX_CONNECTIONS = 5;

    public ServerGeneralDetailPanel(ModifiedEventHelper ml) {
        initDisplay(ml);
    }

    private void initDisplay(ModifiedEventHelper ml) {
        setLayout(new GapFlowLayout(6, true));
        setBorder(Constants.PANEL_BORDER);

        m_fields = new BasicFieldPanel();
        m_fields.addField(HOST_NAME, "Host/IP Address: ", "", 20);
        m_fields.addField(PRIMARY_PORT, "Preferred Port: ", "", 8);
        m_fields.addField(ALTERNATE_PORT, "Alternate Port: ", "", 8);
        m_fields.addField(MAX_MESSAGE_SIZE, "Max Message Size (kb): ", "", 8);
        m_fields.addField(MAX_MESSAGE_DAYS, "Max Message Age (days): ", "", 8);
        m_fields.addField(MAX_CONNECTIONS, "Max Connections: ", "", 8);

        // The five numeric fields get a BasicIntegerDocument, and the host name keeps its default
        // document.
        m_fields.getField(PRIMARY_PORT).setDocument(new BasicIntegerDocument(false));
        m_fields.getField(ALTERNATE_PORT).setDocument(new BasicIntegerDocument(false));
        m_fields.getField(MAX_MESSAGE_SIZE).setDocument(new BasicIntegerDocument(false));
        m_fields.getField(MAX_MESSAGE_DAYS).setDocument(new BasicIntegerDocument(false));
        m_fields.getField(MAX_CONNECTIONS).setDocument(new BasicIntegerDocument(false));

        // Runs after the setDocument calls above, because a Swing document listener belongs to the
        // document it was added to and would not move to a replacement.
        m_fields.addDocumentListener(ml);
        m_fields.setMnemonic(HOST_NAME, 'H');
        m_fields.setMnemonic(PRIMARY_PORT, 'P');
        m_fields.setMnemonic(ALTERNATE_PORT, 'A');
        m_fields.setMnemonic(MAX_MESSAGE_SIZE, 'M');
        m_fields.setMnemonic(MAX_MESSAGE_DAYS, 'D');
        m_fields.setMnemonic(MAX_CONNECTIONS, 'C');

        add(m_fields);
    }

    /**
     * Host and both ports come together from one AddressInfo, and the three limits come from
     * separate getters.
     */
    public void loadFromServer(ServerConnection connection) throws IOException {
        ServerConnection.AddressInfo addr = connection.getAddressInfo();
        m_fields.setFieldValue(HOST_NAME, addr.getAddress());
        m_fields.setIntFieldValue(PRIMARY_PORT, addr.getPrimaryPort());
        m_fields.setIntFieldValue(ALTERNATE_PORT, addr.getAlternatePort());
        m_fields.setIntFieldValue(MAX_MESSAGE_SIZE, connection.getMaxMessageSize());
        m_fields.setIntFieldValue(MAX_MESSAGE_DAYS, connection.getMaxMessageDays());
        m_fields.setIntFieldValue(MAX_CONNECTIONS, connection.getMaxConnections());
    }

    /**
     * Host and ports are sent as one AddressInfo, then the three limits, and saveConfig runs last
     * so the saved configuration holds all six values.
     */
    public void sendToServer(ServerConnection connection) throws IOException {
        connection.setAddressInfo(new ServerConnection.AddressInfo(
                m_fields.getFieldValue(HOST_NAME),
                m_fields.getIntFieldValue(PRIMARY_PORT),
                m_fields.getIntFieldValue(ALTERNATE_PORT)));
        connection.setMaxMessageSize(m_fields.getIntFieldValue(MAX_MESSAGE_SIZE));
        connection.setMaxMessageDays(m_fields.getIntFieldValue(MAX_MESSAGE_DAYS));
        connection.setMaxConnections(m_fields.getIntFieldValue(MAX_CONNECTIONS));
        connection.saveConfig();
    }
}
