/*
 * Bundles a request with its service and handler so execute can run it later on any thread,
 * routing any exception to serviceFailure.
 */
package org.lantelin.coffee_server.framework;

public class PendingRequest {
  private ClientRequest m_request;
  private CoffeeService m_service;
  private ExceptionHandler m_handler;

  PendingRequest(ExceptionHandler handler, ClientRequest request, CoffeeService service) {
    m_handler = handler;
    m_request = request;
    m_service = service;
  }

  public void execute() {
    try {
      m_service.serviceRequest(m_request);
    } catch (Exception exc) {
      m_handler.serviceFailure(m_request, m_service, exc);
    }
  }
}
