/*
 * Answers PAT by writing one header field of the selected articles, optionally filtered by a
 * wildmat on the field value. The articles are either a single message-id or a number range within
 * the current group. Every failure path writes one status line and returns true. Each matching
 * article produces a line of key, space and value, between a 221 status line and the end-of-text
 * marker.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * Handles the following NNTP commands
 * <pre>
 *   PAT
 * </pre>
 */
public class NntpService_PAT extends NntpCommand {

    /**
     * With no wildmat every value is written, after its key (article number or message-id) and a
     * space. Values go through writeText, not writeEscapedText.
     */
    private void matchAndWrite(String key, Message message, String fieldName, NntpWriter writer, WildMat format) throws IOException,
            CoffeeServiceException {
        // The header is loaded lazily, so it is fetched before its fields are read.
        message.getHeader();
        String value = message.getFieldAlways(fieldName);
        // The wildmat is matched against the header value alone, not against the key.
        if (format == null || format.match(value)) {
            writer.writeText(key + " " + value);
        }
    }

    /**
     * Reads the header name, then the message-id or range token, then the rest of the line as the
     * optional wildmat, in that order.
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        String fieldName = reader.getNextCommand();
        if (fieldName.length() == 0) {
            // A missing header name is answered with 500, and the method still returns true.
            writer.writeResponse(500, "header name required");
            return true;
        }
        String messageIdOrRange = reader.getNextCommand();
        String wildMatString = reader.getRemainderOfLine();
        WildMat format = null;
        if (wildMatString.length() > 0) {
            format = new WildMat(wildMatString);
        }

        // A token that Message.isMessageID accepts selects one article by id, regardless of the
        // current group; any other token is treated as a range.
        if (Message.isMessageID(messageIdOrRange)) {
            Message message = session.getMessages().findMessage(messageIdOrRange);
            if (message == null) {
                writer.writeResponse(430, "no such article");
                return true;
            }
            if (!session.getUser().canReadMessage(message)) {
                permissionDenied(session, writer);
                return true;
            }
            writer.writeResponse(221, "overview information follows");
            matchAndWrite(messageIdOrRange, message, fieldName, writer, format);
            writer.writeEndOfText();
        } else {
            NewsGroup newsGroup = session.getCurrentGroup();
            if (newsGroup == null) {
                writer.writeResponse(412, "no news group selected");
                return true;
            }
            if (!session.getUser().canReadNewsGroup(newsGroup)) {
                permissionDenied(session, writer);
                return true;
            }
            // The range is parsed before the 221 is written, so a bad range gets only the 501.
            try {
                ArticleRange range = new ArticleRange(session, messageIdOrRange);
                long first = range.first();
                long last = range.last();
                writer.writeResponse(221, "overview information follows");
                // Numbers with no article in the group return null and are skipped, so gaps in the
                // range produce no lines.
                for (long i = first; i <= last; i++) {
                    Message message = newsGroup.getMessage(i);
                    if (message != null) matchAndWrite(String.valueOf(i), message, fieldName, writer, format);
                }
                writer.writeEndOfText();
            } catch (NumberFormatException nfe) {
                // A malformed range yields only this 501, with no 221 status line and no
                // end-of-text marker.
                writer.writeResponse(501, "invalid range specification");
            }
        }
        return true;
    }
}
