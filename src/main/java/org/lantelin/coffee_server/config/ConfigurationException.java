/*
 * Checked exception carrying a message about an invalid configuration.
 */
package org.lantelin.coffee_server.config;

public class ConfigurationException
extends Exception
{
	
	public ConfigurationException(String msg)
	{
		super(msg);
	}
	
}
