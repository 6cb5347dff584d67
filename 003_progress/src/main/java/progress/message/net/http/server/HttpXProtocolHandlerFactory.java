package progress.message.net.http.server;

import java.net.Socket;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the handler for the requests of one protocol. The factories of an HTTP
 * server are chained: a request goes to the first factory that gives a handler
 * for it. A factory class is loaded by name and must have a constructor
 * (Properties, HttpXProtocolHandlerFactory).
 */
public abstract class HttpXProtocolHandlerFactory
{
    /** The factory's settings (may be null). */
    protected Properties m_properties;

    /**
     * HttpConnectionHandler resets this whenever its chain changes, so the value given to the
     * constructor does not last inside a handler.
     */
    private HttpXProtocolHandlerFactory m_next;

    /**
     * Factories loaded by name are built through this constructor signature. The properties then
     * carry HTTP_INBOUND_HOLDER.
     */
    public HttpXProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        m_properties = properties;
        m_next = next;
    }

    /**
     * The handler for the request, or null if this factory's protocol does not
     * serve it.
     */
    public abstract IHttpRequestHandler createHandler(HttpServletRequest request, HttpServletResponse response,
                                                      SonicHttpServer server, Socket socket);

    /**
     * Dispatch in HttpConnectionHandler walks its own list rather than these links.
     */
    public HttpXProtocolHandlerFactory getNext()
    {
        return m_next;
    }

    public void setNext(HttpXProtocolHandlerFactory next)
    {
        m_next = next;
    }

    public Properties getProperties()
    {
        return m_properties;
    }
}
