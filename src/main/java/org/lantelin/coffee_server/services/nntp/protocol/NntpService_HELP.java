/*
 * Answers HELP with code 100, then a one-line escaped text block saying no help is available, then
 * the end-of-text marker.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_HELP
    extends NntpCommand
{
	public NntpService_HELP()
	{
		super( false );
	}

	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		writer.writeResponse( 100, "help text follows" );
		writer.writeEscapedText( "no help available" );
		writer.writeEndOfText();
		return true;
	}
}
