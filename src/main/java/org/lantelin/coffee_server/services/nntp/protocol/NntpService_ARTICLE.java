package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * One class serves ARTICLE, HEAD, BODY and STAT; the mode chosen at construction decides which
 * reply code and which parts are sent.
 */
public class NntpService_ARTICLE extends NntpCommand {
    private int m_mode;

    public static final int MODE_ARTICLE = 1; // ARTICLE

    public static final int MODE_HEADER = 2; // HEAD

    public static final int MODE_BODY = 3; // BODY

    public static final int MODE_STAT = 4; // STAT

    private static final char ID_START = '<';

    public NntpService_ARTICLE(int mode) {
        m_mode = mode;

    }

    private void writeArticle(NntpSession session, NntpWriter writer, boolean includeHead, boolean includeBody, Message article)
            throws IOException, CoffeeServiceException {
        // If we were asked for the head of the message, write it now. We have
        // to follow up the head with a blank line to separate it from the body.

        if (includeHead) {
            writer.writeEscapedText(article.getHeader());
            if (includeBody) {
                // The empty line separates head from body and is written only when both are sent.
                writer.writeEscapedText("");
            }
        }

        if (includeBody) {
            writer.writeEscapedText(article.getBody());
        }

        // The end marker is written even when no text was, so the client can always find the end
        // of the reply.
        writer.writeEndOfText();
    }

    private boolean executeCommandImpl(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException {
        Message article; // The article that we're looking for.
        long index = -1; // The index of the article.
        String command; // The command issued by the client.
        NewsGroup group;

        // Save the command for later use.

        command = reader.getRemainderOfLine();

        // Look for the article that the client wants. If the first character of
        // the command is an open angle bracket then we should look up the
        // message by that ID, otherwise the user wants the message at the given
        // number or, without one, at the current position of the news pointer.

        article = null;
        if (command.length() > 0 && command.charAt(0) == ID_START) {
            // A lookup by message ID needs no selected group and leaves the current index
            // unchanged.
            article = session.getMessages().findMessage(command);
        } else {
            group = session.getCurrentGroup();
            if (group == null) {
                writer.writeResponse(412, "no news group selected");
                return (true);
            }

            if (command.length() == 0) {
                index = session.getCurrentIndex();
                article = group.getMessage(index);
            } else {
                try {
                    // A non-numeric argument leaves article null, so the client gets 423 rather
                    // than a syntax error.
                    index = Long.parseLong(command);
                    article = group.getMessage(index);
                } catch (NumberFormatException castExceptin) {
                    // Just let article remain null.
                }
            }
        }

        // If we didn't find an article, then we need to let the client know. If
        // we can find it, then we write it out in the form that the user wants
        // (head, body, all, or stat).

        if (article == null) {
            writer.writeResponse(423, "no such article found");
            return (true);
        }

        // If the session's user may not read this message, the client is told
        // that permission is denied.

        if (!session.getUser().canReadMessage(article)) {
            permissionDenied(session, writer);
            return (true);
        }

        // Tell the reader information about the article.

        StringBuffer buf = new StringBuffer();

        // The index stays -1 only for a lookup by ID, so the reply then shows article number 0 and
        // the current index is kept.
        if (index >= 0) {
            session.setCurrentIndex(index);
            buf.append(index);
        } else {
            buf.append(0);
        }

        buf.append(" ");
        buf.append(article.getField("message-id")); // The ID of this article in the header.

        // An unknown mode matches no case, so the command returns true without sending any reply.
        switch (m_mode) {
        case MODE_ARTICLE: {
            buf.append(" article retrieved - head and body follow");
            writer.writeResponse(220, buf.toString());
            writeArticle(session, writer, true, true, article);
            break;
        }

        case MODE_HEADER: {
            buf.append(" article retrieved - head follows");
            writer.writeResponse(221, buf.toString());
            writeArticle(session, writer, true, false, article);
            break;
        }

        case MODE_BODY: {
            buf.append(" article retrieved - body follows");
            writer.writeResponse(222, buf.toString());
            writeArticle(session, writer, false, true, article);
            break;
        }

        case MODE_STAT: {
            buf.append(" article retrieved - request text separately");
            writer.writeResponse(223, buf.toString());
            break;
        }
        }

        return (true);
    }

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
            CoffeeServiceException {
        // The read lock is held for the whole lookup and transfer, so configuration writers wait
        // until the article has been sent.
        session.getFactory().acquireReadLock();
        try {
            return (executeCommandImpl(session, reader, writer));
        } finally {
            session.getFactory().releaseReadLock();
        }
    }
}
