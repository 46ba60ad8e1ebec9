package org.lantelin.coffee_server.services.nntp.protocol;

public class NntpService_BCC_GET_MAX_MESSAGE_SIZE extends AbstractPropertyGetter {
    /**
     * Constructor
     */
    public NntpService_BCC_GET_MAX_MESSAGE_SIZE() {
        // The default is 32 * 1024, which is 32768.
        super("max_message_size", 32 * 1024); //$NON-NLS-1$
    }

}
