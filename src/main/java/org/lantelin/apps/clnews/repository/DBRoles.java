package org.lantelin.apps.clnews.repository;

import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.protocol.WildMat;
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
 * Role store. Each record is keyed by role name. GroupPerms holds pattern/permission pairs, with
 * SEP_INNER inside a pair and SEP_OUTER between pairs. RolePerms holds role patterns separated by
 * SEP_OUTER.
 */
public class DBRoles
{
	/**
	 * Constructor
	 *
	 *@param path Directory under which db will be stored
	 *@exception IOException Error
	 *@exception StorageException Error
	 */
	public DBRoles(String path, FileArchive archive, Schema schema, CommitManager cmgr) throws IOException, StorageException
	{
		// Registered with the commit manager so this database's changes take part in its commits.
		m_db = new SimpleDatabase(schema, path, DB_NAME);
		cmgr.addCommitable(m_db);
		m_archive = archive;
	}

	/**
	 * Does the specified role, which must be a single role name, have any of the
	 * specified permission strings on any of its groups?
	 *
	 *@exception CoffeeServiceException Error
	 */
	public boolean hasGroupPerm(String role, String[] permissions) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, role);
				rec = m_db.find(NDX_ByName, rec);
				String[] perms = Misc.splitString(rec.getBlobAsString(COL_GroupPerms), SEP_OUTER);
				for (int i = 0; i < perms.length; i++)
				{
					String[] nv = Misc.splitString(perms[i], SEP_INNER);
					// Only the permission half is tested, so a role with a listed permission on
					// any group pattern qualifies. The first hit returns at once.
					if (Misc.stringInArray(nv[1], permissions))
					{
						return(true);
					}
				}
			}
			catch (UnknownKeyException e)
			{
			}
			// Reached both for an unknown role and when no entry carries a listed permission.
			return(false);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * What is the permission level for the specific group in the specified role?
	 * The first matching group pattern decides; "X" if none matches.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String getGroupPerm(String role, String groupName) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();

				// "X" is the answer whenever no stored pattern matches the group.
				String perm = "X";
				rec.setString(COL_Name, role);
				rec = m_db.find(NDX_ByName, rec);
				String[] perms = Misc.splitString(rec.getBlobAsString(COL_GroupPerms), SEP_OUTER);
				for (int i = 0; i < perms.length; i++)
				{
					String[] nv = Misc.splitString(perms[i], SEP_INNER);
					// First match wins, so entry order matters and a broad pattern placed early
					// hides later, narrower ones. defineRole stores entries in the order of its
					// groups array.
					if (new WildMat(nv[0]).match(groupName))
					{
						perm = nv[1];
						break;
					}
				}
				return(perm);
			}
			catch (UnknownKeyException e)
			{
			}
			return("X");
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Can the tester role use all of the specified roles?
	 *
	 *@exception CoffeeServiceException Error
	 */
	public boolean canUseRoles(String tester, String[] roles) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, tester);
				rec = m_db.find(NDX_ByName, rec);
				String[] perms = Misc.splitString(rec.getBlobAsString(COL_RolePerms), SEP_OUTER);
				// With no role patterns every request is refused, even an empty roles array. With
				// at least one pattern, an empty roles array is accepted.
				if (perms.length == 0)
				{
					/** can't use any roles */
					return(false);
				}
				// each role must match at least one of the patterns
				for (int j = 0; j < roles.length; j++)
				{
					boolean matched = false;
					// Stops at the first pattern matching this role. Every role must match some
					// pattern.
					for (int i = 0; i < perms.length && !matched; i++)
					{
						matched = new WildMat(perms[i]).match(roles[j]);
					}
					if (!matched)
					{
						return (false);
					}
				}
			}
			catch (UnknownKeyException e)
			{
				/** unknown tester role can't use any roles */
				return(false);
			}
			return(true);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Is the specified role an admin role?
	 *
	 *@return the admin permission, or null if record not located
	 *@exception CoffeeServiceException Error
	 */
	public String getAdminPerm(String roleName) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, roleName);
				rec = m_db.find(NDX_ByName, rec);

				return(rec.getString(COL_Admin));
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
	 * Delete the entry for the specified role
	 *
	 *@exception CoffeeServiceException Error
	 */
	public void deleteRole(String roleName) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, roleName);
				rec = m_db.find(NDX_ByName, rec);
				// An unknown role is silently ignored, so deleting twice is harmless.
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
	 * Retrieve an array of role names in the database
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getRoleNames() throws CoffeeServiceException
	{
		try
		{
			// Starting from "" walks the whole ByName index, so names come back in index order.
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
				// The navigator is closed even when reading fails.
				dn.close();
			}
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Build an array of strings defining the named role.  The first element of the returned
	 * array is a definition: ADMIN admin-permission.  The following elements are a list of group
	 * definitions defined as: GROUP group-wildcard-or-name permission-string.
	 * The following elements are definitions as to which roles this role has access to,
	 * each starting with ROLE and each specifying a wildcard constrained role name.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getRoleDefinition(String name) throws CoffeeServiceException
	{
		try
		{
			try
			{
				Record rec = m_db.getBlank();
				rec.setString(COL_Name, name);
				rec = m_db.find(NDX_ByName, rec);

				SuperVector sv = new SuperVector(500, 0);
				// The ADMIN line is always first, then GROUP lines, then ROLE lines.
				sv.addElement("ADMIN " + rec.getString(COL_Admin));

				String s = rec.getBlobAsString(COL_GroupPerms);
				String[] perms = Misc.splitString(s, SEP_OUTER);
				for (int i = 0; i< perms.length; i++)
				{
					String[] nv = Misc.splitString(perms[i], SEP_INNER);
					sv.addElement("GROUP " + nv[0] + " " + nv[1]);
				}
				s = rec.getBlobAsString(COL_RolePerms);
				perms = Misc.splitString(s, SEP_OUTER);
				for (int i = 0; i< perms.length; i++)
				{
					sv.addElement("ROLE " + perms[i]);
				}

				return(sv.getStrings());
			}
			catch (UnknownKeyException e)
			{
			}
			// null, not an empty array, marks an unknown role.
			return(null);
		}
		catch (IOException e)
		{
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * Define or redefine a role
	 *
	 *@exception CoffeeServiceException Error
	 */
	public void defineRole(String role, String adminPerm, String[] rolePerms, String groups[], String permInfo[]) throws CoffeeServiceException
	{
		try
		{
			// groups and permInfo are parallel. permInfo must be at least as long as groups, or
			// indexing throws.
			String[] allPerms = new String[groups.length];
			for (int i = 0; i < allPerms.length; i++)
			{
				// A pattern or permission containing SEP_INNER or SEP_OUTER would be split wrongly
				// when read back.
				allPerms[i] = Misc.joinStrings(groups[i], permInfo[i], SEP_INNER);
			}
			String arg = Misc.joinStrings(allPerms, SEP_OUTER);

			Record rec = m_db.getBlank();
			rec.setString(COL_Name, role);
			// A fresh key is drawn on every definition, so redefining a role does not keep its old
			// DBKey.
			rec.setLong(COL_DBKey, m_archive.nextInSequence(SEQ_NAME));
			rec.setString(COL_Admin, adminPerm);
			rec.setBlob(COL_GroupPerms, arg);
			rec.setBlob(COL_RolePerms, Misc.joinStrings(rolePerms, SEP_OUTER));
			// The old record is removed only after the new one is fully built, so a failure while
			// building leaves the existing role in place.
			deleteRole(role);
			m_db.insert(rec);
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
	 * Separator characters for the blob columns. They must never appear inside stored values.
	 */
	private static char SEP_INNER = (char) 0;
	private static char SEP_OUTER = (char) 1;
	private static char SPACE = ' ';

	private FileArchive m_archive;
	private Database m_db;

	private static final String COL_Name = "Name";
	private static final String COL_DBKey = "DBKey";
	private static final String COL_Admin = "Admin";
	private static final String COL_GroupPerms = "GroupPerms";
	private static final String COL_RolePerms = "RolePerms";

	private static final String NDX_ByName = "ByName";
	private static final String NDX_ByKey = "ByKey";
	private static final String DB_NAME = "roles";
	private static final String SEQ_NAME = "roles";
}
