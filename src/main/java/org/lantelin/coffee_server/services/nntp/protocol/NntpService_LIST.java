/*
 * Answers the LIST family of NNTP commands by dispatching on the keyword after LIST to one handler
 * per variant. executeCommand reads that keyword, and the group-listing handlers then read one
 * more token from the same reader as an optional wildmat, so tokens are consumed in argument
 * order. Each handler writes a status line first, then zero or more text lines through
 * writeEscapedText, then writeEndOfText to close the multi-line block. Group listings walk every
 * group the session knows, keeping those that match the wildmat (if one was given) and that the
 * session user may read.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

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
 *   LIST ACTIVE
 *   LIST ACTIVE.TIMES
 *   LIST DISTRIB.PATS
 *   LIST DISTRIBUTIONS
 *   LIST EXTENSIONS
 *   LIST NEWSGROUPS
 *   LIST OVERVIEW.FMT
 *   LIST SUBSCRIPTIONS
 * </pre>
 * This command also handles the list newsgroups command.
 */
public class NntpService_LIST extends NntpCommand {
    /**
     * Sub-command keywords matched by executeCommand with equals, so the comparison is
     * case-sensitive against these lowercase forms.
     */
    private static final String ACTIVE = "active";
    private static final String ACTIVE_TIMES = "active.times";
    private static final String DISTRIBUTIONS = "distributions";
    private static final String DISTRIB_PATS = "distrib.pats";
    private static final String EXTENSIONS = "extensions";
    private static final String NEWSGROUPS = "newsgroups";
    private static final String OVERVIEW_FMT = "overview.fmt";
    private static final String SUBSCRIPTIONS = "subscriptions";

    private static final boolean LIST_ALL_GROUPS = true;

    /**
     * A null wildmat means no pattern was given, so only the read permission decides; with a
     * pattern, both the name match and the permission must hold.
     */
    private boolean includeGroup(WildMat wildMat, NewsGroup newsGroup, User user) throws CoffeeServiceException {
        return (wildMat == null || wildMat.match(newsGroup.getName())) && user.canReadNewsGroup(newsGroup);
    }

    /**
     * Handles LIST ACTIVE: the next token, if any, becomes a wildmat filter, so LIST ACTIVE comp.*
     * keeps only groups whose names match comp.*; an empty token lists every readable group.
     */
    public boolean active(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        String cmd = reader.getNextCommand();
        if (cmd.length() == 0) {
            return list(session, reader, writer, null);
        } else {
            return list(session, reader, writer, new WildMat(cmd));
        }
    }

    /**
     * Writes one line per included group: name, high index, low index, then y or n for whether the
     * user may post there. For example, a postable group with indexes 5 to 120 gives "name 120 5
     * y". Always returns true.
     */
    public boolean list(NntpSession session, NntpReader reader, NntpWriter writer, WildMat wildMat)
            throws IOException, CoffeeServiceException {
        User user = session.getUser();
        NewsGroup[] newsGroups = session.getNewsGroups().getNewsGroups();
        // The 215 status goes out before the loop, so it is sent even when no group qualifies and
        // the block is empty.
        writer.writeResponse(215, "list of newsgroups follows");
        for (int i = 0; i < newsGroups.length; i++) {
            NewsGroup newsGroup = newsGroups[i];
            if (includeGroup(wildMat, newsGroup, user)) {
                StringBuffer sb = new StringBuffer();
                sb.append(newsGroup.getName());
                sb.append( " ");
                sb.append(newsGroup.getHighMessageIndex());
                sb.append( " ");
                sb.append(newsGroup.getLowMessageIndex());
                sb.append( user.canPostToNewsGroup(newsGroup) ? " y" : " n" );
                writer.writeEscapedText(sb.toString());
            }
        }
        // Terminates the multi-line block opened by the 215 status line.
        writer.writeEndOfText();
        return true;
    }

    /**
     * Handles LIST ACTIVE.TIMES with the same optional wildmat rule as active, writing name, the
     * group's age in seconds and its email address on each line.
     */
    public boolean active_times(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        User user = session.getUser();
        NewsGroup[] newsGroups = session.getNewsGroups().getNewsGroups();
        WildMat wildMat = null;
        String cmd = reader.getNextCommand();
        if (cmd.length() > 0) wildMat = new WildMat(cmd);
        writer.writeResponse(215, "list of newsgroups follows");
        for (int i = 0; i < newsGroups.length; i++) {
            NewsGroup newsGroup = newsGroups[i];
            if (includeGroup(wildMat, newsGroup, user)) {
                StringBuffer sb = new StringBuffer();
                sb.append(newsGroup.getName());
                sb.append( " ");
                sb.append(newsGroup.getAgeInSeconds());
                sb.append( " ");
                sb.append(newsGroup.getEmailAddress());
                writer.writeEscapedText(sb.toString());
            }
        }
        writer.writeEndOfText();
        return true;
    }

