package org.lantelin.apps.clnews.repository;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NoneRole;
import org.lantelin.utility.Misc;

/**
 * Each instance is only a name plus the archive; every permission check reads the role tables
 * afresh under the read lock.
 */
public class FileRole extends NoneRole {
	public static final String ADMIN_NAME = "admin";
	private String m_name;
	private FileArchive m_archive;

	/**
	 * Constructs an Role object.
	 *
	 * @param name
	 *            the application name for this role
	 * @param archive
	 *            the database
	 */
	public FileRole(String name, FileArchive archive) {
		m_name = name;
		m_archive = archive;
	}

	/**
	 * Returns the name of this role.
	 *
	 * @return Returns the name
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public String getName() throws CoffeeServiceException {
		return m_name;
	}

	/**
	 * Returns if this role can use the <code>shutdown</code> command. Only the
	 * admin user can.
	 *
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canShutdown() throws CoffeeServiceException {
		// Shutdown is tied to the role name alone and ignores any stored permission.
		return m_name.equals(ADMIN_NAME);
	}

	/**
	 * Returns if this role can create an instance of the specified NewsGroup.
	 *
	 * @param groupName
	 *            the name of the news group
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canCreateNewsGroup(String groupName) throws CoffeeServiceException {
		// Creating a group needs "A" level on that group name, which the group need not have yet.
		return checkPermission(groupName, CAN_ADMIN);
	}

	/**
	 * Returns if this role can remove the specified NewsGroup.
	 *
	 * @param group
	 *            the news group
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canRemoveNewsGroup(NewsGroup group) throws CoffeeServiceException {
		return checkPermission(group.getName(), CAN_ADMIN);
	}

	/**
	 * checks if the role has a specific permission for a group
	 *
	 * @param name
	 *            the group name
	 * @param permission
	 *            valid permission levels
	 * @return true if the role can access the group at some level at least
	 *       equal to requested
	 */
	private boolean checkPermission(String name, String[] permission)
			throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			// The stored level is one letter, matched against the accepted letters listed at the
			// bottom of the class.
			String level = m_archive.getDBRoles().getGroupPerm(m_name, name);

			return Misc.stringInArray(level, permission);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns if this role can read the specified NewsGroup.
	 *
	 * @param group
	 *            the news group
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canReadNewsGroup(NewsGroup group) throws CoffeeServiceException {
		return checkPermission(group.getName(), CAN_READ);
	}

	/**
	 * Returns if this role can post to the specified NewsGroup.
	 *
	 * @param group
	 *            the news group
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canPostToNewsGroup(NewsGroup group) throws CoffeeServiceException {
		return checkPermission(group.getName(), CAN_POST);
	}

	/**
	 * checks if the role has sufficient permission for all groups
	 *
	 * level comparison is done by checking if permission is listed in the
	 * array...
	 *
	 * @return true if permission is sufficient for all groups
	 */
	public boolean hasPermission(String[] permission) throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			// The result is discarded; only hasGroupPerm decides the answer.
			m_archive.getDBRoles().getAdminPerm(m_name);

			return m_archive.getDBRoles().hasGroupPerm(m_name, permission);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns whether this user can read all newsgroups
	 *
	 * @return <p>
	 *         true if this user can access all newsgroups with "read" level
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canRead() throws CoffeeServiceException {
		return hasPermission(CAN_READ);
	}

	/**
	 * Returns whether this user can post to all newsgroups
	 *
	 * @return <p>
	 *         true if this user can access all newsgroups with "post" level
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canPost() throws CoffeeServiceException {
		return hasPermission(CAN_POST);
	}

	/**
	 * Returns if this role can cancel the message
	 *
	 * @param msg
	 *            the message to cancel or supersede
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canCancelMessage(Message msg) throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			// Every group the message is posted to must allow cancel; one refusal makes the whole
			// answer false.
			NewsGroup[] groups = msg.getNewsGroups();

			for (int i = 0; i < groups.length; i++)
				if (!checkPermission(groups[i].getName(), CAN_CANCEL))
					return false;
			return true;
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Checks if the role can be at all assigned some admin duties
	 *
	 * @return true if the role's admin rights are in the given levels
	 */
	private boolean checkAdminLevel(String[] level) throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			String perm = m_archive.getDBRoles().getAdminPerm(m_name);

