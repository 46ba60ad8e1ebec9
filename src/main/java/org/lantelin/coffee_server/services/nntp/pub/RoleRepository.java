/*
 * Declares storage for roles: a default role, lookup by name, definition, listing, deletion and
 * reading a definition back as strings.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface RoleRepository
{
  /**
   * Single-letter permission codes, with X meaning none.
   */
  public static final String PERM_READ = "R";
  public static final String PERM_POST = "P";
  public static final String PERM_CANCEL = "C";
  public static final String PERM_ADMIN = "A";
  public static final String PERM_NONE = "X";

  /**
   * Admin codes reuse letters: ADMIN_ROLES and PERM_READ are both "R", and ADMIN_NONE and
   * PERM_NONE are both "X", so a letter's meaning depends on which set it is read against.
   */
  public static final String ADMIN_NONE = "X";
  public static final String ADMIN_USERS = "U";
  public static final String ADMIN_ROLES = "R";

  public Role getDefaultRole() throws CoffeeServiceException;
  public Role getRole(String roleName) throws CoffeeServiceException, InvalidUserOrPasswordException;
  public void defineRole(String roleName, String authenticated, String[] groups, String[] read, String[] post) throws CoffeeServiceException;
  public String[] getRoleNames() throws CoffeeServiceException;
  public void deleteRole(String roleName) throws CoffeeServiceException;
  public String[] getRoleDefinition(String roleName) throws CoffeeServiceException;
}
