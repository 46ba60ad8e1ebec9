/*
 * Declares storage for user accounts: the default user given to new sessions, login by name and
 * password, and definition, listing, deletion and password changes by name.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface UserRepository {
    public User getDefaultUser() throws CoffeeServiceException;
    /**
     * Bad credentials raise InvalidUserOrPasswordException, separately from other service
     * failures.
     */
    public User getUser(String userName, String password) throws CoffeeServiceException, InvalidUserOrPasswordException;
    public void defineUser(String userName, String password, String emailAddress, String[] roleNames) throws CoffeeServiceException;
    public String[] getUserNames() throws CoffeeServiceException;
    public void deleteUser(String userName) throws CoffeeServiceException;
    public void setUserPassword(String userName, String password) throws CoffeeServiceException;
    public String[] getUserDefinition(String userName)throws CoffeeServiceException;
}
