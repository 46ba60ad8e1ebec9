package unnamed;

// user process lib
public class BccUnix {

	public static final String LIBRARY_NAME = "bccj";

	// sets user ID to the given user name; throws exception on error
	public native static void setUserID(String name) throws Exception;

	// sets group ID to the given group name; throws exception on error
	public native static void setGroupID(String name) throws Exception;

	/**
	 * Returns false rather than throwing when the native library can't be loaded; the native
	 * methods need it to be loaded first.
	 */
	public static boolean loadLibrary() {
		try {
			System.loadLibrary(LIBRARY_NAME);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
