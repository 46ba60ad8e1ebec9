package org.lantelin.apps.clnews.repository;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.utility.Misc;
import org.lantelin.utility.SuperVector;
import org.lantelin.utility.storage.CommitManager;
import org.lantelin.utility.storage.Database;
import org.lantelin.utility.storage.DatabaseNavigator;
import org.lantelin.utility.storage.Record;
import org.lantelin.utility.storage.Schema;
import org.lantelin.utility.storage.SimpleDatabase;
import org.lantelin.utility.storage.StorageException;
import org.lantelin.utility.storage.UnknownKeyException;

/**
 * User store keyed by name. Roles are kept as one blob joined with SEP.
 */
public class DBUsers
{

	/**
	 * Constructor
	 *
	 *@param path Directory under which db will be stored
	 *@exception IOException Error
	 *@exception StorageException Error
	 */
	public DBUsers(String path, FileArchive archive, Schema schema, CommitManager cmgr) throws IOException, StorageException
	{
		m_db = new SimpleDatabase(schema, path, DB_NAME);
		cmgr.addCommitable(m_db);
		m_archive = archive;
	}

	/**
	 * Retrieve an array of role names for a user
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getRoles(String name) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, name);
				rec = m_db.find(NDX_ByName, rec);

				String[] roles = Misc.splitString(rec.getBlobAsString(COL_Roles), SEP);
				return(roles);
			}
			catch (UnknownKeyException e)
			{
			}
			// null, not an empty array, marks an unknown user.
			return(null);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Returns the named column of the user's record, or null only when the user does not exist.
	 */
	private String getField(String name, String field) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, name);
				rec = m_db.find(NDX_ByName, rec);
				return(rec.getString(field));
			}
			catch (UnknownKeyException e)
			{
			}
			return(null);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Return the email address for the specified user
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String getEmail(String name) throws CoffeeServiceException
	{
		return(getField(name, COL_Email));
	}

	/**
	 * Return the password for the specified user, or null if the user is not found
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String getPassword(String name) throws CoffeeServiceException
	{
		return(getField(name, COL_Password));
	}

	/**
	 * Delete the specified user
	 *
	 *@exception CoffeeServiceException Error
	 */
	public void deleteUser(String name) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, name);
				rec = m_db.find(NDX_ByName, rec);
				m_db.remove(rec);
			}
			catch (UnknownKeyException e)
			{
			}
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Build an array of strings defining the named user.  One possible resulting element
	 * is PASSWORD string.  One possible resulting element is an EMAIL string.  One
	 * string is returned for each role that the user is a member of in a form: ROLE x,
	 * where x is the role name.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getUserDefinition(String name) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, name);
				rec = m_db.find(NDX_ByName, rec);
				SuperVector sv = new SuperVector(500, 0);

				String s = rec.getString(COL_Password);
				// An empty password or email produces no line at all, so callers cannot tell empty
				// from absent.
				if (s.length() > 0)
				{
					sv.addElement("PASSWORD " + s);
				}
				s = rec.getString(COL_Email);
				if (s.length() > 0)
				{
					sv.addElement("EMAIL " + s);
				}
				s = rec.getBlobAsString(COL_Roles);
				String[] roles = Misc.splitString(s, SEP);
				for (int i = 0; i< roles.length; i++)
				{
					sv.addElement("ROLE " + roles[i]);
				}
				return(sv.getStrings());
			}
			catch (UnknownKeyException e)
			{
			}
			return(null);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Adjust the given role list so that the administrative user will always have the
	 * admin role.
	 */
	private String[] validateUserRoles(String userName, String[] roleList)
	{
		/** all users except the main admin keep their role list unchanged */
		if (!userName.equals("admin"))
		{
			return(roleList);
		}

		/**
		 * For the admin user, make sure that the admin role is always included
		 */
		for (int i = 0; i < roleList.length; i++)
		{
			// If the role is already present, the caller's array is returned unchanged.
			if (roleList[i].equals("admin"))
			{
				return(roleList);
			}
		}

		SuperVector sv = new SuperVector(roleList);
		// The admin role is appended after the given roles.
		sv.addElement("admin");
		return(sv.getStrings());
	}

	/**
	 * Define or redefine a user
	 *
	 *@param name User name for record
	 *@param password New password
	 *@param email Email address corresponding with the user
	 *@param roles New set of roles that user shall be a member of
	 *@exception CoffeeServiceException Error
	 */
	public void defineUser(String name, String password, String email, String[] roles) throws CoffeeServiceException
	{
		try
		{
			// Done before the record is built, so the stored role list for "admin" always includes
			// the admin role.
			roles = validateUserRoles(name, roles);
			Record rec = m_db.getBlank();
			rec.setString(COL_Name, name);
			// A fresh key is drawn on every definition, so redefining a user does not keep the old
			// DBKey.
			rec.setLong(COL_DBKey, m_archive.nextInSequence(SEQ_NAME));
			rec.setString(COL_Email, email);
			rec.setString(COL_Password, password);
			rec.setBlob(COL_Roles, Misc.joinStrings(roles, SEP));
			// The old record is removed only after the new one is built, so a failure before this
			// point leaves the existing user in place.
			deleteUser(name);
			m_db.insert(rec);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Retrieve an array holding all user names in the user database
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getUserNames() throws CoffeeServiceException
	{
		try
		{
			DatabaseNavigator dn = m_db.navigate(NDX_ByName, "");
			try
			{
				SuperVector sv = new SuperVector(10000, 0);
				while (dn.isValid())
				{
					String key = dn.getKey();
					// Each index key carries one character after the stored name. It is dropped to
					// recover the name.
					key = key.substring(0, key.length()-1);
					sv.addElement(key);
					dn.next();
				}
				return(sv.getStrings());
			}
			finally
			{
				dn.close();
			}
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Make changed permanent
	 *
	 *@exception IOException Error
	 *@exception StorageException Error
	 */
	public void sync() throws IOException, StorageException
	{
		m_db.sync();
	}

	/**
	 * Abort changes made since the last sync()
	 */
	public void abort()
	{
		m_db.abort();
	}

	/**
	 * Roles containing this character would be split wrongly when read back.
	 */
	private static char SEP = (char) 0;

	private FileArchive m_archive;
	private Database m_db;

	private static final String COL_Name = "Name";
	private static final String COL_Email = "Email";
	private static final String COL_Password = "Password";
	private static final String COL_DBKey = "DBKey";
	private static final String COL_Roles = "Roles";

	private static final String NDX_ByName = "ByName";
	private static final String NDX_ByKey = "ByKey";
	private static final String DB_NAME = "users";
	private static final String SEQ_NAME = "users";
}
