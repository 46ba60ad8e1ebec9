/*
 * Answers NEWGROUPS by parsing the rest of the command line as a date and listing the groups newer
 * than that date. The lines use the same name, high, low, y/n format as LIST ACTIVE, but under
 * status 231, and only groups the user can read are written. A main method parses each
 * command-line argument with the same date parser and prints the result.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;
import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.Role;

/**
 * Handles the following NNTP commands
 * <pre>
 *   NEWGROUPS
 * </pre>
 */
public class NntpService_NEWGROUPS extends NntpCommand {
    /**
     * Prints each argument next to its parsed Date; the first argument that fails to parse stops
     * the loop, and its stack trace is printed.
     */
    public static void main(String[] args) {
        try {
            for (int i = 0; i < args.length; i++) {
                System.out.print(args[i]);
                System.out.print(": ");
                System.out.println(NntpDate.parseDate(args[i]).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean list(NntpSession session, NntpReader reader, NntpWriter writer, Date date) throws
            IOException, CoffeeServiceException {

        Role user = session.getUser();
        // The group collection filters by date; the loop below then filters by read permission.
        NewsGroup[] newsGroups = session.getNewsGroups().getNewsGroupsNewerThan(date);
        writer.writeResponse(231, "list of newsgroups follows");
        for (int i = 0; i < newsGroups.length; i++) {
            NewsGroup newsGroup = newsGroups[i];
            if (user.canReadNewsGroup(newsGroup)) {
                StringBuffer sb = new StringBuffer();
                sb.append(newsGroup.getName());
                sb.append(" ");
                sb.append(newsGroup.getHighMessageIndex());
                sb.append(" ");
                sb.append(newsGroup.getLowMessageIndex());
                sb.append( user.canPostToNewsGroup(newsGroup) ? " y" : " n" );
                writer.writeEscapedText(sb.toString());
            }
        }
        writer.writeEndOfText();
        return true;
    }

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer)
            throws IOException, CoffeeServiceException {

        String dateTime = reader.getRemainderOfLine();
        // With no date text, the command returns false and writes nothing.
        if (dateTime.length() == 0) return false;
        return list(session, reader, writer, NntpDate.parseDate(dateTime));
    }
}
