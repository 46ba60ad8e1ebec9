/*
 * Runs a set of socket services from a configuration. loadConfig binds one server socket per
 * service and wraps it in an acceptor chosen by the service's thread model. It records each
 * acceptor and its manager in m_acceptors and m_managers. startup then creates the shared thread
 * pool with m_numThreads workers and starts every recorded acceptor, so loadConfig must come
 * first. Shutdown runs on a separate ShutdownThread that closes the pool, stops acceptors and
 * managers, and clears the lists.
 */
package org.lantelin.coffee_server.framework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.util.ThreadPool;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

public class CoffeeServer implements ExceptionHandler, ThreadPoolOwner {
  private int m_numThreads = DEFAULT_NUM_THREADS;
  private ThreadPool m_pool;
  private Vector m_threads; // thread-pool threads
  private Vector m_acceptors; // service acceptors
  private Vector m_managers; // service managers
  private CoffeeServerConfigInfo m_config;

  public CoffeeServer() {
    clear();
  }

  public CoffeeServerConfigInfo getConfig() {
    return m_config;
  }

  public void loadConfig(CoffeeServerConfigInfo config) throws CoffeeServiceException,
      IOException {
    m_config = config;
    // Only stored here; the worker count takes effect at the next startup.
    setNumThreads(m_config.getNumThreads());

    ServiceConfigInfo[] services = m_config.getServices();
    for (int i = 0; i < services.length; i++) {
      String host = services[i].getAddress();
      int port = services[i].getPort();
      int altport = services[i].getAlternatePort();
      CoffeeServiceManager manager = services[i].getManager();
      // The manager is configured before its socket is bound, so a bind failure propagates after
      // configure has run, with earlier services already registered.
      manager.configure(services[i]);

      // thread model: 0 = single threaded, 1 = multi threaded, 2 = thread pooled
      switch (services[i].getThreadModel()) {
        case ServiceConfigInfo.SINGLE_THREADED: {
          addSingleThreadedService(host, port, altport, manager);
          break;
        }
        case ServiceConfigInfo.MULTI_THREADED: {
          addMultiThreadedService(host, port, altport, manager);
          break;
        }
        case ServiceConfigInfo.THREAD_POOLED: {
          addPooledService(host, port, altport, manager);
          break;
        }
        // A service with any other model is configured but gets no socket and is not added to
        // m_managers, so shutdown never reaches its manager.
        default: {
          // other thread models are not supported
          break;
        }
      }
    }
  }

  public void writeConfigToFile() throws CoffeeServiceException, IOException {
    // save any unsaved parameters...
    CoffeeServiceManager[] managers = getServiceManagers();
    // Managers write pending parameters into the config first, so writeToFile saves them.
    for (int i = 0; i < managers.length; i++) {
      managers[i].updateConfiguration();
    }

    m_config.writeToFile();
  }

  public ThreadPool getThreadPool(Object key) {
    // The key is ignored: every pooled acceptor shares one pool, which is null before startup and
    // after shutdown.
    return m_pool;
  }

  public void startup() {
    // create worker threads:
    m_pool = new ThreadPool();
    m_threads = new Vector();
    // A zero or negative count starts no workers.
    for (int i = 0; i < m_numThreads; i++) {
      Thread t = new ThreadPoolWorker(m_pool, this);
      m_threads.addElement(t);
      t.start();
    }

    // start listening for socket connections:
    ServiceAcceptor[] list = getAcceptors();
    for (int i = 0; i < list.length; i++) {
      list[i].start(); // run in background...
    }
  }

  public static final int DEFAULT_NUM_THREADS = 10;

  private ServerSocket bindSocketImpl(String host, int port, int alternatePort)
      throws IOException {
    ServerSocket newSocket = null;
    InetAddress inetAddress = null;
    // An empty host leaves the address null, which makes ServerSocket accept on all local
    // addresses; the backlog is 50 pending connections.
    if (host.length() > 0) {
      inetAddress = InetAddress.getByName(host);
    }

    try {
      newSocket = new ServerSocket(port, 50, inetAddress);
    } catch (IOException exc) {
      if (port == alternatePort) {
        throw exc;
      } else {
        newSocket = new ServerSocket(alternatePort, 50, inetAddress);
      }
    }

    // Logs the port actually bound, which shows whether the fallback was used.
    Logger.s().logSilently(
        MessagePriority.LOG_NOTICE,
        "listening on ip addr " + newSocket.getInetAddress() + " port " + newSocket.getLocalPort());

    return newSocket;
  }

  private ServerSocket bindSocket(String host, int port, int alternatePort) throws IOException {
    ServerSocket newSocket = null;

    // A failure here may come from resolving the host, since UnknownHostException is an
    // IOException, or from both ports failing.
    try {
      newSocket = bindSocketImpl(host, port, alternatePort);
    } catch (IOException exc) {
      // possible invalid host string?
      if (host.length() == 0) {
        throw exc;
      } else {
        // remove bound hostname and listen on all interfaces...
        Logger.s().logSilently(
            MessagePriority.LOG_ERROR,
            "unable to bind host/address '" + host + "': " + exc.getMessage());
        // The retry uses the same port pair on all interfaces, and its failure propagates to the
        // caller.
        newSocket = bindSocketImpl("", port, alternatePort);
      }
    }

    return newSocket;
  }

