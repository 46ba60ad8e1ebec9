/*
 * Declares an account that is itself a Role, adding identity fields, its assigned roles and a
 * sender address that NntpSession sets to the client host.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface User extends Role {
    public String getEmailAddress() throws CoffeeServiceException;
    public String getUsername() throws CoffeeServiceException;
    public String getPassword() throws CoffeeServiceException;
    public Role[] getRoles() throws CoffeeServiceException;
    public void setSenderAddress(String address);
    public String getSenderAddress();
}
