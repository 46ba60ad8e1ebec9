/*
 * Selects a news group for the session. It looks the name up and replies 411 if no group is found,
 * or gives a permission-denied reply if the user cannot read it. Otherwise it makes the group
 * current and replies 211 with the message count, the low and high indexes, and the name.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_GROUP
    extends NntpCommand
{
	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		String groupName = reader.getNextCommand();
		NewsGroup newsGroup =
			session.getNewsGroups().findNewsGroup( groupName );
		if ( newsGroup == null )
		{
			writer.writeResponse( 411, "No such news group" );
		}
		else if ( !session.getUser().canReadNewsGroup( newsGroup ) )
		{
			permissionDenied( session, writer );
		}
		else
		{
			// For example, 3 messages indexed 5 to 9 in misc.test give the reply "3 5 9 misc.test
			// group selected".
			StringBuffer response = new StringBuffer();
			response.append( newsGroup.getMessageCount() );
			response.append( " " );
			response.append( newsGroup.getLowMessageIndex() );
			response.append( " " );
			response.append( newsGroup.getHighMessageIndex() );
			response.append( " " );
			response.append( newsGroup.getName() );
			response.append( " group selected" );
			// The current group changes only on this success path; a failed GROUP leaves any
			// earlier selection in place.
			session.setCurrentGroup( newsGroup );
			writer.writeResponse( 211, response.toString() );
		}
		return true;
	}
}
