/*
 * Sends each message as one UDP datagram to a syslog daemon, on port 514 unless another port is
 * given. The payload is "<PRI>" followed by the ident and the message, where PRI is the facility
 * code ORed with the priority index; no timestamp or hostname is added. The constructor calls
 * reconnect, which resolves the host name and opens a new DatagramSocket on a free local port; log
 * reuses both until the next reconnect or close.
 */
package org.lantelin.utility.logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SyslogLogger extends AbstractLogger {
    public SyslogLogger(SyslogFacility facility, String syslogHostname) throws LoggingException {
        // With an empty ident the message follows the PRI field directly.
        this("", facility, syslogHostname, SYSLOGD_PORT);
    }

    public SyslogLogger(String ident, SyslogFacility facility, String syslogHostname) throws LoggingException {
        this(ident, facility, syslogHostname, SYSLOGD_PORT);
    }

    public SyslogLogger(String ident, SyslogFacility facility, String syslogHostname, int port) throws LoggingException {
        m_ident = ident;
        m_facility = facility;
        m_hostname = syslogHostname;
        m_port = port;

        reconnect();
    }


    public synchronized void log(MessagePriority priority, String message)
            throws LoggingException {
        if (isPriorityBelowMinimum(priority))
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append("<");
        buffer.append(String.valueOf(m_facility.getCode() | priority.getIndex()));
        buffer.append(">");
        // The ident is prepended with no separator, so any separator has to be part of the ident,
        // as in main's "SyslogLogger: ".
        buffer.append(m_ident);
        buffer.append(message);

        // getBytes encodes with the platform's default charset.
        byte[] data = buffer.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, m_address, m_port);

        try {
            m_socket.send(packet);
        } catch (IOException exception) {
            throw new LoggingException("send failed: " + exception.getMessage());
        }
    }


    public synchronized void close() {
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
        }
    }


    public synchronized void reconnect()
            throws LoggingException {
        try {
            // The host is resolved on each reconnect; if resolution fails, this throws before the
            // old socket is closed.
            m_address = InetAddress.getByName(m_hostname);
        } catch (UnknownHostException exception) {
            throw new LoggingException("unknown host: " + m_hostname + ": " +
                    exception.getMessage());
        }

        try {
            // The socket of an earlier connection is closed before it is replaced.
            close();
            m_socket = new DatagramSocket();
        } catch (SocketException exception) {
            throw new LoggingException("socket exception: " + exception.getMessage());
        }
    }

    public static void main(String[] arguments) throws LoggingException
    {
        // Example: running it with loghost "disk full" sends one datagram per message argument
        // with PRI 131, which is LOG_LOCAL0 at 128 ORed with LOG_ERROR at 3.
        if (arguments.length < 2)
        {
            System.err.println("usage: SyslogLogger hostname message...");
            System.exit(1);
        }

        LoggerInterface logger = new SyslogLogger("SyslogLogger: ", SyslogFacility.LOG_LOCAL0,
                arguments[0]);

        for (int i = 1; i < arguments.length; i++)
            logger.log(MessagePriority.LOG_ERROR, arguments[i]);

        logger.close();
    }

    private SyslogFacility m_facility;

    private String m_ident;

    private String m_hostname;

    private int m_port;

    private InetAddress m_address;

    private DatagramSocket m_socket;

    private static final int SYSLOGD_PORT = 514;
}
