/*
 * Sets the server log level from the next command token. It takes the factory write lock, checks
 * the token with the config's own isValidLogLevel, and stores it if valid. An invalid level gets
 * BCC_INVALID_COMMAND; a CoffeeServiceException from locking, checking or setting gets
 * BCC_COMMAND_FAILED.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SET_LOG_LEVEL
    extends AbstractConfigCommand
{
	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String logLevel = reader.getNextCommand();
		try
		{
			session.getFactory().acquireWriteLock();
			try
			{
				CoffeeServerConfigInfo config =
					session.getRequest().getServer().getConfig();
				// Validation runs under the lock against the same config object that is then
				// changed.
				if ( !config.isValidLogLevel( logLevel ) )
				{
					writer.writeResponse( BCC_INVALID_COMMAND, "invalid command" );
					// This early return still passes through the finally block, so the lock is
					// released after the invalid-command reply is written.
					return true;
				}
				config.setLogLevel( logLevel );
			}
			finally
			{
				session.getFactory().releaseWriteLock();
			}
			writer.writeResponse( BCC_OK, "log level changed" );
			return true;
		}
		catch ( CoffeeServiceException exc )
		{
			writer.writeResponse( BCC_COMMAND_FAILED, "log level change failed" );
			return true;
		}
	}
}
