/*
 * Runs each test against a new NewsServer, with an admin ServerConnection opened in setup and the
 * server killed in teardown. Tests call ServerConnection methods for news groups, roles, users and
 * settings. They check the results through that same connection and through raw protocol lines
 * from NewsServer.Conn, where replies are matched by their three-digit NNTP codes. One test uses a
 * bare ServerSocket to make connect fail, and the last shuts the server down through the admin
 * connection.
 */
package org.lantelin.coffee_server.services.nntp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.test.NewsServer;
import org.lantelin.utility.SuperVector;

/**
 * The bcc_* commands, through the ServerConnection that the admin client drives them with.
 */
public class AdminCommandsTest {
    /**
     * Created in start and killed in stop for each test, so no server state carries over between
     * tests.
     */
    private NewsServer m_server;
    private ServerConnection m_admin;

    @Before
    public void start() throws Exception {
        m_server = new NewsServer();
        m_admin = connect("admin", "admin");
    }

    @After
    public void stop() {
        m_server.kill();
    }

    /**
     * Each call opens its own connection, so a test can hold connections for several users at
     * once.
     */
    private ServerConnection connect(String user, String password) throws Exception {
        ServerConnection c = new ServerConnection();
        c.setHost("127.0.0.1", m_server.m_port);
        c.setIdentity(user, password);
        c.connect();
        return c;
    }

    @Test
    public void groupsDefinedListedAndDeleted() throws Exception {
        m_admin.defineNewsGroup("public.new", "Owner@Example.com", "A New group");
        assertTrue(Arrays.asList(m_admin.getGroupNames()).contains("public.new"));
        StringBuffer email = new StringBuffer(), desc = new StringBuffer();
        m_admin.getNewsGroup("public.new", email, desc);
        assertEquals("Owner@Example.com", email.toString());
        assertEquals("A New group", desc.toString());
        // Defining an existing group again replaces its values, as the changed description shows.
        m_admin.defineNewsGroup("public.new", "x@y.z", "changed");
        // Clears desc so the assertion sees only the second read's text. email is not cleared and
        // is not checked again.
        desc.setLength(0);
        m_admin.getNewsGroup("public.new", email, desc);
        assertEquals("changed", desc.toString());
        m_admin.deleteNewsGroup("public.new");
        assertFalse(Arrays.asList(m_admin.getGroupNames()).contains("public.new"));
    }

    @Test
    public void rolesAndUsersHoldingThem() throws Exception {
        ServerConnection.RoleInfo role = new ServerConnection.RoleInfo();
        role.name = "Editors";
        role.admin_level = "X";
        role.groups = new String[] { "public.*" };
        role.group_perms = new String[] { "C" };
        role.user_roles = new String[0];
        m_admin.defineRole(role);
        assertTrue(Arrays.asList(m_admin.getRoleNames()).contains("Editors"));
        assertEquals("public.*", m_admin.getRole("Editors").groups[0]);

        m_admin.defineUser("Fred", "Secret", "fred@b.c", new String[] { "Editors" });
        assertTrue(Arrays.asList(m_admin.getUserNames()).contains("Fred"));
        StringBuffer password = new StringBuffer(), email = new StringBuffer();
        SuperVector roles = new SuperVector();
        m_admin.getUser("Fred", password, email, roles);
        assertEquals("Secret", password.toString());
        assertEquals("Editors", roles.getStrings()[0]);
        // A successful connect as Fred shows the stored password works. That connection is only
        // reset and is not used again.
        connect("Fred", "Secret").reset();

        NewsServer.Conn raw = m_server.connect();
        raw.login("admin", "admin");
        // The password change goes through a raw command, and the full reply line is compared
        // exactly.
        assertEquals("280 operation successful", raw.cmd("bcc_change_user_password Fred NewPass"));
        assertTrue(Arrays.asList(m_admin.getUserNames()).contains("Fred"));
        // 281 is the NNTP reply for an accepted login, here with the new password.
        assertTrue(raw.login("Fred", "NewPass").startsWith("281"));

        // Relies on a role named ReadPublic that this test does not define.
        m_admin.defineUser("Rita", "pw", "", new String[] { "ReadPublic" });
        NewsServer.Conn reader = m_server.connect();
        reader.login("Rita", "pw");
        assertTrue(reader.cmd("MODE READER").startsWith("201"));

        // a role that may hand out the roles matching any of its patterns
        role.name = "Hr";
        role.admin_level = "U";
        role.user_roles = new String[] { "Read*", "Post*" };
        m_admin.defineRole(role);
        m_admin.defineUser("Hank", "pw", "", new String[] { "Hr" });
        // Hank holds only Hr, and Hr's patterns include Read*, so Hank may give Ruth the
        // ReadPublic role.
        connect("Hank", "pw").defineUser("Ruth", "pw", "", new String[] { "ReadPublic" });
        assertTrue(Arrays.asList(m_admin.getUserNames()).contains("Ruth"));

        // After the user and then the role are deleted, the raw connection's login as Fred must be
        // refused with 502.
        m_admin.deleteUser("Fred");
        m_admin.deleteRole("Editors");
        assertFalse(Arrays.asList(m_admin.getRoleNames()).contains("Editors"));
        assertTrue(raw.login("Fred", "NewPass").startsWith("502"));
    }

