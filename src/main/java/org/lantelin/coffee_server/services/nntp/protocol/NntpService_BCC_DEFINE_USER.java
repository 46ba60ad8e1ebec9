package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.utility.SuperVector;

/**
 * This command defines a user from PASSWORD, EMAIL and ROLE lines in a block that ends with the
 * multi-line terminator.
 */
public class NntpService_BCC_DEFINE_USER extends NntpCommand {
    private static final String CMD_PASSWORD = "password"; //$NON-NLS-1$
    private static final String CMD_EMAIL = "email"; //$NON-NLS-1$
    private static final String CMD_ROLE = "role"; //$NON-NLS-1$

    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get user name
        String user_name = reader.getRemainderOfLine();

        // attributes
        String password = ""; //$NON-NLS-1$
        // The password and email default to empty strings when their lines are missing, and no
        // check rejects that.
        String email = ""; //$NON-NLS-1$
        SuperVector roles = new SuperVector();

        // get attributes
        while (true) {
            // get next line
            reader.readNewLine();

            // check for termination
            if (reader.getEntireLine().equals(NntpReader.MULTI_LINE_TERM))
                break;

            String subCommand = reader.getNextCommand();

            if (subCommand.equals(CMD_PASSWORD))
                password = reader.getRemainderOfLine();
            else if (subCommand.equals(CMD_EMAIL))
                email = reader.getRemainderOfLine();
            else if (subCommand.equals(CMD_ROLE))
                roles.addElement(reader.getRemainderOfLine());
            else {
                // The leftover block lines are drained so that the stream stays aligned after an
                // invalid subcommand.
                reader.readMultipleLines();
                writer.writeResponse(BCC_INVALID_COMMAND, "invalid command: " + subCommand);
                return true;
            }
        }

        // check for syntax errors
        if (user_name.length() == 0) {
            writer.writeResponse(BCC_INVALID_COMMAND, "name required");
            return true;
        }
        if (roles.size() == 0) {
            writer.writeResponse(BCC_INVALID_COMMAND, "ROLE required");
            return true;
        }

        // user must be allowed to define the user
        if (!session.getUser().canDefineUser(user_name)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // check access to roles
        String[] vRoles = roles.getStrings();
        // The caller must be allowed to define this user and also to grant every listed role.
        // Either failure returns the same 502 reply.
        if (!session.getUser().canUseRoles(vRoles)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // define the user
        session.getUsers().defineUser(user_name, password, email, vRoles);

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
