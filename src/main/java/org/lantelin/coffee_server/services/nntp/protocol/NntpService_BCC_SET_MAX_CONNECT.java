/*
 * Sets the server's thread count, which this command reports as max connections. It parses one
 * integer argument, rejects values outside MIN_THREADS..MAX_THREADS, and stores the value in the
 * server config under the factory write lock. Out-of-range and non-numeric input get the same
 * BCC_INVALID_COMMAND "invalid integer value" reply.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_SET_MAX_CONNECT
    extends AbstractConfigCommand
{
	/**
	 * Both bounds are inclusive: 1 and 1000 are accepted, while 0 and 1001 are rejected.
	 */
	private static final int MIN_THREADS = 1;
	private static final int MAX_THREADS = 1000;

	protected boolean executeCommandImpl( NntpSession session,
										  NntpReader reader,
										  NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		try
		{
			// A non-numeric or null argument makes parseInt throw NumberFormatException, which is
			// handled at the bottom with the same reply as an out-of-range value.
			int maxThreads = Integer.parseInt( reader.getNextArgument() );
			if ( ( maxThreads < MIN_THREADS ) ||
				 ( maxThreads > MAX_THREADS ) )
			{
				writer.writeResponse( BCC_INVALID_COMMAND, "invalid integer value" );
				return true;
			}
			// The range check runs before the lock is taken, so bad input never waits on the lock
			// or touches the config.
			session.getFactory().acquireWriteLock();
			try
			{
				session.getRequest().getServer().getConfig().
					setNumThreads( maxThreads );
			}
			finally
			{
				session.getFactory().releaseWriteLock();
			}
			writer.writeResponse( BCC_OK, "max connections changed" );
			return true;
		}
		catch ( NumberFormatException exc )
		{
			writer.writeResponse( BCC_INVALID_COMMAND, "invalid integer value" );
			return true;
		}
	}
}
