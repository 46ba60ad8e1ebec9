/*
 * Answers the role-listing admin command. A session user without canListRoles gets
 * BCC_PERMISSION_DENIED. Anyone else gets BCC_MORE_FOLLOWS, then the role names from the session's
 * role registry as a text block closed by writeEndOfText.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_LIST_ROLES
    extends NntpCommand
{
	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		if ( !session.getUser().canListRoles() )
		{
			writer.writeResponse( BCC_PERMISSION_DENIED, "permission denied" );
			return true;
		}
		writer.writeResponse( BCC_MORE_FOLLOWS, "role names follow" );
		writer.writeText( session.getRoles().getRoleNames() );
		// The end-of-text marker closes the block so the client can tell where the list of names
		// stops.
		writer.writeEndOfText();
		return true;
	}
}
