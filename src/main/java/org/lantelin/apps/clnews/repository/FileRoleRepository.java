package org.lantelin.apps.clnews.repository;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.InvalidUserOrPasswordException;
import org.lantelin.coffee_server.services.nntp.pub.Role;
import org.lantelin.coffee_server.services.nntp.pub.RoleRepository;

/**
 * Implementation of the roles repository interface.
 *
 */
public class FileRoleRepository implements RoleRepository {
	private FileArchive m_archive;

	/**
	 * Constructs a RoleRepository instance.
	 *
	 * @param fr
	 *            the repository manager itself
	 */
	public FileRoleRepository(FileArchive fr) {
		m_archive = fr;
	}

	/**
	 * Return the default role implementation.
	 *
	 * @return the default role implementation.
	 *
	 * @exception CoffeeServiceException
	 *                if anything goes wrong
	 */
	public Role getDefaultRole() throws CoffeeServiceException {
		// The returned role is only a name; no check is made that the default role is stored.
		return new FileRole(DEFAULT_ROLE, m_archive);
	}

	/**
	 * Return a role implementation.
	 *
	 * @param name
	 *            the name of the role
	 * @return the Role implementation
	 *
	 */
	public Role getRole(String name) throws CoffeeServiceException,
			InvalidUserOrPasswordException {
		// No lookup happens here, so an unknown name yields a role whose permission checks read
		// whatever the stores hold for it.
		return new FileRole(name, m_archive);
	}

	/**
	 * Define or redefine a role
	 *
	 * @param name
	 *            the name of the role
	 * @param description
	 *            role description
	 * @param classNames
	 *            the class names of the role
	 * @param adminPrivilege
	 *            privelege level to modify: roles and users
	 * @param groupPrivilege
	 *            previlege level used on all groups
	 *
	 * @exception CoffeeServiceException
	 *                if anything goes wrong
	 */
	public void defineRole(String name, String description,
			String[] classNames, String[] adminPrivilege,
			String[] groupPrivilege) throws CoffeeServiceException {
		// The flag turns true only when the change returns normally, so an exception makes the
		// release abort it.
		boolean usecommit = false;

		m_archive.acquireWriteLock();
		try {
			m_archive.getDBRoles().defineRole(name, description, classNames,
					adminPrivilege, groupPrivilege);
			usecommit = true;
		} finally {
			// Releasing with false throws away the change made inside this write lock.
			m_archive.releaseWriteLock(usecommit);
		}
	}

	/**
	 * Get all role names
	 *
	 * @return the names of all roles
	 *
	 * @exception CoffeeServiceException
	 *                if anything goes wrong
	 */
	public String[] getRoleNames() throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			return m_archive.getDBRoles().getRoleNames();
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Delete a role
	 *
	 * @param name
	 *            the name of the role
	 *
	 * @exception CoffeeServiceException
	 *                if anything goes wrong
	 */
	public void deleteRole(String name) throws CoffeeServiceException {
		boolean usecommit = false;

		m_archive.acquireWriteLock();
		try {
			m_archive.getDBRoles().deleteRole(name);
			usecommit = true;
		} finally {
			m_archive.releaseWriteLock(usecommit);
		}
	}

	/**
	 * Get a role definition by name
	 *
	 * @param name
	 *            the name of the role
	 * @return the privelege levels: description classNames privilege
	 *         groupPrivilege
	 *
	 * @exception CoffeeServiceException
	 *                if anything goes wrong
	 */
	public String[] getRoleDefinition(String name) throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			return m_archive.getDBRoles().getRoleDefinition(name);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	private final static String DEFAULT_ROLE = "default";
}
