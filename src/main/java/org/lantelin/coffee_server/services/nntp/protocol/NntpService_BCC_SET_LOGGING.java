/*
 * Switches server logging between a named file and syslog. It reads a mode word and a log name,
 * rejects anything other than "file" or "syslog" with BCC_INVALID_COMMAND, and applies the change
 * to the server config under the factory write lock. A CoffeeServiceException while locking or
 * applying becomes BCC_COMMAND_FAILED.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SET_LOGGING
    extends AbstractConfigCommand
{
	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String commandName = reader.getNextCommand();
		String logName = reader.getNextArgument();
		// Both tokens must be present and the mode must be one of the two words; for example "file
		// news.log" passes, while "console x" or a lone "file" is rejected.
		if ( ( commandName == null ) ||
			 ( logName == null ) ||
			 !( commandName.equals( "file" ) ||
			 commandName.equals( "syslog" ) ) )
		{
			writer.writeResponse( BCC_INVALID_COMMAND, "invalid command" );
			return true;
		}
		try
		{
			// The lock is taken inside the outer try, so a CoffeeServiceException from acquiring
			// it is caught below too.
			session.getFactory().acquireWriteLock();
			try
			{
				// The boolean is true for "file" and false for "syslog"; logName is passed in both
				// cases.
				session.getRequest().getServer().getConfig().setLogging(
					commandName.equals( "file" ), logName );
			}
			finally
			{
				session.getFactory().releaseWriteLock();
			}
			writer.writeResponse( BCC_OK, "logging changed" );
			return true;
		}
		catch ( CoffeeServiceException exc )
		{
			writer.writeResponse( BCC_COMMAND_FAILED, "logging change failed" );
			return true;
		}
	}
}
