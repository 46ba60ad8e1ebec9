/*
 * Sets the max message days property by giving the shared property setter the bounds 0 and
 * Integer.MAX_VALUE, the key "max_message_days" and its success text.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

public class NntpService_BCC_SET_MAX_MESSAGE_DAYS
    extends AbstractPropertySetter
{
	private static final int MIN_SIZE = 0;
	private static final int MAX_SIZE = Integer.MAX_VALUE;

	public NntpService_BCC_SET_MAX_MESSAGE_DAYS()
	{
		super( MIN_SIZE, MAX_SIZE, "max_message_days",
			   "max message days changed" );
	}
}
