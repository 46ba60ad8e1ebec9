package org.lantelin.coffee_server.services.nntp.test;

import org.junit.After;
import org.junit.Test;
import org.lantelin.test.NewsServer;

/**
 * The load-test Client's writer, reader, cancel and scan modes against a running server.
 */
public class ClientTest {
    private NewsServer m_server;

    @After
    public void stop() {
        m_server.kill();
    }

    /** Posts an article with the client's checksum line and waits for it: earlier posts have landed. */
    private void settle(Client client, String id) throws Exception {
        String[] lines = { "From: t@b.c", "Newsgroups: public.discuss", "Subject: marker", "Message-ID: " + id, "",
                "marker body", "" };
        // The last line carries the client's checksum over the other lines, as the client's own
        // posts do.
        lines[6] = String.valueOf(client.calcChecksum(lines));
        NewsServer.Conn c = m_server.connect();
        c.cmd("POST");
        c.send(String.join("\n", lines));
        c.await("STAT " + id, "223");
    }

    @Test
    public void writerReaderCancelAndScan() throws Exception {
        m_server = new NewsServer();
        Client client = new Client("127.0.0.1", m_server.m_port);
        client.writerTest("public.discuss", 12);
        // The marker goes through the same background store as the writer's posts.
        settle(client, "<m1@b.c>");
        client.readerTest("public.discuss", 1);
        client.dumpGroupsTest(1);
        client.cancelTest("public.discuss", 1);
        NewsServer.Conn c = m_server.connect();
        c.await("STAT <m1@b.c>", "4");
        // The cancel test also removed the marker, so the group ends empty: 211 0.
        c.await("GROUP public.discuss", "211 0 ");
    }
}
