/*
 * Sets the max message size property by giving the shared property setter the bounds 1 and 12288,
 * the key "max_message_size" and its success text.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

public class NntpService_BCC_SET_MAX_MESSAGE_SIZE
    extends AbstractPropertySetter
{
	private static final int MIN_SIZE = 1;
	private static final int MAX_SIZE = 12288;

	public NntpService_BCC_SET_MAX_MESSAGE_SIZE()
	{
		super( MIN_SIZE, MAX_SIZE, "max_message_size",
			   "max message size changed" );
	}
}
