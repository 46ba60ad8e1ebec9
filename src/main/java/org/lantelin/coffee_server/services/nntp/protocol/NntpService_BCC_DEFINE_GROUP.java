package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

/**
 * This command creates or updates a group. It reads DESCRIPTION and EMAIL lines until the
 * multi-line terminator.
 */
public class NntpService_BCC_DEFINE_GROUP extends NntpCommand {
    private static final String CMD_DESCRIPTION = "description";
    private static final String CMD_EMAIL = "email";

    /**
     * Check that a user is allowed to create news group
     * @param user the user.
     * @param groupName the group name
     * @param isNewGroup true if this is a new group, and false if it is changing an existing one
     * @return allowed
     */
    static public boolean canCreateNewsGroup(NntpSession session, User user, String groupName, boolean isNewGroup) throws CoffeeServiceException {
        if (!user.canCreateNewsGroup(groupName)) {
            Logger.s().logSilently(MessagePriority.LOG_ERROR, "user {0} not authoized to create news groups", new Object[] { user.getUsername() }); //$NON-NLS-1$
            return false;
        }
        return true;
    }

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

        // attributes
        String emailAddress = ""; //$NON-NLS-1$
        // An attribute that is not sent stays as an empty string, so updating an existing group
        // overwrites that attribute with an empty value.
        String description = ""; //$NON-NLS-1$

        // get attributes
        while (true) {
            // get next line
            reader.readNewLine();

            // check for termination
            if (reader.getEntireLine().equals(NntpReader.MULTI_LINE_TERM))
                break;

            String subCommand = reader.getNextCommand();

            // If a key is sent more than once, the last value wins.
            if (subCommand.equals(CMD_DESCRIPTION))
                description = reader.getRemainderOfLine();
            else if (subCommand.equals(CMD_EMAIL))
                emailAddress = reader.getRemainderOfLine();
            else {
                // The rest of the block is read and discarded before replying, so the leftover
                // attribute lines are not handled as new commands.
                reader.readMultipleLines();
                writer.writeResponse(BCC_INVALID_COMMAND, "invalid command: " + subCommand);
                return true;
            }
        }

        // try to find the group
        NewsGroup newsGroup = session.getNewsGroups().findNewsGroup(groupName);

        // user must be allowed to create the group
        User user = session.getUser();
        // Permission is checked only after the whole block has been read, so the stream stays in
        // sync when a request is refused.
        if (!canCreateNewsGroup(session, user, groupName, newsGroup == null)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // update an existing group or create a new one
        if (newsGroup != null)
            newsGroup.changeAttributes(groupName, emailAddress, description);
        else
            session.getNewsGroups().createNewsGroup(user, groupName, emailAddress, description);

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
