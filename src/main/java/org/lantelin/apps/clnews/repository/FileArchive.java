/*
 * Shared archive handle offering read and write locks, each table's accessor, a message age limit,
 * and named sequences.
 */
package org.lantelin.apps.clnews.repository;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface FileArchive
{
	public int getMaxMessageDays();
	public void acquireReadLock() throws CoffeeServiceException;
	public void acquireWriteLock() throws CoffeeServiceException;
	public void releaseReadLock();
	/**
	 * Callers pass ok as true only when the locked work finished.
	 */
	public void releaseWriteLock(boolean ok) throws CoffeeServiceException;
	public DBGroups getDBGroups();
	public DBPosts getDBPosts();
	public DBRoles getDBRoles();
	public DBUsers getDBUsers();
	public DBMessages getDBMessages();
	public long nextInSequence(String sequenceName) throws CoffeeServiceException;
}
