/*
 * Answers LISTGROUP by writing the article numbers of one group, either the named group or the
 * session's current group. A missing group or a failed read-permission check produces a single
 * status line and ends the command. Otherwise a 211 status line is followed by one number per
 * line, fetched in batches, and then the end-of-text marker.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * Handles the following NNTP commands
 * <pre>
 *   LISTGROUP newsgroup
 * </pre>
 * Without a newsgroup the current group is listed.
 */
public class NntpService_LISTGROUP extends NntpCommand {
    /**
     * Size of the index buffer reused for every batch, which caps how many numbers a single
     * listGroup call can return.
     */
    private static final int MAX_MESSAGES_PER_CALL = 500;

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer)
            throws IOException, CoffeeServiceException {
        NewsGroup newsGroup = session.getCurrentGroup();
        String groupName = reader.getNextCommand();
        if (groupName.length() > 0) {
            newsGroup = session.getNewsGroups().findNewsGroup(groupName);
            if (newsGroup == null) {
                writer.writeResponse(411, "No such news group");
                return true;
            }
            if (!session.getUser().canReadNewsGroup(newsGroup)) {
                permissionDenied(session, writer);
                return true;
            }
        } else {
            newsGroup = session.getCurrentGroup();
            if (newsGroup == null) {
                writer.writeResponse(412, "no news group selected");
                return true;
            }
            if (!session.getUser().canReadNewsGroup(newsGroup)) {
                permissionDenied(session, writer);
                return true;
            }
        }
        writer.writeResponse(211, "articles follow");

        long[] indexes = new long[MAX_MESSAGES_PER_CALL];
        // valid starts at 1 and indexes[0] starts at 0, so the first batch starts at index 1.
        int valid = 1;
        long start;
        // each batch starts just after the last index of the previous one
        do {
            start = indexes[valid - 1] + 1;
            valid = newsGroup.listGroup(start, indexes, indexes.length);
            for (int i = 0; i < valid; i++) writer.writeEscapedText(String.valueOf(indexes[i]));
        } while (valid == indexes.length);
        writer.writeEndOfText();
        return true;
    }
}
