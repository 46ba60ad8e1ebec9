package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One daemon thread per bound socket; it accepts connections until shutdown is signalled.
 */
abstract public class ServiceAcceptor extends Thread {
  private boolean m_stop;
  private ServerSocket m_socket;
  private CoffeeServiceManager m_manager;
  private ExceptionHandler m_handler;
  private CoffeeServer m_server;

  public ServiceAcceptor(CoffeeServer server, ServerSocket socket, CoffeeServiceManager manager,
      ExceptionHandler handler) {
    setDaemon(true);
    m_server = server;
    m_socket = socket;
    m_manager = manager;
    m_handler = handler;
    m_stop = false;
  }

  abstract protected void callService(ClientRequest request, CoffeeService service)
      throws IOException, CoffeeServiceException;

  protected ExceptionHandler getExceptionHandler() {
    return m_handler;
  }

  /**
   * Only sets the flag; a thread blocked in accept() stops only after the next connection arrives.
   */
  public synchronized void shutdown() throws CoffeeServiceException {
    m_stop = true;
  }

  public ServerSocket getServerSocket() {
    return m_socket;
  }

  private synchronized boolean shouldStop() {
    return m_stop;
  }

  public void run() {
    try {
      while (!shouldStop()) {
        Socket socket = m_socket.accept();

        // A connection that arrives after shutdown is closed without being served.
        if (shouldStop()) {
          socket.close();
          break; // second check in case stop has been signaled while waiting...
        }

        // set SO TIMEOUT on client connections (if not default value and supported)
        if (m_manager.getConfiguration() != null) {
          int timeout = m_manager.getConfiguration().getSocketTimeout();
          // 0 or less keeps the default, which has no timeout.
          if (timeout > 0) {
            try {
              socket.setSoTimeout(timeout);
            } catch (IOException exc) {
              // not supported...so skip this process
            }
          }
        }

        SocketRequest request = new SocketRequest(m_server, m_manager, socket);
        CoffeeService service = m_manager.newServiceInstance(); // instance can cache static
                                                                // information/configurations...

        try {
          callService(request, service);
        } catch (Exception exc) {
          exc.printStackTrace();
          m_handler.serviceFailure(request, service, exc); // transient?
        }
      }
    } catch (Exception exc) {
      m_handler.fatalAcceptorException(this, exc);
    }

    try {
      m_socket.close();
    } catch (IOException exc) {
      // nothing...we are done
    }
  }
}
