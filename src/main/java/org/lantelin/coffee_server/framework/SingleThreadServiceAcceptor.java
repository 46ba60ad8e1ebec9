/*
 * Serves each request inline on the accept thread, so the next connection is accepted only after
 * serviceRequest returns; exceptions reach ServiceAcceptor's catch.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.net.ServerSocket;

public class SingleThreadServiceAcceptor extends ServiceAcceptor {
  public SingleThreadServiceAcceptor(CoffeeServer server, ServerSocket socket,
      CoffeeServiceManager manager, ExceptionHandler handler) {
    super(server, socket, manager, handler);
  }

  @Override
  protected void callService(ClientRequest request, CoffeeService service) throws IOException,
      CoffeeServiceException {
    service.serviceRequest(request);
  }
}
