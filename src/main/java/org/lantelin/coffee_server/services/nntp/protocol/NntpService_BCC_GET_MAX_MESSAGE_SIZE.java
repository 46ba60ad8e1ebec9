package org.lantelin.coffee_server.services.nntp.protocol;

public class NntpService_BCC_GET_MAX_MESSAGE_SIZE extends AbstractPropertyGetter {
    /**
     * Constructor
     */
    public NntpService_BCC_GET_MAX_MESSAGE_SIZE() {
        // In kilobytes, with the server's own default when the property is unset.
        super("max_message_size", 60); //$NON-NLS-1$
    }

}
