/*
 * Replies with the configured user name and group name separated by a space, or with empty text
 * when no user name is configured. The config is read while the factory read lock is held.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_GET_UNIX_IDENTITY extends AbstractConfigCommand {
    /**
     * Execute the config command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    protected boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        session.getFactory().acquireReadLock();
        try {
            CoffeeServerConfigInfo config = session.getRequest().getServer().getConfig();
            String userName = config.getUserName();
            // Only the user name decides the case: with a null user name the reply is empty even
            // if a group name is set, and otherwise the group name is sent as it stands.
            if (userName == null)
                writer.writeResponse(BCC_OK, ""); //$NON-NLS-1$
            else
                writer.writeResponse(BCC_OK, userName + " " + config.getGroupName()); //$NON-NLS-1$
        } finally {
            // Runs even if writing the response fails, so the read lock is always given back.
            session.getFactory().releaseReadLock();
        }
        return true;
    }
}
