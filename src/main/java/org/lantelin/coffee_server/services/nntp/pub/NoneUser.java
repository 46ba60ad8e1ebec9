/*
 * Represents a user whose email, username and password are empty and who holds no roles. Each
 * permission check asks the user's roles in turn through anyRole and answers true as soon as one
 * role allows. Because getRoles here returns an empty array, every can* method returns false until
 * a subclass overrides getRoles, and such a subclass gets the union of its roles' rights. The
 * sender address is separate mutable state that no permission check reads.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

/**
 * A user with no name and no roles. A subclass that gives roles through getRoles() has every right
 * that any of its roles has.
 */
public class NoneUser implements User {
    /**
     * Not set by any constructor, so getSenderAddress returns null until setSenderAddress is
     * called. It is not derived from getEmailAddress.
     */
    private String m_senderAddress;

    public String getEmailAddress() throws CoffeeServiceException {
        return "";
    }

    public String getUsername() throws CoffeeServiceException {
        return "";
    }

    public String getPassword() throws CoffeeServiceException {
        return "";
    }

    /**
     * Returns a new empty array on each call, so anyRole has no role to ask and every check
     * answers false.
     */
    public Role[] getRoles() throws CoffeeServiceException {
        return new Role[0];
    }

    public void setSenderAddress(String address) {
        m_senderAddress = address;
    }

    public String getSenderAddress() {
        return m_senderAddress;
    }

    /**
     * Lets each can* method hand one Role question to anyRole as a lambda while still throwing the
     * checked CoffeeServiceException, which java.util.function.Predicate.test cannot declare.
     */
    private interface RoleCheck {
        boolean allows(Role role) throws CoffeeServiceException;
    }

    /**
     * True when any role of getRoles() allows; a null from getRoles() counts as no roles.
     */
    private boolean anyRole(RoleCheck check) throws CoffeeServiceException {
        // getRoles is called again for every check, so an override that returns a changed set of
        // roles is seen by the next permission question.
        Role[] roles = getRoles();
        for (int i = 0; roles != null && i < roles.length; i++) {
            // Stops at the first role that allows, and later roles are not asked. An exception
            // from any role that is asked ends the check. For roles [reader, admin] and
            // canShutdown, reader is asked first, and admin decides only when reader says no.
            if (check.allows(roles[i]))
                return true;
        }
        return false;
    }

    public boolean canShutdown() throws CoffeeServiceException {
        return anyRole(role -> role.canShutdown());
    }

    public boolean canRead() throws CoffeeServiceException {
        return anyRole(role -> role.canRead());
    }

    public boolean canPost() throws CoffeeServiceException {
        return anyRole(role -> role.canPost());
    }

    public boolean canReadMessage(Message message) throws CoffeeServiceException {
        return anyRole(role -> role.canReadMessage(message));
    }

    public boolean canCreateNewsGroup(String nsgName) throws CoffeeServiceException {
        return anyRole(role -> role.canCreateNewsGroup(nsgName));
    }

    public boolean canRemoveNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return anyRole(role -> role.canRemoveNewsGroup(ns));
    }

    public boolean canReadNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return anyRole(role -> role.canReadNewsGroup(ns));
    }

    public boolean canPostToNewsGroup(NewsGroup ns) throws CoffeeServiceException {
        return anyRole(role -> role.canPostToNewsGroup(ns));
    }

    public boolean canCancelMessage(Message message) throws CoffeeServiceException {
        return anyRole(role -> role.canCancelMessage(message));
    }

    public boolean canDefineRole(String roleName) throws CoffeeServiceException {
        return anyRole(role -> role.canDefineRole(roleName));
    }

    public boolean canListRole(String roleName) throws CoffeeServiceException {
        return anyRole(role -> role.canListRole(roleName));
    }

    public boolean canDeleteRole(String roleName) throws CoffeeServiceException {
        return anyRole(role -> role.canDeleteRole(roleName));
    }

    public boolean canListRoles() throws CoffeeServiceException {
        return anyRole(role -> role.canListRoles());
    }

    public boolean canDefineUser(String userName) throws CoffeeServiceException {
        return anyRole(role -> role.canDefineUser(userName));
    }

    public boolean canListUser(String userName) throws CoffeeServiceException {
        return anyRole(role -> role.canListUser(userName));
    }

    public boolean canDeleteUser(String userName) throws CoffeeServiceException {
        return anyRole(role -> role.canDeleteUser(userName));
    }

    public boolean canListUsers() throws CoffeeServiceException {
        return anyRole(role -> role.canListUsers());
    }

    public boolean canChangeUserPassword(String userName) throws CoffeeServiceException {
        return anyRole(role -> role.canChangeUserPassword(userName));
    }

    /**
     * The whole array goes to each role in turn, so a single role must allow every name on its
     * own. For ["A", "B"], one role allowing A and another allowing B still gives false.
     */
    public boolean canUseRoles(String[] roleNames) throws CoffeeServiceException {
        return anyRole(role -> role.canUseRoles(roleNames));
    }
}
