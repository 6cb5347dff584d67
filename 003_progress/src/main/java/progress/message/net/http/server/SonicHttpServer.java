/*
 * Configures and builds an embedded Jetty server for HTTP tunnel connections to the broker. The
 * constructor reads tuning values from a properties table into static settings and local
 * thread-pool limits. It creates the HttpConnectionHandler, registers it with the HTTP acceptor on
 * the same port, and then builds the thread pool. For the plain HTTP variant it also wires a
 * connection factory, a Jetty server subclass and a connector bound to the port and optional host.
 * Accepted tunnel sockets pass through a shared queue: addHttpConnection enqueues them and
 * acceptHttpConnection dequeues them.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.SafeQueue;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;

public class SonicHttpServer {
  //HTTP server default settings
  protected static boolean DEBUG = Config.HTTP_DEBUG_DEFAULT;
  /**
   * These defaults, and DEBUG above, are static and shared by all instances. The constructor
   * overwrites DEBUG, HTTP_BROKER_READ_TIMEOUT and TCP_NODELAY from properties, so a later server
   * changes the values that earlier ones see.
   */
  protected static int HTTP_MAX_THREADS = 512;
  protected static int HTTP_MIN_THREADS = 2;
  protected static int HTTP_THREAD_IDLE_TIMEOUT = 60000;
  /**
   * Read on each request by SonicJettyHttpConnectionHandler as the socket read timeout in
   * milliseconds.
   */
  protected static int HTTP_BROKER_READ_TIMEOUT = 20000;
  protected static boolean TCP_NODELAY = true;

  protected transient Server m_server;
  private transient SonicHttpServerConnector sonicHttpServerConnector;
  private transient SonicJettyHttpConnectionFactory sonicJettyHttpConnectionFactory;
  protected transient QueuedThreadPool m_thread_pool;
  /**
   * Hand-off of accepted tunnel sockets between addHttpConnection and acceptHttpConnection.
   */
  protected SafeQueue m_connectionQueue = new SafeQueue();
  protected Hashtable m_props = null;

  protected HttpConnectionHandler m_httpConnectionHandler;

  private static final long serialVersionUID = 3258135764704571445L;

  // true for a plain HTTP server, false for HTTPS
  private boolean m_isSonicHttpServer;

  /**
   * Builds a plain HTTP server, the same as passing true for isSonicHttpServer.
   */
  public SonicHttpServer(ProgressInetAddress bindAddr,
                         int port,
                         Properties props) throws java.io.IOException {
    this(bindAddr, port, props, true);
  }

  public SonicHttpServer(ProgressInetAddress bindAddr,
                         int port,
                         Properties props,
                         boolean isSonicHttpServer) throws java.io.IOException {

    m_isSonicHttpServer = isSonicHttpServer;
    if (Config.DS_DEBUG) {
      if (m_isSonicHttpServer) {
        System.out.println("SonicHttpServer.ctor: properties = " + props);
      }
      else {
        System.out.println("SonicHttpsServer.ctor: properties = " + props);
      }
    }

    // Start from the defaults; the properties below override them only when the key is present and
    // the value is in range.
    int maxThreads = HTTP_MAX_THREADS;
    int minThreads = HTTP_MIN_THREADS;
    int idleTimeout = HTTP_THREAD_IDLE_TIMEOUT;

    String[] http_x_protocols = null;
    String[] http_x_factories = null;
    String[] http_x_propfiles = null;
    HTTPDirectInboundHolder holder = null;

    if (props != null) {
      m_props = props;

      Object o = null;

      o = m_props.get("HTTP_DEBUG");
      // The value must be a String; TRUE in any letter case turns on debug output both here and in
      // HttpConnectionHandler, for all instances.
      if ((o != null) && (((String)o).equalsIgnoreCase("TRUE"))) {
        DEBUG = true;
        HttpConnectionHandler.DEBUG = true;
      }

      // Thread counts must be Integer values and timeouts Long values, or these casts throw
      // ClassCastException; zero or negative counts keep the defaults.
      o = (Integer)m_props.get("HTTP_MIN_THREADS");
      int value = 0;
      if ((o != null) && ((value = ((Integer)o).intValue()) > 0)) {
        minThreads = value;
      }

      o = (Integer)m_props.get("HTTP_MAX_THREADS");
      value = 0;
      if ((o != null) && ((value = ((Integer)o).intValue()) > 0)) {
        // The maximum is read after the minimum so it is checked against the configured value;
        // with min 10 and max 4, max becomes 11.
        maxThreads = ((value < minThreads) ? (minThreads + 1) : value);
      }

      o = (Long)m_props.get("HTTP_THREAD_IDLE_TIMEOUT");
      value = 0;
      // Unlike the other timeouts, zero is accepted here and replaces the default.
      if ((o != null) && ((value = ((Long)o).intValue()) >= 0)) {
        idleTimeout = value;
      }

      o = (Long)m_props.get("HTTP_CLIENT_IDLE_TIMEOUT");
      value = 0;
      if ((o != null) && ((value = ((Long)o).intValue()) > 0)) {
        if (DEBUG) {
          System.out.println("HTTP_CLIENT_IDLE_TIMEOUT = " + value);
        }

        // Client timeouts are pushed to HttpConnectionSocket as static settings rather than stored
        // on this server.
        HttpConnectionSocket.setClientIdleTimeout(value);
      }

      o = (Long)m_props.get("HTTP_CLIENT_READ_TIMEOUT");
      value = 0;
      if ((o != null) && ((value = ((Long)o).intValue()) > 0)) {
        if (DEBUG) {
          System.out.println("HTTP_CLIENT_READ_TIMEOUT = " + value);
        }

        HttpConnectionSocket.setClientReadTimeout(value);
      }

      o = (Long)m_props.get("HTTP_BROKER_READ_TIMEOUT");
      value = 0;
      if ((o != null) && ((value = ((Long)o).intValue()) > 0)) {
        if (DEBUG) {
          System.out.println("HTTP_BROKER_READ_TIMEOUT = " + value);
        }

        HTTP_BROKER_READ_TIMEOUT = value;
      }

      // tcp no delay
      Boolean b = (Boolean)m_props.get("TCP_NODELAY");
      // A missing key resets TCP_NODELAY to true, even if an earlier instance set it to false.
      TCP_NODELAY = (b!=null?b.booleanValue():true);

      holder = (HTTPDirectInboundHolder)m_props.get("HTTP_DIRECT_INBOUND_HOLDER");
      if (Config.DS_DEBUG) {
        if (m_isSonicHttpServer) {
          System.out.println("SonicHttpServer.ctor: HTTP Direct Inbound holder = " + holder);
        }
        else {
          System.out.println("SonicHttpsServer.ctor: HTTPS Direct Inbound holder = " + holder);
        }
      }

      // no HTTP sub-protocols if an HTTP direct inbound holder exists
      if (holder == null) {
        // Sub-protocol lists are read only when no direct inbound holder was supplied, so
        // otherwise they stay null.
        http_x_protocols = (String[]) m_props.get("HTTP_X_PROTOCOLS");
        http_x_factories = (String[]) m_props.get("HTTP_X_FACTORIES");
        http_x_propfiles = (String[]) m_props.get("HTTP_X_PROPFILES");
      }
    }

    // create my web connection handler
    m_httpConnectionHandler = new HttpConnectionHandler(holder);

      // register me with the acceptor
      HTTPAcceptor acceptor = AcceptorHolder.getAcceptorHolder().findHttpAcceptor(port);

      // If no HTTP acceptor is bound to this port, the handler is still created but is not
      // registered.
      if (acceptor != null) {
        acceptor.registerConnectionHandler(m_httpConnectionHandler);
      }

    //
    // create my thread pool
    //
    if (DEBUG) {
      System.out.println("HTTP_MAX_THREADS = " + maxThreads);
      System.out.println("HTTP_MIN_THREADS = " + minThreads);
      System.out.println("HTTP_THREAD_IDLE_TIMEOUT = " + idleTimeout);
      System.out.println("TCP_NODELAY = " + TCP_NODELAY);
      System.out.println("setDaemon() = true");
    }

    // Jetty's QueuedThreadPool takes the maximum, then the minimum, then the idle timeout in
    // milliseconds.
    m_thread_pool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);

    //
    // now create my web connection factory and web connector
    //

    if (m_isSonicHttpServer) {
      // I am an HTTP server
      sonicJettyHttpConnectionFactory = new SonicJettyHttpConnectionFactory(this);
      // Only the plain HTTP variant builds the Jetty server, factory and connector here. The
      // factory and server get this object so each connection can reach the shared handler.
      m_server = new SonicJettyHttpServer(this, m_thread_pool);

      sonicHttpServerConnector = new SonicHttpServerConnector(m_server, sonicJettyHttpConnectionFactory);
      sonicHttpServerConnector.setPort(port);
      m_server.addConnector(sonicHttpServerConnector);

      // Without bindAddr the connector keeps no host, which Jetty treats as all interfaces.
      if (bindAddr != null) {
        initHost(bindAddr);
      }
    }
  }

  private void initHost(ProgressInetAddress bindAddr) throws UnknownHostException {
    sonicHttpServerConnector.setHost(bindAddr.getHostAddress(false));
  }

  public  static boolean getDebug () {
    return DEBUG;
  }

  public void addHttpConnection(HttpConnectionSocket soc) {
    if (m_connectionQueue != null) {
      m_connectionQueue.add(soc);
    }
  }

  /**
   * Returns null instead of propagating an interrupt raised by the queue's remove.
   */
  public HttpConnectionSocket acceptHttpConnection() {
    try {
      return (HttpConnectionSocket)m_connectionQueue.remove();
    }
    catch (InterruptedException ie) {
      return null;
    }
  }

  /**
   * Stops the Jetty server and the components it manages.
   */
  public void stop() throws Exception {
    m_server.stop();
  }

  public SonicHttpServerConnector getSonicHttpServerConnector() {
    return sonicHttpServerConnector;
  }
}
