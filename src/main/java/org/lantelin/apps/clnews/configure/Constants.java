/*
 * Shared constants: product name strings for titles and dialogs, a build number, and a common
 * empty panel border.
 */
package org.lantelin.apps.clnews.configure;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public interface Constants
{
	String			PRODUCT_NAME = "CoffeeLink Open News Server";

	String			PRODUCT_NAME_AND_VERSION = "CoffeeLink Open News Server 1.3";

	int				BUILD_NUMBER = 0;

	Border			PANEL_BORDER = new EmptyBorder(10, 10, 10, 10);
}
