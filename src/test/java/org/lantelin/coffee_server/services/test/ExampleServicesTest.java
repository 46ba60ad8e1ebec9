package org.lantelin.coffee_server.services.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.lantelin.test.NewsServer;

/**
 * The framework's example programs, each started from its main in a child JVM.
 */
public class ExampleServicesTest {
    private static String ask(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            StringBuilder answer = new StringBuilder();
            for (String line; (line = in.readLine()) != null;)
                answer.append(line).append('\n');
            return answer.toString();
        }
    }

    @Test
    public void helloAnswersOnTwoPortsAndItsShutdownPortStopsIt() throws Exception {
        int port = NewsServer.freePort();
        Process hello = NewsServer.java("org.lantelin.coffee_server.services.test.Hello", "" + port, "2");
        NewsServer.waitForPort(port);
        assertEquals("Hello World\n", ask(port, ""));
        assertEquals("Goodbye!\n", ask(port + 1, ""));
        new Socket("127.0.0.1", port + 2).close();
        assertTrue(hello.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    public void helloAsAConfiguredService() throws Exception {
        int port = NewsServer.freePort();
        File config = File.createTempFile("hello", ".hdl");
        Files.write(config.toPath(), ("begin server;\n num_threads 2;\n begin service \"hello\";\n"
                + "  class \"org.lantelin.coffee_server.services.test.Hello\";\n  port " + port + ";\n"
                + "  thread_model 2;\n  configuration \"configured text\";\n end;\nend;\n").getBytes("UTF-8"));
        Process run = NewsServer.java("org.lantelin.coffee_server.Run", config.getPath());
        try {
            NewsServer.waitForPort(port);
            assertEquals("configured text\n", ask(port, ""));
        } finally {
            run.destroyForcibly();
        }
    }

    @Test
    public void trivialHttpServesAFileAnd404() throws Exception {
        File dir = Files.createTempDirectory("www").toFile();
        Files.write(new File(dir, "page.txt").toPath(), "a page\n".getBytes("UTF-8"));
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) i;
        Files.write(new File(dir, "dot.gif").toPath(), image);
        int port = NewsServer.freePort();
        Process http = NewsServer.java("org.lantelin.coffee_server.services.thttp.TrivialHttpService", dir.getPath(), "" + port);
        try {
            NewsServer.waitForPort(port);
            String page = ask(port, "GET /page.txt HTTP/1.0\r\n\r\n");
            assertTrue(page, page.startsWith("HTTP/1.0 200 OK\n") && page.endsWith("\na page\n"));
            assertTrue(ask(port, "GET /missing.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write("GET /dot.gif HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
                byte[] answer = s.getInputStream().readAllBytes();
                assertArrayEquals(image, Arrays.copyOfRange(answer, answer.length - image.length, answer.length));
                assertTrue(new String(answer, "ISO-8859-1").contains("Content-length: 256\r\n\r\n\u0000\u0001"));
            }
        } finally {
            http.destroyForcibly();
        }
    }
}
