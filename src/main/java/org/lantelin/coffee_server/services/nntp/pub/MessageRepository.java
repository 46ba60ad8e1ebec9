/*
 * Declares storage for news messages: create one, find one or test existence by message id, store
 * or remove one for a user, and list those newer than a date.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface MessageRepository
{
	Message createMessage() throws CoffeeServiceException;

	Message findMessage( String message_id) throws CoffeeServiceException;

	boolean messageExists( String message_id) throws CoffeeServiceException;

	void storeMessage( User user, Message message) throws CoffeeServiceException;

	void removeMessage( User user, Message message) throws CoffeeServiceException;

	Message[] getMessagesNewerThan( Date date) throws CoffeeServiceException;
}
