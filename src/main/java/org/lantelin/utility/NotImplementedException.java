package org.lantelin.utility;

/**
 To be used in framework methods.
 */
public class NotImplementedException extends RuntimeException {

    /**
     * Unchecked, so stub methods can throw it without declaring it.
     */
    public NotImplementedException() {
        super("Method Yet Not Implemented");
    }

}
