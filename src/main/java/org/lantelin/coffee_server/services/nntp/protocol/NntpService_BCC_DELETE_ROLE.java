package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * This command deletes the role named by the rest of the line. Only the permission check decides
 * whether it goes ahead.
 */
public class NntpService_BCC_DELETE_ROLE extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get role name
        String roleName = reader.getRemainderOfLine();

        // user must be allowed to delete the role
        if (!session.getUser().canDeleteRole(roleName)) {
            // A refused request leaves the roles unchanged and keeps the connection open.
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // delete the role
        session.getRoles().deleteRole(roleName);

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
