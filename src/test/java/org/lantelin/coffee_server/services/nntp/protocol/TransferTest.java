/*
 * Runs the transfer program's main in-process twice, from one source server to two empty servers.
 * The first run copies everything matching public.*, and the second also passes a date and time
 * and must copy only newer articles. The source gets a second group through a newgroup control
 * message and three articles, with the cutoff time taken between the second and the third.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.lantelin.test.NewsServer;

/**
 * The transfer program copying by IHAVE between two servers, all at once and since a date.
 */
public class TransferTest {
    /**
     * POST replies are not checked here; the STAT wait makes sure each article exists before the
     * next step.
     */
    private static void post(NewsServer.Conn c, String group, String id) throws Exception {
        c.cmd("POST");
        c.send("From: a@b.c\nNewsgroups: " + group + "\nSubject: " + id + "\nMessage-ID: " + id + "\n\nbody of " + id);
        c.await("STAT " + id, "223");
    }

    @Test
    public void copiesAllArticlesThenOnlyTheNewerOnes() throws Exception {
        NewsServer source = new NewsServer(), all = new NewsServer(), dated = new NewsServer();
        try {
            NewsServer.Conn src = source.connect();
            src.login("admin", "admin");
            src.cmd("POST");
            src.send("From: a@b.c\nNewsgroups: public.more\nSubject: cmsg\nControl: newgroup public.more\n\nx");
            post(src, "public.discuss", "<old@b.c>");
            post(src, "public.more", "<more@b.c>");
            // The sleeps of over a second on each side keep the cutoff, which only has whole
            // seconds, strictly between the old and new posts.
            Thread.sleep(1100);
            String since = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date());
            Thread.sleep(1100);
            post(src, "public.discuss", "<new@b.c>");

            // The arguments are source host and port, destination host and port, then the group
            // pattern; the date and time are optional trailing arguments.
            transfer.main(new String[] { "127.0.0.1", "" + source.m_port, "127.0.0.1", "" + all.m_port, "public.*" });
            NewsServer.Conn a = all.connect();
            for (String id : new String[] { "<old@b.c>", "<more@b.c>", "<new@b.c>" })
                a.await("STAT " + id, "223");
            // The article from public.more ends up filed under that group on the destination, as
            // its only article.
            assertTrue(a.cmd("GROUP public.more").startsWith("211 1 "));

            // A cutoff such as "20261212 103005" splits into the date and time arguments the
            // program takes.
            String[] date = since.split(" ");
            transfer.main(new String[] { "127.0.0.1", "" + source.m_port, "127.0.0.1", "" + dated.m_port, "public.*",
                    date[0], date[1] });
            NewsServer.Conn d = dated.connect();
            d.await("STAT <new@b.c>", "223");
            assertTrue(d.cmd("STAT <old@b.c>").startsWith("4"));
        } finally {
            source.kill();
            all.kill();
            dated.kill();
        }
    }
}
