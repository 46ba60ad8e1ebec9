package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * This lists a group's EMAIL and DESCRIPTION as an escaped multi-line reply.
 */
public class NntpService_BCC_LIST_GROUP extends NntpCommand {
    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // get news group name
        String groupName = reader.getNextCommand();

        // try to find the group
        NewsGroup newsGroup = session.getNewsGroups().findNewsGroup(groupName);

        // check that group is defined, and that user can read it
        if (newsGroup == null || !session.getUser().canReadNewsGroup(newsGroup)) {
            writer.writeResponse(BCC_COMMAND_FAILED, "unknown group " + groupName);
            return true;
        }

        // write the definition
        writer.writeResponse(BCC_MORE_FOLLOWS, "group definition follows");
        writer.writeEscapedText("EMAIL " + newsGroup.getEmailAddress()); //$NON-NLS-1$
        writer.writeEscapedText("DESCRIPTION " + newsGroup.getDescription()); //$NON-NLS-1$
        // The terminator closes the multi-line reply that the 281 line opened.
        writer.writeEndOfText();

        return true;
    }
}
