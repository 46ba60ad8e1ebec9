/*
 * Answers DATE with code 111 and the current time in GMT, formatted as fourteen digits from year
 * down to second (yyyyMMddHHmmss).
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpSession;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;

public class NntpService_DATE
    extends NntpCommand
{
	public NntpService_DATE()
	{
		super( false );
	}

	public boolean executeCommand( NntpSession session,
								   NntpReader reader,
								   NntpWriter writer )
		throws java.io.IOException,
			   CoffeeServiceException
	{
		Calendar calendar = Calendar.getInstance( TimeZone.
			getTimeZone( "GMT" ) );
		// A new formatter is made on each call, so no SimpleDateFormat, a class that is not
		// thread-safe, is shared between sessions.
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss" );
		// The formatter uses its own time zone, not the Calendar's, so the zone must be set here;
		// otherwise the digits would be in the JVM's default zone.
		format.setTimeZone( calendar.getTimeZone() );
		writer.writeResponse( 111,
			format.format(
				calendar.getTime() ) );
		return true;
	}
}
