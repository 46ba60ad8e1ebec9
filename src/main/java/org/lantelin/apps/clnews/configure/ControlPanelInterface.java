/*
 * Lets a panel load its values from a server connection and send them back; both calls can throw
 * IOException.
 */
package org.lantelin.apps.clnews.configure;

import java.io.IOException;

import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;

interface ControlPanelInterface
{
	void loadFromServer(ServerConnection server) throws IOException;
	void sendToServer(ServerConnection server) throws IOException;
}
