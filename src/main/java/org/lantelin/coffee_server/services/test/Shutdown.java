/*
 * A service that stops its server when any client connects: the request handler starts a thread
 * running this object, which shuts the given server down and then ends the process with exit
 * status 0.
 */
package org.lantelin.coffee_server.services.test;

import java.io.IOException;

import org.lantelin.coffee_server.framework.BasicCoffeeServiceManager;
import org.lantelin.coffee_server.framework.ClientRequest;
import org.lantelin.coffee_server.framework.CoffeeServer;
import org.lantelin.coffee_server.framework.CoffeeService;
import org.lantelin.coffee_server.framework.CoffeeServiceException;

public class Shutdown extends BasicCoffeeServiceManager
            implements CoffeeService, Runnable {
    private CoffeeServer m_server;

    public Shutdown(CoffeeServer server) {
        m_server = server;
    }

    public void run() {
        System.out.println("shutting down server...");
        m_server.shutdown();
        System.out.println("good night gracy!");
        // Exits the JVM once shutdown returns, so the spawned thread ends the whole program.
        System.exit(0);
    }

    public void serviceRequest(ClientRequest client)
                                     throws IOException, CoffeeServiceException {
        // the "shutdown" is done in a separate thread because we don't
        // want the client to be waiting for it
        new Thread(this).start();
    }

    /**
     * Only prints a line; stopping the server is done in run, not here.
     */
    public void shutdown() throws CoffeeServiceException {
        System.out.println("server told me to shut down");
    }

    // CoffeeService implementation ----------------------------------

    public CoffeeService newServiceInstance() {
        return this;
    }
}
