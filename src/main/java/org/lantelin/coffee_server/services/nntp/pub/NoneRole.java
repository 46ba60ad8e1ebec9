/*
 * Implements a Role that denies every permission, with each check returning false. canReadMessage
 * is the one method with logic. It asks canReadNewsGroup about each group the message belongs to
 * and grants access if any group is readable, which never happens here. A subclass that overrides
 * canReadNewsGroup therefore inherits this any-group rule.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public class NoneRole implements Role {

    /**
     * The remaining checks ignore their arguments and deny.
     */
    public boolean canShutdown() throws CoffeeServiceException {
        return false;
    }

    public boolean canRead() throws CoffeeServiceException {
        return false;
    }

    public boolean canPost() throws CoffeeServiceException {
        return false;
    }

    public boolean canCreateNewsGroup(String nsgName) throws CoffeeServiceException {
        return false;
    }

    public boolean canRemoveNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return false;
    }

    public boolean canReadNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return false;
    }

    /**
     * A message in no groups is refused. The loop calls the overridable canReadNewsGroup instead
     * of returning false directly.
     */
    public boolean canReadMessage(Message message) throws CoffeeServiceException {
        NewsGroup[] ns = message.getNewsGroups();
        for (int i=0; i<ns.length; i++) {
            if (canReadNewsGroup(ns[i]))
                return true;
        }
        return false;
    }

    public boolean canPostToNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return false;
    }

    public boolean canCancelMessage(Message message) throws CoffeeServiceException {
        return false;
    }

    public boolean canDefineRole(String roleName) throws CoffeeServiceException {
        return false;
    }

    public boolean canListRole(String roleName) throws CoffeeServiceException {
        return false;
    }

    public boolean canDeleteRole(String roleName) throws CoffeeServiceException {
        return false;
    }

    public boolean canListRoles() throws CoffeeServiceException {
        return false;
    }

    public boolean canDefineUser(String userName) throws CoffeeServiceException {
        return false;
    }

    public boolean canListUser(String userName) throws CoffeeServiceException {
        return false;
    }

    public boolean canDeleteUser(String userName) throws CoffeeServiceException {
        return false;
    }

    public boolean canListUsers() throws CoffeeServiceException {
        return false;
    }

    public boolean canChangeUserPassword(String userName) throws CoffeeServiceException {
        return false;
    }

    public boolean canUseRoles(String[] roleNames) throws CoffeeServiceException {
        return false;
    }
}
