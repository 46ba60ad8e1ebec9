/*
 * Declares a command handler that works on the session state, reading arguments from an NntpReader
 * and replying through an NntpWriter.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface NntpCommand {
    boolean executeCommand(NntpSession session, NntpReader input, NntpWriter writer)
            throws IOException, CoffeeServiceException;

}
