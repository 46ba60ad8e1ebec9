package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.MessageRepository;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroupRepository;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.coffee_server.util.ThreadPool;
import org.lantelin.coffee_server.util.ThreadPoolClosedException;
import org.lantelin.utility.Failed;
import org.lantelin.utility.SuperHashtable;
import org.lantelin.utility.Tuple;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

/**
 * Subservice abstraction representing NNTP POST command.
 *
 */
public class NntpService_POST extends NntpCommand implements
                                                   Runnable {
  /* -- Constants: ----------------------------------------------------------- */

  private static final long POST_THREAD_DELAY = 25L; // milliseconds

  /**
   * Pause applied to the client when the pool is full, giving the background thread time to drain
   * it before one retry.
   */
  private static final long CLIENT_POST_DELAY = 1500L; // milliseconds

  /**
   * Passed to every put as the cap; a put beyond this many queued items returns false instead of
   * blocking.
   */
  private static final int MAX_POOL_SIZE = 100; // max messages waiting for background posting

  /**
   * Only the start marker is searched for; the cancel target runs from '<' to the end of the
   * command, so the '>' is kept as part of the ID.
   */
  private static final int START_ID_CHAR = '<';

  private static final int END_ID_CHAR = '>';

  private static final String END_OF_TEXT = ".";

  private static final String CANCEL_COMMAND = "cancel";
  private static final String NEWGROUP_COMMAND = "newgroup";
  private static final String RMGROUP_COMMAND = "rmgroup";

  private static final String INVALID_HEADER = "invalid header format";
  private static final String MESSAGE_TOO_LONG = "article too long: max length is {0} characters";

  /* -- Variables: ----------------------------------------------------------- */

  private Thread m_thread;
  /**
   * Maps lower-case control command names to their strategies; handleControlMessage lower-cases
   * the command before lookup.
   */
  private Hashtable m_controls;
  private ThreadPool m_messagePool;


  /* -- Construction: -------------------------------------------------------- */

  /**
   * Constructs an NntpService_POST object, which starts its own background posting thread.
   */
  public NntpService_POST() {
    basicInitialization();
    m_messagePool = new ThreadPool();
    // Only this constructor starts a thread; copies made with the other constructor share the pool
    // but never consume from it, and calling shutdown on such a copy would fail on the null
    // thread.
    m_thread = new Thread(this);
    m_thread.setDaemon(true);
    m_thread.start();
  }

  /**
   * Constructs an NntpService_POST object sharing the message pool of another NntpService_POST.
   */
  NntpService_POST(NntpService_POST other) {
    basicInitialization();
    // Shares the queue so posts from this instance are drained by the other instance's background
    // thread.
    m_messagePool = other.m_messagePool;
  }


  /**
   * Carry out initialization tasks common to both constructors
   */
  private void basicInitialization() {
    m_controls = new Hashtable();
    m_controls.put(CANCEL_COMMAND, new CancelMessage());
    m_controls.put(NEWGROUP_COMMAND, new NewGroupMessage());
    m_controls.put(RMGROUP_COMMAND, new RemoveGroupMessage());
  }


  /* -- Background Posting: -------------------------------------------------- */

  /**
   * Executes inside the background posting thread; parses all the message headers and body from raw strings and posts
   * them.
   */
  private void backgroundPost(Tuple item) {
    NntpSession session = (NntpSession) item.getElement(0);
    Vector headerStrings = (Vector) item.getElement(1);
    Vector bodyStrings = (Vector) item.getElement(2);

    // Failures are logged, not rethrown; the client was already told the article was queued, so
    // nothing reaches it.
    Throwable error = null;
    String id = "<unknown>";
    try {
      // The whole parse-and-post runs under the factory write lock so the duplicate-ID check and
      // the store cannot interleave with other writers; the finally releases it even when posting
      // throws.
      session.getFactory().acquireWriteLock();
      try {
        Message message = session.getMessages().createMessage();
        message.setHeader(headerStrings);
        message.setBody(bodyStrings);
        // Captured before any control or post step so a later failure is logged with the real ID
        // instead of "<unknown>".
        id = message.messageId();

        String control_message = message.getField("control");
        if (control_message != null) {
          handleControlMessage(session, control_message, message);
        } else {
          postMessage(session, message);
        }
      } finally {
        session.getFactory().releaseWriteLock();
      }
    } catch (Failed | CoffeeServiceException ex) {
      error = ex;
    }

    if (null != error) {
      Logger.s()
            .logSilently(MessagePriority.LOG_WARNING, "background post failed for message {0}: {1}", new Object[]{id, error.toString()});
    }
  }

  /**
   * Terminate the server after processing any queued posts.  May generate a substantial delay in shutting down, and may
   * cause posts that run into errors (e.g. resource shutting down) to fail.
   */
  public void shutdown() throws InterruptedException {
    Logger.s()
          .logSilently(MessagePriority.LOG_NOTICE, "background post thread shutdown begins with {0} messages in queue", new Object[]{
          new Integer(m_messagePool.size())});
    // Closing the pool makes get throw ThreadPoolClosedException once the queue is empty, which
    // ends run; join then waits for the queued posts to finish.
    m_messagePool.close();
    m_thread.join();
    Logger.s()
          .logSilently(MessagePriority.LOG_NOTICE, "background post thread shutdown complete");
  }

  /**
   * Reads from the message pool and posts messages now.
   */
  public void run() {
    // The outer loop restarts after an InterruptedException, so interrupting the thread never
    // stops it; only a closed pool does.
    while (true) {
      try {
        while (true) {
          Tuple item = (Tuple) m_messagePool.get(); // waits for an item
          long start = System.currentTimeMillis();
          backgroundPost(item);
          long delta = System.currentTimeMillis() - start;
          if (!Logger.s().isPriorityBelowMinimum(MessagePriority.LOG_INFO)) {
            Logger.s()
                  .logSilently(MessagePriority.LOG_INFO, "background post time = {0} mills", new Object[]{new Long(delta)});
          }

          // Once closed, the delay is skipped so the remaining queue drains as fast as possible
          // during shutdown.
          if (!m_messagePool.isClosed()) {
            Thread.sleep(POST_THREAD_DELAY); // prevent getting too far ahead
          }
        }
      } catch (InterruptedException ex) {
      } catch (ThreadPoolClosedException ex) {
        break;
      }
    }
  }

  /* -- Inner Classes: ------------------------------------------------------- */

  private static abstract class ControlMessageStrategy {
    /**
     * Executes the control message command.
     *
     * @param session a Coffee session
     * @param command the control command
     * @param message the message
     */
    public abstract void execute(NntpSession session, String command, Message message) throws CoffeeServiceException,
                                                                                              Failed;
  }

  /**
   * Implements the "cancel" control message.
   */
  private static class CancelMessage extends ControlMessageStrategy {
    private CancelMessage() {
    }

    public void execute(NntpSession session, String command, Message message) throws CoffeeServiceException, Failed {
      // The ID is taken from the first '<' to the end, e.g. "cancel <a@b>" yields "<a@b>".
      int message_id_index = command.indexOf(START_ID_CHAR); // locate the message ID in the command
      if (message_id_index == -1) {
        throw new Failed("invalid cancel command: no message id: " + command);
      }
      String message_id = command.substring(message_id_index);
      MessageRepository messages = session.getMessages();
      Message original_message = messages.findMessage(message_id);
      if (original_message == null) {
        throw new Failed("invalid cancel command: unknown message: " + command);
      }
      User user = session.getUser();
      if (!user.canCancelMessage(original_message)) {
        throw new Failed("invalid cancel command: permission denied: " + command);
      }

      messages.removeMessage(user, original_message);
      if (!Logger.s().isPriorityBelowMinimum(MessagePriority.LOG_INFO)) {
        Logger.s()
              .logSilently(MessagePriority.LOG_INFO, "message {0} cancelled by user {1}", new Object[]{message_id,
                                                                                                       session.getUser()
                                                                                                              .getSenderAddress()});
      }
    }
  }

  /**
   * Implements the "newgroup" control message.
   */
  private static class NewGroupMessage extends ControlMessageStrategy {
    private NewGroupMessage() {
    }

    public void execute(NntpSession session, String command, Message message) throws CoffeeServiceException, Failed {
      String group_name;
      try {
        // Skips "newgroup" plus one separator; a command with nothing after the name throws
        // StringIndexOutOfBoundsException, turned into Failed below.
        int index = NEWGROUP_COMMAND.length() + 1;
        int end = command.indexOf(' ', index);
        if (end == -1) {
          group_name = command.substring(index);
        } else {
          String params = command.substring(end);
          // Anything after the group name must be exactly " unmoderated"; extra spaces or other
          // flags are rejected.
          if (!params.equals(" unmoderated")) {
            throw new Failed("only unmoderated groups allowed: " + command);
          }
          group_name = command.substring(index, end);
        }
      } catch (StringIndexOutOfBoundsException ex) {
        throw new Failed("invalid newgroup command: " + command);
      }

      // confirm the news group doesn't already exist
      NewsGroupRepository groups = session.getNewsGroups();
      if (groups.findNewsGroup(group_name) != null) {
        throw new Failed("group already exists: " + command);
      }

      User user = session.getUser();
      if (!NntpService_BCC_DEFINE_GROUP.canCreateNewsGroup(session, user, group_name, true)) {
        throw new Failed("invalid newgroup command: permission denied: " + command);
      }

      String description;
      String[] body_lines = message.getBody();
      // The group description is the first body line, or empty when the body has none.
      if (body_lines.length == 0) {
        description = "";
      } else {
        description = body_lines[0];
      }

      session.getNewsGroups()
             .createNewsGroup(user, group_name, user.getEmailAddress(), description);
      if (!Logger.s().isPriorityBelowMinimum(MessagePriority.LOG_INFO)) {
        Logger.s()
              .logSilently(MessagePriority.LOG_INFO, "group {0} created by user {1}", new Object[]{group_name,
                                                                                                   user.getSenderAddress()});
      }
    }
  }

  /**
   * Implements the "rmgroup" control message.
   */
  private static class RemoveGroupMessage extends ControlMessageStrategy {
    private RemoveGroupMessage() {
    }

    public void execute(NntpSession session, String command, Message message) throws CoffeeServiceException, Failed {
      String group_name;
      try {
        // Skips "rmgroup" plus one separator; the trim tolerates extra spaces around the name.
        group_name = command.substring(RMGROUP_COMMAND.length() + 1).trim();
      } catch (StringIndexOutOfBoundsException ex) {
        throw new Failed("invalid rmgroup command: " + command);
      }

      // find the news group
      NewsGroupRepository groups = session.getNewsGroups();
      NewsGroup group = groups.findNewsGroup(group_name);
      if (group == null) {
        throw new Failed("unknown group: " + command);
      }

      User user = session.getUser();
      if (!user.canRemoveNewsGroup(group)) {
        throw new Failed("invalid rmgroup command: permission denied: " + command);
      }

      session.getNewsGroups()
             .removeNewsGroup(user, group_name);
      if (!Logger.s().isPriorityBelowMinimum(MessagePriority.LOG_INFO)) {
        Logger.s()
              .logSilently(MessagePriority.LOG_INFO, "group {0} removed by user {1}", new Object[]{group_name,
                                                                                                   user.getSenderAddress()});
      }
    }
  }

  /**
   * Stores a message and posts it to each of its news groups.
   */
  private void postMessage(NntpSession session, Message message) throws CoffeeServiceException, Failed {
    // verify the message ID is new, so we don't overwrite an existing message
    String message_id = message.getField("message-id");
    MessageRepository messages = session.getMessages();
    // The ID was made unique or supplied in readMessage; an existing one is refused rather than
    // overwritten.
    if (messages.messageExists(message_id)) {
      throw new Failed("error: duplicate message id: " + message_id);
    }

    // parse the newsgroups header
    SuperHashtable group_names = new SuperHashtable();
    // A SuperHashtable keyed by name drops duplicate groups, so a group listed twice is posted to
    // once.
    parseGroupNames(message.getFieldAlways("newsgroups"), group_names);
    NewsGroup[] groups = new NewsGroup[group_names.size()];

    // verify the user can post
    validateGroups(session, group_names.getKeyStrings(), groups);

    User user = session.getUser();
    // Stored once before the group loop; each group then references the same stored message.
    messages.storeMessage(user, message);

    // post the message to each valid group
    for (int i = 0; i < groups.length; ++i) {
      // Null slots are names with no existing group; they are skipped rather than failing the
      // post.
      if (groups[i] != null) {
        groups[i].postMessage(user, message);
      }
    }

    if (!Logger.s().isPriorityBelowMinimum(MessagePriority.LOG_INFO)) {
      Logger.s()
            .logSilently(MessagePriority.LOG_INFO, "message {0} posted by user {1}", new Object[]{message_id,
                                                                                                 user.getSenderAddress()});
    }
  }

  /**
   * Determines whether a requested post is within the maximum messages per group limit.
   */
  private static boolean underMaxMessagesLimit(NntpSession session, NewsGroup group, String system_id, long max) throws CoffeeServiceException {
    // Returns true while the count is strictly below max, e.g. max 100 allows a post at 99
    // messages but not at 100.
    if (group.getMessageCount() < max) {
      return true;
    }
    Logger.s()
          .logSilently(MessagePriority.LOG_ERROR, "post request denied: {0} servers limited to {1} messages per group", new Object[]{
          system_id, new Long(max)});
    return false;
  }

  /**
   * Determines whether a user is authorized to post to a given news group.
   */
  public static boolean canPostToNewsGroup(NntpSession session, User user, NewsGroup group) throws CoffeeServiceException {
    if (!user.canPostToNewsGroup(group)) {
      Logger.s()
            .logSilently(MessagePriority.LOG_ERROR, "user {0} not authoized to post to group {1}", new Object[]{user.getUsername(),
                                                                                                                group.getName()});
      return false;
    }
    return true;
  }

  /**
   * Verifies that a user is authorized to post to the given groups.
   */
  private void validateGroups(NntpSession session, String[] group_names, NewsGroup[] groups) throws CoffeeServiceException, Failed {
    // makes sure the user is authorized to post to at least one of the given groups
    User user = session.getUser();
    NewsGroupRepository news_groups = session.getNewsGroups();
    // Duplicate names were already removed, so zero means the newsgroups header was empty.
    if (group_names.length == 0) {
      throw new Failed("no news groups specified");
    }

    int num_valid = 0; // the number of valid groups user is allowed to write
    for (int i = 0; i < group_names.length; ++i) {
      String name = group_names[i];
      NewsGroup group = news_groups.findNewsGroup(name);
      // Unknown groups are ignored, but one known group the user cannot post to rejects the whole
      // article.
      if (group == null) {
        continue;
      }

      if (!canPostToNewsGroup(session, user, group)) {
        throw new Failed("permission to post to " + name + " denied");
      }

      // Index i matches group_names, so groups keeps the same order and null marks unknown names.
      groups[i] = group;
      ++num_valid;
    }

    if (num_valid == 0) {
      throw new Failed("no valid groups specified");
    }
  }


  /**
   * Carries out the control message contained in command.
   */
  private void handleControlMessage(NntpSession session, String command, Message message) throws CoffeeServiceException,
                                                                                                 Failed {
    String control_command;
    try {
      // A control header with no space, such as "cancel" alone, has no command argument and is
      // rejected.
      control_command = command.substring(0, command.indexOf(" "));
    } catch (StringIndexOutOfBoundsException ex) {
      throw new Failed("invalid control header: " + command);
    }
    ControlMessageStrategy strategy = (ControlMessageStrategy) m_controls.get(control_command.toLowerCase());
    if (strategy == null) {
      throw new Failed("unsupported command: " + control_command);
    }
    strategy.execute(session, command, message);
  }


  /**
   * Adds a newly-read message to the queue for background posting.  Throws an exception if it cannot be queued, which
   * will cause the client to receive a failure response.
   */
  private void enqueuePost(NntpSession session, Vector headers, Vector body) throws Failed {
    try {
      Tuple new_item = new Tuple(session, headers, body);

      // try to add the item to the pool
      if (!m_messagePool.put(new_item, MAX_POOL_SIZE)) {
        // if the pool is full, we make the client wait a little bit
        try {
          // The interrupt is swallowed so the client still gets its one retry.
          Thread.sleep(CLIENT_POST_DELAY);
        } catch (InterruptedException ex) {
        }

        // and then try add the message to the pool again
        if (!m_messagePool.put(new_item, MAX_POOL_SIZE)) {
          throw new Failed("server too busy to post, try again later");
        }
      }
    } catch (ThreadPoolClosedException ex) {
      throw new Failed("server not accepting posts, try again later");
    }
  }

  /**
   * Implements the POST command using the given response codes.
   */
  protected void handlePost(int q_response_code, int t_response_code, int f_response_code, NntpSession session, NntpReader reader,
                            NntpWriter writer) throws IOException {
    // The go-ahead must be flushed before reading, otherwise the client may wait for it and never
    // send the article.
    writer.writeResponse(q_response_code, "send article to be posted.  End with <CR-LF>.<CR-LF>");
    writer.flush();

    try {
      Vector headers = new Vector();
      Vector body = new Vector();
      String sender_address = session.getUser()
                                     .getSenderAddress();
      int server_max_message_size = session.getFactory()
                                           .getMaxMessageSize();

      readMessage(reader, headers, body, server_max_message_size, sender_address);
      enqueuePost(session, headers, body);
      // Success only means the article was queued; errors in background posting are only logged.
      writer.writeResponse(t_response_code, "article queued for posting");
    } catch (CoffeeServiceException ex) {
      writer.writeResponse(f_response_code, "post failed: " + ex.getMessage());
    } catch (Failed ex) {
      writer.writeResponse(f_response_code, "post failed: " + ex.message());
    }
  }

  /* -- NntpCommand Methods: ------------------------------------------------ */

  public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
                                                                                                  CoffeeServiceException {
    // 340 invites the article, 240 confirms it, 441 reports failure.
    handlePost(340, 240, 441, session, reader, writer);
    return true; // keep on listening
  }


  /* -- Parsing Methods: ----------------------------------------------------- */

  /**
   * Extracts the comma-separated news group names from s.
   */
  private void parseGroupNames(String s, SuperHashtable group_names) {
    int start_pos = 0; // where did the last group start
    int pos = 0;
    int max_pos = s.length();
    for (; pos < max_pos; ++pos) {
      int ch = s.charAt(pos);
      // Spaces after each comma are skipped, but a name is cut exactly at the comma, so "a ,b"
      // keeps the trailing space in "a ".
      if (ch == ',') {
        String name = s.substring(start_pos, pos);
        group_names.put(name, name);
        ++pos;
        while (pos < max_pos) {
          ch = s.charAt(pos);
          if (ch != ' ') {
            break;
          }
          ++pos;
        }
        start_pos = pos;
      }
    }

    // Adds the last name; a trailing comma or trailing spaces leave start_pos at the end, so no
    // empty name is added.
    if (start_pos < max_pos) {
      String name = s.substring(start_pos);
      group_names.put(name, name);
    }
  }

  /**
   * Skips the rest of an article being posted.
   */
  private void skipRestOfMessage(NntpReader reader) throws IOException {
    while (true) {
      String line = reader.readLine();
      // The dot line is consumed so the next command is read cleanly after a rejected article.
      if (line.equals(END_OF_TEXT)) {
        break;
      }
    }
  }

  /**
   * Reads a message off the buffer and stores it into the header strings and body strings.  These will be parsed and
   * posted by a background thread.
   */
  private void readMessage(NntpReader reader, Vector headers, Vector bodyLines, int maxMessageSize, String senderAddress) throws IOException,
                                                                                                                                 CoffeeServiceException,
                                                                                                                                 Failed {
    int total_size = 0;
    int sender_line = -1;
    boolean has_date = false;
    boolean has_msg_id = false;
    String from_line = null;

    // read headers
    String line = reader.readLine();
    // A blank line ends the headers; the dot before it means the article had no header/body
    // separator.
    while (line.length() > 0) {
      // terminating period means the header parsing is over WITHOUT first seeing a blank line
      if (line.equals(END_OF_TEXT)) {
        throw new Failed(INVALID_HEADER);
      }
      headers.addElement(line);

      // Case-insensitive header detection stops once all four wanted headers are found, avoiding a
      // lower-case copy of every line.
      if (from_line == null || sender_line < 0 || !has_date || !has_msg_id) {
        // get the values of some interesting header lines
        String lower_line = line.toLowerCase();
        if (from_line == null && lower_line.startsWith("from: ")) {
          from_line = line.substring(6)
                          .trim();
        }
        if (sender_line < 0 && lower_line.startsWith("sender: ")) {
          // Remembers the position so a client-supplied Sender line can be replaced in place
          // later.
          sender_line = headers.size() - 1;
        }
        if (!has_date && lower_line.startsWith("date: ")) {
          has_date = true;
        }
        if (!has_msg_id && lower_line.startsWith("message-id: ")) {
          has_msg_id = true;
        }
      }

      // make sure we aren't reading too much
      total_size += line.length();
      if (total_size > maxMessageSize) {
        // The rest of the article is read and dropped so its lines are not taken as commands.
        skipRestOfMessage(reader);
        throw new Failed(MessageFormat.format(MESSAGE_TOO_LONG, new Integer(maxMessageSize)));
      }
      line = reader.readLine(); // get the next header line, or a blank line
    }
    // A blank first line means no headers at all.
    if (headers.size() == 0) {
      skipRestOfMessage(reader);
      throw new Failed(INVALID_HEADER);
    }

    // add a missing date header
    if (!has_date) {
      // Added after reading so the Date and Message-ID exist before the background thread parses
      // the header.
      headers.addElement("Date: " + DateUtils.dateToNntpString(new Date()));
    }

    // add a missing message ID
    if (!has_msg_id) {
      headers.addElement("Message-ID: " + Message.createMessageID());
    }


    // read body
    while (true) {
      line = reader.readLine();
      if (line.equals(END_OF_TEXT)) {
        break;
      }

      bodyLines.addElement(line);

      // make sure we aren't reading too much
      total_size += line.length();
      if (total_size > maxMessageSize) {
        skipRestOfMessage(reader);
        throw new Failed(MessageFormat.format(MESSAGE_TOO_LONG, new Integer(maxMessageSize)));
      }
    }


    // add a missing sender header
    if (from_line == null || !from_line.equals(senderAddress)) {
      String header_line = "Sender: " + senderAddress;
      if (sender_line < 0) {
        headers.addElement(header_line);
      } else {
        headers.setElementAt(header_line, sender_line); // override their specified sender
      }
    }
  }
}