			return Misc.stringInArray(perm, level);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns whether this user can define the specific role
	 *
	 * @param name
	 *            the name of the role
	 * @return <p>
	 *         true if this role can access the modify this role
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canDefineRole(String name) throws CoffeeServiceException {
		// The built-in "admin" and "default" roles can never be redefined, whatever the admin
		// level.
		return checkAdminLevel(ADMIN_ROLES) && !isRequired(name);
	}

	/**
	 * Returns whether this user can list the specific role
	 *
	 * @param name
	 *            the name of the role
	 * @return <p>
	 *         true if this role can list this role
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canListRole(String name) throws CoffeeServiceException {
		return checkAdminLevel(ADMIN_ROLES);
	}

	/**
	 * Returns whether this user can delete the specific role
	 *
	 * @param name
	 *            the name of the role
	 * @return <p>
	 *         true if this role can delete this role
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canDeleteRole(String name) throws CoffeeServiceException {
		// canDefineRole already makes both other checks, so the extra terms never change the
		// outcome.
		return checkAdminLevel(ADMIN_ROLES) && canDefineRole(name)
				&& !isRequired(name);
	}

	/**
	 * Returns whether this user can list all roles
	 *
	 * @return <p>
	 *         true if this role can list all roles
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canListRoles() throws CoffeeServiceException {
		// Listing all roles needs the user-admin level, while listing a single role needs the
		// role-admin level.
		return checkAdminLevel(ADMIN_USERS);
	}

	/**
	 * Returns whether this user can define the specific user
	 *
	 * @param name
	 *            the name of the user
	 * @return <p>
	 *         true if this role can modify this user
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canDefineUser(String name) throws CoffeeServiceException {
		return canListUser(name);
	}

	/**
	 * Returns whether this user can list the specific user
	 *
	 * @param name
	 *            the name of the user
	 * @return <p>
	 *         true if this role can list this user
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canListUser(String name) throws CoffeeServiceException {
		// This lookup runs outside the read lock, unlike the other lookups in this class.
		String[] roles = m_archive.getDBUsers().getRoles(name);

		// An admin may list a user only when it may also use every role that user holds; a user
		// with no roles skips this check.
		if ((roles != null)
				&& !m_archive.getDBRoles().canUseRoles(m_name, roles))
			return false;
		return checkAdminLevel(ADMIN_USERS);
	}

	/**
	 * Returns whether this user can delete the specific user
	 *
	 * @param name
	 *            the name of the user
	 * @return <p>
	 *         true if this role can delete this user
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canDeleteUser(String name) throws CoffeeServiceException {
		return checkAdminLevel(ADMIN_USERS) && !isRequired(name);
	}

	/**
	 * Returns whether this user can list the user names
	 *
	 * @return <p>
	 *         true if this role can list all usres
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canListUsers() throws CoffeeServiceException {
		return checkAdminLevel(ADMIN_USERS);
	}

	/**
	 * Returns whether this user can change the password of a user
	 *
	 * @return <p>
	 *         true if this role can change user password
	 *         </p>
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public boolean canChangeUserPassword(String name) throws CoffeeServiceException {
		return canDefineUser(name);
	}

	/**
	 * Returns if this role can authenticate a user using the specified list of
	 * roles.
	 *
	 * @return <code>true</code> if it can, <code>false</code> if not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 *
	 * @param loginRoles
	 *            this reference to the list of roles of the user to login
	 */
	public boolean canUseRoles(String[] loginRoles) throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			return m_archive.getDBRoles().canUseRoles(m_name, loginRoles);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns whether a role is hard coded in the DB
	 *
	 * @param name
	 *            the name of the user
	 * @return <p>
	 *         true if this role cannot be deleted, etc.
	 *         </p>
	 */
	public static boolean isRequired(String name) {
		// Throws on a null name; these two names are the ones the role checks treat as built in.
		return name.equals(ADMIN_NAME) || name.equals("default");
	}

	/**
	 * Levels nest, so each higher letter appears in every lower list, e.g. "A" passes read, post,
	 * cancel and admin.
	 */
	private final static String CAN_READ[] = { "R", "P", "C", "A" };
	private final static String CAN_POST[] = { "P", "C", "A" };
	private final static String CAN_CANCEL[] = { "C", "A" };
	private final static String CAN_ADMIN[] = { "A" };
	/**
	 * Role admins ("R") also pass user-admin checks, but user admins ("U") do not pass role-admin
	 * checks.
	 */
	private final static String ADMIN_USERS[] = { "U", "R" };
	private final static String ADMIN_ROLES[] = { "R" };
}
