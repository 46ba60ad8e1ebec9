/*
 * Declares the permission checks consulted before each kind of action: shutdown, general read and
 * post rights, per-group and per-message access, and administration of roles and users by name.
 * Every check may throw CoffeeServiceException, so a failed lookup is reported apart from a plain
 * denial.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface Role {
    public boolean canShutdown() throws CoffeeServiceException;
    public boolean canRead() throws CoffeeServiceException;
    public boolean canPost() throws CoffeeServiceException;
    /**
     * Message-level reading is its own check; NoneRole derives it from the message's groups.
     */
    public boolean canReadMessage(Message message) throws CoffeeServiceException;
    /**
     * Creation is checked by group name, while removal, reading and posting take an existing
     * NewsGroup.
     */
    public boolean canCreateNewsGroup(String nsgName) throws CoffeeServiceException;
    public boolean canRemoveNewsGroup(NewsGroup ns) throws CoffeeServiceException;
    public boolean canReadNewsGroup(NewsGroup ns) throws CoffeeServiceException;
    public boolean canPostToNewsGroup(NewsGroup ns) throws CoffeeServiceException;
    public boolean canCancelMessage(Message message) throws CoffeeServiceException;
    public boolean canDefineRole(String roleName) throws CoffeeServiceException;
    public boolean canListRole(String roleName) throws CoffeeServiceException;
    public boolean canDeleteRole(String roleName) throws CoffeeServiceException;
    public boolean canListRoles() throws CoffeeServiceException;
    public boolean canDefineUser(String userName) throws CoffeeServiceException;
    public boolean canListUser(String userName) throws CoffeeServiceException;
    public boolean canDeleteUser(String userName) throws CoffeeServiceException;
    public boolean canListUsers() throws CoffeeServiceException;
    public boolean canChangeUserPassword(String userName) throws CoffeeServiceException;
    public boolean canUseRoles(String[] roleNames) throws CoffeeServiceException;
}
