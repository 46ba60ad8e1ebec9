/*
 * Splits an article range argument of the form n, n- or n-m into first and last article numbers.
 * An empty range gives the session's current article for both ends, and a lone number gives the
 * same value for both.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;

public class ArticleRange {
    private NntpSession m_session;

    private String m_range;

    public ArticleRange(NntpSession session, String range) {
        m_session = session;
        m_range = range;
    }

    public long first() throws NumberFormatException {
        int pos;

        if (m_range.length() == 0) {
            return (m_session.getCurrentIndex());
        }

        pos = m_range.indexOf("-");
        if (pos < 0) {
            return (Long.parseLong(m_range));
        } else {
            // Example: 5-9 gives 5. A leading dash, as in -9, leaves empty text, which throws
            // NumberFormatException.
            return (Long.parseLong(m_range.substring(0, pos)));
        }
    }

    public long last() throws CoffeeServiceException, NumberFormatException {
        int pos;

        if (m_range.length() == 0) {
            return (m_session.getCurrentIndex());
        }

        pos = m_range.indexOf("-");
        if (pos < 0) {
            return (Long.parseLong(m_range));
        } else if (pos == (m_range.length() - 1)) {
            // An open range ("n-") runs up to the highest article of the group.
            return (m_session.getCurrentGroup().getHighMessageIndex());
        } else {
            // Example: 5-9 gives 9. An open range such as 5- takes the branch above instead.
            return (Long.parseLong(m_range.substring(pos + 1)));
        }
    }

}
