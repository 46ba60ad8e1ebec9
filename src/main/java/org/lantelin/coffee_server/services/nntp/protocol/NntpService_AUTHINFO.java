/*
 * Runs the two-line AUTHINFO USER / AUTHINFO PASS exchange. It takes the user name from the first
 * line, replies 381 and flushes, then reads a second line that must begin with AUTHINFO PASS. The
 * name and password are looked up in the session's user store. On a match the user is stored on
 * the session and marked authenticated with a 281 reply; a rejected pair gets 502. Every path,
 * including syntax errors, returns true, so the connection is kept open.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.InvalidUserOrPasswordException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

public class NntpService_AUTHINFO extends NntpCommand {
    private static final String AUTHINFO = "authinfo";
    private static final String USER = "user";
    private static final String PASS = "pass";

    public NntpService_AUTHINFO() {
        super(false);
    }

    /**
     * Dispatch a command
     * @param session the server session
     * @param reader the reader
     * @param writer the writer
     * @return keep going
     */
    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException, CoffeeServiceException {
        // check for "AUTHINFO USER"
        if (!reader.getNextCommand().equals(USER)) {
            writer.writeResponse(482, "command syntax error");
            return true;
        }

        // get user name
        String userName = reader.getRemainderOfLine();

        // ask for password
        writer.writeResponse(381, "send password");
        // The client sends the password line only after it sees 381, so the reply must be pushed
        // out now rather than left buffered, or both sides would wait.
        writer.flush();

        // Blocks for the client's next line, and the getNextCommand calls below parse that new
        // line.
        reader.readNewLine();

        // check for "AUTHINFO PASS"
        if (!reader.getNextCommand().equals(AUTHINFO)) {
            // The second line repeats the command keyword, so AUTHINFO and then PASS are each
            // checked as separate tokens.
            writer.writeResponse(482, "command syntax error: expecting AUTHINFO PASS");
            return true;
        }

        if (!reader.getNextCommand().equals(PASS)) {
            writer.writeResponse(482, "error: expecting AUTHINFO PASS");
            return true;
        }

        // get password
        String password = reader.getRemainderOfLine();

        // check password
        try {
            // A bad pair throws InvalidUserOrPasswordException here, so the session user and the
            // authenticated flag are set only after a successful lookup.
            User user = session.getUsers().getUser(userName, password);
            session.setUser(user);
            session.setAuthenticated(true);

            writer.writeResponse(281, "authorization accepted");
            Logger.s().logSilently(MessagePriority.LOG_INFO, "authorization accepted for user {0}", new Object[] { user.getSenderAddress() }); //$NON-NLS-1$
        } catch (InvalidUserOrPasswordException e) {
            writer.writeResponse(502, "authorization rejected");
            Logger.s().logSilently(MessagePriority.LOG_WARNING, "authorization rejected for user {0}", new Object[] { session.getUser().getSenderAddress() }); //$NON-NLS-1$
        }
        return true;
    }
}
