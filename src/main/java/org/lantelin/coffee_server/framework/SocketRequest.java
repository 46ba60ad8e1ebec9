/*
 * Adapts one accepted socket to the ClientRequest interface, so that a service receives the
 * connection together with the server and service manager that accepted it. Every address, port,
 * option, stream and close call is passed straight to the wrapped socket. The object keeps no
 * state beyond the three references set in the constructor.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketRequest implements ClientRequest {
    private CoffeeServer m_server;
    private CoffeeServiceManager m_manager;
    private Socket m_socket;

    public SocketRequest(CoffeeServer server, CoffeeServiceManager manager, Socket socket) {
        m_server = server;
        m_manager = manager;
        m_socket = socket;
    }

    public CoffeeServer getServer() {
        return m_server;
    }

    public CoffeeServiceManager getServiceManager() {
        return m_manager;
    }

    public InetAddress getInetAddress() {
        return m_socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return m_socket.getLocalAddress();
    }

    public int getPort() {
        return m_socket.getPort();
    }

    public int getLocalPort() {
        return m_socket.getLocalPort();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        m_socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return (m_socket.getTcpNoDelay());
    }

    /**
     * As java.net.Socket defines it, maxSeconds is ignored when on is false.
     */
    public void setSoLinger(boolean on, int maxSeconds) throws SocketException {
        m_socket.setSoLinger(on, maxSeconds);
    }

    /**
     * Returns -1 when lingering is disabled, following java.net.Socket.
     */
    public int getSoLinger() throws SocketException {
        return (m_socket.getSoLinger());
    }

    /**
     * The value is in milliseconds, and zero means reads block with no time limit.
     */
    public void setSoTimeout(int value) throws SocketException {
        m_socket.setSoTimeout(value);
    }

    public int getSoTimeout() throws SocketException {
        return (m_socket.getSoTimeout());
    }

    public InputStream getInputStream() throws IOException {
        return (m_socket.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
        return (m_socket.getOutputStream());
    }

    public void close() throws IOException {
        m_socket.close();
    }
}
