package org.lantelin.coffee_server.framework;

import org.lantelin.coffee_server.config.ServiceConfigInfo;

abstract public class BasicCoffeeServiceManager implements CoffeeServiceManager {
  private ServiceConfigInfo m_config;

  /**
   * Subclasses must supply a new CoffeeService; the acceptor asks for one per accepted connection.
   */
  abstract public CoffeeService newServiceInstance();

  public boolean hasConfigBean() {
    return false; // override to indicate otherwise
  }

  public CoffeeServiceConfigBean newConfigBeanInstance() {
    return null; // override as part of 'hasConfigBean()'
  }

  /**
   * Only keeps the config; overrides should call this so getConfiguration() keeps working.
   */
  public void configure(ServiceConfigInfo config) throws CoffeeServiceException {
    m_config = config;
  }

  public ServiceConfigInfo getConfiguration() {
    return m_config;
  }

  public void shutdown() throws CoffeeServiceException {
    // nothing by default...override, if necessary...
  }

  public void updateConfiguration() throws CoffeeServiceException {
    // override if/as necessary...
  }
}
