package org.lantelin.utility;

/** Static functions for debugging assertions. */
public class Assert {

    // Compile-time debug switch.
    public static final boolean DEBUG = true;

    /** Precondition assertion.  Throw AssertionFailure with default message
        if condition is false. */
    public static final void pre(boolean condition) {
        // The check always runs; the DEBUG constant does not switch it off.
        if(!condition) {
            throw new AssertionFailure("Precondition violation.");
        }
    }

    /** Postcondition assertion.  Throw AssertionFailure with default message
        if condition is false. */
    public static final void post(boolean condition) {
        if(!condition) {
            throw new AssertionFailure("Postcondition violation.");
        }
    }

    /** Invariant assertion.  Throw AssertionFailure with default message
        if condition is false. */
    public static final void inv(boolean condition) {
        if(!condition) {
            throw new AssertionFailure("Invariant violation.");
        }
    }

    /** Throw AssertionFailure with default message.  */
    public static final void impossible() {
        // Declared void, so callers that need a return value after this still need their own
        // return or throw.
        throw new AssertionFailure("Impossible");
    }

    /** Throw AssertionFailure with custom message.  */
    public static final void impossible(String message) {
        throw new AssertionFailure(message);
    }

    /** Throw RuntimeException as an impossible event has occurred, with
        the base Exception's message attached.  Basically, the difference
        between impossible(String) and impossible(Exception), is that 
        impossible(Exception) makes the java compiler "happy" when a
        method must throw a checked exception. */
    public static final void impossible(Exception e) {
        // Wraps a checked exception in an unchecked one so the caller needs no throws clause.
        throw new ImpossibleException(e);
    }

    /** Prints a stack trace at the current point in code. */
    public static void printStackTrace() {
        try {
            // Throwing and catching here only captures the current stack so it can be printed;
            // nothing propagates.
            throw new Exception("STACK TRACE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
