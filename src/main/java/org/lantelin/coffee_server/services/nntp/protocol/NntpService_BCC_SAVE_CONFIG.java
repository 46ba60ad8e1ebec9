/*
 * Writes the running server configuration to file under the factory's write lock, then replies
 * BCC_OK. The finally block releases the lock even if writing throws. Nothing here catches the
 * exception, so a failed write propagates and BCC_OK is never sent.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SAVE_CONFIG
    extends AbstractConfigCommand
{
	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		// Other config commands take this same write lock, so none of them can change a setting
		// while the file is being written.
		session.getFactory().acquireWriteLock();
		try
		{
			session.getRequest().getServer().writeConfigToFile();
		}
		finally
		{
			session.getFactory().releaseWriteLock();
		}
		writer.writeResponse( BCC_OK, "current configuration saved" );
		return true;
	}
}
