package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * Access is checked twice, first for listing roles at all and then for this particular role,
 * before the definition is looked up.
 */
public class NntpService_BCC_LIST_ROLE extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // check access
        if (!session.getUser().canListRoles()) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // get role
        String role = reader.getRemainderOfLine();

        // check access
        if (!session.getUser().canListRole(role)) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return true;
        }

        // try to find the role
        String[] definition = session.getRoles().getRoleDefinition(role);
        // A null definition means the role is unknown. The 481 reply is sent only after both
        // permission checks pass.
        if (definition == null) {
            writer.writeResponse(BCC_COMMAND_FAILED, "unknown role: " + role);
            return true;
        }

        // write the definition
        writer.writeResponse(BCC_MORE_FOLLOWS, "role definition follows");
        writer.writeText(definition);
        // The definition lines are written as they are, and the terminator ends the multi-line
        // reply.
        writer.writeEndOfText();

        return true;
    }
}
