package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * This command sets another user's password. The user name is the first token on the line, and the
 * rest of the line is taken as the new password.
 */
public class NntpService_BCC_CHANGE_USER_PASSWORD extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get user name
        String userName = reader.getNextCommand(false);

        // The permission check runs on the name alone, before the password is read off the line.
        if (!session.getUser().canChangeUserPassword(userName)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // get password
        String password = reader.getRemainderOfLine();

        // change it
        session.getUsers().setUserPassword(userName, password);
        // A successful reply is written once setUserPassword returns without throwing.
        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
