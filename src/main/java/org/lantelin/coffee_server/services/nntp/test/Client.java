package org.lantelin.coffee_server.services.nntp.test;

import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;

import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.utility.CrcCalc;

/**
 This is a NNTP client test program/interface. It performs testing modes to test
 the operation of a news server.

 <p>
 This program can be run standalone (i.e., just run the program <code>Client</code> with
 the server, port, iteration count and test name as arguments).
 */
public class Client {
    /**
     * Debug dumps go to standard output.
     */
    private PrintStream m_debug;
    private Random m_rand;

    /**
     The group name we are using
     */
    private String m_group_name;

    private ServerConnection m_server;

    /**
     instantiate a new Network News client for the given news server.
     The server must be running already.

     @param  host the hostname to connect to
     @param  port the port number to connect to
     @exception  UnknownHostException occurs if the host cannot be found
     @exception  IOException occurs on communication problems
     */
    public Client(String host, int port)
            throws UnknownHostException, IOException {
        m_server = new ServerConnection();
        m_server.setHost(host, port);
        m_debug = System.out;
        m_rand = new Random();
    }

    /**
     Run a single test: retrieve the specified article, header, and body. If
     they are all self-consistant (IE, if the head and body equal the entire
     article) then the test is ok. This test assumes your server complies with
     the intention of the NNTP spec in that the given article number must
     refer to the same article in each case.
     <p>
     If the article itself does not exist, the test returns without error.

     @param  articleNumber the article number to test
     @exception  IOException occurs if response from the server is unexpected,
     or the message, body and header "mangle".
     */
    public void testArticle(final long articleNumber)
            throws IOException {
        // An article that does not exist ends the test quietly; only a head or body missing for an
        // existing article counts as a failure.
        String[] article = m_server.article(articleNumber);
        if (article == null) {
            return;
        }

        String[] header = m_server.head(articleNumber);
        if (header == null) {
            throw new IOException(
                    "message exists but body not found: " + articleNumber);
        }
        String[] body = m_server.body(articleNumber);
        if (body == null) {
            throw new IOException(
                    "message exists but body not found: " + articleNumber);
        }

        // The article must be the header lines, one blank separator and the body lines. For
        // example, 5 header lines and 20 body lines must give a 26-line article.
        if ((header.length + body.length + 1) != article.length) {
            throw new IOException(
                    "message/body/header length mismatch: " + articleNumber);
        }

        String[] combined = new String[article.length];
        System.arraycopy(header, 0, combined, 0, header.length);
        // Rebuild the blank separator so the combined array lines up with the article line for
        // line.
        combined[header.length] = "";

        System.arraycopy(
                body,
                0,
                combined,
                header.length + 1,
                body.length);
        for (int i = 0; i < article.length; i++) {
            if (!article[i].equals(combined[i])) {
                throw new IOException(
                        "message/body/header mismatch: " + articleNumber);
            }
        }
    }

    /**
     retrieve and debug dump the specified message.

     @param  articleNumber the article to retrieve
     @exception  IOException occurs on communication problem with the server
     */
    public void dumpArticle(final long articleNumber)
            throws IOException {
        String[] lines = m_server.article(articleNumber);
        if (lines == null) {
            return;
        }
        m_debug.println("Message #" + articleNumber + " retrieved:");
        for (int i = 0; i < lines.length; i++) {
            m_debug.print("\t");
            m_debug.println(lines[i]);
        }
    }

    private void dumpGroup()
            throws IOException {
        long[] group_info = setGroup();
        long first = group_info[1];
        long last = group_info[2];

        // Both ends are inclusive. Slots 1 and 2 of the group info are read as the first and last
        // article numbers.
        for (long i = first; i <= last; i++) {
            testArticle(i);
        }
    }

    /**
     Check all articles from all groups. For each active group this selects
     the group and runs {@link Client#testArticle(long) testArticle}
     on every article number between the group's first and last article.

     @param  limit  the number of passes over all groups.
     @exception  IOException  occurs on read/write/communication error with
     the server
     */
    public void dumpGroupsTest(final int limit)
            throws IOException {
        m_server.modeReader();
        m_server.listExtensions();

        for (int i = 0; i < limit; i++) {
            String[] groups = m_server.listActive();
            for (int j = 0; j < groups.length; j++) {
                // setGroup reads the group name from this field, so it must be set before
                // dumpGroup runs.
                m_group_name = groups[j];
                dumpGroup();
            }
        }
    }

