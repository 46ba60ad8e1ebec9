/*
 * Drives the reader and poster commands over a socket against a new server for each test, with a
 * new temporary folder and port each time. Stored articles show up only after a delay as seen from
 * the client, so tests poll with await until an article or group answers as expected before
 * asserting on numbers. postTwo builds a known state: articles 1 and 2 in public.discuss with that
 * group selected. The admin tests create and remove groups through control messages, and a second
 * connection separates the admin's rights from an anonymous poster's.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lantelin.test.NewsServer;

/**
 * The reader and poster commands, over a socket to a server started as the README starts it.
 */
public class NntpCommandsTest {
    private NewsServer m_server;
    private NewsServer.Conn m_conn;

    @Before
    public void start() throws Exception {
        m_server = new NewsServer();
        m_conn = m_server.connect();
    }

    @After
    public void stop() {
        // kill ends the process without the admin shutdown; nothing carries over because the next
        // test builds a new server.
        m_server.kill();
    }

    /**
     * A 340 reply invites the article and 240 accepts it. send dot-stuffs lines and ends with a
     * lone dot. A From line is always prepended, and the blank line separates the header from the
     * body.
     */
    private void post(String headers, String body) throws Exception {
        assertTrue(m_conn.cmd("POST").startsWith("340"));
        assertTrue(m_conn.send("From: a@b.c\n" + headers + "\n\n" + body).startsWith("240"));
    }

    private void postTwo() throws Exception {
        post("Newsgroups: public.discuss\nSubject: first one\nMessage-ID: <one@b.c>", "hello");
        // The body line starting with a dot checks dot-stuffing in both directions: it must come
        // back as ".dotted".
        post("Newsgroups: public.discuss\nSubject: second one\nMessage-ID: <two@b.c>", "second\n.dotted");
        // Only the second post is awaited, and the GROUP answer then needs both stored: count 2,
        // low 1, high 2.
        m_conn.await("STAT <two@b.c>", "223");
        assertEquals("211 2 1 2 public.discuss group selected", m_conn.cmd("GROUP public.discuss"));
    }

    @Test
    public void postedArticlesReadByNumberAndId() throws Exception {
        postTwo();
        assertTrue(m_conn.cmd("ARTICLE 1").startsWith("220 1 <one@b.c>"));
        List<String> article = m_conn.lines();
        assertTrue(article.contains("Subject: first one"));
        assertEquals("hello", article.get(article.size() - 1));
        assertTrue(m_conn.cmd("HEAD <two@b.c>").startsWith("221 "));
        assertTrue(m_conn.lines().contains("Subject: second one"));
        assertTrue(m_conn.cmd("BODY <two@b.c>").startsWith("222 "));
        assertEquals("[second, .dotted]", m_conn.lines().toString());
        assertTrue(m_conn.cmd("STAT 1").startsWith("223 1 <one@b.c>"));
        // NEXT from article 1 moves to 2. At the last article NEXT answers 421 and leaves the
        // pointer on 2, so LAST goes back to 1.
        assertTrue(m_conn.cmd("NEXT").startsWith("223 2 <two@b.c>"));
        assertTrue(m_conn.cmd("NEXT").startsWith("421"));
        assertTrue(m_conn.cmd("LAST").startsWith("223 1 <one@b.c>"));
        // There is no article 9 in the selected group, so the answer is 423.
        assertTrue(m_conn.cmd("ARTICLE 9").startsWith("423"));
        // Without an argument LISTGROUP uses the selected group and lists every article number.
        assertTrue(m_conn.cmd("LISTGROUP").startsWith("211"));
        assertEquals("[1, 2]", m_conn.lines().toString());
    }

    @Test
    public void overviewAndHeaderFieldsOverARange() throws Exception {
        postTwo();
        // Overview lines are tab-separated: number, subject, sender, then the rest. Index 1 is
        // article 2.
        assertTrue(m_conn.cmd("XOVER 1-2").startsWith("224"));
        List<String> overview = m_conn.lines();
        assertTrue(overview.get(1).startsWith("2\tsecond one\ta@b.c\t"));
        assertTrue(m_conn.cmd("XHDR Subject 1-2").startsWith("221"));
        // Over a range each XHDR line is "number value"; for a message id the id takes the
        // number's place, as the next check shows.
        assertEquals("[1 first one, 2 second one]", m_conn.lines().toString());
        assertTrue(m_conn.cmd("XHDR Subject <one@b.c>").startsWith("221"));
        assertEquals("[<one@b.c> first one]", m_conn.lines().toString());
        // The open range "1-" runs to the last article, and the pattern "first*" keeps only
        // article 1.
        assertTrue(m_conn.cmd("PAT Subject 1- first*").startsWith("221"));
        assertEquals("[1 first one]", m_conn.lines().toString());
        // Ranges that are not numbers are rejected with 501 by both XHDR and PAT.
        assertTrue(m_conn.cmd("XHDR Subject x-y").startsWith("501"));
        assertTrue(m_conn.cmd("PAT Subject x-y").startsWith("501"));
        // DATE answers 111 and the fourteen digits yyyyMMddHHmmss.
        assertTrue(m_conn.cmd("DATE").matches("111 \\d{14}"));
    }

