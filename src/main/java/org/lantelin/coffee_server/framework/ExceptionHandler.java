/*
 * Callbacks for acceptor-ending failures and per-request service failures; CoffeeServer implements
 * them.
 */
package org.lantelin.coffee_server.framework;

public interface ExceptionHandler {
  void fatalAcceptorException(ServiceAcceptor acceptor, Exception exc);

  void serviceFailure(ClientRequest request, CoffeeService service, Exception exc);
}