    /**
     Attempt to cancel the given message id.

     @param  messageID  The message to cancel (e.g., "<123@456.com>").
     @exception  IOException occurs if the cancel attempt cannot be done
     */
    public void cancel(String messageID)
            throws IOException {
        m_server.cancel(messageID, m_group_name, "tester@nowhere.com");
    }

    /**
     Attempt to cancel the given message id.

     @param  number  The message number to cancel
     @exception  IOException occurs if the cancel attempt cannot be done
     */
    public void cancel(long number)
            throws IOException {
        System.out.println("cancel " + number);
        // STAT turns the article number into the message id that the cancel needs.
        String messageID = m_server.stat(number);
        cancel(messageID);
    }

    /**
     Attempt to cancel one randomly chosen message

     @exception  IOException occurs if the cancel attempt cannot be done
     */
    public void cancel_one()
            throws IOException {
        long[] numbers = m_server.listGroup();
        // An empty group cancels nothing.
        if (numbers.length == 0) {
            return;
        }

        int index = random(numbers.length);
        cancel(numbers[index]);
    }

    /**
     Attempt to cancel all of them.

     @exception  IOException occurs if the cancel attempt cannot be done
     */
    public void cancel_all()
            throws IOException {
        long[] numbers = m_server.listGroup();
        if (numbers.length == 0) {
            return;
        }

        for (int i = 0; i < numbers.length; i++) {
            cancel(numbers[i]);
        }
    }

    /**
     Calculate a special checksum value. This checksum value uses
     a simple CRC32 algorithm over the body lines of the message; the
     header lines are skipped. Body lines which start with "Sender: "
     are ignored.

     @param  lines  the text lines of the message to checksum. The
     first line is assumed to start the header section, and there is
     expected to be a blank line which separates the headers from the
     body. The message is also expected to end with a line that contains
     a decimal representation of the checksum calculated for this message.
     @return  the checksum
     */
    public int calcChecksum(String[] lines) {
        // calculate the checksum for this message
        int checksum = 0;
        // The last line holds the checksum itself and is left out. An empty array gives pos -1, so
        // the result is 0.
        int pos = lines.length - 1; // don't include trailing location of checksum
        int i;

        // skip the headers
        for (i = 0; i < pos; i++) {
            if (lines[i].length() == 0) {
                break;
            }
        }
        // Step past the blank separator. If no blank line exists, i passes pos, the body loop is
        // skipped and the checksum stays 0.
        i++; // for trailing empty line, between headers and body

        for (; i < pos; i++) {
            // Lines starting with "Sender: " add nothing, so adding or removing one leaves the
            // checksum unchanged.
            if (!(lines[i].startsWith("Sender: "))) {
                // The running value is passed back in, so line order matters. Line breaks are not
                // hashed, and getBytes uses the platform default charset.
                checksum = CrcCalc.crc32(lines[i].getBytes(), checksum);
            }
        }
        return checksum;
    }

    /**
     Post one randomly configured message to this currently selected group.
     This message has lines of a randomly chosen letter as its body, and
     sometimes no message-id header. The message is terminated with the
     checksum.

     @exception  IOException occurs if the post doesn't happen.
     */
    public void post_one()
            throws IOException {
        // The id is the current milliseconds plus a random number from 0 to 999999.
        String msg_id = "<" + System.currentTimeMillis() + "." +
                random(1000000) + "@nowhere.com>";

        // One value in four leaves out the Message-ID header.
        boolean noid = random(4) == 1;
        // Seven slots hold From, Subject, Newsgroups, Message-ID, Date, the blank separator and
        // the trailing checksum line. With nlines 10 the array holds 17 lines.
        int nheaders = 7;
        // The body has between 10 and 809 lines.
        int nlines = 10 + random(800);
        if (noid) {
            nheaders--;
            msg_id = "NONE - test OE bug";
        }
        char mychar = (char) ('A' + random(26));

        String[] lines = new String[nheaders + nlines];

        System.out.println("post " + msg_id);
        int pos = 0;
        lines[pos++] = "From: tester@nowhere.com";
        lines[pos++] = "Subject: testing " + msg_id;
        lines[pos++] = "Newsgroups: " + m_group_name;
        if (!noid) {
            lines[pos++] = "Message-ID: " + msg_id;
        }
        lines[pos++] = "Date: " +
                DateUtils.dateToNntpString(new Date());
        lines[pos++] = "";

        for (int linenr = 0; linenr < nlines; linenr++) {
            // A body line has 0 to 79 copies of the letter, so it may be empty. The checksum stops
            // scanning headers at the first empty line, so body blanks cannot be mistaken for the
            // separator.
            char[] chars = new char[random(80)];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = mychar;
            }
            lines[pos++] = new String(chars);
        }

