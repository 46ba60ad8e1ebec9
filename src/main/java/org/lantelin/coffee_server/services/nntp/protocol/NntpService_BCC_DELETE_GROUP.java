package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;

/**
 * This command deletes a group. An unknown group gets 481 before any permission check is made.
 */
public class NntpService_BCC_DELETE_GROUP extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get news group name
        String groupName = reader.getNextCommand();

        // try to find the group
        NewsGroup newsGroup = session.getNewsGroups().findNewsGroup(groupName);

        // check that group is defined
        if (newsGroup == null) {
            writer.writeResponse(BCC_COMMAND_FAILED, "unknown group " + groupName);
            return true;
        }

        // user must be allowed to remove the group
        User user = session.getUser();
        // Permission is checked against the group object, while the removal below is keyed by
        // name.
        if (!user.canRemoveNewsGroup(newsGroup)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // remove the group
        session.getNewsGroups().removeNewsGroup(user, groupName);

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