    @Test
    public void settingsReadSetAndRefused() throws Exception {
        assertEquals(60, m_admin.getMaxMessageSize());
        // Writes back the value just read, checking that a set with an unchanged size is accepted.
        m_admin.setMaxMessageSize(m_admin.getMaxMessageSize());
        m_admin.setMaxMessageDays(7);
        assertEquals(7, m_admin.getMaxMessageDays());
        m_admin.setMaxConnections(5);
        assertEquals(5, m_admin.getMaxConnections());
        m_admin.setLogLevel("quiet");
        assertEquals("quiet", m_admin.getLogLevel());
        m_admin.setUnixIdentity("News", "NewsGroup");
        assertEquals("[News, NewsGroup]", Arrays.toString(m_admin.getUnixIdentity()));
        assertEquals(m_server.m_port, m_admin.getAddressInfo().getPrimaryPort());

        NewsServer.Conn raw = m_server.connect();
        raw.login("admin", "admin");
        // Each malformed or out-of-range setting must be refused with 580, and the DATE that
        // follows must still get 111, so the connection stays usable after a refusal.
        for (String bad : new String[] { "bcc_set_max_connect 0", "bcc_set_max_message_size x",
                "bcc_set_ports x 1", "bcc_set_logging nowhere x", "bcc_set_log_level loud" }) {
            assertTrue(bad, raw.cmd(bad).startsWith("580"));
            assertTrue(bad, raw.cmd("DATE").startsWith("111"));
        }
        NewsServer.Conn reader = m_server.connect();
        // A connection that has not logged in is refused an admin query with 502.
        assertTrue(reader.cmd("bcc_get_max_connect").startsWith("502"));
    }

    @Test
    public void savedConfigurationKeepsTheChanges() throws Exception {
        m_admin.setMaxMessageSize(120);
        m_admin.setMaxMessageDays(3);
        // Sets the alternate port to one above the primary port, which the saved file must record.
        m_admin.setAddressInfo(new ServerConnection.AddressInfo("", m_server.m_port, m_server.m_port + 1));
        m_admin.setLogLevel("verbose");
        m_admin.saveConfig();
        // Checks the raw text as well, confirming that the server name is written as a quoted
        // string.
        String text = new String(Files.readAllBytes(m_server.m_config.toPath()), "UTF-8");
        assertTrue(text, text.contains("server_name \"News Server\";"));
        CoffeeServerConfigInfo config = CoffeeServerConfigInfo.readFromFile(m_server.m_config.getPath());
        ServiceConfigInfo nntp = config.getServices()[0];
        assertEquals(120, nntp.getProperty("max_message_size").intValue());
        assertEquals(3, nntp.getProperty("max_message_days").intValue());
        assertEquals(m_server.m_port + 1, nntp.getAlternatePort());
        assertEquals("verbose", config.getLogLevel());
    }

    /**
     * The timeout fails the test instead of letting it hang if connect waits forever.
     */
    @Test(timeout = 20000)
    public void refusedModeReaderFailsTheConnect() throws Exception {
        // Port 0 lets the system choose a free port.
        final ServerSocket refusing = new ServerSocket(0);
        Thread t = new Thread() {
            public void run() {
                try {
                    for (;;) {
                        Socket s = refusing.accept();
                        // Sends a 200 greeting, reads whatever single line the client sends first
                        // and answers it with 502.
                        s.getOutputStream().write("200 hi\r\n".getBytes());
                        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        s.getOutputStream().write("502 no readers\r\n".getBytes());
                    }
                } catch (IOException e) {
                }
            }
        };
        // A daemon thread cannot keep the JVM alive. Closing refusing makes accept throw, which
        // ends the loop.
        t.setDaemon(true);
        t.start();
        ServerConnection c = new ServerConnection();
        c.setHost("127.0.0.1", refusing.getLocalPort());
        try {
            c.connect();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("502"));
        } finally {
            refusing.close();
        }
    }

    @Test
    public void shutdownStopsTheServer() throws Exception {
        m_admin.shutdown();
        // Waits up to 20 seconds for the server to stop after the shutdown command.
        assertTrue(m_server.waitFor(20, TimeUnit.SECONDS));
        // The lock file under the server's db directory must be gone once the server has stopped.
        assertFalse(m_server.m_dir.toPath().resolve("db/lock.txt").toFile().exists());
    }
}