        // This runs while the last slot is still null. calcChecksum never reads the last index, so
        // the null is not touched and the checksum line is not hashed.
        int checksum = calcChecksum(lines);
        lines[pos++] = String.valueOf(checksum);

        m_server.post(lines);
    }

    /**
     retrieve all messages in this currently selected group and validate all
     messages have proper checksums. This performs "article" and "next"
     commands in a loop until no further article is returned.

     @exception  IOException occurs on error
     */
    public void validateChecksums()
            throws IOException {
        String[] lines = m_server.article();
        while (lines != null) {
            int i = 0;
            // This scan only prints the Message-ID line and has no effect on the check.
            while (i < lines.length) {
                String s = lines[i];

                if (s.toLowerCase().startsWith("message-id:")) {
                    System.out.println("read " + s);
                    break;
                }
                i++;
            }

            // The last line must be a decimal integer. An article not shaped like post_one output
            // ends the run with NumberFormatException rather than IOException.
            int theirs = Integer.parseInt(lines[lines.length - 1]);
            int ours = calcChecksum(lines);
            if (theirs != ours) {
                throw new IOException("checksum error");
            }

            // The loop ends when next() yields null.
            lines = m_server.next();
        }
    }

    private long[] setGroup()
            throws IOException {
        // setGroup fills the three slots. dumpGroup reads slots 1 and 2.
        long[] info = new long[3];

        boolean worked = m_server.setGroup(m_group_name, info);
        if (!worked) {
            throw new IOException(
                    "GROUP " + m_group_name + " does not exist!");
        }

        return info;
    }

    /**
     Run a standard reader test against the current news server.

     @param  group  the newsgroup to test with
     @param  limit  the number of times to do our "article retrival"
     test.
     @exception  IOException if an error occurs
     */
    public void readerTest(String group, int limit)
            throws IOException {
        m_group_name = group;

        m_server.modeReader();

        for (int i = 0; i < limit; i++) {
            setGroup();
            validateChecksums();
        }
    }

    /**
     Run a mass-cancel test: cancel every message in the group.

     @param  group the newsgroup to test with
     @param  limit the number of times to repeat the cancel pass.
     @exception  IOException if an error occurs
     */
    public void cancelTest(String group, int limit)
            throws IOException {
        m_group_name = group;

        m_server.modeReader();

        for (int i = 0; i < limit; i++) {
            setGroup();
            cancel_all();
        }
    }

    /**
     Run a standard writer test against the current news server.

     @param  group  the newsgroup to test with
     @param  limit  the number of times to do our write+cancel test.
     @exception  IOException if an error occurs
     */
    public void writerTest(String group, int limit)
            throws IOException {
        m_group_name = group;

        m_server.modeReader();
        // The group is selected once for all iterations, while the reader and cancel tests
        // reselect it on every pass.
        setGroup();

        for (int i = 0; i < limit; i++) {
            // Roughly one iteration in three cancels a message; the rest post one.
            if (random(3) == 0) {
                cancel_one();
            } else {
                post_one();
            }
        }
    }

    /**
     Return a random number between 0 and range - 1, for use in random testing.

     @param  range the upper bound (exclusive) for the random value
     @return  a random number between 0...range - 1
     */
    private int random(int range) {
        // The unsigned shift clears the top three bits, so the value is non-negative and below
        // 2^29, and the result lies in 0..range-1. A range of 0 throws ArithmeticException.
        return Math.abs(m_rand.nextInt() >>> 3) % range;
    }

    public static void main(String[] args) {
        try {
            // The arguments are host, port, count and test name. A missing or non-numeric one
            // throws, and the catch below prints it.
            String server = args[0];
            int port = Integer.parseInt(args[1]);
            int count = Integer.parseInt(args[2]);
            String test = args[3];

            Client client = new Client(server, port);
            if (test.equals("scan")) {
                client.dumpGroupsTest(count);
            } else if (test.equals("writer")) {
                client.writerTest("public.discuss", count);
            } else if (test.equals("reader")) {
                client.readerTest("public.discuss", count);
            } else if (test.equals("cancel")) {
                client.cancelTest("public.discuss", count);
            } else {
                System.out.println("error: unknown test: " + test);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
