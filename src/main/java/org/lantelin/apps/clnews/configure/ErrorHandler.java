package org.lantelin.apps.clnews.configure;

import java.io.IOException;

/**
 * Lets panels pass I/O failures to their owner, which decides how to show them.
 */
public interface ErrorHandler
{
    /**
		Handler for IOExceptions--gives the parent panel the opportunity
		to do things like display a dialog.
	**/
    void handleIOException(IOException e);
}
