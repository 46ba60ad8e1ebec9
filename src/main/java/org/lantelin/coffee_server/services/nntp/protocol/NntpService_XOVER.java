package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;

/**
 * Returns a brief overview of an article or range of articles.
 *
 */
public class NntpService_XOVER extends NntpCommand {

  // Uses 500 slots * 8 bytes per slot = 4k temporary buffer
  private static final int MAX_MESSAGES_PER_CALL = 500;

  public NntpService_XOVER() {
  }

  private long maxToReturn(long start, long end) {
    // Number of slots needed to reach end, capped to the buffer, e.g. start 10, end 2000 asks for
    // 500.
    long num_to_add = end - start + 1;
    if (num_to_add > MAX_MESSAGES_PER_CALL) {
      num_to_add = MAX_MESSAGES_PER_CALL;
    }
    return num_to_add;
  }

  private void generateOverview(NewsGroup group, long start, long end, NntpWriter writer) throws IOException,
                                                                                                 CoffeeServiceException {
    // loop over messages, 500 at a time, writing each overview
    int num_added = 0;
    try {
      long[] message_ql_nos = new long[MAX_MESSAGES_PER_CALL];
      // Seeds slot 0 so the first pass starts at start: (start - 1) + 1.
      message_ql_nos[0] = start - 1; // start everything off with the correct value
      // Marks the seeded slot as the last one, so the first read uses message_ql_nos[0].
      int prev_count = 1;
      scan:
      while (true) {
        // get a list of message numbers to return
        long start_new_messages = message_ql_nos[prev_count - 1] + 1;
        int message_count = group.listGroup(start_new_messages, message_ql_nos, maxToReturn(start_new_messages, end));
        prev_count = message_count;

        for (int i = 0; i < message_count; ++i) {
          long quantel_nbr = message_ql_nos[i];
          if (quantel_nbr > end) {
            break scan;
          }

          // get message overview (may be null)
          String line = group.getMessageOverview(quantel_nbr);
          if (line != null) {
            // The 224 response is written only before the first overview line, so an empty range
            // gets a lone 420.
            if (num_added == 0) {
              writer.writeResponse(224, "overview information follows");
            }
            writer.writeEscapedText(String.valueOf(quantel_nbr) + '\t' + line);
            ++num_added;
          }
        }

        // if we asked for a full block, there may be more to return.  if not, we're done
        if (message_count != message_ql_nos.length) {
          break;
        }
      }
    } finally {
      // Runs even when writing throws, closing the listing with a dot or sending 420 if nothing
      // was written.
      if (num_added > 0) {
        writer.writeEndOfText();
      } else {
        writer.writeResponse(420, "no articles in range");
      }
    }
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

    // get article range
    String range_string = reader.getNextCommand();

    try {
      ArticleRange range = new ArticleRange(session, range_string);

      // write the overview of each message in the range
      generateOverview(group, range.first(), range.last(), writer);
    } catch (NumberFormatException ex) {
      writer.writeResponse(501, "invalid range specification");
    }

    return true;
  }
}
