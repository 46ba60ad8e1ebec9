/*
 * Answers a configuration query with the integer value of one named property, falling back to a
 * fixed default when the property is absent. Access checks come from AbstractConfigCommand.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.hdl.Token;

public abstract class AbstractPropertyGetter extends AbstractConfigCommand {
    private String m_propertyName;

    private int m_defaultValue;

    protected AbstractPropertyGetter(String propertyName, int defaultValue) {
        m_propertyName = propertyName;
        m_defaultValue = defaultValue;
    }

    protected boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException {

        // The read lock on the factory keeps this lookup from overlapping a setter, which takes
        // the write lock on the same factory. The finally block releases it even when writing the
        // reply throws.
        session.getFactory().acquireReadLock();

        try {
            Token t = session.getRequest().getServiceManager().getConfiguration().getProperty(m_propertyName);
            // Example: with a default of 10 and no such property, the reply is 280 with the text
            // 10.
            writer.writeResponse(BCC_OK, String.valueOf(t == null ? m_defaultValue : t.intValue()));
        } finally {
            session.getFactory().releaseReadLock();
        }

        return (true);
    }
}