    @Test
    public void adminControlMessagesAndCrossposts() throws Exception {
        postTwo();
        // The login gives the later control messages admin rights; without it they would not
        // create, cancel or remove groups.
        m_conn.login("admin", "admin");
        post("Newsgroups: public.test\nSubject: cmsg\nControl: newgroup public.test", "test group");
        m_conn.await("GROUP public.test", "211");
        // A crosspost is filed in each listed group. It is article 1 of the new group, count 1,
        // and article 3 of public.discuss, count 3.
        post("Newsgroups: public.discuss,public.test\nSubject: both\nMessage-ID: <both@b.c>", "x");
        m_conn.await("STAT <both@b.c>", "223");
        assertTrue(m_conn.cmd("GROUP public.test").startsWith("211 1 1 1 "));
        assertTrue(m_conn.cmd("GROUP public.discuss").startsWith("211 3 1 3 "));
        post("Newsgroups: public.discuss\nSubject: cmsg\nControl: cancel <two@b.c>", "cancel");
        // After the cancel, STAT on the id answers some 4xx code, and the group count drops from 3
        // to 2.
        m_conn.await("STAT <two@b.c>", "4");
        assertTrue(m_conn.cmd("GROUP public.discuss").startsWith("211 2 "));
        post("Newsgroups: public.test\nSubject: cmsg\nControl: rmgroup public.test", "gone");
        // After rmgroup, selecting the group answers 411.
        m_conn.await("GROUP public.test", "411");
    }

    @Test
    public void postToAGroupTheRoleDoesNotAllowIsNotStored() throws Exception {
        // The admin connection creates private.x. m_conn stays anonymous, so its role may not post
        // there.
        NewsServer.Conn admin = m_server.connect();
        admin.login("admin", "admin");
        assertTrue(admin.cmd("POST").startsWith("340"));
        admin.send("From: a@b.c\nNewsgroups: private.x\nSubject: cmsg\nControl: newgroup private.x\n\nx");
        admin.await("GROUP private.x", "211");
        // The POST itself is still answered 240, because post() asserts that; refusal only shows
        // in the article never being stored.
        post("Newsgroups: private.x\nSubject: no\nMessage-ID: <denied@b.c>", "x");
        post("Newsgroups: public.discuss\nSubject: yes\nMessage-ID: <after@b.c>", "x");
        // The later, allowed post is awaited as a marker that the denied one has been handled
        // before checking it is absent.
        m_conn.await("STAT <after@b.c>", "223");
        assertTrue(admin.cmd("STAT <denied@b.c>").startsWith("4"));
        // The anonymous role may not even select the group.
        assertEquals("502 permission denied", m_conn.cmd("GROUP private.x"));
    }

    @Test
    public void newGroupsAndNewNewsSinceADate() throws Exception {
        postTwo();
        // NEWNEWS takes a group pattern and a date and time. Both posts are newer than the start
        // of 2000, so both ids are listed.
        assertTrue(m_conn.cmd("NEWNEWS public.* 20000101 000000 GMT").startsWith("230"));
        assertEquals("[<one@b.c>, <two@b.c>]", m_conn.lines().toString());
        assertTrue(m_conn.cmd("NEWGROUPS 20000101 000000 GMT").startsWith("231"));
        assertEquals(1, m_conn.lines().size());
        assertTrue(m_conn.cmd("NEWNEWS * 29990101 000000 GMT").startsWith("230"));
        assertEquals(0, m_conn.lines().size());
        // The two-digit year form without GMT is also accepted, and 99 must fall before the
        // group's creation for the one group to be listed.
        assertTrue(m_conn.cmd("NEWGROUPS 990101 000000").startsWith("231"));
        assertEquals(1, m_conn.lines().size());
    }

    @Test
    public void ihaveStoresAnOfferedArticleOnce() throws Exception {
        // The offered article carries its own Date and Path lines, as an article arriving from
        // another server does.
        String article = "From: x@b.c\nNewsgroups: public.discuss\nSubject: offered\nMessage-ID: <offer@b.c>\n"
                + "Date: Sat, 12 Dec 2026 10:00:00 GMT\nPath: elsewhere\n\nbody";
        assertTrue(m_conn.cmd("IHAVE <offer@b.c>").startsWith("335"));
        assertTrue(m_conn.send(article).startsWith("235"));
        m_conn.await("STAT <offer@b.c>", "223");
        // 335 asks for the article and 235 confirms it; offering the same id again answers 435, so
        // the article is stored once.
        assertTrue(m_conn.cmd("IHAVE <offer@b.c>").startsWith("435"));
    }

    @Test
    public void listFormsHelpModeAndQuit() throws Exception {
        // Only "20" is matched, which covers both reader answers, 200 and 201.
        assertTrue(m_conn.cmd("MODE READER").startsWith("20"));
        assertTrue(m_conn.cmd("LIST ACTIVE").startsWith("215"));
        assertEquals("[public.discuss 0 0 y]", m_conn.lines().toString());
        assertTrue(m_conn.cmd("LIST NEWSGROUPS").startsWith("215"));
        assertEquals(1, m_conn.lines().size());
        assertTrue(m_conn.cmd("LIST OVERVIEW.FMT").startsWith("215"));
        assertEquals("Subject:", m_conn.lines().get(0));
        assertTrue(m_conn.cmd("HELP").startsWith("100"));
        // The help text is read off and thrown away so the next reply lines up with its command.
        m_conn.lines();
        // No group is selected on this connection, so ARTICLE 1 answers 412.
        assertTrue(m_conn.cmd("ARTICLE 1").startsWith("412"));
        assertTrue(m_conn.cmd("QUIT").startsWith("205"));
    }
}
