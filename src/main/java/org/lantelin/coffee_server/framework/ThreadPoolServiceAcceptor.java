package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.net.ServerSocket;

import org.lantelin.coffee_server.util.ThreadPool;
import org.lantelin.coffee_server.util.ThreadPoolClosedException;

/**
 * This class is used to handle services whose client requests should be handled by the next free worker of a thread pool. Each
 * accepted request is wrapped in a <code>PendingRequest</code> and put into the pool obtained from the pool owner (see
 * {@link ThreadPool}).
 */
public class ThreadPoolServiceAcceptor extends ServiceAcceptor {
    /**
     * The thread pool owner that owns the central thread pool and provides a handle to it to services.
     */
    ThreadPoolOwner m_poolOwner;

    /**
     * The key used to fetch the thread pool from the owner. This depends on how the owner implements getThreadPool(), and determines
     * which thread pool we get (assuming that the owner has multiple).
     */
    Object m_key;

    /**
     * Standard constructor.
     * 
     * @param server The server that created this object.
     * @param s The ServerSocket this class will use.
     * @param manager The service manager that created this object.
     * @param poolOwner The interface to the central thread pool so that we can send requests there.
     * @param key The key used to retrieve the central thread pool from the owner.
     * @param expHandler The exception handler to use for exceptions thrown while servicing requests.
     */
    public ThreadPoolServiceAcceptor(CoffeeServer server, ServerSocket s, CoffeeServiceManager manager, ThreadPoolOwner poolOwner,
            Object key, ExceptionHandler expHandler) {

        // The base acceptor keeps the exception handler, and callService reads it back through
        // getExceptionHandler for each queued request.
        super(server, s, manager, expHandler);
        m_poolOwner = poolOwner;
        m_key = key;
    }

    /**
     * Overrides the base class so that the request is queued in the thread pool and serviced by one of its workers.
     * 
     * @param request The client request object that was just received.
     * @param serviceClass The CoffeeService object that should be used to service this request.
     * @throws IOException Thrown if there is a problem accepting the request.
     * @throws CoffeeServiceException Thrown if there is a general failure in the maintenance of services.
     */
    protected void callService(ClientRequest request, CoffeeService serviceClass) throws IOException, CoffeeServiceException {

        // The pool is looked up again on every request rather than cached, so the owner can hand
        // back a different pool for the key over time.
        ThreadPool threadPool = m_poolOwner.getThreadPool(m_key);

        try {
            // The request is only queued here; the accepting thread returns at once, and a pool
            // worker later runs it with this acceptor's exception handler.
            threadPool.put(new PendingRequest(getExceptionHandler(), request, serviceClass));
        }

        catch (ThreadPoolClosedException exp) {
            // The pool is closed; the request is dropped and its socket closed.
            request.close();
        }
    }
}
