package progress.message.net.http.server;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.http.server.tunnel.HttpTunnelHandlerFactory;
import progress.message.zclient.SessionConfig;

/**
 * Dispatches the requests an HTTP acceptor receives. It keeps the acceptor's chain
 * of protocol handler factories: first the HTTP direct protocols configured for
 * the acceptor (in its inbound holder, newest first), then the HTTP tunnel. A
 * request goes to the handler of the first factory that serves it; a request that
 * no factory serves is left to Jetty (which answers 404).
 */
public class HttpConnectionHandler
{
    /**
     * When set, the chain's loading and dispatch are traced on standard output. It is shared by
     * all handlers.
     */
    public static boolean DEBUG = false;

    /** The factories in chain order. */
    private final Vector m_factories = new Vector();

    /**
     * A handler for an HTTP acceptor: direct protocols of the holder (may be null),
     * then the HTTP tunnel.
     */
    public HttpConnectionHandler(HTTPDirectInboundHolder holder)
    {
        // The tunnel factory starts with no next factory. relink() sets it once the chain is
        // built.
        this(holder, new HttpTunnelHandlerFactory(null, null));
    }

    /**
     * A handler whose chain ends with the given tunnel factory (HTTP or HTTPS).
     */
    public HttpConnectionHandler(HTTPDirectInboundHolder holder, HttpXProtocolHandlerFactory tunnelFactory)
    {
        if (holder != null) {
            // Factories are appended in the holder's enumeration order, which becomes the chain
            // order.
            for (Enumeration e = holder.getHTTPDirectInboundProtocolHolders(); e.hasMoreElements(); ) {
                // The next factory is null for now, because relink() links the whole chain after
                // every factory is added.
                HttpXProtocolHandlerFactory fac = loadHttpFactory((HTTPDirectInboundProtocolHolder) e.nextElement(), null);
                // A protocol whose factory cannot be made is left out, and the rest of the chain
                // still works.
                if (fac != null)
                    m_factories.addElement(fac);
            }
        }
        if (tunnelFactory != null)
            m_factories.addElement(tunnelFactory);
        // Each factory's getNext() must match the vector order, so the chain is relinked after it
        // is built.
        relink();
    }

    /**
     * Loads the factory class of an HTTP direct protocol; its properties carry the
     * protocol holder under HTTP_INBOUND_HOLDER.
     *
     * @return the factory, or null (after logging why) if it cannot be made
     */
    public HttpXProtocolHandlerFactory loadHttpFactory(HTTPDirectInboundProtocolHolder holder, HttpXProtocolHandlerFactory next)
    {
        String protocol = holder.getInboundProtocol();
        String className = holder.getInboundFactory();
        String prefix = "HttpConnectionHandler";
        // A blank class name is logged and gives no factory, so the protocol is not served.
        if (className == null || className.trim().length() == 0) {
            log(MessageFormat.format(prAccessor.getString("HTTP_X_FACTORY_CLASS_NOT_SPECIFIED"), new Object[] { protocol, prefix }));
            return null;
        }
        Properties props = new Properties();
        // The factory finds its protocol settings through this key.
        props.put("HTTP_INBOUND_HOLDER", holder);
        try {
            Class c = Class.forName(className.trim());
            // Only this constructor is used. A class without it is logged and skipped.
            Constructor ctor = c.getConstructor(new Class[] { Properties.class, HttpXProtocolHandlerFactory.class });
            HttpXProtocolHandlerFactory fac = (HttpXProtocolHandlerFactory) ctor.newInstance(new Object[] { props, next });
            if (DEBUG)
                System.out.println("HttpConnectionHandler: loaded " + className + " for protocol " + protocol);
            return fac;
        }
        catch (ClassNotFoundException e) {
            log(MessageFormat.format(prAccessor.getString("HTTP_X_FACTORY_CLASS_NOT_FOUND"), new Object[] { className, prefix }));
        }
        catch (NoSuchMethodException e) {
            log(MessageFormat.format(prAccessor.getString("HTTP_X_FACTORY_CLASS_NO_SUCH_METHOD"), new Object[] { protocol, prefix }));
        }
        catch (Exception e) {
            // A constructor that throws arrives wrapped, so the cause is logged when there is one.
            Throwable t = e.getCause() != null ? e.getCause() : e;
            log(prefix + ": unable to create the factory " + className + " for protocol " + protocol + ": " + t);
            if (DEBUG)
                t.printStackTrace();
        }
        return null;
    }

    /**
     * Puts a factory into the chain at the given position (0 is first).
     */
    public void insertProtocolFactory(HttpXProtocolHandlerFactory fac, int pos)
    {
        synchronized (m_factories) {
            // An out-of-range position appends the factory. For example, pos -1 or pos 10 with 3
            // factories puts it last. Position 0 puts it ahead of the direct protocols.
            if (pos < 0 || pos > m_factories.size())
                pos = m_factories.size();
            m_factories.insertElementAt(fac, pos);
            // Relinked under the same lock, so the getNext() links always match the vector.
            relink();
        }
    }

    /**
     * The handler of the first factory that serves the request, or null.
     */
    public IHttpRequestHandler loadMatchingHandler(SonicHttpServer server, HttpServletRequest request,
                                                   HttpServletResponse response, Socket socket)
    {
        Object[] factories;
        synchronized (m_factories) {
            // The snapshot lets createHandler() run without the lock. A concurrent insert does not
            // affect a request already being matched.
            factories = m_factories.toArray();
        }
        // Matching follows this snapshot's order, not the getNext() links.
        for (int i = 0; i < factories.length; i++) {
            IHttpRequestHandler handler =
                ((HttpXProtocolHandlerFactory) factories[i]).createHandler(request, response, server, socket);
            if (handler != null)
                return handler;
        }
        return null;
    }

    /**
     * Serves one request.
     */
    public void handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket)
        throws IOException
    {
        IHttpRequestHandler handler = loadMatchingHandler(server, request, response, socket);
        if (DEBUG)
            System.out.println("HttpConnectionHandler: " + request.getMethod() + " " + request.getRequestURI() + " -> " + handler);
        // The request is not marked handled, so Jetty's own handling still answers it.
        if (handler == null)
            return;
        handler.handle(request, response, server, socket);
        // Only a Jetty request can be marked. If the handler throws, the request is not marked.
        if (request instanceof org.eclipse.jetty.server.Request)
            ((org.eclipse.jetty.server.Request) request).setHandled(true);
    }

    private void relink()
    {
        synchronized (m_factories) {
            for (int i = 0; i < m_factories.size(); i++) {
                // The last factory gets no next factory.
                HttpXProtocolHandlerFactory next = (i + 1 < m_factories.size())
                    ? (HttpXProtocolHandlerFactory) m_factories.elementAt(i + 1) : null;
                ((HttpXProtocolHandlerFactory) m_factories.elementAt(i)).setNext(next);
            }
        }
    }

    private static void log(String msg)
    {
        // All load failures are logged at warning level and do not stop the server.
        SessionConfig.logMessage(msg, SessionConfig.getLevelWarning());
    }
}
