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
 * XHDR command; returns a specified header for the given article or range of articles.
 *
 */
public class NntpService_XHDR extends NntpCommand {

  // Uses 500 slots * 8 bytes per slot = 4k temporary buffer
  private static final int MAX_MESSAGES_PER_CALL = 500;

  public NntpService_XHDR() {
  }

  public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
                                                                                                  CoffeeServiceException {
    // group must be selected to access messages
    NewsGroup group = session.getCurrentGroup();
    if (group == null) {
      writer.writeResponse(412, "no news group selected");
      return true;
    }

    // user must be able to read the news group
    User user = session.getUser();
    if (!user.canReadNewsGroup(group)) {
      permissionDenied(session, writer);
      return true;
    }

    // get the message header requested
    String header = reader.getNextCommand();
    // An empty header name is rejected before any range parsing.
    if (header.length() == 0) {
      writer.writeResponse(500, "header name required");
      return true;
    }

    // get the article range specified
    String range_string = reader.getNextCommand();

    // single article specification
    if (Message.isMessageID(range_string)) {
      Message message = session.getMessages()
                                .findMessage(range_string);
      if (message == null) {
        writer.writeResponse(430, "no such article");
      } else if (!user.canReadMessage(message)) {
        permissionDenied(session, writer);
      } else {
        writer.writeResponse(221, "header follows");
        // An article ID selects one message regardless of the current group. The header is
        // loaded lazily, so it is fetched before its fields are read.
        message.getHeader();
        writer.writeText(range_string + " " + message.getFieldAlways(header));
        writer.writeEndOfText();
      }
    } else {
      try {
        ArticleRange range = new ArticleRange(session, range_string);
        long first = range.first();
        long last = range.last();
        writer.writeResponse(221, "header follows");

        // for each article in the range, write the field
        // Article numbers are fetched in blocks of 500 so a huge range never needs one large
        // array.
        long[] message_nos = new long[MAX_MESSAGES_PER_CALL];
        long next = first;
        scan:
        while (next <= last) {
          int message_count = group.listGroup(next, message_nos, message_nos.length);
          for (int i = 0; i < message_count; ++i) {
            long article = message_nos[i];
            // listGroup can return numbers past the range; stop at the first one beyond last.
            if (article > last) {
              break scan;
            }
            Message message = group.getMessage(article);
            if (message != null) {
              message.getHeader();
              writer.writeText(article + " " + message.getFieldAlways(header));
            }
          }

          // if we asked for a full block, there may be more to return.  if not, we're done
          if (message_count != message_nos.length || message_nos[message_count - 1] >= last) {
            break;
          }
          // Resumes just past the highest number seen, e.g. a block ending at 1499 continues from
          // 1500.
          next = message_nos[message_count - 1] + 1;
        }

        writer.writeEndOfText();
      } catch (NumberFormatException ex) {
        writer.writeResponse(501, "invalid range specification");
      }
    }
    return true;
  }
}
