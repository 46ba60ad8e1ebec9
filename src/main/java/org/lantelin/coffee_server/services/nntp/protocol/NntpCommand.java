/*
 * Base for NNTP command handlers. Each subclass implements executeCommand, and NntpService answers
 * a false result with a 501 invalid-command reply. Each handler also declares whether the session
 * must be authenticated before it runs, and the no-argument constructor makes that the default.
 * The constants are reply codes shared by the handlers.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public abstract class NntpCommand {
    private boolean m_authenticationRequired;

    public static final int BCC_OK = 280;

    public static final int BCC_PERMISSION_DENIED = 502;

    /**
     * Sent for bad arguments, such as an unparsable or out-of-range integer in a property setter.
     */
    public static final int BCC_INVALID_COMMAND = 580;

    public static final int BCC_COMMAND_FAILED = 481;

    public static final int BCC_MORE_FOLLOWS = 281;

    protected NntpCommand() {
        m_authenticationRequired = true;
    }

    protected NntpCommand(boolean authenticationRequired) {
        m_authenticationRequired = authenticationRequired;
    }

    public abstract boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException;

    public boolean isAuthenticationRequired() {
        return (m_authenticationRequired);
    }

    /**
     * Picks the reply for a refused action by session state. An authenticated user gets 502, and
     * anyone else gets 480, so the client knows that logging in may help.
     */
    protected void permissionDenied(NntpSession session, NntpWriter writer) throws IOException, CoffeeServiceException {
        if (session.isAuthenticated()) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
        } else {
            writer.writeResponse(480, "authentication required");
        }

    }
}
