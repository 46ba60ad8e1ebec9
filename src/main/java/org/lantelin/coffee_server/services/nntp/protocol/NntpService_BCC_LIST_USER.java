/*
 * Shows one user's stored definition. The rest of the command line is the user name; it is checked
 * against the session user's canListUser permission and then looked up in the session's user
 * registry. An unknown name gets BCC_COMMAND_FAILED, and a known one gets its definition lines as
 * a text block after BCC_MORE_FOLLOWS.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_BCC_LIST_USER
    extends NntpCommand
{
	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String userName = reader.getRemainderOfLine();
		// The permission check comes before the lookup, so a denied client gets the same reply
		// whether or not the name exists.
		if ( !session.getUser().canListUser( userName ) )
		{
			writer.writeResponse( BCC_PERMISSION_DENIED, "permission denied" );
			return true;
		}
		String[] userInfo = session.getUsers().getUserDefinition( userName );
		// A null definition means the registry has no such user; the name is echoed back in the
		// failure text.
		if ( userInfo == null )
		{
			writer.writeResponse( BCC_COMMAND_FAILED, "unknown user: " + userName );
			return true;
		}
		writer.writeResponse( BCC_MORE_FOLLOWS, "user definition follows" );
		writer.writeText( userInfo );
		writer.writeEndOfText();
		return true;
	}
}