  public void addSingleThreadedService(String host, int port, int altport,
      CoffeeServiceManager manager) throws IOException {
    ServerSocket socket = bindSocket(host, port, altport);
    ServiceAcceptor acceptor = new SingleThreadServiceAcceptor(this, // CoffeeServer
        socket, // ServerSocket
        manager, // CoffeeServiceManager
        this); // ExceptionHandler
    // Acceptors are only recorded here; startup starts them.
    m_acceptors.addElement(acceptor);
    m_managers.addElement(manager);
  }

  public void addMultiThreadedService(String host, int port, int altport,
      CoffeeServiceManager manager) throws IOException {
    ServerSocket socket = bindSocket(host, port, altport);
    ServiceAcceptor acceptor = new MultiThreadServiceAcceptor(this, // CoffeeServer
        socket, // ServerSocket
        manager, // CoffeeServiceManager
        this); // ExceptionHandler
    m_acceptors.addElement(acceptor);
    m_managers.addElement(manager);
  }

  public void addPooledService(String host, int port, int altport, CoffeeServiceManager manager)
      throws IOException {
    ServerSocket socket = bindSocket(host, port, altport);
    // The null key reaches getThreadPool, which ignores it, and the server also serves as the pool
    // owner.
    ServiceAcceptor acceptor = new ThreadPoolServiceAcceptor(this, // CoffeeServer
        socket, // ServerSocket
        manager, // CoffeeServiceManager
        this, // ExceptionHandler
        null, // Object
        this); // ThreadPoolOwner
    m_acceptors.addElement(acceptor);
    m_managers.addElement(manager);
  }

  public static class ShutdownThread extends Thread {
    public ShutdownThread(CoffeeServer server, boolean exit) {
      this.server = server;
      m_exit = exit;
    }

    @Override
    public void run() {
      // The pool closes first, then acceptors are told to stop, then managers shut down. One
      // failure is printed and does not stop the rest.
      // There is no pool before startup, or after an earlier shutdown.
      if (server.m_pool != null) {
        server.m_pool.close();
      }
      // signal all ServiceAcceptors to stop
      ServiceAcceptor[] acceptors = server.getAcceptors();
      for (int i = 0; i < acceptors.length; i++) {
        try {
          acceptors[i].shutdown();
        } catch (CoffeeServiceException exc) {
          exc.printStackTrace();
        }
      }
      // shutdown all ServiceManagers
      CoffeeServiceManager[] managers = server.getServiceManagers();
      for (int i = 0; i < managers.length; i++) {
        try {
          managers[i].shutdown();
        } catch (CoffeeServiceException exc) {
          exc.printStackTrace();
        }
      }
      // Clearing drops the pool and the lists, so a later startup has nothing to accept until
      // loadConfig runs again.
      server.clear();

      if (m_exit) {
        System.exit(0);
      }
    }

    private boolean m_exit;
    private final CoffeeServer server;
  }

  public void shutdown() {
    // Runs on its own thread, so this returns at once without waiting for services to stop.
    Thread close = new ShutdownThread(this, false);
    close.start();
  }

  public void shutdownAndExit() {
    Thread close = new ShutdownThread(this, true);
    close.start();
  }

  /**
   * Called from the constructor so the lists exist before loadConfig adds to them.
   */
  private void clear() {
    m_pool = null;
    m_threads = null;
    m_acceptors = new Vector();
    m_managers = new Vector();
  }

  private ServiceAcceptor[] getAcceptors() {
    // Returns a snapshot array, so callers iterate a copy that later vector changes do not affect.
    ServiceAcceptor[] list = new ServiceAcceptor[m_acceptors.size()];
    m_acceptors.copyInto(list);
    return list;
  }

  private CoffeeServiceManager[] getServiceManagers() {
    CoffeeServiceManager[] list = new CoffeeServiceManager[m_managers.size()];
    m_managers.copyInto(list);
    return list;
  }

  public void setNumThreads(int n) {
    m_numThreads = n;
  }

  /**
   * Only prints the trace; the acceptor's run then closes its socket and ends.
   */
  public void fatalAcceptorException(ServiceAcceptor acceptor, Exception e) {
    // for debugging for now...
    e.printStackTrace();
  }

  public void serviceFailure(ClientRequest request, CoffeeService service, Exception e) {
    e.printStackTrace();

    // TODO: move following 'if' to exception itself??
    if (e instanceof FatalCoffeeServiceException) {
      Logger.s().logSilently(MessagePriority.LOG_EMERGENCY,
          "IMMEDIATE SERVER TERMINATION ON FATAL EXCEPTION: " + e);
      // A fatal service exception ends the whole process with status 1 after logging; any other
      // exception is logged and the server keeps running.
      System.exit(1);
    } else {
      Logger.s().logSilently(MessagePriority.LOG_ERROR, "ERROR: " + e);
    }
  }
}
