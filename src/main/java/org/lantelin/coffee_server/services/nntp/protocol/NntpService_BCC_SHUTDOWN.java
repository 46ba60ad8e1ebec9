/*
 * Handles the shutdown admin command: it replies 111, flushes the writer, and then asks the server
 * to shut down and exit.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SHUTDOWN
    extends AbstractConfigCommand
{
	public boolean executeCommandImpl( NntpSession session,
									   NntpReader reader,
									   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		writer.writeResponse( 111, "shutting down" );
		// Flushing first pushes the reply out before shutdownAndExit runs; without the flush the
		// reply could still be sitting in the writer's buffer.
		writer.flush();
		session.getRequest().getServer().shutdownAndExit();
		return true;
	}
}
