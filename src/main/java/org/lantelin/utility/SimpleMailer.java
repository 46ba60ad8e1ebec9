/*
 * Sends one message over SMTP to a list of recipients, opening a new socket to the server on port
 * 25 for each send. Recipients gathered by addTarget stay in a vector across sends. send stores
 * the socket's reader and writer in fields that the private helpers share, then walks the
 * exchange: greeting, HELO, MAIL FROM, one RCPT TO per recipient, DATA, the body, and QUIT. Each
 * reply's leading code is checked and a mismatch throws SmtpError. The finally block closes the
 * socket and clears the stream fields, so the helpers work only while a send is running.
 */
package org.lantelin.utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class SimpleMailer {
    private String m_fromHost;
    private String m_fromUser;
    private String m_smtpHost;
    /**
     * Recipients are never removed, so each send goes to every target added so far.
     */
    private Vector m_targets;
    /**
     * Non-null only during send(String[]); both are reset to null in its finally block.
     */
    private BufferedReader m_input;
    private DataOutputStream m_output;
    /**
     * Widened to int when passed to the Socket constructor.
     */
    private static final short SMTP_PORT = 25;

    public SimpleMailer(String fromHost, String fromUser, String smtpHost) {
        super();
        m_fromHost = fromHost;
        m_fromUser = fromUser;
        m_smtpHost = smtpHost;
        m_targets = new Vector();
    }

    public void addTarget(String target) {
        m_targets.addElement(target);
    }

    /**
     * Writes cmd and CRLF, flushes, then reads a single reply line and compares only its first
     * characters with responseCode. For example, "250 ok" passes for "250". A reply shorter than
     * the code fails the comparison and throws.
     */
    private void sendCommand(String cmd, String responseCode) throws SmtpError, IOException {
        char[] responseBuffer = new char[cmd.length()+2];
        m_output.writeBytes(cmd);
        m_output.write(CRLF, 0, CRLF.length);
        m_output.flush();
        String response = m_input.readLine();
        if (! response.regionMatches(0, responseCode, 0, responseCode.length())) {
            throw new SmtpError("Expected '" + responseCode + "' received '" + response + "'");
        }
    }

    /**
     * Accepts either of two reply codes; send uses it for RCPT TO, where both 250 and 251 count as
     * success.
     */
    private void sendCommand(String cmd, String success, String success2) throws SmtpError, IOException {
        char[] responseBuffer = new char[cmd.length()+2];
        m_output.writeBytes(cmd);
        m_output.write(CRLF, 0, CRLF.length);
        m_output.flush();
        String response = m_input.readLine();
        if (!response.regionMatches(0, success, 0, success.length()) &&
            !response.regionMatches(0, success2, 0, success2.length())) {
            throw new SmtpError("Expected '" + success + "' or '" + success2 + "' received '" + response + "'");
        }
    }

    /**
     * Discards the server's greeting line without checking it, so the next line read is the reply
     * to HELO.
     */
    private void getStart() throws IOException {
        m_input.readLine();
    }

    private void sendMessage(String[] msg, String responseCode) throws SmtpError, IOException {

        for (int i = 0; i < msg.length; i++) {
            // replace '.' with '..' at the BOL;
            if (msg[i].length() > 0 && msg[i].charAt(0) == '.') {
                msg[i] = "." + msg[i];
            }
            m_output.writeBytes(msg[i]);
            m_output.write(CRLF, 0, CRLF.length);
        }

        m_output.write(EOD, 0, EOD.length);
        m_output.flush();

        String response = m_input.readLine();

        if (! response.regionMatches(0, responseCode, 0, responseCode.length())) {
            throw new SmtpError("Expected '" + responseCode + "' received '" + response + "'");
        }

    }

    /**
     * Sends the string as a one-element body array; line breaks inside it are written unchanged.
     */
    public void send(String msg) throws SmtpError, IOException {
        String msgs[] = new String[1];
        msgs[0] = msg;
        send(msgs);
    }

    /**
     * Synchronized because every step goes through the shared m_input and m_output fields.
     */
    public synchronized void send(String msg[]) throws SmtpError, IOException {
        Socket sock = null;
        try {
            sock = new Socket(m_smtpHost, SMTP_PORT);
            m_input = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            m_output = new DataOutputStream(sock.getOutputStream());
            getStart();
            sendCommand("HELO " + m_fromHost, "250");
            sendCommand("MAIL FROM: " + m_fromUser, "250");
            Enumeration e = m_targets.elements();
            while (e.hasMoreElements()) {
                String target = (String)e.nextElement();
                sendCommand("RCPT TO: " + target, "250", "251");
            }
            sendCommand("DATA", "354");
            sendMessage(msg, "250");
            sendCommand("QUIT", "221");
        }
        finally {
            // sock stays null if the connection fails, so the close is skipped.
            if (sock != null) {
                sock.close();
            }
            m_input = null;
            m_output = null;
        }
    }

    private static final byte[] CRLF = new byte[] { 0x0d, 0x0a };
    /**
     * CRLF, a lone '.', then CRLF: the SMTP end-of-data sequence.
     */
    private static final byte[] EOD = new byte[] { 0x0d, 0x0a, '.', 0x0d, 0x0a };

    private static final boolean DEBUG = false;

    public static void main(String[] args) {
        // args[0] is the HELO host, args[1] the sender, args[2] the SMTP server; the remaining
        // arguments are recipients.
        SimpleMailer sender = new SimpleMailer(args[0], args[1], args[2]); // machine where SMTP server runs;
        try {
            for (int i = 3; i < args.length; i++) {
                sender.addTarget(args[i]);
            }

            // Lines that start with dots exercise the dot doubling; the empty line separates the
            // header from the body.
            String[] message = {
                    "Subject: test message",
                    "",
                    ".line 1: this is a test message from Java(tm)",
                    "..line 2: this is a test message from Java(tm)",
                    "...line 3: this is a test message from Java(tm)",
                    "....line 4: this is a test message from Java(tm)",
                    "line 4: this is a test message from Java(tm)",
            };
            sender.send(message);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
