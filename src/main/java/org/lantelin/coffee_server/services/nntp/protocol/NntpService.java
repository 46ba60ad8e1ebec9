package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Hashtable;

import org.lantelin.coffee_server.framework.ClientRequest;
import org.lantelin.coffee_server.framework.CoffeeService;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsRepositoryFactory;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

/**
 * Processes NNTP commands.
 * <p>
 * The NNTP protocol is defined by RFC-977. Commands are looked up by name in
 * a table that is filled through <code>addCommand</code>.
 * </p>
 * 
 * @see CoffeeService
 */
public class NntpService implements CoffeeService {

    /**
     * Each of the commands that we recognize is stored in this hashtable.
     * During initialization the commands are stored in this, and when a request
     * comes to service the commands are looked up here. This gives us a neat,
     * somewhat efficient way to add commands to the server just by creating a
     * hash of Strings and <code>NntpCommand</code> objects.
     */
    private Hashtable m_commands = new Hashtable();

    /**
     * The news factory to pass down to new sessions as they are created.
     */
    private NewsRepositoryFactory m_NewsFactory;

    /**
     * Services a single client connection from beginning to end: the client
     * is greeted, and then command lines are read and executed until the
     * client goes away, a socket error occurs, or too many unrecognized
     * commands have been sent in a row.
     * 
     * @param request
     *            The request object that provides the streams and the
     *            details of the connection for this client.
     * @throws IOException
     *             Thrown if there are problems with the byte-level connections
     *             to the client.
     * @throws CoffeeServiceException
     *             The base class for the exceptions thrown by the finer points
     *             of the server.
     */
    public void serviceRequest(ClientRequest request) throws IOException,
            CoffeeServiceException {
        // Runs on the caller's thread until the connection ends, and always closes the request
        // when it returns.
        NntpSession session;
        NntpReader reader;
        NntpWriter writer;
        NntpCommand command;
        long t0;
        boolean authenticationNeeded;
        String thisCommand;
        int idleCommands = 0;

        session = new NntpSession(request, m_NewsFactory);
        reader = new NntpReader(new BufferedInputStream(request
                .getInputStream()));
        writer = new NntpWriter(new BufferedOutputStream(request
                .getOutputStream()));

        try {
            // Greet the client.

            NntpService_MODE_READER.greetReader(session, writer);
            // The greeting is flushed before the first read, because the client waits for it
            // before sending anything.
            writer.flush();

            // Read command lines from the client and process them as they roll in.

            session.getRequest().getServiceManager().getConfiguration();
            while (true) {
                // If the client sent 50 unrecognized commands in a row, tell
                // it to go away and return.

                if (idleCommands == 50) {
                    // The count rises only for unrecognized lines and is reset by any recognized
                    // one, so 50 bad lines in a row end the session.
                    writer
                            .writeResponse(501,
                                    "Goodbye.  We don't seem to speak the same language.");
                    writer.flush();
                    break;
                }

                // Get a line from the client and see what it has to say.

                reader.readNewLine();
                // Command names are looked up exactly as sent, so the case must match the key used
                // in addCommand.
                thisCommand = reader.getNextCommand();
                t0 = System.currentTimeMillis();
                try {
                    command = (NntpCommand) (m_commands.get(thisCommand));

                    // If we didn't find a command in our table that matches the
                    // one sent then the client isn't speaking our language.
                    // Let the client know, and go through the loop again if it
                    // has more to say.

                    if (command == null) {
                        // An empty line gets no reply but still counts toward the limit of 50.
                        if (thisCommand.length() > 0) {
                            String msg = "Sorry, '" + thisCommand
                                    + "' not recognized";
                            writer.writeResponse(501, msg);
                            Logger.s().logSilently(MessagePriority.LOG_NOTICE,
                                    "501 " + msg);
                        }

                        ++idleCommands;
                    } else {
                        // Execute the command; a false result means the
                        // command was used wrongly, which is reported to the
                        // client.

                        authenticationNeeded = command
                                .isAuthenticationRequired();
                        // The authentication rule is checked here for every command, so commands
                        // need not check it themselves.
                        if (authenticationNeeded && !session.isAuthenticated()) {
                            writer.writeResponse(480,
                                    "authentication required");
                        } else if (!command.executeCommand(session, reader,
                                writer)) {
                            String msg = "Invalid '" + thisCommand + "' command";
                            writer.writeResponse(501, msg);
                            Logger.s().logSilently(MessagePriority.LOG_NOTICE,
                                    "501 " + msg);
                        }

                        // A recognized command resets the count even if it was refused or failed.
                        idleCommands = 0;
                    }

                    // The reply is flushed after each command so the client never waits on
                    // buffered output.
                    writer.flush();
                } // endof: try block (processing a single command loop)

                // The finally clause on each loop pass records timing
                // information.

                finally {
                    // This also runs when the command throws, so a failed command is still timed.
                    long t1 = System.currentTimeMillis();

                    // Only look up the address of the client if the logger
                    // will see the message.

                    if (!Logger.s().isPriorityBelowMinimum(
                            MessagePriority.LOG_INFO)) {
                        // getUser() is called on every logged command, including before login.
                        Logger.s().logSilently(MessagePriority.LOG_INFO,
                                "Command ''{0}'' completed in {1} milliseconds"
                                        + " for user {2}",
                                new Object[] { thisCommand, new Long(t1 - t0),
                                        session.getUser().getSenderAddress() });
                    }
                }
            } // endof: while loop
        }// endof try loop (processing all commands).
        catch (SocketException socketExp) {
            Logger.s().logSilently(MessagePriority.LOG_NOTICE,
                    socketExp.toString());

            try {
                // A failed write here is ignored, since the socket is probably already unusable.
                writer.writeResponse(503,
                        "Socket error or timeout - goodbye.");
                writer.flush();
            } catch (Exception exp) {
            }
        } catch (EOFException eofExp) {
            // The client has closed the connection; just clean up.
        } finally {
            // The request is closed on every exit, including other IOExceptions and
            // CoffeeServiceExceptions, which then pass on to the caller.
            request.close();
        }
    }

    /**
     * Add a NNTP command string to the current server. This allows you to add
     * custom functions into the server seamlessly.
     * 
     * @param commandStr
     *            The command string to use for this command.
     * @param command
     *            The command object to execute for this command.
     */
    public void addCommand(String commandStr, NntpCommand command) {
        // A second command added under the same string replaces the first.
        m_commands.put(commandStr, command);
    }

    public NewsRepositoryFactory getNewsFactory() {
        return m_NewsFactory;
    }

    public void setNewsFactory(NewsRepositoryFactory newsFactory) {
        m_NewsFactory = newsFactory;
    }
}
