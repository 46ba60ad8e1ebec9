/*
 * Holds per-connection state for one NNTP client: the originating request, the repository factory,
 * the user, the selected news group and the article cursor within that group. The constructor
 * starts from the user repository's default user. setUser and setAuthenticated then decide whether
 * getUser returns that user or a lazily created NoneUser stamped with the client host. The
 * repository getters ask the factory on every call.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import java.net.InetAddress;

import org.lantelin.coffee_server.framework.ClientRequest;
import org.lantelin.coffee_server.framework.CoffeeServiceException;

/**
 * NNTP session specific information, including the current news group.
 */

public class NntpSession
{
    private ClientRequest m_request;
    private NewsRepositoryFactory m_factory;

    private User m_user;
    /**
     * Cached NoneUser for unauthenticated callers; it is cleared on authentication, so losing
     * authentication later creates a fresh one.
     */
    private User m_none;
    private NewsGroup m_CurrentGroup;
    private long m_currentIndex;
    private boolean m_authenticated;

    public NntpSession (ClientRequest request, NewsRepositoryFactory factory) throws CoffeeServiceException {
        m_request = request;
        m_factory = factory;
        setUser(m_factory.getUserRepository().getDefaultUser());
    }

    public NewsRepositoryFactory getFactory() { return m_factory; }

    public User getUser() {
        if (m_authenticated) {
            return m_user;
        } else if (m_none != null) {
            return m_none;
        } else {
            m_none = new NoneUser();
            m_none.setSenderAddress(getClientHost());
            return m_none;
        }
    }

    public void setUser(User user) {
        m_user = user;
        m_user.setSenderAddress(getClientHost());
        try {
            // A user with an empty password counts as authenticated at once. Any other password,
            // or a failure reading it, leaves the session unauthenticated until
            // setAuthenticated(true) is called.
            m_authenticated = m_user.getPassword().length() == 0;
        } catch (CoffeeServiceException cse) {
            m_authenticated = false;
        }
    }

    public void setAuthenticated(boolean authenticated) {
        m_authenticated = authenticated;
        if (authenticated) m_none = null;
    }

    public boolean isAuthenticated() {
        return m_authenticated;
    }

    public NewsGroupRepository getNewsGroups() { return m_factory.getNewsGroupRepository(); }
    public MessageRepository getMessages() { return m_factory.getMessageRepository(); }
    public UserRepository getUsers() { return m_factory.getUserRepository(); }
    public RoleRepository getRoles() { return m_factory.getRoleRepository(); }

    public NewsGroup getCurrentGroup() { return m_CurrentGroup; }
    public void setCurrentGroup(NewsGroup group) throws CoffeeServiceException {
        m_CurrentGroup = group;
        if (group != null) {
            // Selecting a group moves the cursor to the group's lowest message index; passing null
            // clears the group but keeps the old index.
            m_currentIndex = group.getLowMessageIndex();
        }
    }

    public long getCurrentIndex() { return m_currentIndex; }
    public void setCurrentIndex(long index) { m_currentIndex = index; }

    public ClientRequest getRequest() {
        return m_request;
    }

    public String getClientHost() {
        InetAddress addr = m_request.getInetAddress();
        // Falls back to the numeric address when the resolved name is null or empty.
        String host = addr.getHostName();
        if (host == null || host.length() == 0) {
          host = addr.getHostAddress();
        }
        return host;
    }

}
