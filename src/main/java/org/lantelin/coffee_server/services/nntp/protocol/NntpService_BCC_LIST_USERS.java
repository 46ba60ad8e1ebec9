/*
 * Answers the user-listing admin command. A session user without canListUsers gets
 * BCC_PERMISSION_DENIED. Anyone else gets BCC_MORE_FOLLOWS and then every user name from the
 * session's user registry as a text block ended by writeEndOfText.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_LIST_USERS
    extends NntpCommand
{
	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		if ( !session.getUser().canListUsers() )
		{
			writer.writeResponse( BCC_PERMISSION_DENIED, "permission denied" );
			return true;
		}
		writer.writeResponse( BCC_MORE_FOLLOWS, "user names follow" );
		writer.writeText( session.getUsers().getUserNames() );
		writer.writeEndOfText();
		return true;
	}
}
