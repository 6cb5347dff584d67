package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.HTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPResponse;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Non-blocking HTTP/1.1 client on one persistent connection to the server of
 * its configuration (directly, or through the configured proxy). Requests are
 * written in order, pipelined when enabled; responses are returned in the same
 * order. Unanswered requests are resent on a new connection when the
 * connection fails or a request is reset, up to the configured retry attempts.
 */
public final class HTTPClient implements IHTTPClient
{
    private static final boolean DEBUG = HTTPConstants.DEBUG;

    private final INetworkLinkConfig m_config;
    private final HTTPConnection m_connection = new HTTPConnection();
    private final Map m_standardHeaders = new LinkedHashMap();
    private final boolean m_proxied;
    private final String m_host;
    private final int m_port;

    /** requests not yet written */
    private final LinkedList m_pending = new LinkedList();
    /** requests written (or being written) that wait for their response, in order */
    private final LinkedList m_sent = new LinkedList();
    /** request being written */
    private HTTPRequest m_writing = null;
    /** response whose header is being read */
    private HTTPResponse m_reading = null;
    /** response handed out, until it is handled and its body consumed */
    private HTTPResponse m_current = null;
    /**
     * True when the current response has no body to read: 204, 304, an answer to HEAD, or a 2xx
     * answer to CONNECT.
     */
    private boolean m_currentBodyless = false;

    /**
     * A link object exists; m_connected: its connect has completed; m_closed: close was called and
     * no reconnect follows.
     */
    private boolean m_linkOpen = false;
    private boolean m_connected = false;
    private boolean m_closed = false;

    /**
     * 0 or less means no timeout.
     */
    private int m_responseTimeout = 0;
    /**
     * When waiting for the oldest awaited response began; -1 when nothing is awaited.
     */
    private long m_waitStart = -1;
    /**
     * Resets since the last 2xx response, compared with the configured retry attempts.
     */
    private int m_retries = 0;

    public HTTPClient(INetworkLinkConfig config) throws EEvsIOException
    {
        m_config = config;
        m_host = config.getRemoteInterfaceAddress();
        m_port = config.getRemotePort();
        // Fails at creation rather than on the first write.
        if (m_host == null || m_port <= 0)
        {
            throw new EEvsIOException("Invalid HTTP server address: " + m_host + ":" + m_port);
        }
        // Only a plain proxy, not a tunnel, gets absolute request URIs and Proxy-Authorization.
        m_proxied = config.getHTTPProxyEnabled() && !config.getHTTPProxyTunnel();
        // Every request created gets Host host:port; addStandardHeader("Host", ...) replaces it.
        m_standardHeaders.put("Host", m_host + ":" + m_port);
    }

    public IHTTPRequest createRequest()
    {
        // Mode 0: the request is written, not read.
        HTTPRequest request = new HTTPRequest(m_connection, 0);
        for (Iterator i = m_standardHeaders.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            request.setHeader((String) e.getKey(), (String) e.getValue());
        }
        return request;
    }

    public void addRequest(IHTTPRequest request)
    {
        // writeRequests casts it to HTTPRequest, so other IHTTPRequest types fail there.
        m_pending.addLast(request);
    }

    public void addStandardHeader(String name, String value)
    {
        m_standardHeaders.put(name, value);
    }

    public void setResponseTimeout(int millis)
    {
        m_responseTimeout = millis;
    }

    public IHTTPConnection getHTTPConnection()
    {
        return m_connection;
    }

    public boolean getPipelineEnabled()
    {
        return m_config.getHTTPPipeliningEnabled();
    }

    public int getMaxPipelineLength()
    {
        // Without pipelining only one request at a time; a configured length below 1 is raised to
        // 1.
        return getPipelineEnabled() ? Math.max(1, HTTPConstants.MAX_PIPELINE_LENGTH) : 1;
    }

    public int getRequestedHttpDataReserve()
    {
        return HTTPConstants.HTTP_DATA_RESERVE;
    }

