package org.lantelin.coffee_server.config;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

/**
 * The class name used for a service is not a "service" class.
 *
 */

public class BadClassNameException extends CoffeeServiceException
{
    /**
     * The constructor is package-private, so only classes in this package can throw this
     * exception.
     */
    BadClassNameException(final String strWhat)
    { super(strWhat); }
}
