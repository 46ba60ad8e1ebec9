/*
 * ServiceAcceptor makes one instance per accepted connection and calls serviceRequest.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;

public interface CoffeeService {
  void serviceRequest(ClientRequest request) throws IOException, CoffeeServiceException;
}
