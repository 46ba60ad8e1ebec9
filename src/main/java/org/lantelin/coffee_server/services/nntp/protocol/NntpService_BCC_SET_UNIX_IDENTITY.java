/*
 * Records the Unix user and group for the server in its config, under the factory write lock. If
 * either argument is missing, both values are set to null, so the two are always changed as a
 * pair. BCC_OK is sent whenever no exception escapes.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SET_UNIX_IDENTITY
    extends AbstractConfigCommand
{
	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String userName = reader.getNextArgument();
		String groupName = reader.getNextArgument();
		session.getFactory().acquireWriteLock();
		try
		{
			CoffeeServerConfigInfo config =
				session.getRequest().getServer().getConfig();
			// For example, a user name with no group name clears both values instead of storing a
			// user without a group.
			if ( userName == null || groupName == null )
			{
				config.setUserName( null );
				config.setGroupName( null );
			}
			else
			{
				config.setUserName( userName );
				config.setGroupName( groupName );
			}
		}
		finally
		{
			session.getFactory().releaseWriteLock();
		}
		writer.writeResponse( BCC_OK, "unix identity changed" );
		return true;
	}
}
