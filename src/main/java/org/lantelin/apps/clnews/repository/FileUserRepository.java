/*
 * Gives the news service's user store over the file archive, sending every query and change to the
 * archive's user table while holding the archive lock. Reads hold the read lock; defineUser,
 * deleteUser and setUserPassword hold the write lock. Each write keeps a success flag that is set
 * only after the table call returns, so releaseWriteLock learns whether the change finished or an
 * exception cut it short. getUser and getDefaultUser hand back FileUser objects bound to the same
 * archive.
 */
package org.lantelin.apps.clnews.repository;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.InvalidUserOrPasswordException;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.coffee_server.services.nntp.pub.UserRepository;

/**
 * Repository implementation using the file
 * archive as a data source.
 */
public class FileUserRepository implements UserRepository {

    @Override
    public void defineUser(String username, String password, String description, String[] rights) throws CoffeeServiceException {
        m_archive.acquireWriteLock();
        // Stays false if defineUser throws, so the finally block can tell releaseWriteLock that
        // the change did not complete.
        boolean flag=false;
        try {
            m_archive.getDBUsers().defineUser(username, password, description, rights);
            flag=true;
        } finally {
            m_archive.releaseWriteLock(flag);
        }
    }
    
    public String[] getUserNames() throws CoffeeServiceException {
        m_archive.acquireReadLock();
        try {
            return m_archive.getDBUsers().getUserNames();
        } finally {
            m_archive.releaseReadLock();
        }
    }
    
    public void deleteUser(String username) throws CoffeeServiceException {
        m_archive.acquireWriteLock();
        boolean flag=false;
        try {
            m_archive.getDBUsers().deleteUser(username);
            flag=true;
        } finally {
            m_archive.releaseWriteLock(flag);
        }
    }
    
    /**
     * Rewrites the whole user entry with the new password, keeping the stored email as the
     * description and the current roles.
     */
    public void setUserPassword(String username, String password) throws CoffeeServiceException {
        m_archive.acquireWriteLock();        
        boolean flag=false;        
        try {
            DBUsers users = m_archive.getDBUsers();
            String[] roles = users.getRoles(username);
            // Null roles are taken to mean the user is unknown, so nothing is written; the flag is
            // still set, so the call counts as successful and raises no error.
            if (roles != null)
                users.defineUser(username, password, users.getEmail(username), roles);
            flag=true;
        } finally {
            m_archive.releaseWriteLock(flag);
        }
    }
    
    /**
     * An unknown user (null stored password) and a wrong password both throw the same exception,
     * so callers cannot tell the two cases apart.
     */
    public User getUser(String username, String password) throws CoffeeServiceException, InvalidUserOrPasswordException {
        m_archive.acquireReadLock();
        try {
            String actualPwd = m_archive.getDBUsers().getPassword(username);
            if (actualPwd == null || !actualPwd.equals(password)) {
                throw new InvalidUserOrPasswordException();
            }
            
            return new FileUser(username, m_archive);
        } finally {
            m_archive.releaseReadLock();
        }
    }
    
    /**
     * Takes no lock and checks no password; the FileUser is simply bound to the fixed default
     * name.
     */
    public User getDefaultUser() throws CoffeeServiceException {
        return new FileUser(DEFAULT_USER, m_archive);
    }
    
    public String[] getUserDefinition(String username) throws CoffeeServiceException {
        m_archive.acquireReadLock();
        try {
            return m_archive.getDBUsers().getUserDefinition(username);
        } finally {
            m_archive.releaseReadLock();
        }
    }

    
    /**
     * Construct using given archive as backend.
     */
    public FileUserRepository(FileArchive archive) {
        m_archive = archive;
    }

    
    //
    // Data
    //
    
    private FileArchive m_archive;
    
    private final static String DEFAULT_USER="default";
}
