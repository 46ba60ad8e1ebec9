/*
 * Checks that header text ending in a blank line still yields its fields, found by a lowercase
 * field name.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {
    @Test
    public void headerEndingInABlankLineKeepsItsFields() {
        // The anonymous subclass supplies getNewsGroups with no groups, since this check needs
        // none.
        Message message = new Message(1) {
            public NewsGroup[] getNewsGroups() {
                return new NewsGroup[0];
            }
        };
        message.setHeader("Subject: hi\nFrom: a@b.c\n\n");
        assertEquals("hi", message.getField("subject"));
    }
}
