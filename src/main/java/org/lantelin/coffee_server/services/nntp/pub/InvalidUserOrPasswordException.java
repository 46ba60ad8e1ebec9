/*
 * Marks a rejected user or password as a service exception, with no members of its own.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

public class InvalidUserOrPasswordException
    extends CoffeeServiceException
{
}
