/*
 * Unchecked exception that makes CoffeeServer.serviceFailure exit the process; wrapping prints the
 * wrapped stack trace and keeps only its message.
 */
package org.lantelin.coffee_server.framework;

public class FatalCoffeeServiceException extends RuntimeException {
  public FatalCoffeeServiceException() {
    super();
  }

  public FatalCoffeeServiceException(Exception e) {
    super(e.getMessage());
    e.printStackTrace();
  }

  public FatalCoffeeServiceException(String s) {
    super(s);
  }
}
