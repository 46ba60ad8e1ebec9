/*
 * Starts the shipped news server configuration in a child JVM and checks its greeting, its one
 * group and the admin login. It then stops the server with the admin shutdown command and starts
 * it again from the same config file, and so the same database folder, to check that the group and
 * the admin account survive the restart.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.lantelin.test.NewsServer;

public class NewsServerStartTest {
    @Test
    public void shippedConfigurationServesAndRestartsOnTheSameDatabase() throws Exception {
        NewsServer server = new NewsServer();
        NewsServer.Conn c = server.connect();
        assertTrue(c.m_greeting, c.m_greeting.startsWith("200 "));
        assertEquals("215 list of newsgroups follows", c.cmd("LIST"));
        // In an active line the two zeros are the article marks and y is the posting flag; an
        // empty group shows 0 for both marks.
        assertEquals("[public.discuss 0 0 y]", c.lines().toString());
        assertTrue(c.login("admin", "wrong").startsWith("502"));
        assertTrue(c.login("admin", "admin").startsWith("281"));
        assertTrue(c.cmd("QUIT").startsWith("205"));
        server.shutdown();

        // start() reuses m_config, so the second run opens the database the first run wrote.
        server.start();
        c = server.connect();
        assertTrue(c.login("admin", "admin").startsWith("281"));
        c.cmd("LIST");
        assertEquals("[public.discuss 0 0 y]", c.lines().toString());
        server.shutdown();
    }
}
