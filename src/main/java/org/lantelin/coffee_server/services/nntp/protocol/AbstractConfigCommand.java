/*
 * Guards configuration commands. A subclass supplies executeCommandImpl, and executeCommand runs
 * it only for an authenticated session whose user passes canShutdown. Otherwise it answers with an
 * error code and returns true, so the caller counts the command as handled.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public abstract class AbstractConfigCommand extends NntpCommand {

    protected abstract boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException;

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException {

        // Authentication is checked first, so an anonymous client is told to log in (480) rather
        // than refused outright (502).
        if (!session.isAuthenticated()) {
            writer.writeResponse(480, "authentication required");
            return (true);
        }

        if (!session.getUser().canShutdown()) {
            writer.writeResponse(BCC_PERMISSION_DENIED, "permission denied");
            return (true);
        }

        return (executeCommandImpl(session, reader, writer));
    }
}
