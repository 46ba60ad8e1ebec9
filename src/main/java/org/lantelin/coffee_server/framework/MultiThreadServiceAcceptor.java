/*
 * Serves each connection on its own new thread, so the accept loop continues immediately. Failures
 * inside that thread reach the exception handler through PendingRequest, not the acceptor's catch.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.net.ServerSocket;

public class MultiThreadServiceAcceptor extends ServiceAcceptor {
  public MultiThreadServiceAcceptor(CoffeeServer server, ServerSocket socket,
      CoffeeServiceManager manager, ExceptionHandler handler) {
    super(server, socket, manager, handler);
  }

  @Override
  protected synchronized void callService(ClientRequest request, CoffeeService service)
      throws IOException, CoffeeServiceException {
    BackgroundThread thread = new BackgroundThread(getExceptionHandler(), request, service);
    thread.start();
  }

  /**
   * Created on the daemon acceptor thread, so by Java rules it is a daemon thread too.
   */
  private static class BackgroundThread extends Thread {
    private PendingRequest m_request;

    BackgroundThread(ExceptionHandler handler, ClientRequest request, CoffeeService service) {
      m_request = new PendingRequest(handler, request, service);
    }

    @Override
    public void run() {
      m_request.execute();
    }
  }
}
