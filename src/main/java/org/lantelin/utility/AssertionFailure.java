package org.lantelin.utility;

/** Class for debugging assertions.
    @see	Assert */

public class AssertionFailure extends RuntimeException {

    /**
     * Unchecked, so assertion calls need no throws clause.
     */
    public AssertionFailure(String message)
    {
        super(message);
    }

}
