package org.lantelin.coffee_server.framework;

import org.lantelin.coffee_server.config.ServiceConfigInfo;

/**
 * One manager serves one configured service; the server calls configure before binding it.
 */
public interface CoffeeServiceManager {
  CoffeeService newServiceInstance();

  boolean hasConfigBean(); // does your service allow additional
                           // configuration information?

  CoffeeServiceConfigBean newConfigBeanInstance(); // return a new copy of
                                                   // your bean

  void configure(ServiceConfigInfo config) throws CoffeeServiceException;

  ServiceConfigInfo getConfiguration();

  void shutdown() throws CoffeeServiceException; // service shutdown and
                                                 // cleanup

  void updateConfiguration() throws CoffeeServiceException; // writes any
                                                            // service
                                                            // parameters
                                                            // to config
}
