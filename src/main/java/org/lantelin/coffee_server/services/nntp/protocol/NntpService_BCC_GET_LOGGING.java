/*
 * Reports the server's logging target: the text "file " or "syslog " followed by the configured
 * log parameter, read from the server config while the factory read lock is held.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_GET_LOGGING extends AbstractConfigCommand {
    /**
     * Execute the config command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    protected boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // The lock is taken before any config read, and the finally block releases it even if
        // writing the response throws IOException.
        session.getFactory().acquireReadLock();
        try {
            CoffeeServerConfigInfo config = session.getRequest().getServer().getConfig();
            // Each literal carries its own trailing space, so no separator is appended before the
            // parameter.
            String type = config.getLogToFile() ? "file " : "syslog "; //$NON-NLS-1$ //$NON-NLS-2$
            String param = config.getLogParam();
            writer.writeResponse(BCC_OK, type + param);
        } finally {
            session.getFactory().releaseReadLock();
        }
        return true;
    }

}
