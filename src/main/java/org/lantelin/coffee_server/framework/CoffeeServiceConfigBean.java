package org.lantelin.coffee_server.framework;

import java.awt.Component;

import org.lantelin.hdl.Statement;

/**
 * Gives a service its own settings beyond the common ones, kept as an HDL Statement.
 */
public interface CoffeeServiceConfigBean {
  boolean isValidConfiguration(StringBuffer errMsg);

  Statement getConfiguration(); // serialized configuration information as an HDL STATEMENT

  void setConfiguration(Statement config);

  Component getComponent(); // AWT component with bean-related editor widgets (used for server
                            // configuration)
}
