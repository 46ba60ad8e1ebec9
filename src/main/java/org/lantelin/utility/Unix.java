package org.lantelin.utility;

public class Unix {
    /**
     * Native methods; loadLibrary must have returned true before they are called.
     */
    public static native void setUserID(String str) throws Failed;
    public static native void setGroupID(String str) throws Failed;
    public static final String LIBRARY_NAME = "bccj";

    /**
     * Returns false instead of throwing when the library cannot be found or linked.
     */
    public static boolean loadLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
        }

        // anything wrong with the library loading and you get an exception.

        catch (Throwable e) {
            return false;
        }
        return true;
    }
}
