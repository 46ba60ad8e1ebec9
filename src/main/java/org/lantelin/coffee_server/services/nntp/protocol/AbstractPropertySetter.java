/*
 * Sets one named configuration property to an integer that the client sends after the command
 * word. Only values inside the inclusive range given at construction are accepted. Parsing and the
 * range check happen before any lock is taken. The configuration is then written under the
 * factory's write lock, and the success reply is sent after the lock is released. Every path
 * returns true, so bad input is answered here with 580 and not by the service loop.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.hdl.Token;

public abstract class AbstractPropertySetter extends AbstractConfigCommand {
    private int m_minValue;

    private int m_maxValue;

    private String m_propertyName;

    private String m_okResponse;

    protected AbstractPropertySetter(int minValue, int maxValue, String propertyName, String okResponse) {
        m_minValue = minValue;
        m_maxValue = maxValue;
        m_propertyName = propertyName;
        m_okResponse = okResponse;
    }

    protected boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException {

        try {
            int value;

            // The value should be on the same line as (and come after) the
            // command.

            value = Integer.parseInt(reader.getNextCommand());

            // Range check the value.

            if (value < m_minValue || value > m_maxValue) {
                // Example: with bounds 1 and 100, the values 0 and 101 end up here, while 1 and
                // 100 are stored.
                writer.writeResponse(BCC_INVALID_COMMAND, "invalid integer value");
                return (true);
            }

            session.getFactory().acquireWriteLock();

            try {
                session.getRequest().getServiceManager().getConfiguration().setProperty(m_propertyName, Token.intToken(value));
            } finally {
                session.getFactory().releaseWriteLock();
            }

            writer.writeResponse(BCC_OK, m_okResponse);
        } catch (NumberFormatException numExp) {
            // Reached when the argument is not a decimal int, such as abc or a number beyond the
            // int range, so the client gets the same reply as for an out-of-range value.
            writer.writeResponse(BCC_INVALID_COMMAND, "invalid integer value");
            return (true);
        }

        return (true);
    }

}
