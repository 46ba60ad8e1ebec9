package org.lantelin.coffee_server.services.nntp.pub;

import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface NewsGroup {

	// Property names
	public static final String PROP_MAX_MESSAGE_SIZE = "max_message_size";
	/**
	 * Property keys for a group's message size and age limits.
	 */
	public static final String PROP_MAX_MESSAGE_DAYS = "max_message_days";

	/**
	 * Tells whether the group is newer than the given date.
	 */
	boolean isNewerThan(Date date) throws CoffeeServiceException;

	// age of the newsgroup in seconds
	long getAgeInSeconds() throws CoffeeServiceException;

	// Add a new message to the newsgroup
	void postMessage(User user, Message message) throws CoffeeServiceException;

	// get the oldest message
	long getLowMessageIndex() throws CoffeeServiceException;

	// get the newest message
	long getHighMessageIndex() throws CoffeeServiceException;

	// get the number of messages in this newsgroup
	long getMessageCount() throws CoffeeServiceException;

	// get the message specified by the given message number
	Message getMessage(long message_number) throws CoffeeServiceException;

	// validate that this Message is in the range of this group
	boolean isValidMessageIndex(long message_index) throws CoffeeServiceException;

	// return a string representing the overview contents
	String getMessageOverview(long number) throws CoffeeServiceException;

	// return the name of the newsgroup
	String getName() throws CoffeeServiceException;

	// newsgroup attributes
	String getDescription() throws CoffeeServiceException;

	String getEmailAddress() throws CoffeeServiceException;

	public void changeAttributes(String name, String description, String email_address)
		throws CoffeeServiceException;

	/**
	 * Fills range_array with article numbers between the start and end, returning how many were
	 * written.
	 */
	int listGroup(long range_start, long[] range_array, long range_end)
		throws CoffeeServiceException;
}
