/*
 * Gives a service the client connection it handles: the server and service manager it runs under,
 * the remote and local addresses and ports, the TCP_NODELAY, SO_LINGER and SO_TIMEOUT options, the
 * byte streams and close. The method names and signatures match java.net.Socket's methods of the
 * same names.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A connection from a client that a service handles.
 */
public interface ClientRequest {
    CoffeeServer getServer();

    CoffeeServiceManager getServiceManager();

    InetAddress getInetAddress();

    InetAddress getLocalAddress();

    int getPort();

    int getLocalPort();

    void setTcpNoDelay(boolean on) throws SocketException;

    boolean getTcpNoDelay() throws SocketException;

    void setSoLinger(boolean on, int maxSeconds) throws SocketException;

    int getSoLinger() throws SocketException;

    void setSoTimeout(int value) throws SocketException;

    int getSoTimeout() throws SocketException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
