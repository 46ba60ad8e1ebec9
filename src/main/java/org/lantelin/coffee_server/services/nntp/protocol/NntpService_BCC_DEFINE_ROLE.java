/*
 * Parses a role definition. The role name is the rest of the command line, and it is followed by
 * attribute lines up to the multi-line terminator, each starting with GROUP, ROLE or ADMIN. Once
 * the block is read, the code requires a name, an ADMIN value and at least one GROUP, checks that
 * the session's user may define the role, and only then hands everything to the session's role
 * store. Every path returns true.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.utility.SuperVector;

public class NntpService_BCC_DEFINE_ROLE extends NntpCommand {
    private static final String CMD_GROUP = "group"; //$NON-NLS-1$
    private static final String CMD_ROLE = "role"; //$NON-NLS-1$
    private static final String CMD_ADMIN = "admin"; //$NON-NLS-1$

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

        // attributes
        String isAdmin = ""; //$NON-NLS-1$
        // Collects one entry per ROLE line; ROLE lines are optional, so this may stay empty.
        SuperVector roles = new SuperVector();
        // groups and args are filled in step, one entry each per GROUP line, so index i of args
        // always belongs to index i of groups.
        SuperVector groups = new SuperVector();
        SuperVector args = new SuperVector();

        // get attributes
        while (true) {
            // get next line
            reader.readNewLine();

            // check for termination
            if (reader.getEntireLine().equals(NntpReader.MULTI_LINE_TERM))
                break;

            String subCommand = reader.getNextCommand();

            // For a line such as "GROUP comp.lang read post", groups gets "comp.lang" and args
            // gets "read post"; the token must be taken before the remainder, or the remainder
            // would include it.
            if (subCommand.equals(CMD_GROUP)) {
                groups.addElement(reader.getNextCommand());
                args.addElement(reader.getRemainderOfLine());
            } else if (subCommand.equals(CMD_ROLE))
                roles.addElement(reader.getNextArgument());
            else if (subCommand.equals(CMD_ADMIN))
                isAdmin = reader.getRemainderOfLine();
            else {
                // Skips the rest of the block before replying, so leftover attribute lines are not
                // read as new commands.
                reader.readMultipleLines();
                writer.writeResponse(BCC_INVALID_COMMAND, "invalid command: " + subCommand);
                return true;
            }
        }

        // check for syntax errors
        if (roleName.length() == 0) {
            // Validation runs only after the terminator is reached, so a rejected definition
            // leaves no unread lines behind.
            writer.writeResponse(BCC_INVALID_COMMAND, "name required");
            return true;
        }
        // Any non-empty ADMIN text passes this check; its meaning is left to defineRole.
        if (isAdmin.length() == 0) {
            writer.writeResponse(BCC_INVALID_COMMAND, "ADMIN required");
            return true;
        }
        if (groups.size() == 0) {
            writer.writeResponse(BCC_INVALID_COMMAND, "GROUP required");
            return true;
        }

        // user must be allowed to define the role
        if (!session.getUser().canDefineRole(roleName)) {
            // Permission is checked after syntax, so a malformed block gets BCC_INVALID_COMMAND
            // even from a user who may not define roles.
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // define the role
        session.getRoles().defineRole(roleName, isAdmin, roles.getStrings(), groups.getStrings(), args.getStrings());

        writer.writeResponse(BCC_OK, "operation successful");
        return true;
    }
}
