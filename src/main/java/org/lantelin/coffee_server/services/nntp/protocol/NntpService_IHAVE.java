/*
 * Handles IHAVE. It takes the rest of the line as a message id and checks the session's message
 * store for it. An unknown id runs the posting logic inherited from NntpService_POST with the
 * IHAVE reply codes. An id that is already stored gets 435 and nothing is read.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_IHAVE
    extends NntpService_POST
{
	public NntpService_IHAVE( NntpService_POST postCommand )
	{
		super( postCommand );
	}

	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String msgId = reader.getRemainderOfLine();
		if ( session.getMessages().findMessage( msgId ) == null )
		{
			// The codes 335, 235 and 437 are the NNTP replies for IHAVE: send the article, article
			// transferred, and transfer rejected.
			handlePost( 335, 235, 437, session, reader, writer );
		}
		else
		{
			// 435 is the NNTP reply for an article that is not wanted, so the peer does not send
			// it.
			writer.writeResponse( 435,
				"been there, read that, where have you been? :-)" );
		}
		return true;
	}
}
