/*
 * Replies with the service's port and alternate port, followed by the bound address when one is
 * configured, all space-separated. The values are read while the factory read lock is held.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_GET_PORTS extends AbstractConfigCommand {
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
            ServiceConfigInfo config = session.getRequest().getServiceManager().getConfiguration();
            StringBuffer strBuffer = new StringBuffer();
            // With port 119, alternate port 563 and no address the reply is "119 563"; a
            // configured address adds a third field.
            strBuffer.append(config.getPort());
            strBuffer.append(" "); //$NON-NLS-1$
            strBuffer.append(config.getAlternatePort());
            // The address is optional, so its separator is appended only together with it, which
            // avoids a trailing space.
            if (config.getAddress() != null) {
                strBuffer.append(" "); //$NON-NLS-1$
                strBuffer.append(config.getAddress());
            }

            writer.writeResponse(BCC_OK, strBuffer.toString());
        } finally {
            // Released in finally so that an IOException from writeResponse cannot leave the read
            // lock held.
            session.getFactory().releaseReadLock();
        }
        return true;
    }
}
