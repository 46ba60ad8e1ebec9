/*
 * Reuses the LAST handler, changing only the reply sent when no article is found and the index
 * search, which here scans forward.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;

/**
 * Handles the following NNTP commands
 * <pre>
 *   NEXT
 * </pre>
 */
public class NntpService_NEXT extends NntpService_LAST {
    public NntpService_NEXT() {
        m_noArticleCode = 421;
        m_noArticleMessage = "no next article in this group";
    }

    /**
     * Scans upward from the current index to the group's high index and returns the first valid
     * index, or -1 if there is none; for example, current 10 and high 15 with 11 and 12 missing
     * gives 13.
     */
    protected long findIndex(NntpSession session, NewsGroup newsGroup) throws CoffeeServiceException {
        for (long index = session.getCurrentIndex() + 1;
             index <= newsGroup.getHighMessageIndex();
             index++) {
            if (newsGroup.isValidMessageIndex(index)) return index;
        }
        return -1;
    }
}
