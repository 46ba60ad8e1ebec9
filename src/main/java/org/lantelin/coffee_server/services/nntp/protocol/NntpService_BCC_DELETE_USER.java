package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * This command deletes the user named by the rest of the line. An empty name is passed through to
 * the permission check as it is.
 */
public class NntpService_BCC_DELETE_USER extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get user name
        String userName = reader.getRemainderOfLine();

        // user must be allowed to delete the user
        if (!session.getUser().canDeleteUser(userName)) {
            // A refused request leaves the users unchanged and keeps the connection open.
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // delete the user
        session.getUsers().deleteUser(userName);

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
