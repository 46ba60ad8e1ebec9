/*
 * Answers with the max_message_days property through the shared property-getter base, passing 0 as
 * its second argument.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

public class NntpService_BCC_GET_MAX_MESSAGE_DAYS extends AbstractPropertyGetter {
    /**
     * Constructor
     */
    public NntpService_BCC_GET_MAX_MESSAGE_DAYS() {
        super("max_message_days", 0); //$NON-NLS-1$
    }

}
