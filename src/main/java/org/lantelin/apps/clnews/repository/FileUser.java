package org.lantelin.apps.clnews.repository;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NoneUser;
import org.lantelin.coffee_server.services.nntp.pub.Role;

public class FileUser extends NoneUser {
	private String m_name;
	private FileArchive m_archive;

	/**
	 * Constructs an User object.
	 *
	 * @param name
	 *            the name of the User
	 * @param archive
	 *            the database
	 */
	public FileUser(String name, FileArchive archive) {
		m_name = name;
		m_archive = archive;
	}

	/**
	 * Returns the user's email address.
	 * <p>
	 *
	 * @return Returns the email address if available, <code>null</code> if
	 *         not.
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public String getEmailAddress() throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			// The lookup is read again on every call, so changes show up without rebuilding the
			// user.
			return m_archive.getDBUsers().getEmail(m_name);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns the user's name/login.
	 * <p>
	 *
	 * @return Returns the user name
	 * @exception CoffeeServiceException
	 *                if error encountered
	 *
	 */
	public String getUsername() throws CoffeeServiceException {
		return m_name;
	}

	/**
	 * Returns the password of the user on this account.
	 * <p>
	 *
	 * @return Returns the password for this user
	 * @exception CoffeeServiceException
	 *                if error encountered
	 *
	 */
	public String getPassword() throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			return m_archive.getDBUsers().getPassword(m_name);
		} finally {
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Returns the list of roles associated iwth this user
	 * <p>
	 *
	 * The results of this method may be modified, but these modifications don't
	 * effect the user.
	 *
	 * @return the roles assigned to this user
	 * @exception CoffeeServiceException
	 *                if error encountered
	 */
	public Role[] getRoles() throws CoffeeServiceException {
		m_archive.acquireReadLock();
		try {
			String[] roles = m_archive.getDBUsers().getRoles(m_name);

			// Null is passed through unchanged, so callers must tell a user with no role list
			// apart from an empty array.
			if (roles == null)
				return null;
			Role[] result = new Role[roles.length];

			for (int i = 0; i < result.length; i++)
				result[i] = new FileRole(roles[i], m_archive);
			return result;
		} finally {
			m_archive.releaseReadLock();
		}
	}
}
