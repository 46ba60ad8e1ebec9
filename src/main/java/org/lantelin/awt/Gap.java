package org.lantelin.awt;

import java.awt.Component;

/**
 * Empty marker component; the gap-aware layouts
 * share their leftover space among these.
 */
public class Gap extends Component {
	
}
