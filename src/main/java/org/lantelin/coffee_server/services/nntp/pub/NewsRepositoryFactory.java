/*
 * Declares the single source a session uses for its four repositories, the message age and size
 * limits, a read/write lock pair and shutdown.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public interface NewsRepositoryFactory {
    NewsGroupRepository getNewsGroupRepository();
    MessageRepository getMessageRepository();
    UserRepository getUserRepository();
    RoleRepository getRoleRepository();

    int getMaxMessageDays();
    int getMaxMessageSize();

    /**
     * Each acquire is expected to be matched by its release; releaseReadLock alone declares no
     * exception.
     */
    void acquireReadLock() throws CoffeeServiceException;
    void acquireWriteLock() throws CoffeeServiceException;
    void releaseReadLock();
    void releaseWriteLock() throws CoffeeServiceException;

    void shutdown() throws CoffeeServiceException;

}
