/*
 * Changes the service's main port, alternate port and address. It reads three arguments, parses
 * both ports before taking the factory write lock, and then stores all three on the service
 * manager's configuration while holding the lock. A bad number gets "invalid integer value". An
 * UnknownHostException from the calls in the try gets "invalid hostname/address". Both replies use
 * BCC_INVALID_COMMAND.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.net.UnknownHostException;

import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SET_PORTS
    extends AbstractConfigCommand
{
	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		try
		{
			String portString = reader.getNextArgument();
			String altString = reader.getNextArgument();
			String address = reader.getNextArgument();
			// without an alternate port, the main port is used for both
			if ( altString.length() == 0 )
			{
				// For example, the arguments "119", "" and an address give port 119 and alternate
				// port 119.
				altString = portString;
			}
			// Parsing happens before the lock and before any setter runs, so a non-numeric port
			// leaves the configuration unchanged.
			int port = Integer.parseInt( portString );
			int altPort = Integer.parseInt( altString );
			session.getFactory().acquireWriteLock();
			try
			{
				ServiceConfigInfo config = session.getRequest().
					getServiceManager().getConfiguration();
				// The three setters run within one lock hold, so other config commands that use
				// the same lock wait until all of them are done.
				config.setPort( port );
				config.setAlternatePort( altPort );
				// The address is stored as given; it is not resolved here.
				config.setAddress( address );
			}
			finally
			{
				session.getFactory().releaseWriteLock();
			}
			writer.writeResponse( BCC_OK, "ports changed" );
			return true;
		}
		catch ( NumberFormatException exc )
		{
			writer.writeResponse( BCC_INVALID_COMMAND, "invalid integer value" );
			return true;
		}
		catch ( UnknownHostException exc )
		{
			writer.writeResponse( BCC_INVALID_COMMAND, "invalid hostname/address" );
			return true;
		}
	}
}
