package org.lantelin.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A news server started as the README starts it, in a child JVM, from conf/server.hdl with its
 * own port and database folder.
 */
public class NewsServer {
    public final File m_dir;
    public final File m_config;
    public final int m_port;
    private Process m_process;

    public NewsServer() throws Exception {
        m_dir = Files.createTempDirectory("news").toFile();
        m_port = freePort();
        // The database folder must exist before the server starts.
        new File(m_dir, "db").mkdir();
        String text = new String(Files.readAllBytes(new File("conf/server.hdl").toPath()), "UTF-8");
        // The main port 119 and the alternate port 1119 both become the one free port. "db"
        // becomes this instance's folder, so servers never share a database.
        text = text.replace("port 119;", "port " + m_port + ";").replace("port 1119;", "port " + m_port + ";")
                .replace("\"db\"", "\"" + new File(m_dir, "db").getPath() + "\"");
        m_config = new File(m_dir, "server.hdl");
        Files.write(m_config.toPath(), text.getBytes("UTF-8"));
        start();
    }

    public static int freePort() throws IOException {
        // The socket is closed on return, so the child can bind the port it reported.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts a main class in a child JVM with this project's class path, in the project's root.
     */
    public static Process java(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String a : args)
            cmd.add(a);
        // Child output goes to a temp log file, so an unread pipe cannot fill up and stall the
        // child.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("java", ".log")).start();
    }

    public static void waitForPort(int port) throws Exception {
        // 200 tries, 100 ms apart: about 20 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("nothing listens on " + port);
    }

    public void start() throws Exception {
        m_process = java("org.lantelin.apps.nntp", "server", m_config.getPath());
        waitForPort(m_port);
    }

    /** Stops the server as its admin does, and waits for the process to end. */
    public void shutdown() throws Exception {
        Conn c = connect();
        c.login("admin", "admin");
        // bcc_shutdown is sent after an admin login.
        c.cmd("bcc_shutdown");
        if (!waitFor(20, TimeUnit.SECONDS))
            throw new IOException("server did not stop");
    }

    public boolean waitFor(long time, TimeUnit unit) throws InterruptedException {
        return m_process.waitFor(time, unit);
    }

    public void kill() {
        m_process.destroyForcibly();
    }

    public Conn connect() throws IOException {
        return new Conn(m_port);
    }

    /** A plain NNTP client connection. */
    public static class Conn {
        public final String m_greeting;
        private Socket m_socket;
        private BufferedReader m_in;
        private Writer m_out;

        public Conn(int port) throws IOException {
            m_socket = new Socket("127.0.0.1", port);
            // A missing answer fails after 20 seconds rather than hanging the test.
            m_socket.setSoTimeout(20000);
            // ISO-8859-1 maps each byte to one char both ways, so article bytes pass through
            // unchanged.
            m_in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "ISO-8859-1"));
            m_out = new OutputStreamWriter(m_socket.getOutputStream(), "ISO-8859-1");
            m_greeting = m_in.readLine();
        }

        /** Sends a line and returns the first line of the answer. */
        public String cmd(String line) throws IOException {
            m_out.write(line + "\r\n");
            m_out.flush();
            return m_in.readLine();
        }

        /** Reads the lines of a multi-line answer, up to the closing dot. */
        public List<String> lines() throws IOException {
            List<String> result = new ArrayList<String>();
            // A lone "." ends the answer. A leading doubled dot is unstuffed back to one.
            for (String l; !(l = m_in.readLine()).equals(".");)
                result.add(l.startsWith("..") ? l.substring(1) : l);
            return result;
        }

        /** Repeats a command until its answer starts with prefix, as background posts land. */
        public String await(String line, String prefix) throws Exception {
            String answer = null;
            // 100 tries, 100 ms apart, plus the time each command takes.
            for (int i = 0; i < 100; i++) {
                answer = cmd(line);
                if (answer.startsWith(prefix))
                    return answer;
                Thread.sleep(100);
            }
            throw new IOException(line + " still answers " + answer);
        }

        public String login(String user, String password) throws IOException {
            cmd("AUTHINFO USER " + user);
            return cmd("AUTHINFO PASS " + password);
        }

        /** Sends an article after a 340 or 335, and returns the answer to it. */
        public String send(String article) throws IOException {
            // split drops trailing empty lines. Each line is sent with CRLF.
            for (String l : article.split("\n"))
                m_out.write((l.startsWith(".") ? "." : "") + l + "\r\n");
            return cmd(".");
        }

        public void close() throws IOException {
            m_socket.close();
        }
    }
}
