/*
 * Answers MODE READER with a greeting whose status is 200 or 201 depending on whether the user may
 * post; greetReader is static, so it can be called without an instance.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

/**
 * Handles the following NNTP commands
 * <pre>
 *   MODE READER
 * </pre>
 */
public class NntpService_MODE_READER extends NntpCommand {
    private static final String READER = "reader";
    private static final boolean CONFORM = true;

    public NntpService_MODE_READER() {
        super(!CONFORM);
    }

    /**
     * The response is 200 when the user may post, else 201.
     */
    public static void greetReader(NntpSession session, NntpWriter writer) throws IOException, CoffeeServiceException {
        writer.writeResponse(session.getUser().canPost() ? 200 : 201, "Welcome to CoffeeLink News Server http://www.news-host.example");
    }

    public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer)
            throws IOException, CoffeeServiceException {
        // Only the lowercase keyword reader is accepted; anything else returns false without
        // writing a response.
        String cmd = reader.getNextCommand();
        if (cmd.equals(READER)) {
            greetReader(session, writer);
            return true;
        } else {
            return false;
        }
    }
}
