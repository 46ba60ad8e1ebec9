/*
 * Handles LAST by moving the session's current article index back to the nearest valid index below
 * it in the selected group, then replying 223 with that index and the message-id. With no group
 * selected the reply is 412. If there is no earlier index, or the message at that index is
 * missing, the reply is m_noArticleCode. If the user cannot read the message, the reply is
 * permission denied. findIndex and the two reply fields are protected and non-final, so a subclass
 * can change the search and the no-article reply while keeping executeCommand.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_LAST
    extends NntpCommand
{
	protected int m_noArticleCode = 422;
	protected String m_noArticleMessage = "no previous article in this group";

	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		NewsGroup newsGroup = session.getCurrentGroup();
		if ( newsGroup == null )
		{
			writer.writeResponse( 412, "no news group selected" );
		}
		else
		{
			long index = findIndex( session, newsGroup );
			if ( index < 0 )
			{
				writer.writeResponse( m_noArticleCode, m_noArticleMessage );
			}
			else
			{
				Message msg = newsGroup.getMessage( index );
				// An index that findIndex accepted can still yield no message, so this case gets
				// the same no-article reply.
				if ( msg == null )
				{
					writer.writeResponse( m_noArticleCode, m_noArticleMessage );
				}
				else if ( !session.getUser().canReadMessage( msg ) )
				{
					permissionDenied( session, writer );
				}
				else
				{
					// The current index moves only when the reply is 223; a denied or missing
					// article leaves it where it was.
					session.setCurrentIndex( index );
					StringBuffer response = new StringBuffer();
					// For example, index 6 gives "6 <its message-id> article retrieved - request
					// text separately".
					response.append( index );
					response.append( " " );
					response.append( msg.getField( "message-id" ) );
					response.append( " article retrieved - request text " +
						"separately" );
					writer.writeResponse( 223, response.toString() );
				}
			}
		}
		return true;
	}

	protected long findIndex( NntpSession session,
							  NewsGroup newsGroup )
		throws CoffeeServiceException
	{
		// The search starts one below the current index and walks down to the low index, returning
		// the first valid one. For example, with current 8, low 5, 7 invalid and 6 valid, it
		// returns 6. If the current index is at or below the low index the loop never runs, and -1
		// is returned.
		for ( long index = session.getCurrentIndex() - 1;
			  index >= newsGroup.getLowMessageIndex();
			  index-- )
		{
			if ( newsGroup.isValidMessageIndex( index ) )
			{
				return index;
			}
		}
		return -1;
	}
}
