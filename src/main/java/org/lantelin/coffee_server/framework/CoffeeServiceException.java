/*
 * Checked exception for service failures; the wrapping constructor keeps only the message, not the
 * cause.
 */
package org.lantelin.coffee_server.framework;

public class CoffeeServiceException extends Exception {
  public CoffeeServiceException() {
    super();
  }

  public CoffeeServiceException(Exception exc) {
    super(exc.getMessage());
  }

  public CoffeeServiceException(String msg) {
    super(msg);
  }
}
