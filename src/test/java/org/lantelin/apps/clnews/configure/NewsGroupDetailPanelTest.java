/*
 * Checks that the news group name field keeps a name containing dots and underscores, and that a
 * name containing a space leaves the field empty rather than trimmed.
 */
package org.lantelin.apps.clnews.configure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewsGroupDetailPanelTest {
    @Test
    public void nameFieldTakesUnderscoresAndDropsOtherCharacters() {
        NewsGroupDetailPanel panel = new NewsGroupDetailPanel();
        panel.setNewsGroupName("alt.coffee_server.discuss");
        assertEquals("alt.coffee_server.discuss", panel.getNewsGroupName());
        panel.setNewsGroupName("alt.coffee server");
        assertEquals("", panel.getNewsGroupName());
    }
}