    /**
     * Lists the news groups together with their descriptions.
     *
     * @param session the session that is being processed
     * @param reader  the raw data reader
     * @param writer  the response writer
     * @return true if the command is valid
     * @throws CoffeeServiceException  service error
     * @throws IOException on a read or write failure
     */
    public boolean newsgroups(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        User user = session.getUser();
        NewsGroup[] newsGroups = session.getNewsGroups().getNewsGroups();
        WildMat wildMat = null;
        String cmd = reader.getNextCommand();
        // An empty token leaves wildMat null, so includeGroup applies only the read check.
        if (cmd.length() > 0) wildMat = new WildMat(cmd);
        writer.writeResponse(215, "list of newsgroups follows");
        for (int i = 0; i < newsGroups.length; i++) {
            NewsGroup newsGroup = newsGroups[i];
            if (includeGroup(wildMat, newsGroup, user)) {
                StringBuffer sb = new StringBuffer();
                sb.append(newsGroup.getName());
                sb.append( " ");
                sb.append(newsGroup.getDescription());
                writer.writeEscapedText(sb.toString());
            }
        }
        writer.writeEndOfText();
        return true;
    }

    /**
     * List of commands supported over and above the NNTP commands.
     *
     * @param session the session that is being processed
     * @param reader  the raw data reader
     * @param writer  the response writer
     * @return true if the command is valid
     * @throws CoffeeServiceException  service error
     * @throws IOException on a write failure
     */
    public boolean extensions(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // Uses status 202 rather than the 215 of the other variants, and writes each extension
        // name with a leading space.
        writer.writeResponse(202, "list of extensions follows");
        writer.writeEscapedText(" LISTGROUP");
        writer.writeEscapedText(" AUTHINFO");
        writer.writeEscapedText(" OVER");
        writer.writeEscapedText(" PAT");
        writer.writeEndOfText();
        return true;
    }

    /**
     * Fixed one-line answer naming a single local distribution, the same for every session.
     */
    public boolean distributions(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        writer.writeResponse(215, "information follows");
        writer.writeEscapedText("local:To this news server only.");
        writer.writeEndOfText();
        return true;
    }

    /**
     * Fixed single entry in weight:wildmat:distribution form, mapping every group (*) to the local
     * distribution with weight 1.
     */
    public boolean distrib_pats(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        writer.writeResponse(215, "information follows");
        writer.writeEscapedText("1:*:local");
        writer.writeEndOfText();
        return true;
    }

    /**
     * Writes one line per entry of Message.OVERVIEW_FIELDS_LIST, so the advertised field order is
     * that array's order.
     */
    public boolean overview_fmt(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        writer.writeResponse(215, "information follows");
        String[] fields = Message.OVERVIEW_FIELDS_LIST;
        for (int i = 0; i < fields.length; i++) {
            writer.writeEscapedText(fields[i]);
        }
        writer.writeEndOfText();
        return true;
    }

    /**
     * Reads the keyword after LIST. No keyword and subscriptions both produce the full, unfiltered
     * group list. An unrecognised keyword returns false without writing any response.
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        String cmd = reader.getNextCommand();
        if (cmd.length() == 0) {
            return list(session, reader, writer, null);
        } else if (cmd.equals(ACTIVE)) {
            return active(session, reader, writer);
        } else if (cmd.equals(ACTIVE_TIMES)) {
            return active_times(session, reader, writer);
        } else if (cmd.equals(DISTRIB_PATS)) {
            return distrib_pats(session, reader, writer);
        } else if (cmd.equals(DISTRIBUTIONS)) {
            return distributions(session, reader, writer);
        } else if (cmd.equals(EXTENSIONS)) {
            return extensions(session, reader, writer);
        } else if (cmd.equals(NEWSGROUPS)) {
            return newsgroups(session, reader, writer);
        } else if (cmd.equals(OVERVIEW_FMT)) {
            return overview_fmt(session, reader, writer);
        } else if (cmd.equals(SUBSCRIPTIONS)) {
            return list(session, reader, writer, null);
        } else {
            return false;
        }
    }
}
