package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * This reports the configured log level under the factory's read lock.
 */
public class NntpService_BCC_GET_LOG_LEVEL extends AbstractConfigCommand {
    /**
     * Execute the config command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    protected boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // The lock is released in the finally block even when writing the reply fails.
        session.getFactory().acquireReadLock();
        try {
            writer.writeResponse(BCC_OK, session.getRequest().getServer().getConfig().getLogLevel());
        } finally {
            session.getFactory().releaseReadLock();
        }
        return true;
    }

}
