/*
 * Declares storage for newsgroups by group name: create one with a description and email for a
 * user, find one, remove one, and list all or those newer than a date.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface NewsGroupRepository
{
	NewsGroup createNewsGroup( User user, String group_name, String description, String email) 
		throws CoffeeServiceException;

	NewsGroup findNewsGroup( String group_name) 
		throws CoffeeServiceException;

	NewsGroup[] getNewsGroups() 
		throws CoffeeServiceException;

	void removeNewsGroup( User user, String group_name) 
		throws CoffeeServiceException;

	NewsGroup[] getNewsGroupsNewerThan( Date date) 
		throws CoffeeServiceException;
}