    // ------------------------------------------------------------ connection

    private boolean ensureConnected(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_closed)
        {
            throw new EEvsIOException("HTTP client closed");
        }
        if (!m_linkOpen)
        {
            String type = m_config.getLinkType();
            // Any link type other than https or ssl connects over plain TCP.
            type = ("https".equalsIgnoreCase(type) || "ssl".equalsIgnoreCase(type)) ? "ssl" : "tcp";
            IEvsNetworkLink link = EvsNetworkLinkFactory.create(type, 1, null, m_config);
            m_connection.setNetworkLink(link);
            // Set before connecting so a connect that returns false goes on with this link next
            // call instead of creating another.
            m_linkOpen = true;
            m_connected = false;
        }
        if (!m_connected)
        {
            // Non-blocking: false while the connect is still under way.
            if (!m_connection.getNetworkLink().connect(result))
            {
                return false;
            }
            m_connected = true;
            EvsNetworkLink.LINK_INTERCEPTOR.onLinkEstablished(m_connection.getNetworkLink(), "HTTPClient - new connection");
            if (DEBUG)
            {
                System.out.println("HTTPClient connected: " + m_connection);
            }
        }
        return true;
    }

    private void dropConnection()
    {
        // Close errors are ignored: the link is dropped either way.
        if (m_linkOpen)
        {
            try
            {
                m_connection.close(new EvsNetworkLinkResult());
            }
            catch (EEvsIOException e)
            {
                if (DEBUG)
                {
                    System.out.println("HTTPClient: error closing connection: " + e.getMessage());
                }
            }
        }
        // Cleared in every case so the next ensureConnected creates a new link.
        m_linkOpen = false;
        m_connected = false;
    }

    // ------------------------------------------------------------ writing

    /**
     * Adds the headers decided at first transmission: authentication, and the
     * absolute request URI when talking to a proxy.
     */
    private void prepare(HTTPRequest request)
    {
        if (request.getTransmissionAttempts() > 0)
        {
            return;
        }
        boolean connect = "CONNECT".equalsIgnoreCase(request.getMethod());
        if (connect)
        {
            // the tunnel request goes to the proxy: its credentials are the proxy's
            setBasicAuth(request, "Proxy-Authorization", m_config.getHTTPCredentialsProvider());
            // Host becomes the tunnel target, replacing the standard Host header.
            request.setHeader("Host", request.getRequestURI().getHost() + ":" + request.getRequestURI().getPort());
            return;
        }
        setBasicAuth(request, "Authorization", m_config.getHTTPCredentialsProvider());
        if (m_proxied)
        {
            setBasicAuth(request, "Proxy-Authorization", m_config.getHTTPProxyCredentialsProvider());
            URI uri = request.getRequestURI();
            if (!uri.isAbsolute())
            {
                request.setRequestURI(URI.create("http://" + m_host + ":" + m_port + uri.toASCIIString()));
            }
        }
    }

    private static void setBasicAuth(HTTPRequest request, String header, IHTTPCredentialsProvider creds)
    {
        // No provider or no user name: no header is set.
        if (creds == null || creds.getUserName() == null)
        {
            return;
        }
        // A null password is sent as empty, so only "user:" is encoded.
        String pw = creds.getPassword() == null ? "" : creds.getPassword();
        // Basic scheme: base64 of "user:password" in ISO-8859-1, e.g. "a:b" gives "YTpi".
        request.setHeader(header, "Basic " + Base64.getEncoder().encodeToString((creds.getUserName() + ":" + pw).getBytes(StandardCharsets.ISO_8859_1)));
    }

    public boolean writeRequests(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // False while still connecting; the caller calls again later.
        if (!ensureConnected(result))
        {
            return false;
        }
        while (true)
        {
            if (m_writing == null)
            {
                if (m_pending.isEmpty())
                {
                    return true;
                }
                // The response handed out but not yet finished counts as in flight, e.g. with a
                // limit of 8, seven unanswered requests plus the current response block the next
                // write.
                int inFlight = m_sent.size() + (m_current != null ? 1 : 0);
                if (inFlight >= getMaxPipelineLength())
                {
                    return false; // the next request waits for a response
                }
                m_writing = (HTTPRequest) m_pending.removeFirst();
                prepare(m_writing);
                // Added to m_sent before writing completes, so a failure mid-write requeues it
                // too.
                m_sent.addLast(m_writing);
                // Timing starts with the first awaited request, not with each one.
                if (m_waitStart < 0)
                {
                    m_waitStart = System.currentTimeMillis();
                }
            }
            // False while the link takes no more; m_writing keeps the request for the next call.
            if (!m_writing.finish(result))
            {
                return false;
            }
            if (DEBUG)
            {
                System.out.println("HTTPClient wrote request: " + m_writing);
            }
            m_writing = null;
        }
    }

    // ------------------------------------------------------------ reading

    public IHTTPResponse getResponse(EvsNetworkLinkResult result) throws EEvsIOException
    {
        while (true)
        {
            if (m_current != null)
            {
                // The same response is returned until the caller marks it handled.
                if (!m_current.isHandled())
                {
                    return m_current;
                }
                // On a persistent connection the unread body must be consumed before the next
                // response's bytes can be read.
                if (!m_currentBodyless && !m_current.isFinished())
                {
                    try
                    {
                        if (!m_current.skipBody(result))
                        {
                            return null;
                        }
                    }
                    catch (EEvsIOException e)
                    {
                        // the answered request is done; only the unanswered ones are resent
                        m_current = null;
                        // Out of retries: the read error goes to the caller.
                        if (!resetRequestQueue(false))
                        {
                            throw e;
                        }
                        continue;
                    }
                }
                // After a response with the close header, the other requests sent on this link
                // will not be answered here, so they are requeued for a new link.
                boolean close = m_current.hasCloseHeader();
                m_current = null;
                if (close)
                {
                    // Requeued directly, so this does not use a retry attempt.
                    requeueSent();
                    dropConnection();
                }
            }

            try
            {
                // Connects if needed and writes more pipelined requests before waiting on a
                // response.
                writeRequests(result);
            }
            catch (EEvsIOException e)
            {
                if (!resetRequestQueue(false))
                {
                    throw e;
                }
                continue;
            }
            // Nothing awaited, or the connect is still under way.
            if (m_sent.isEmpty() || !m_connected)
            {
                return null;
            }

            HTTPRequest request = (HTTPRequest) m_sent.getFirst();
            // Kept across calls while its header arrives in pieces.
            if (m_reading == null)
            {
                // Mode 1: the response is read.
                m_reading = new HTTPResponse(m_connection, 1);
                request.setHTTPResponse(m_reading);
            }
            try
            {
                if (!m_reading.readMessageHeader(result))
                {
                    // The timeout requeued everything; looping reconnects and resends.
                    if (checkTimeout(result))
                    {
                        continue;
                    }
                    return null;
                }
            }
            catch (EEvsIOException e)
            {
                if (!resetRequestQueue(false))
                {
                    throw e;
                }
                continue;
            }

            short status = m_reading.getStatusCode();
            // A 1xx answer does not complete the request; a new response object reads the next
            // header for the same request.
            if (status >= 100 && status < 200)
            {
                // interim response (e.g. 100 Continue): the real one follows
                m_reading = new HTTPResponse(m_connection, 1);
                request.setHTTPResponse(m_reading);
                continue;
            }

            // Only a final response takes the request off m_sent.
            m_sent.removeFirst();
            m_current = m_reading;
            m_reading = null;
            m_currentBodyless = status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_MODIFIED || "HEAD".equalsIgnoreCase(request.getMethod())
                                || ("CONNECT".equalsIgnoreCase(request.getMethod()) && status / 100 == 2);
            if (status / 100 == 2)
            {
                // Only a 2xx resets the retry count; other final statuses keep it.
                m_retries = 0;
            }
            // The timer restarts for the next awaited response, or stops when none is left.
            m_waitStart = m_sent.isEmpty() ? -1 : System.currentTimeMillis();
            if (DEBUG)
            {
                System.out.println("HTTPClient read response: " + m_current);
            }
            return m_current;
        }
    }

    /**
     * @return true if the request queue was reset because no response came in time
     */
    private boolean checkTimeout(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // No timeout set, or nothing awaited.
        if (m_responseTimeout <= 0 || m_waitStart < 0)
        {
            return false;
        }
        long elapsed = System.currentTimeMillis() - m_waitStart;
        if (elapsed < m_responseTimeout)
        {
            // Tells the caller when to poll again, e.g. a 5000 ms timeout with 1200 ms elapsed
            // gives 3800.
            result.maxMsBeforeRetry = m_responseTimeout - elapsed;
            return false;
        }
        // Expired: resend if retries remain, otherwise fail.
        if (resetRequestQueue(false))
        {
            return true;
        }
        throw new EEvsIOException("No HTTP response within " + m_responseTimeout + " ms");
    }

    public boolean readResponseBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // No current response, or one without a body: reported complete at once.
        if (m_current == null || m_currentBodyless)
        {
            return true;
        }
        return m_current.readBody(buffer, result);
    }

    public boolean skipResponseBody(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_current == null || m_currentBodyless)
        {
            return true;
        }
        return m_current.skipBody(result);
    }

    /** Moves the written but unanswered requests back to the front of the queue. */
    private void requeueSent()
    {
        // Copied, then put at the front in reverse so the original order stays ahead of the unsent
        // requests, e.g. sent [A, B] and pending [C] give [A, B, C].
        ArrayList again = new ArrayList(m_sent);
        m_sent.clear();
        // The request being written is already in m_sent, so it is requeued with the rest.
        m_writing = null;
        // A partly read response belongs to the dropped link.
        m_reading = null;
        for (int i = again.size() - 1; i >= 0; i--)
        {
            HTTPRequest request = (HTTPRequest) again.get(i);
            request.reset();
            request.setHTTPResponse(null);
            m_pending.addFirst(request);
        }
        // Nothing is awaited until a request is sent again.
        m_waitStart = -1;
    }

    public boolean resetRequestQueue(boolean force)
    {
        // force skips the retry limit and does not count as an attempt.
        if (!force)
        {
            // e.g. with 3 retry attempts, the fourth reset without a 2xx in between returns false.
            if (m_retries >= m_config.getHTTPRetryAttempts())
            {
                return false;
            }
            m_retries++;
        }
        if (m_current != null)
        {
            // the response was not acceptable: its request is sent again
            HTTPRequest answered = (HTTPRequest) m_current.getHTTPRequest();
            // Put back at the front so it is resent ahead of the requests still unanswered.
            m_sent.addFirst(answered);
            m_current = null;
        }
        requeueSent();
        // After requeueing, so the next write opens a new link.
        dropConnection();
        if (DEBUG)
        {
            System.out.println("HTTPClient reset, " + m_pending.size() + " requests to resend");
        }
        return true;
    }

    public void close(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_closed)
        {
            return;
        }
        // Set first, so ensureConnected refuses to reconnect afterwards.
        m_closed = true;
        m_pending.clear();
        m_sent.clear();
        m_current = null;
        m_reading = null;
        m_writing = null;
        if (m_linkOpen)
        {
            // Flags cleared before closing the link, so a close that throws still leaves the
            // client closed.
            m_linkOpen = false;
            m_connected = false;
            m_connection.close(result);
        }
    }

    public String toString()
    {
        return "HTTPClient[" + m_host + ":" + m_port + ", pending=" + m_pending.size() + ", sent=" + m_sent.size() + "]";
    }
}
