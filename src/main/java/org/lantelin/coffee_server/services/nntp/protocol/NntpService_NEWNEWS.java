package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;
import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;

/**
 * Handles the following NNTP commands
 * <pre>
 *   NEWNEWS
 * </pre>
 */
public class NntpService_NEWNEWS extends NntpCommand {
    /**
     * @param wildMat the wildmat to use to select the groups that are to be listed
     */
    private boolean includeGroup(WildMat wildMat, NewsGroup newsGroup, User user) throws CoffeeServiceException {
        // Unlike the LIST version, wildMat must not be null here; executeCommand always builds
        // one.
        return wildMat.match(newsGroup.getName()) && user.canReadNewsGroup(newsGroup);
    }

    /**
     * @param wildMat   the wildmat to use to select the groups that are to be listed
     * @param startDate the date that messages must be newer than to be considered new
     */
    public boolean list(NntpSession session, NntpReader reader, NntpWriter writer,
                        WildMat wildMat, Date startDate) throws IOException, CoffeeServiceException {
        User user = session.getUser();
        // Each message ID is written at most once: the break stops after the first of its groups
        // that matches and is readable.
        Message[] messages = session.getMessages().getMessagesNewerThan(startDate);
        writer.writeResponse(230, "list of new messages follows");
        for (int i = 0; i < messages.length; i++) {
            NewsGroup[] newsGroups = messages[i].getNewsGroups();
            for (int j = 0; j < newsGroups.length; j++) {
                if (includeGroup(wildMat, newsGroups[j], user)) {
                    writer.writeEscapedText(messages[i].messageId());
                    break;
                }
            }
            // Yielding every 300 messages lets other threads run during long listings. It also
            // fires at i == 0.
            if (i % 300 == 0) Thread.yield();
        }
        writer.writeEndOfText();
        return true;
    }

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer)
            throws IOException, CoffeeServiceException {

        // An empty pattern still builds a WildMat, so what it matches depends on WildMat.
        String pattern = reader.getNextCommand();
        WildMat wildMat = new WildMat(pattern);
        String dateTime = reader.getRemainderOfLine();
        if (dateTime.length() == 0) return false;
        return list(session, reader, writer, wildMat, NntpDate.parseDate(dateTime));
    }
}
