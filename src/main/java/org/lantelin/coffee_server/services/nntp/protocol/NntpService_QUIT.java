/*
 * Handles QUIT: replies 205, flushes, then ends the session by throwing instead of returning.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.EOFException;
import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_QUIT extends NntpCommand {

  public NntpService_QUIT() {
    super(false);
  }

  public boolean executeCommand(NntpSession session, NntpReader reader, NntpWriter writer) throws IOException,
                                                                                                  CoffeeServiceException {
    writer.writeResponse(205, "bye bye");
    // Flushing first ensures the reply is sent before the session ends.
    writer.flush();
    // This method never returns normally, so its boolean result is never produced for QUIT.
    throw new EOFException();
  }
}
