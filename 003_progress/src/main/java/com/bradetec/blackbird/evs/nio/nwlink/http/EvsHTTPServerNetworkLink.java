/*
 * Bridges an HTTP tunnel to the stream-style network link interface on the server side. A passive
 * instance runs an embedded HTTP server and routes every POST by path. Each connect request
 * creates an active instance, which is stored in a shared map keyed by connection id and later
 * handed out by accept. Each active instance pairs a ReadContext, which turns client write-data
 * requests into bytes for read, with a WriteContext, which answers client get-data requests with
 * bytes queued by addWrite. Sequence numbers and acknowledgement headers let both contexts drop
 * duplicates, reject gaps and resend unacknowledged responses.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.WakeupPipe;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;
import com.bradetec.blackbird.http.impl.server.HTTPServer;
import com.bradetec.blackbird.http.server.IHTTPRequestHandler;
import com.bradetec.blackbird.http.server.IHTTPServer;
import com.bradetec.blackbird.http.server.IHTTPServerRequest;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import progress.message.resources.prMessageFormat;

/**
 * Server side of the HTTP tunneling network link. The passive link runs an
 * embedded {@link com.bradetec.blackbird.http.impl.server.HTTPServer} and
 * dispatches each tunnel request to the per connection link identified
 * by its connection id.
 */
public class EvsHTTPServerNetworkLink extends EvsHTTPNetworkLink implements IHTTPRequestHandler
{

    /**
     * The debug switches come from the parent link's flags. DEBUG1 follows DEBUG and gates the
     * per-request trace lines. DEBUG_UNEXPECTED also makes both contexts add a ConnectionId header
     * to every queued response, besides enabling the error traces.
     */
    private static final boolean DEBUG = EvsHTTPNetworkLink.DEBUG_NEW_HTTP;
    private static final boolean DEBUG1 = DEBUG;
    private static final boolean DEBUG_UNEXPECTED = (DEBUG || EvsHTTPNetworkLink.DEBUG_UNEXPECTED);
    private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
    private static final boolean DEBUG_LIFECYCLE = DEBUG || EvsHTTPNetworkLink.DEBUG_LIFECYCLE;
    /**
     * Because this is true, the NullPointerException thrown by addWrite for a null buffer always
     * carries a message instead of an empty string.
     */
    private static final boolean DEBUG_WARN = true;
    private static final boolean ALLOW_MULTI_REQUEST_READ = false;

    /**
     * Set only by the passive constructor. Active links leave it null, and close() touches it only
     * when m_linkType is 0.
     */
    private IHTTPServer m_httpServer = null;
    /**
     * Maps an Integer connection id to its active link. Only the passive instance fills it.
     * Handler threads read it, getNextConnectionId scans it, and each active link removes its own
     * entry from the parent's map in close(). The synchronized wrapper makes the individual get,
     * put and remove calls thread safe.
     */
    private final Map m_connections = Collections.synchronizedMap(new HashMap());
    /**
     * These three timeouts are assigned only in the active constructor and stay 0 on the passive
     * link, so getSOTimeout and getKeepAlive return 0 there. Example: a link idle timeout of 60000
     * and a connection idle timeout of 30000 give KEEPALIVE_INTERVAL min(60000,30000)/2 = 15000,
     * and a read response timeout of 20000 gives READ_TIMEOUT 20000.
     */
    private long KEEPALIVE_INTERVAL;
    private long READ_TIMEOUT; 
    private long IDLE_TIMEOUT;
    /**
     * Holds the last id handed out by getNextConnectionId, which is synchronized. Because it
     * starts at 0 and is incremented before use, the first connection gets id 1.
     */
    private int m_nextConnectionId = 0;
    /**
     * Every handle* method branches on this value: type 0 looks up the target link by its
     * ConnectionId header and forwards the request, while type 1 queues the request in its own
     * context.
     */
    private int m_linkType = 0; // 0:passive, 1:active
    private int m_remotePort = -1;
    private InetAddress m_remoteInetAddress = null;
    private int m_localPort = -1;
    private InetAddress m_localInetAddress = null;
    /**
     * Exists only on the passive link and is built without acknowledgement tracking. handleConnect
     * adds each accepted connect request to it, accept removes them, and its wakeup channel is
     * what getServerChannel reports for non-blocking selection.
     */
    private RequestQueue m_acceptQueue;
    /**
     * An identity marker stored as a request attachment and compared with == in processReadState.
     * A fresh Object cannot collide with any other attachment value.
     */
    private static final Object KEEPALIVE_IDENTIFIER = new Object();
    /**
     * Both stay at -1 on the passive link. The string form is cached because the contexts add it
     * as a header when DEBUG_UNEXPECTED is set.
     */
    private int m_id = -1;
    private String m_idString = "-1";
    private final ReadContext m_readContext;
    private final WriteContext m_writeContext;
    /**
     * Set to 1 when the client sent tunneling protocol 1, and to 0 otherwise. With 0, RequestQueue
     * takes the request sequence number as the acknowledgement, and processAck releases every
     * unacknowledged response at once instead of releasing them one by one.
     */
    private final int PEER_TUNNELING_VERSION;
    /**
     * This header reserve is reported by getRequestedHeaderReserve. The trailer reserve is 0.
     */
    private static final int HTTP_HEADER_RESERVE = 512;
    /**
     * Caps each get-data response body and the excess buffer used for oversize write bodies. An
     * active link takes the smaller of the configured size and the size the client advertised.
     * Example: a configured size of 65536 and a client size of 32768 give 32768, and that value is
     * echoed back in the connect response.
     */
    private final int MAX_REQUEST_SIZE;
    /**
     * True only when both the server configuration and the client allow pipelining. When false,
     * the WriteContext starts with the pipeline test already marked as done and failed.
     */
    private final boolean PIPELINE_ENABLED;

    /**
     * Instance used to accept incoming connection request. Only meaningful
     * for active connections i.e. m_linkType == 1
     */
    private final EvsHTTPServerNetworkLink m_passiveLink;

    /**
     * Built once in each constructor and returned by toString.
     */
    private final String m_name;

    /**
     * Factory constructor
     * @param linkType the link type, only the passive type (0) is supported
     * @param channel a selectable channel to wrap
     * @param config the link configuration
     */
    EvsHTTPServerNetworkLink(int linkType, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        super(config);
        // A passive link has no read or write context, so read, addWrite and write apply only to
        // active links.
        m_writeContext = null;
        m_readContext = null;
        // The passive link talks to no peer, so it keeps fixed defaults for the peer version and
        // uses the configured maximum message size.
        PEER_TUNNELING_VERSION = 1;
        MAX_REQUEST_SIZE = m_config.getHTTPMaxMessagetSize();
        m_passiveLink = null;

        // Only type 0 (passive) is accepted. Any other value throws, and active links are created
        // only by the private constructor from handleConnect.
        switch(linkType)
        {
            case 0:
                try
                {
                    // The accept queue is created before the server starts at the end of this
                    // case, so a connect request arriving on a server thread always finds it.
                    m_acceptQueue = new RequestQueue(false);
                }
                catch(IOException ex)
                {
                    throw new EEvsIOException(prAccessor.getString("HTTP server link accept queue create"), ex);
                }
                // The embedded server gets a wrapping config that forces non-blocking IO, whatever
                // this link's own blocking setting is.
                m_httpServer = new HTTPServer(new EvsServerNetworkLinkConfig(config));
                // The port and address are read back from the server's own link after it is built,
                // so the name and getters show the interface and port actually bound.
                m_localPort = ((HTTPServer)m_httpServer).getServerLink().getLocalPort();
                m_localInetAddress = ((HTTPServer)m_httpServer).getServerLink().getLocalInetAddress();
                m_name = "Passive HTTP link: " + 
                                   m_localInetAddress.getHostName() + ":" +
                                   m_localPort;
                // This instance is registered for all five tunnel paths before start(), so no
                // request can reach the server before its handler exists. handleRequest then tells
                // the paths apart.
                m_httpServer.registerHandler(CLOSE_PATH.getRawPath(), this);
                m_httpServer.registerHandler(CONNECT_PATH.getRawPath(), this);
                m_httpServer.registerHandler(WRITE_DATA_PATH.getRawPath(), this);
                m_httpServer.registerHandler(GET_DATA_PATH.getRawPath(), this);
                m_httpServer.registerHandler(KEEP_ALIVE_PATH.getRawPath(), this);
                m_httpServer.start();
                PIPELINE_ENABLED = true;
                break;
            default:
                m_name = null;
                throw new EEvsIOException(prAccessor.getString("Invalid Server Link Type: ACTIVE"), null);
        }
    }

    /**
     * Private constructor used for multiplexing incoming connections
     * on the connect response thread.
     * @param id the connection id
     * @param parent the parent instance which links to the socket
     */
    private EvsHTTPServerNetworkLink(int id, 
                                     IHTTPServerRequest request,
                                     IHTTPResponse response,
                                     INetworkLinkConfig config,
                                     EvsHTTPServerNetworkLink parent) throws EEvsIOException, IOException
    {
        // Builds an active link for one tunnel connection. It negotiates limits with the client's
        // connect headers and writes the agreed values into the connect response.
        super(config);
        m_id = id;
        m_idString = Long.toString(m_id);
        m_linkType = 1;
        // The addresses come from the HTTP connection that carried the connect request. Later
        // requests for this tunnel may arrive on other connections, but these values stay fixed.
        IHTTPConnection connection = request.getHTTPConnection();
        m_remotePort = connection.getRemotePort();
        m_remoteInetAddress = connection.getRemoteInetAddress();
        m_localPort = connection.getLocalPort();
        m_localInetAddress = connection.getLocalInetAddress();
        m_passiveLink = parent;
        IDLE_TIMEOUT = m_config.getHTTPServerLinkIdleTimeout();
        // Half of the smaller idle timeout, so a keep-alive arrives at least twice within either
        // timeout. Example: min(60000, 30000) / 2 = 15000.
        KEEPALIVE_INTERVAL = Math.min(IDLE_TIMEOUT, m_config.getHTTPServerConnectionIdleTimeout()) / 2;
        // A pending get-data request is held open for at most this long before being answered with
        // 204, and never longer than the idle timeout.
        READ_TIMEOUT = Math.min(config.getHTTPServerReadResponseTimeout(), IDLE_TIMEOUT);
        // getCanonicalHostName may do a reverse name lookup, so building the name can take time on
        // a slow resolver.
        m_name = "HTTPServerNetworkLink tunnel id:" + m_id + 
                           " source: " + m_remoteInetAddress.getCanonicalHostName() +
                           " local: " + m_passiveLink.getNetworkLinkConfig().getLocalInterfaceAddress() + 
                           ":" + m_passiveLink.getLocalPort();

        /**
         * TUNNELING provides for forward compatability. If the tunneling protocol number
         * is missing we're talking to a pre 7.5 HTTP tunneling client.
         */
        int protocol = request.getHeaderAsInt("SonicTunnelingProtocol");
        // Any value other than 1, including an absent header, selects the older protocol branch
        // with no parameter negotiation.
        if (protocol == 1)
        {
            PEER_TUNNELING_VERSION = 1;
            // tunneling properties
            Properties props = HTTPParseUtil.parseHeaderParams(request.getHeaderValue("SonicTunnelingParams"));
            if (DEBUG)
            {
                debug("Got client tunneling properties: " + props);
            }
            int clientMaxRequestSize = 0;
            try
            {
                // When the client omits max-msg-size, the configured size is used as the default,
                // so the minimum below becomes the configured size. A non-numeric value throws,
                // and handleConnect answers it with 500.
                clientMaxRequestSize = Integer.parseInt(
                        props.getProperty("max-msg-size", "" + config.getHTTPMaxMessagetSize()));
            }
            catch(NumberFormatException ex)
            {
                throw new EEvsIOException("Malformed parameter in connect request header:" + 
                        "max-msg-size:" + props.getProperty("max-msg-size"));
            }
            // Example: a configured size of 65536 and a client max-msg-size of 100000 give 65536,
            // because the server never accepts more than its own limit.
            MAX_REQUEST_SIZE = Math.min(config.getHTTPMaxMessagetSize(), clientMaxRequestSize);
            boolean clientPipelineEnabled = Boolean.valueOf(props.getProperty("pipeline-enabled", "false")).booleanValue();
            if (DEBUG_PERFORMANCE)
            {
                debug("HTTP pipelining at client: " + clientPipelineEnabled + 
                    ", server pipelining: " + config.getHTTPPipeliningEnabled());
            }
            // The non-short-circuit & still yields true only when both the server configuration
            // and the client enable pipelining.
            PIPELINE_ENABLED = config.getHTTPPipeliningEnabled() & clientPipelineEnabled;
        }
        else
        {
            if (DEBUG)
            {
                debug("Got pre 7.5 connnect: " + request);
            }
            // Older peers get no negotiation: they use the configured message size, and pipelining
            // stays off.
            PEER_TUNNELING_VERSION = 0;
            MAX_REQUEST_SIZE = config.getHTTPMaxMessagetSize();
            PIPELINE_ENABLED = false;
        }
        
        // The contexts are built only after PIPELINE_ENABLED and MAX_REQUEST_SIZE are final,
        // because the WriteContext constructor reads PIPELINE_ENABLED to decide whether pipeline
        // testing is skipped.
        m_writeContext = new WriteContext();
        m_readContext = new ReadContext();
        // These headers tell the client its connection id and the negotiated limits. Each
        // parameter is added as a separate value of the same header so the client can parse them
        // one by one.
        response.setHeader("SonicTunnelingProtocol", "1");
        response.setHeader("ConnectionId", "" + id);
        response.addHeader("SonicTunnelingParams", "max-msg-size=" + MAX_REQUEST_SIZE);
        response.addHeader("SonicTunnelingParams", "idle-timeout=" + IDLE_TIMEOUT);
        response.addHeader("SonicTunnelingParams", "server-id=java");
        response.addHeader("SonicTunnelingParams", "server-version=" + Version.getFullVersion());
        response.addHeader("SonicTunnelingParams", "pipeline-enabled=" + PIPELINE_ENABLED);
        // Older clients are sent twice the keep-alive interval as their ping interval. Example: an
        // interval of 15000 is advertised as 30000 to version 0 clients and as 15000 to version 1
        // clients.
        if (PEER_TUNNELING_VERSION == 0)
        {
            response.setHeader("SonicPingInterval", "" + KEEPALIVE_INTERVAL * 2);
        }
        else
        {
            response.setHeader("SonicPingInterval", "" + KEEPALIVE_INTERVAL);
        }
    }
    
    public final boolean isBlocking()
    {
        // The link reports the blocking mode from its own config, not from the non-blocking config
        // given to the embedded server.
        return m_config.getBlockingIO();
    }
    
    /**
     * The socket timeout cannot be set. The idle timeout takes its place, and getSOTimeout reports
     * it cut to an int.
     */
    public void setSOTimeout(int value) throws EEvsIOException
    {
        // ignored
    }
    
    public int getSOTimeout() throws EEvsIOException
    {
        return (int)(IDLE_TIMEOUT);
    }

    /**
     * We handle serialization of requests manually, therefore we are
     * a threaded handler.
     */
    public final boolean isThreaded()
    {
        return true;
    }

    /**
     * Dispatches an incoming tunnel request by its path.
     * @param request the http request
     * @return A request handler, if this method is returning the same
     *         handler you should make sure you handle all the requests
     *         immediately within this method call.
     */
    public final  IHTTPRequestHandler handleRequest(IHTTPServerRequest request)
    {
        // The response is fetched first so that every branch below, including the error branches,
        // can set its status on it.
        IHTTPServerResponse response = request.getHTTPServerResponse();

        // we only support POST requests, return a 405 error if the incoming
        // request is not a POST.
        if (!request.getMethod().equals("POST"))
        {
            // A non-POST request is answered at once with 405: both request and response are
            // marked handled, and the reason phrase names the method received.
            request.setHandled();
            response.setStatusCode((short)HttpURLConnection.HTTP_BAD_METHOD);
            response.setReasonPhrase("Method Not Allowed: " + request.getMethod());
            response.setHandled();
            return this; // we're handling this
        }

        // The decoded path is compared with each tunnel path constant, while registration used the
        // raw form of the same constants.
        String path = request.getRequestURI().getPath();

        if (DEBUG)
        {
            // In debug mode each response carries the handling thread's name, and the client's
            // sequence number is logged.
            response.setHeader("AgentId", Thread.currentThread().getName());
            int seqNo = request.getHeaderAsInt("SequenceNumber");
            debug(Thread.currentThread() + " handling " + path + ", sequence number = " + seqNo);
        }

        // disable caching by intermediaries and mark the body as binary
        response.setHeader("Pragma", "no-cache");
        // These headers are set on every POST response before dispatch, so data responses, 204s
        // and errors all carry them.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Content-Type", "application/octet-stream");
        
        // see which kind of request it was and process it
        if (path.equals(WRITE_DATA_PATH.getPath()))
        {
    	    // Each branch returns the handler that took the request. On the passive link the
    	    // helpers forward to the active link found by connection id; on an active link they
    	    // queue the request.
    	    return handleWriteData(request, response);
        }
        else if (path.equals(GET_DATA_PATH.getPath()))
        {
    	    return handleReadData(request, response);
        }
        else if (path.equals(KEEP_ALIVE_PATH.getPath()))
        {
    	    return handleKeepAlive(request, response);
        }
        else if (path.equals(CONNECT_PATH.getPath()))
        {
    	    return handleConnect(request, response);
        }
        else if (path.equals(CLOSE_PATH.getPath()))
        {
    	    return handleClose(request, response);
        }
        /*
         * Unknown path
         */
        else
        {
            // A POST to a path that is not one of the five tunnel paths gets 404 and is completed
            // here.
            request.setHandled();
            response.setStatusCode((short)HttpURLConnection.HTTP_NOT_FOUND);
            response.setReasonPhrase("Not Found -- bad URI");
            response.setHandled();
            if (DEBUG)
                debug("HTTP Connection bad request path: " + request); 
            return this;
        }
    }

    /**
     * Handle an incoming connect request or a client ping on an existing
     * connection.
     * @return the handler responsible for the request
     */
    private IHTTPRequestHandler handleConnect(IHTTPServerRequest request, IHTTPServerResponse response) 
    {
        //
        // first: are we being pinged?
        //
        int id = request.getHeaderAsInt("SONIC_CLIENT_PING");
        // A value of -1 for the ping header means this is a real connect request. Any other value
        // is the id of an existing tunnel whose client is pinging through the connect path.
        if (id != -1)
        {
            if (DEBUG)
            { 
                debug("HTTP Connection " + id + " pinging at " + new Date(System.currentTimeMillis()));
            }
            EvsHTTPServerNetworkLink link = 
                (EvsHTTPServerNetworkLink) m_connections.get(new Integer(id));
            // An unknown or already removed id gets 404 with the connection-closed header, which
            // tells the client the tunnel no longer exists.
            if (link == null)
            {
                if (DEBUG) debug("HTTP Connection " + id + ": non-existent or socket closed by broker, response = " +
                400);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_NOT_FOUND);
                response.setReasonPhrase("Not Found -- unknown connection");
                response.setHeader("SonicConnection", "closed");
                response.setHandled();
                return this;
            }
            // The ping is handled like a keep-alive request on that link, so it passes through the
            // link's ordered read pipeline.
            return link.handleKeepAlive(request, response);
        }
        
        EvsHTTPServerNetworkLink link = null;
        try
        {
            // The id is reserved first and then the link is built. The link constructor writes the
            // negotiated headers into this response before the status is set below.
            id = getNextConnectionId();
            link = 
                new EvsHTTPServerNetworkLink(id, request, response, m_config, this);
        }
        catch(IOException ex)
        {
            // Both failure types give 500. The id is never put into the map, so
            // getNextConnectionId can hand it out again.
            if (DEBUG || DEBUG_UNEXPECTED) debug("Error creating client link: " + ex.getMessage(), ex);
            
            request.setHandled();
            response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
            response.setReasonPhrase("Internal Server Error ... Link Create");
            response.setHandled();
            return this; // we're handling this
        }
        catch(EEvsIOException ex)
        {
            if (DEBUG || DEBUG_UNEXPECTED) debug("Error creating client link: " + ex.getMessage(), ex);
            
            request.setHandled();
            response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
            response.setReasonPhrase("Internal Server Error ... Link Create");
            response.setHandled();
            return this; // we're handling this
        }
        // The link is put into the map before the request enters the accept queue. This lets
        // accept find it, and lets requests carrying the new id be routed as soon as the client
        // receives the response.
        m_connections.put(new Integer(id), link);
        
        if (DEBUG) debug("HTTP Connection " + id + ": created. Setting response: " + 200);
        // The 200 status is set before the request is queued. If the accept queue is already
        // closed, the status is replaced by 500, although the link stays in the map.
        request.setHandled();
        try
        {
            response.setStatusCode((short)HttpURLConnection.HTTP_OK);
            response.setReasonPhrase("OK");
            response.setHandled();
            // accept later reads the ConnectionId header of this request's response to find the
            // link, so the response headers must be complete here.
            m_acceptQueue.addRequest(request);
        }
        catch(IOException ex1)
        {
            response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
            response.setReasonPhrase("Internal Server Error ... Connect Request Add");
            response.setHandled();
        }
        return this; // we're handling this
    }

    /**
     * Handle a keep alive (ping) request
     * @param request the http request
     * @return a request handler
     */
    private final  IHTTPRequestHandler handleKeepAlive(IHTTPServerRequest request, 
                                               IHTTPServerResponse response) 
    {
        // On the passive link the request is routed by its ConnectionId header. An unknown id gets
        // 400 with the connection-closed header.
        if (m_linkType == 0)
        {
            int id = request.getHeaderAsInt("ConnectionId");
            EvsHTTPServerNetworkLink link = 
                (EvsHTTPServerNetworkLink) m_connections.get(new Integer(id));
            if (link == null)
            {
                if (DEBUG) debug("HTTP Connection Ping " + id + ": non-existent socket. Setting response: " + 400);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                response.setReasonPhrase("Bad Request -- no connection");
                response.setHeader("SonicConnection", "closed");
                response.setHandled();
                return this;
            }
            return link.handleKeepAlive(request, response);
        }
        else
        {
            /**
             * The KeepAlive Request is passed through the pipeline so
             * we don't get messages out of order. The request is queued
             * and the attachment is checked in the main read loop, which
             * skips it.
             */
            request.setAttachment(KEEPALIVE_IDENTIFIER);
            // The request is marked handled before it is queued. processReadState completes its
            // response with 200 when it dequeues the marker. Queuing goes through the
            // acknowledgement-tracking queue, so any acknowledgement the keep-alive carries is
            // processed as well.
            request.setHandled();
            // queue the request
            try
            {
                m_readContext.addWriteDataRequest(request);
            }
            catch(IOException ex)
            {
                // If the read queue is closed, the keep-alive is answered here with 500 instead of
                // through the pipeline.
                response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
                response.setReasonPhrase("Internal Server Error ... Write Request Add");
                response.setHandled();
            }
        }
        return this; // we're handling this
    }

    /**
     * Handle a close request
     */
    private IHTTPRequestHandler handleClose(IHTTPRequest request, 
                           IHTTPResponse response) 
    {
        // On the passive link an unknown id still gets 200. A repeated close therefore succeeds,
        // and the client can tell by the reason phrase that the tunnel was already closed.
        if (m_linkType == 0)
        {
            int id = request.getHeaderAsInt("ConnectionId");
            EvsHTTPServerNetworkLink link = 
                (EvsHTTPServerNetworkLink) m_connections.get(new Integer(id));
            if (link == null)
            {
                if (DEBUG) debug("HTTP Connection " + id + ": non-existent socket. Setting response: " + 200);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_OK);
                response.setReasonPhrase("OK ... already closed");
                response.setHandled();
                return this;
            }
            else
            {
                // The link closes its queues and answers 200, then it is removed from the map.
                // Returning the link reports it as the handler that took the close request.
                link.handleClose(request, response);
                m_connections.remove(new Integer(id));
                return link;
            }
        }
        else
        {
            // Closing both queues answers every queued request with 400 and wakes any thread
            // waiting on them. After that, processReadState returns -1 and processWriteState
            // throws on its next dequeue.
            m_writeContext.closeRequestQueue();
            m_readContext.closeRequestQueue();
            if (DEBUG || DEBUG_LIFECYCLE)
                debug("HTTP Connection " + m_id +
                    ": closed by the client, timestamp = " + System.currentTimeMillis() +
                    " Setting response: " + 200);
            request.setHandled();
            response.setStatusCode((short)HttpURLConnection.HTTP_OK);
            response.setReasonPhrase("OK");
            response.setHandled();
        }
        return this;
    }
    
    private IHTTPRequestHandler handleWriteData(IHTTPServerRequest request, 
                                   IHTTPResponse response)
    {
        // On the passive link the request is routed by its ConnectionId header to the owning link.
        // An unknown id gets 400 with the connection-closed header.
        if (m_linkType == 0)
        {
            int id = request.getHeaderAsInt("ConnectionId");
            EvsHTTPServerNetworkLink link = 
                (EvsHTTPServerNetworkLink) m_connections.get(new Integer(id));
            if (link == null)
            {
                if (DEBUG) debug("HTTP Connection Write " + id + ": non-existent socket. Setting response: " + 400);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                response.setReasonPhrase("Bad Request -- no connection");
                response.setHeader("SonicConnection", "closed");
                response.setHandled();
                return this;
            }
            
            return link.handleWriteData(request, response);
        }
        else
        {
            // The write request is queued without being marked handled. It is marked handled only
            // when processReadState has consumed or rejected its body.
            if (DEBUG) debug("HTTP Link Write Request Received: " + request);
            // queue the request
            try
            {
                m_readContext.addWriteDataRequest(request);
            }
            catch(IOException ex)
            {
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
                response.setReasonPhrase("Internal Server Error ... Write Request Add");
                response.setHandled();
            }
        }
        return this; // we're handling these in a queue
    }
    
    private IHTTPRequestHandler handleReadData(IHTTPServerRequest request, 
                                  IHTTPResponse response)
    {
        if (m_linkType == 0)
        {
            int id = request.getHeaderAsInt("ConnectionId");
            EvsHTTPServerNetworkLink link = 
                (EvsHTTPServerNetworkLink) m_connections.get(new Integer(id));
            if (link == null)
            {
                if (DEBUG) debug("HTTP Connection Read " + id + ": non-existent socket. Setting response: " + 400);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                response.setReasonPhrase("Bad Request -- no connection");
                response.setHeader("SonicConnection", "closed");
                response.setHandled();
                return this;
            }
            
            return link.handleReadData(request, response);
        }
        else
        {
            if (DEBUG) debug("HTTP Link Read Request Received: " + request);
            try
            {
                // The get-data request is marked handled once it is queued. Its response is
                // completed later by processWriteState, either with queued data or with 204 when
                // READ_TIMEOUT passes.
                m_writeContext.addGetDataRequest(request);
                request.setHandled();
            }
            catch(IOException ex)
            {
                if (DEBUG) debug("Error adding read request to write queue", ex);
                request.setHandled();
                response.setStatusCode((short)HttpURLConnection.HTTP_INTERNAL_ERROR);
                response.setReasonPhrase("Internal Server Error ... Read Request Add");
                response.setHandled();
            }
        }
        return this; // we're handling these in a queue
    }

    /**
     * Synchronized so that concurrent connect threads never get the same id. Example: with the
     * last id 5 and id 6 in use, the first candidate is 6, which is taken, so the next candidate 7
     * is returned. After Integer.MAX_VALUE the ids wrap to 0.
     */
    private synchronized int getNextConnectionId() throws IOException
    {
        // this approach is a win unless a client is able to generate more
        // than Integer.MAX_VALUE of concurrent connects before this Id
        // cycles back to zero.
        if (m_nextConnectionId == Integer.MAX_VALUE)
        {
            m_nextConnectionId = 0;
        }
        else
        {
            m_nextConnectionId++;
        }
        // The first candidate is saved. If the scan wraps all the way back to it, every int value
        // is in use and the connect fails with an IOException, which handleConnect answers with
        // 500.
        int save = m_nextConnectionId;
        while(m_connections.get(new Integer(m_nextConnectionId)) != null)
        {
            if (m_nextConnectionId == Integer.MAX_VALUE)
            {
                m_nextConnectionId = 0;
            }
            else
            {
                m_nextConnectionId++;
            }
            if (m_nextConnectionId == save)
            {
                throw new IOException("Max connections exceeded.");
            }
        }
        return m_nextConnectionId;
    }

    private void pingReceived()
    {
    }

    private final long getIdleTimeout()
    {
        return IDLE_TIMEOUT;
    }

    /**
     * Servers already have a HTTPConnection by the time they get at this 
     * interface make sure we don't interfere with that by prematurely
     * opening it again.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // nada needed connection is already open
        return true;
    }
    public int getRemotePort()
    {
        return m_remotePort;
    }
    public InetAddress getRemoteInetAddress()
    {
        return m_remoteInetAddress;
    }
    public int getLocalPort()
    {
        return m_localPort;
    }
    public InetAddress getLocalInetAddress()
    {
        return m_localInetAddress;
    }

    /**
     * Accepts the next tunnel connection made through the HTTP server.
     * @param result the result
     * @return the accepted link, or null if no connection is pending
     * @exception EEvsIOException the link has been broken
     */
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        try
        {
            // A timeout of 0 returns at once from a non-blocking queue. A blocking queue instead
            // waits with no time limit, because Object.wait(0) has no timeout, until a connect or
            // a close arrives.
            IHTTPRequest connRequest = m_acceptQueue.removeRequest(0);
            if (connRequest == null)
            {
                // In blocking mode, getting no request after the unlimited wait means the wait
                // ended without a connect arriving, and this is treated as a closed link. In
                // non-blocking mode the caller is given the wakeup channel and read interest bit
                // 1, so it can select and call again.
                if (m_config.getBlockingIO())
                {
                    throw new IOException("closed");
                }
                result.channel = m_acceptQueue.getChannel();
                result.blockingOps |= 1;
                return null;
            }

            // The id comes from the header the active constructor set on the connect response, not
            // from the request.
            int id = connRequest.getResponse().getHeaderAsInt("ConnectionId");
            EvsHTTPNetworkLink link =
                (EvsHTTPNetworkLink)m_connections.get(new Integer(id));
            // The link may have been closed and removed between connect and accept. The recursive
            // call then skips to the next queued connect request, or returns null when none is
            // left.
            if (link == null)
            {
                if (DEBUG || DEBUG_UNEXPECTED)
                {
                    debug("No link exists for: " + id + " skipping connect");
                }
                return accept(result);
            }
            // Bit 1 is cleared so the caller stops waiting on the accept channel once a link is
            // returned.
            result.blockingOps &= ~1;
            return link;
        }
        catch(IOException ioe)
        {
            if (DEBUG_LIFECYCLE)
            {
                debug("Accept queue closed... closing", ioe);
            }
            // Any accept queue failure closes the whole passive link, both its queue and its HTTP
            // server, before the error is rethrown.
            close();
            throw new EEvsIOException(prAccessor.getString("HTTP Server Link accept"), ioe);
        }
    }

    /**
     * Provide data to the grid, data is blocking on buffer provided
     * @param buffer the buffer in
     * @param result the result
     * @return > 0 for amount read, 0 for retry, -1 for close
     * @exception EEvsIOException the link has been broken
     */
    public int read(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // read delegates to the ReadContext state machine. It returns the byte count, 0 to retry
        // later, or -1 at end of stream.
        return m_readContext.processReadState(buffer, result);
    }


    /**
     * Advise buffer of data is needed, function is non blocking and
     * can defer any socket work to the operations of written data.
     * Note if buffers are flagged to be freed once written, you should
     * not change the position of the sent buffer. If you need to equalize
     * (flip) the buffer make sure to do it on a duplicated instance of
     * the buffer. Freed buffers are not released to the pool until you
     * return from your write call.
     * @param buffer the buffer to send
     * @param listener the listener to orchestrate any buffers we return for reuse
     * @exception EEvsIOException the link has been broken
     */
    public final void addWrite(ByteBuffer buffer, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        // A null buffer fails here, before anything is queued. A non-null buffer is queued and
        // later sliced into MAX_REQUEST_SIZE chunks by the write context.
        if (buffer == null)
        {
            throw new NullPointerException(DEBUG_WARN ? "null write buffer" : "");
        }
        m_writeContext.addWriteData(buffer, listener);
    }

    /**
     * Hands the data queued by addWrite to pending get data requests.
     * @param result the result
     * @return true if all data is send
     * @exception EEvsIOException the link has been broken
     */
    public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // write returns true once nothing is left to send and no buffer release is pending for the
        // caller.
        return m_writeContext.processWriteState(result);
    }

    public long getKeepAlive()
    {
        // The passive link needs no keep-alive timer. An active link asks to be polled at the
        // shorter of the keep-alive interval and the read timeout, for example min(15000, 20000) =
        // 15000.
        if (m_linkType == 0)
        {
            return 0;
        }
        else
        {
            return Math.min(KEEPALIVE_INTERVAL, READ_TIMEOUT);
        }
    }

    /**
     * Closes the link.
     * @param result the result in
     * @return always true
     * @exception EEvsIOException close aborted
     */
    public boolean close(EvsNetworkLinkResult result, boolean immediate) throws EEvsIOException
    {
        // Both arguments are ignored: every close is done at once and always reports success.
        return close();
    }

    private final boolean close()
    {
        if (DEBUG || DEBUG_LIFECYCLE)
        {
            debug("Closing link on " + Thread.currentThread());
            Thread.dumpStack();
        }
        // The passive link closes its accept queue and its HTTP server. An active link first
        // removes itself from the parent's map, so new requests with its id get 400, and then
        // closes both contexts, which aborts any request in progress.
        if (m_linkType == 0)
        {
            m_acceptQueue.close();
            m_httpServer.close();
        }
        else
        {
            m_passiveLink.m_connections.remove(new Integer(m_id));
            m_readContext.close();
            m_writeContext.close();
        }
        return true;
    }

    /**
     * No socket channel backs the link; readiness is signalled through the request queues' wakeup
     * pipes instead.
     */
    public SelectableChannel getChannel()
    {
        // NetIO connects directly to http
        return null;
    }

    public final SelectableChannel getServerChannel()
    {
        // Returns the accept queue's wakeup channel, which is null when the link is blocking.
        return m_acceptQueue.getChannel();
    }

    /**
     * Our approach for the http link may take you by surprise. On the
     * broker site each link is implemented as a single queue which
     * can act as either a PutEvent or GetEvent queue. But this is not
     * true on the client/server side because the originating client is
     * always the originator of the HTTP connection. So to unify
     * the client and server links on the client side we treat
     * them the same way; as two queues each of which process
     * a single type. The write queue is used for
     * server push data from client to server. And the read queue
     * is used to get "writes" from the server.
     */
    private final class ReadContext
    {
        /**
         * The states run NEW_READ, DRAIN_EXCESS_BUFFER, REQUEST_WAIT, REQUEST_READ, then either
         * REQUEST_DONE or FILL_EXCESS_BUFFER followed by REQUEST_DONE. A sequence gap goes through
         * OUT_OF_SEQUENCE_WRITE, and close() forces CLOSED. The state persists across read calls,
         * so a non-blocking read that returns 0 resumes exactly where it stopped.
         */
        private static final int STATE_NEW_READ = 0;
        private static final int STATE_DRAIN_EXCESS_BUFFER = 1;
        private static final int STATE_REQUEST_WAIT = 2;
        private static final int STATE_REQUEST_READ = 3;
        private static final int STATE_FILL_EXCESS_BUFFER = 4;
        private static final int STATE_REQUEST_DONE = 5;
        private static final int STATE_OUT_OF_SEQUENCE_WRITE = 6;
        private static final int STATE_CLOSED = 7;
        private int m_state = STATE_NEW_READ;
        /**
         * Counts the bytes placed in the caller's buffer during the current read call. It is reset
         * in NEW_READ and reduced again when a request's data is rolled back.
         */
        private int m_bytesRead = 0;
        /**
         * The caller's buffer position when the current request started. It is the point to roll
         * back to when the request fails or turns out to be oversize.
         */
        private int m_readBufferRewindPos;
        /**
         * The sequence number expected on the next client write request. It starts at 0 and is
         * incremented only when a request has been fully read.
         */
        private int m_readSeqNo = 0;
        private boolean m_continuedRead = false;
        private final RequestQueue m_writeRequestQueue;
        private IHTTPServerRequest m_request = null;
        private IHTTPServerResponse m_response = null;
        private EvsNetworkLinkResult m_lastResult;
        /**
         * Holds the rest of a request body that did not fit into the caller's buffer. It is
         * drained at the start of later reads, before any new request is taken, so the byte order
         * is kept.
         */
        private ByteBuffer m_excessBuffer;
        private int m_excessBytesAlreadyRead;
        /**
         * The time of the first empty poll in non-blocking mode, or 0 while data keeps arriving.
         * It is used to detect the idle timeout without blocking.
         */
        private long m_idleSince = 0;
        private final boolean m_isBlocking;
        /**
         * In blocking mode processReadState works on this private result instead of the caller's,
         * so the caller's result object is not changed.
         */
        private final EvsNetworkLinkResult m_blockingResult;

        ReadContext() throws IOException
        {
            m_isBlocking = m_config.getBlockingIO();
            if (m_isBlocking)
            {
                m_blockingResult = new EvsNetworkLinkResult();
            }
            else
            {
                m_blockingResult = null;
            }

            // The write request queue tracks acknowledgements, so acknowledgement headers on
            // incoming write requests release the acknowledged get-data responses.
            m_writeRequestQueue = new RequestQueue(true);
        }

        /**
         * A request in the form of a write request will show up
         * on the passive link and be passed down to this method
         * to be deposited in the queue.
         */
        final void addWriteDataRequest(IHTTPServerRequest request) throws IOException
        {
            if (DEBUG_UNEXPECTED)
                request.getResponse().addHeader("ConnectionId", m_idString);
            // addRequest first processes the request's acknowledgement header, and throws if the
            // queue is already closed.
            m_writeRequestQueue.addRequest(request);
        }

        final void closeRequestQueue()
        {
            // The queue is closed before the wakeup, so a reader that is woken sees the closed
            // queue. The current request is copied to a local because the reading thread may clear
            // the field at the same time.
            m_writeRequestQueue.close();
            IHTTPServerRequest request = m_request;
            if (request != null)
            {
                request.wakeupReadWait();
            }
        }

        final void close()
        {
            // Unlike closeRequestQueue, this also forces STATE_CLOSED and aborts any request being
            // read with a fresh 400 response that carries the connection-closed header.
            closeRequestQueue();
            m_state = STATE_CLOSED;
            IHTTPServerRequest request = m_request;
            if (request != null)
            {
                IHTTPServerResponse abort = request.buildNewResponse();;
                abort.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                abort.setReasonPhrase("Bad Request -- closed");
                abort.setHeader("SonicConnection", "closed");
                abort.setHandled();
                request.abortRequest(abort);
            }
        }

        private final int processReadState(ByteBuffer buffer, EvsNetworkLinkResult result)
        {
            // A retry hint of IDLE_TIMEOUT is set by default. The idle-wait branch below may
            // shorten it.
            result = (m_isBlocking ? m_blockingResult : result);
            result.maxMsBeforeRetry = IDLE_TIMEOUT;
            for(;;)
            {
                if (DEBUG)
                {
                    m_lastResult = result;
                }
                switch(m_state)
                {
                    case STATE_NEW_READ:
                        // The caller must pass a buffer with free space. An empty buffer would
                        // make the state machine unable to tell a full buffer from a stalled
                        // request.
                        if (!buffer.hasRemaining())
                        {
                            throw new IllegalStateException("Buffer Underflow");
                        }
                        if (DEBUG) debug("STATE_NEW_READ: with: " + buffer.remaining());
                        m_bytesRead = 0;
                        m_continuedRead = false;
                        m_state = STATE_DRAIN_EXCESS_BUFFER;
                        // fall through
                    case STATE_DRAIN_EXCESS_BUFFER:
                        // Leftover bytes from an earlier oversize body are returned before any new
                        // request is taken, and the call ends right after the copy.
                        if (m_excessBuffer != null)
                        {
                            if (m_excessBuffer.remaining() > buffer.remaining())
                            {
                                // limit the excess buffer so it drains
                                // without a copy
                                int limit = m_excessBuffer.limit();
                                // Example: with 1000 bytes left in the excess buffer and 300 free
                                // in the caller's buffer, the limit is lowered to position+300,
                                // 300 bytes are copied, the old limit is restored, and 700 bytes
                                // remain for the next call.
                                m_excessBuffer.limit(m_excessBuffer.position() + buffer.remaining());
                                m_bytesRead = buffer.remaining(); 
                                if (DEBUG_PERFORMANCE) debug("Draining " + m_bytesRead + " from excess buffer");
                                buffer.put(m_excessBuffer);
                                m_excessBuffer.limit(limit);
                            }
                            else
                            {
                                // Everything left fits, so it is copied and the excess buffer is
                                // dropped. The next read goes on to new requests.
                                m_bytesRead = m_excessBuffer.remaining(); 
                                if (DEBUG_PERFORMANCE) debug("Completely Draining excess buffer: " + m_bytesRead);
                                buffer.put(m_excessBuffer);
                                m_excessBuffer = null;
                            }
                            m_state = STATE_NEW_READ;
                            return m_bytesRead;
                        }
                        m_state = STATE_REQUEST_WAIT;
                    case STATE_REQUEST_WAIT:
                        if (DEBUG) debug("STATE_REQUEST_WAIT: with: " + buffer.remaining());
                        // The field is cleared before dequeuing, so close() never aborts a request
                        // that has already been answered.
                        m_request = null;
                        try
                        {
                            if (!m_isBlocking)
                            {
                                // A non-blocking link polls without waiting. A blocking link waits
                                // up to IDLE_TIMEOUT, and getting no request in that time ends the
                                // stream with -1.
                                m_request = m_writeRequestQueue.removeRequest(0);
                            }
                            else
                            {
                                m_request = m_writeRequestQueue.removeRequest(IDLE_TIMEOUT);
                                if (m_request == null)
                                {
                                    debugIdleTimeout();
                                    return -1;
                                }
                            }
                        }
                        catch(IOException ioe)
                        {
                            if (DEBUG || DEBUG_LIFECYCLE)
                            {
                                debug("Unable to get next request, request queue closed", ioe);
                            }
                            // A closed queue means the client or the link closed the tunnel. The
                            // caller gets end of stream and no longer waits on any channel.
                            result.blockingOps = 0;
                            m_state = STATE_NEW_READ;
                            if (m_continuedRead)
                            {
                                return m_bytesRead;
                            }
                            return -1;
                        }
                        if (m_request == null)
                        {
                            if (m_continuedRead)
                            {
                                if (DEBUG) debug("In STATE_REQUEST_WAIT with " + m_bytesRead +
                                    " already read and no new request available so returning what we've got");
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }
                            // The first empty poll starts the idle clock, and later empty polls
                            // measure against it. Example: with IDLE_TIMEOUT 60000 and an empty
                            // poll 45000 ms after the first, the retry hint becomes 15000; at
                            // 60000 or more the read returns -1.
                            if (m_idleSince == 0)
                            {
                                m_idleSince = System.currentTimeMillis(); 
                            }
                            else
                            {
                                long idle = System.currentTimeMillis() - m_idleSince;
                                if (idle >= IDLE_TIMEOUT)
                                {
                                    debugIdleTimeout();
                                    result.channel = m_writeRequestQueue.getChannel();
                                    result.blockingOps |= 0;
                                    return -1;
                                }
                                result.maxMsBeforeRetry = IDLE_TIMEOUT - idle;
                            }
                                
                            if (DEBUG) debug("STATE_REQUEST_WAIT: no write request currently available");
                            // Returning 0 with read interest bit 1 on the queue's wakeup channel
                            // tells the caller to select until addRequest signals a new request.
                            result.channel = m_writeRequestQueue.getChannel();
                            result.blockingOps |= 1;
                            return 0;
                        }
                        else
                        {
                            if (DEBUG1) debug("Got write request: " + m_request);
                            // Data arrived, so the idle clock is reset and blocking interest is
                            // cleared.
                            m_idleSince = 0;
                            result.blockingOps = 0;
                            m_response = m_request.getHTTPServerResponse();
                            /**
                             * Keep alive requests pass through the pipeline
                             * so we don't get messages out of order.
                             */
                            if (m_request.getAttachment() == KEEPALIVE_IDENTIFIER)
                            {
                                if (DEBUG) debug("KEEP ALIVE Request received");
                                // The keep-alive is answered with 200, and the loop moves on to
                                // the next queued request without touching the caller's buffer.
                                m_request.setHandled();
                                configResponseStatusOK();
                                continue;
                            }
                            // A lower number is a resent request whose data was already delivered.
                            // It is answered with 200 and its own number, without reading the
                            // body. A higher number means a request was skipped; it gets 400 with
                            // the expected number. Example: when 5 is expected, request 3 gets 200
                            // with number 3, and request 7 gets 400 with number 5.
                            int seqNo = m_request.getHeaderAsInt("SequenceNumber");
                            if (seqNo != m_readSeqNo)
                            {
                                if (seqNo < m_readSeqNo)
                                {
                                    if (DEBUG_UNEXPECTED) debug(
                                        "Duplicate message detected got: " + seqNo +
                                        " expected: " + m_readSeqNo +
                                        " Skipping request");
                                    m_request.setHandled();

                                    m_response.setHeader("SequenceNumber",
                                        "" + seqNo);

                                    configResponseStatusOK();
                                    continue;
                                }
                                else
                                {
                                    if (DEBUG || DEBUG_UNEXPECTED) debug(
                                        "Out of sequence message detected got: " + seqNo +
                                        " expected: " + m_readSeqNo);
                                    m_state = STATE_OUT_OF_SEQUENCE_WRITE;
                                    continue;
                                }
                            }
                            else
                            {
                                if (DEBUG) debug("GOT NEW WRITE REQUEST: " + m_request);
                                // The buffer position is saved before the body is read, so a
                                // failed or oversize request can be rolled back completely.
                                m_readBufferRewindPos = buffer.position();
                                m_state = STATE_REQUEST_READ;
                                // fall through we'll try the read again
                            }
                        }
                    case STATE_REQUEST_READ:
                        if (!m_request.isFinished())
                        {
                            int pos = buffer.position();
                            try
                            {
                                // readBody may copy only part of the body. Only the bytes it
                                // actually added to the buffer are counted.
                                m_request.readBody(buffer, result);
                                m_bytesRead += buffer.position() - pos;
                            }
                            catch(EEvsIOException ex)
                            {
                                if (DEBUG || DEBUG_UNEXPECTED) debug(
                                    "Got an I/O error reading write request: " +
                                        ex.getMessage(), ex);
                                m_request.setHandled();
                                m_response.setStatusCode((short)HttpURLConnection.HTTP_NO_CONTENT);
                                m_response.setReasonPhrase("No Content - read error");
                                m_response.setHandled();
                                // discard what was read from this request
                                m_bytesRead -= pos - m_readBufferRewindPos;
                                buffer.position(m_readBufferRewindPos);
                                m_state = STATE_REQUEST_WAIT;
                                continue;
                            }
                        }
                        // The whole body has been read, and it fit into the caller's buffer.
                        if (m_request.isFinished())
                        {
                            m_state = STATE_REQUEST_DONE;
                            continue;
                        }
                        else if (buffer.hasRemaining())
                        {
                            // The body is incomplete but the buffer still has room. A blocking
                            // link waits until the socket is readable and loops. A non-blocking
                            // link returns 0 and stays in STATE_REQUEST_READ, so the next call
                            // resumes this request.
                            if (DEBUG)
                                debug("Unable to finish reading request " + m_request.getRemainingBody() +
                                    " left in request. Read So far" + m_bytesRead + " " + result);
                            if (m_isBlocking)
                            {
                                try
                                {
                                    try
                                    {
                                        m_request.waitForReadReady(result);
                                        result.blockingOps = 0;
                                        continue;
                                    }
                                    catch(InterruptedException ie)
                                    {
                                        IOException ioe = new IOException("Interrupted waiting for read data");
                                        ioe.initCause(ie);
                                        throw ioe;
                                    }
                                }
                                catch(IOException ioe)
                                {
                                    // Failing to wait for socket data ends the tunnel: the client
                                    // gets 404 with the connection-closed header, and the caller
                                    // gets -1.
                                    if (DEBUG_UNEXPECTED) debug("Error in internal select ... signaling close", ioe);
                                    m_request.setHandled();
                                    m_response.setStatusCode((short)HttpURLConnection.HTTP_NOT_FOUND);
                                    m_response.setReasonPhrase("404 - read select failure");
                                    m_response.setHeader("SonicConnection", "closed");
                                    m_response.setHandled();
                                    return -1;
                                }
                            }
                            return 0;
                        }
                        else
                        {
                            // we've read all we can, we did not get all
                            // the data on this request, lets absorb the won't
                            // fit into our excess buffer here and return
                            m_excessBytesAlreadyRead = buffer.position() - m_readBufferRewindPos;
                            // The excess buffer holds the rest of the body, capped at
                            // MAX_REQUEST_SIZE in total. Example: a content length of 10000 with
                            // MAX_REQUEST_SIZE 65536 and 4096 bytes already read allocates 5904
                            // bytes. An unknown (negative) length allocates MAX_REQUEST_SIZE minus
                            // the bytes already read.
                            if (m_request.getContentLength() >= 0)
                            {
                                m_excessBuffer = ByteBuffer.allocate(Math.max(0,
                                    Math.min(m_request.getContentLength(), MAX_REQUEST_SIZE) -
                                    m_excessBytesAlreadyRead));
                            }
                            else
                            {
                                m_excessBuffer = ByteBuffer.allocate(Math.max(0, MAX_REQUEST_SIZE - m_excessBytesAlreadyRead));
                            }
                            if (DEBUG || DEBUG_PERFORMANCE) debug("Didn't finish processing client write request: " +
                                m_bytesRead + " remaining: " + m_request.getRemainingBody() + " " + result);
                            m_state = STATE_FILL_EXCESS_BUFFER;
                            // fall through
                        }
                    case STATE_FILL_EXCESS_BUFFER:
                        if (!m_request.isFinished())
                        {
                            try
                            {
                                // The rest of the body is read into the excess buffer, not the
                                // caller's buffer. The caller's buffer is full at this point.
                                m_request.readBody(m_excessBuffer, result);
                            }
                            catch(EEvsIOException ex)
                            {
                                if (DEBUG || DEBUG_UNEXPECTED)
                                {
                                    debug("Got an I/O error reading write request into EXCESS buffer: " +
                                        ex.getMessage(), ex);
                                }
                                m_request.setHandled();
                                configResponseStatusNoContent();
                                // discard what was read from this request
                                m_excessBuffer = null;
                                // The data already placed in the caller's buffer and the excess
                                // buffer are both dropped, so a failed request contributes no
                                // bytes, and the client gets 204.
                                m_bytesRead -= buffer.position() - m_readBufferRewindPos;
                                buffer.position(m_readBufferRewindPos);
                                m_state = STATE_REQUEST_WAIT;
                                continue;
                            }
                        }
                        if (m_request.isFinished())
                        {
                            // The excess buffer is flipped for draining. STATE_REQUEST_DONE then
                            // returns the bytes already in the caller's buffer, and the next read
                            // drains the excess buffer first.
                            m_excessBuffer.flip();
                            m_state = STATE_REQUEST_DONE;
                            continue;
                        }
                        else if (m_excessBuffer.hasRemaining())
                        {
                            // The excess buffer still has room but the body is not complete. This
                            // waits or retries in the same way as the caller-buffer case above.
                            if (DEBUG)
                                debug("Unable to finish reading request into EXCESS buffer " + m_request.getRemainingBody() +
                                    " left in response. Read So far" + m_bytesRead + " " + result);
                            if (m_isBlocking)
                            {
                                try
                                {
                                    try
                                    {
                                        m_request.waitForReadReady(result);
                                        result.blockingOps = 0;
                                        continue;
                                    }
                                    catch(InterruptedException ie)
                                    {
                                        IOException ioe = new IOException("Interrupted waiting for read data");
                                        ioe.initCause(ie);
                                        throw ioe;
                                    }
                                }
                                catch(IOException ioe)
                                {
                                    if (DEBUG_UNEXPECTED) debug("Error in internal select ... signaling close", ioe);
                                    m_request.setHandled();
                                    m_response.setStatusCode((short)HttpURLConnection.HTTP_NOT_FOUND);
                                    m_response.setReasonPhrase("404 - read select failure");
                                    m_response.setHeader("SonicConnection", "closed");
                                    m_response.setHandled();
                                    return -1;
                                }
                            }
                            return 0;
                        }
                        else
                        {
                            /**
                             * The request is larger than the maximum request
                             * size: discard what was read and answer with 204.
                             */
                            if (DEBUG_UNEXPECTED)
                                debug("Maximum request size exceeded sending back 204: " +
                                    m_excessBuffer.capacity() + m_bytesRead + " bytes read, request: " +
                                    m_request);
                            // The excess buffer is full but the body is not finished, so the
                            // request is larger than the cap. All its data is dropped and the
                            // client gets 204 with the still-expected sequence number. Because
                            // m_readSeqNo is not advanced, a resend with the same number is
                            // accepted.
                            m_bytesRead -= buffer.position() - m_readBufferRewindPos;
                            buffer.position(m_readBufferRewindPos);
                            m_excessBuffer = null;
                            m_request.setHandled();
                            m_response.setHeader("SequenceNumber",
                                "" + m_readSeqNo);
                            configResponseStatusNoContent();
                            m_state = STATE_REQUEST_WAIT;
                            continue;
                        }
                    case STATE_REQUEST_DONE:
                        // The response carries the number just accepted, and then the expected
                        // number advances. Example: m_readSeqNo 4 answers with number 4, and the
                        // next expected request is 5.
                        m_request.setHandled();
                        m_response.setHeader("SequenceNumber", "" + m_readSeqNo);
                        m_response.setStatusCode((short)HttpURLConnection.HTTP_OK);
                        m_response.setReasonPhrase("OK");
                        m_readSeqNo++;
                        m_response.setHandled();
                        m_state = STATE_NEW_READ;
                        return m_bytesRead;
                    case STATE_OUT_OF_SEQUENCE_WRITE:
                        // The client is told which number was expected, and the loop waits for the
                        // missing request.
                        m_request.setHandled();
                        m_response.setHeader("SequenceNumber",
                                "" + m_readSeqNo);
                        m_response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                        m_response.setReasonPhrase("Bad Request -- out of sequence");
                        m_response.setHandled();
                        m_state = STATE_REQUEST_WAIT;
                        continue;
                    case STATE_CLOSED:
                        // Any request or response left open is marked handled. Bytes counted
                        // before the close are returned once, and later calls return -1.
                        if (m_request != null && !m_request.isHandled())
                        {
                            m_request.setHandled();
                            m_request = null;
                        }
                        if (m_response != null && !m_response.isHandled())
                        {
                            m_response.setHandled();
                            m_request = null;
                        }
                        if (m_bytesRead > 0)
                        {
                            int ret = m_bytesRead;
                            m_bytesRead = 0;
                            return ret;
                        }
                        return -1;
                    default:
                        throw new IllegalStateException(prAccessor.getString("Illegal state in http server link request read"));
                }
            }
        }

        private void debugIdleTimeout()
        {
            if (DEBUG || DEBUG_LIFECYCLE || DEBUG_UNEXPECTED)
            {
                debug("Idle timeout reached closing after no data read in " + IDLE_TIMEOUT +
                    "ms");
            }
        }

        private void configResponseStatusNoContent()
        {
            // Both helpers complete m_response directly: the one above with 204 and no body, this
            // one with 200. Callers must have set m_response from the current request first.
            m_response.setStatusCode((short)HttpURLConnection.HTTP_NO_CONTENT);
            m_response.setReasonPhrase("No Content");
            m_response.setHandled();
        }

        private void configResponseStatusOK()
        {
            m_response.setStatusCode((short)HttpURLConnection.HTTP_OK);
            m_response.setReasonPhrase("OK");
            m_response.setHandled();
        }

        public final String toString()
        {
            return "Read Context[" +
                "state " + m_state +
                " req: " + debugHTTPMsg(m_request) +
                " bytesRead: " + m_bytesRead +
                " pos: " + m_readBufferRewindPos + 
                " request queue: " + m_writeRequestQueue + "]";
        }
    }

    /**
     * Our approach for the http link may take you by surprise. On the
     * broker site each link is implemented as a single queue which
     * can act as either a PutEvent or GetEvent queue. But this is not
     * true on the client/server side because the originating client is
     * always the originator of the HTTP connection. So to unify
     * the client and server links on the client side we treat
     * them the same way; as two queues each of which process
     * a single type. The write queue is used for
     * server push data from client to server. And the read queue
     * is used to get "writes" from the server.
     */
    private final class WriteContext
    {
        /**
         * STATE_REQUEST_WAIT takes the next get-data request, STATE_HANDLE_REQUEST fills it with
         * data or times it out, and STATE_CLOSED is forced by close().
         */
        private static final int STATE_REQUEST_WAIT = 1;
        private static final int STATE_HANDLE_REQUEST = 2;
        private static final int STATE_CLOSED = 3;
        private int m_state = STATE_REQUEST_WAIT;
        private final RequestQueue m_requestQueue;
        private final WriteHolderQueue m_dataQueue;
        private IHTTPServerRequest m_request = null;
        private IHTTPServerResponse m_response = null;
        /**
         * The number of the last get-data response sent. A request is expected to carry exactly
         * this value, and the response to it carries the value plus one. For example, request 1
         * gets response 2, and the next request must carry 2.
         */
        private int m_seqNo = 1;
        private EvsNetworkLinkResult m_lastResult = null;
        private IHTTPRequest m_lastRequest = null;
        /**
         * Counts the data responses whose buffers have not yet been released by an
         * acknowledgement. Each response adds one, and processFreedData subtracts one for each
         * holder marked reqEnd.
         */
        private int m_dataResponsesOutstanding = 0;
        private final boolean m_isBlocking;
        /**
         * Incremented by each WriteHolder constructor to give every holder an id.
         */
        private int m_writeCount;
        /**
         * m_pipelineTested records that the pipeline question has been decided. m_pipelineTest is
         * true while a test is running, m_pipelineTestStart is the time it began, and
         * m_pipelineCapable holds the result.
         */
        private boolean m_pipelineTested = false;
        private boolean m_pipelineTest = false;
        private long m_pipelineTestStart = -1;
        private boolean m_pipelineCapable = false;


        private WriteContext() throws IOException
        {
            m_isBlocking = m_config.getBlockingIO();
            m_requestQueue = new RequestQueue(true);
            m_dataQueue = new WriteHolderQueue();
            if (!PIPELINE_ENABLED)
            {
                // When pipelining was not negotiated, the test counts as done and failed, so the
                // detection logic in processWriteState never starts.
                m_pipelineTested = true;
                m_pipelineCapable = false;
                if (DEBUG_PERFORMANCE)
                {
                    debug("HTTP Pipelining disabled by connect protocol negotiation");
                }
            }
        }

        final void closeRequestQueue()
        {
            m_requestQueue.close();
        }

        final void close()
        {
            // The queue is closed first so no new get-data request can be queued. Then the request
            // being filled, if any, is aborted with a 400 response that carries the
            // connection-closed header.
            m_requestQueue.close();
            m_state = STATE_CLOSED;
            IHTTPServerRequest request = m_request;
            if (request != null)
            {
                IHTTPServerResponse abort = request.buildNewResponse();;
                abort.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                abort.setReasonPhrase("Bad Request -- closed");
                abort.setHeader("SonicConnection", "closed");
                abort.setHandled();
                request.abortRequest(abort);
            }
        }

        /**
         * Add an event to the implied get data queue for this write context.
         * This request will be satisified when data is available for it
         * to be in an event.
         */
        final void addGetDataRequest(IHTTPServerRequest request) throws IOException
        {
            // Queued through the acknowledgement-tracking queue. A resent request whose response
            // is still unacknowledged is answered at once by processRequestRetry and is not
            // queued.
            if (DEBUG_UNEXPECTED)
                request.getResponse().addHeader("ConnectionId", m_idString);
            m_requestQueue.addRequest(request);
        }

        /**
         * Queue data to be sent on get data requests.
         */
        final void addWriteData(ByteBuffer data, IEvsAsyncWriteListener listener)
        {
            // slice the buffer into MAX_REQUEST_SIZE chunks, only the
            // last chunk carries the buffer to free
            if (data.remaining() > MAX_REQUEST_SIZE)
            {
                // The duplicate is sliced from index 0, so each segment's indices match data's;
                // setting the first segment's position to data.position() leaves exactly
                // MAX_REQUEST_SIZE bytes. Example: with MAX_REQUEST_SIZE 1000, position 0 and
                // limit 2500, the chunks are [0,1000), [1000,2000) and [2000,2500), and only the
                // last chunk carries data as the buffer to free.
                ByteBuffer dup = data.duplicate();
                dup.position(0);
                dup.limit(data.position() + MAX_REQUEST_SIZE);
                int limit = data.limit();
                ByteBuffer segment = dup.slice();
                segment.position(data.position());
                m_dataQueue.add(new WriteHolder(segment,
                                        listener,
                                        null));
                dup.position(dup.limit());
                dup.limit(limit);
                while(dup.remaining() > MAX_REQUEST_SIZE)
                {
                    dup.limit(dup.position() + MAX_REQUEST_SIZE);
                    m_dataQueue.add(new WriteHolder(dup.slice(),
                                            listener,
                                            null));
                    dup.position(dup.limit());
                    dup.limit(limit);
                }
                m_dataQueue.add(new WriteHolder(dup.slice(),
                                        listener,
                                        data));
            }
            else
            {
                // A buffer within the cap is queued whole and is its own buffer to free, so its
                // listener is told as soon as that one response is acknowledged.
                m_dataQueue.add(new WriteHolder(data, listener, data));
            }
        }
        
        final boolean processWriteState(EvsNetworkLinkResult result) throws EEvsIOException
        {
            // The retry hint defaults to the keep-alive interval. The long-poll branch below
            // shortens it to the time left for the pending request.
            result.maxMsBeforeRetry = KEEPALIVE_INTERVAL;
            for (;;)
            {
                if (DEBUG)
                {
                    m_lastResult = result;
                }
                switch(m_state)
                {
                    case STATE_REQUEST_WAIT:
                        m_request = null;
                        m_response = null;
                        try
                        {
                            // With nothing left to send, -1 polls without waiting. Otherwise 0 is
                            // passed: that returns at once on a non-blocking queue but waits with
                            // no time limit on a blocking one.
                            m_request = m_requestQueue.removeRequest(writeComplete(result.freeBuf) ? -1 : 0);
                        }
                        catch(IOException ioe)
                        {
                            if (DEBUG || DEBUG_LIFECYCLE) 
                            {
                                debug("Unable to get next read request assuming link is closing");
                                ioe.printStackTrace();
                            }
                            // A closed request queue means the tunnel is gone, so writing fails
                            // with an EEvsIOException.
                            throw new EEvsIOException(
                                prAccessor.getString("HTTP Connection closed, no more requests"), ioe);
                        }
                        if (m_request == null)
                        {
                            if (DEBUG)
                            {
                                debug("No read request currently available for write operation, blocking on RequestQueue");
                            }
                            // With no data queued, everything has been handed out, and the call
                            // reports completion.
                            if (m_dataQueue.isEmpty())
                            {
                                result.blockingOps = 0;
                                return true;
                            }
                            if (m_isBlocking)
                            {
                                // A blocking queue returns null here only when the queue did not
                                // wait, and data is still queued, so the write cannot continue.
                                throw new EEvsIOException(
                                    prAccessor.getString("HTTP Connection closed, no more requests"));
                            }
                            // A non-blocking caller is told to select on the request queue's
                            // wakeup channel until the client sends the next get-data request.
                            result.blockingOps = 1;
                            result.channel = m_requestQueue.getChannel();
                            return false;
                        }
                        else
                        {
                            result.blockingOps = 0;
                            if (DEBUG1)
                            {
                                m_lastRequest = m_request;
                                debug("Got new client get data request for write op: " + m_request);
                            }
                            m_response = m_request.getHTTPServerResponse();
                            // A lower number is a resent request: its retained response is resent
                            // if still unacknowledged, and otherwise it gets 404. A higher number
                            // gets 400. Example: with m_seqNo 5, request 4 looks up retained
                            // response 5, and request 6 is rejected.
                            int seqNo = m_request.getHeaderAsInt("SequenceNumber");
                            if (seqNo < m_seqNo)
                            {
                                if (m_requestQueue.processRequestRetry(seqNo, m_response))
                                {
                                    continue;
                                }
                                // oops we tossed this data already
                                else
                                {
                                    if (DEBUG || DEBUG_UNEXPECTED || DEBUG_PERFORMANCE)
                                        debug("DUPLICATE request and no longer have the data, sending 404! " + m_request);
                                    m_response.setStatusCode((short)HttpURLConnection.HTTP_NOT_FOUND);
                                    m_response.setReasonPhrase("Not Found -- data discarded");
                                    m_response.setHandled();
                                    continue; 
                                }                                
                            }
                            else if (seqNo > m_seqNo)
                            {
                                // they skipped a req number return a 400
                                if (DEBUG || DEBUG_UNEXPECTED || DEBUG_PERFORMANCE) debug("Skipped request, expected: " + m_seqNo +
                                    " sending 400 for: " + m_request);
                                m_response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                                m_response.setReasonPhrase("Bad Request -- out of sequence");
                                m_response.setHandled();
                                continue;
                            }
                            // The request carries the expected number, so it is filled with data
                            // or held open below.
                            m_state = STATE_HANDLE_REQUEST;
                            // fall through lets try to fill up this request
                        }
                    case STATE_HANDLE_REQUEST:
                        // A running test is decided on the next request. Until
                        // HTTP_PIPELINE_DETECT_TIMEOUT after the start, this waits for every
                        // outstanding data response to be acknowledged. When the time is used up,
                        // one last poll with -1 is made without waiting. If all responses were
                        // acknowledged, the pipeline passes and the response says true; otherwise
                        // it says false.
                        if (m_pipelineTest)
                        {
                            if (!m_pipelineTested)
                            {
                                long remaining = HTTP_PIPELINE_DETECT_TIMEOUT - (System.currentTimeMillis() - m_pipelineTestStart);
                                if (DEBUG) debug("Beginning pipeline test with " + m_dataResponsesOutstanding + 
                                    " outstanding and " + remaining + "ms left");
                                while(m_dataResponsesOutstanding > 0)
                                {
                                    if (remaining <= 0)
                                    {
                                        remaining = -1;
                                    }
                                    processFreedData(remaining);
                                    if (remaining < 0)
                                    {
                                        break;
                                    }
                                    remaining = HTTP_PIPELINE_DETECT_TIMEOUT - (System.currentTimeMillis() - m_pipelineTestStart);
                                }
                                if (m_dataResponsesOutstanding == 0)
                                {
                                    if (DEBUG_PERFORMANCE)
                                        debug("PASSED pipeline test after: " +  (System.currentTimeMillis() - m_pipelineTestStart) +
                                            "ms");
                                    m_response.setHeader("SonicPipelineTest", "true");
                                    m_pipelineCapable = true;
                                    m_pipelineTest = false;
                                }
                                else
                                {
                                    debug("WARNING: Unable to verify http pipeline capability after " +
                                        (System.currentTimeMillis() - m_pipelineTestStart) +
                                        "ms");
                                    m_response.setHeader("SonicPipelineTest", "false");
                                    m_pipelineCapable = false;
                                }
                                m_pipelineTested = true;
                            }
                            // The test stays active only while the client keeps sending the
                            // pipeline-test header.
                            String pipeline = m_request.getHeaderValue("SonicPipelineTest");
                            if (pipeline == null)
                            {
                                m_pipelineTest = false;
                            }
                        }
                        // With no data to send, a request younger than READ_TIMEOUT is held open,
                        // unless a test is running. Example: with READ_TIMEOUT 20000 and a request
                        // received 5000 ms ago, the call returns with a retry hint of 15000.
                        if (m_dataQueue.isEmpty())
                        {
                            long elapsed = System.currentTimeMillis() - m_request.getTimeReceived();
                            if (elapsed < READ_TIMEOUT && !m_pipelineTest)
                            {
                                if (m_dataResponsesOutstanding > 0 && result.freeBuf)
                                {
                                    // When the caller wants buffers released, this waits up to the
                                    // rest of READ_TIMEOUT for acknowledgements and reports
                                    // completion if any arrived. Otherwise it only polls once,
                                    // without waiting.
                                    if (processFreedData(READ_TIMEOUT - elapsed))
                                    {
                                        return writeComplete(false);
                                    }
                                    continue;
                                }
                                else if (m_dataResponsesOutstanding > 0)
                                {
                                    processFreedData(-1);
                                }
                                if (DEBUG)
                                {
                                    debug("No data available but haven't reached READ_TIMEOUT: " +
                                        elapsed + " of " + READ_TIMEOUT);
                                }
                                result.maxMsBeforeRetry = READ_TIMEOUT - elapsed;
                                return writeComplete(false);
                            }
                            // A request older than READ_TIMEOUT, or one that arrives during a
                            // test, gets 204 with the next number. The response is retained so a
                            // resend gets the same 204; it has no attachment, so its
                            // acknowledgement frees nothing.
                            if (DEBUG) debug("Sending 204 response after: " + elapsed + " for " + m_request);
                            m_response.setStatusCode((short)HttpURLConnection.HTTP_NO_CONTENT);
                            m_response.setReasonPhrase("No Content");
                            m_response.setHeader("SequenceNumber", "" + ++m_seqNo);
                            m_requestQueue.addUnackedResponse(m_seqNo, m_response);
                            m_response.setHandled(); // this should actually result in flush
                            m_state = STATE_REQUEST_WAIT;
                            continue;
                        }
                        else
                        {
                            // pipeline detection logic, need to know that the
                            // client<->proxy<->server connection can handle
                            // light weight http pipelining
                            if (!m_pipelineTested && !m_pipelineTest)
                            {
                                // Detection starts on the first data response when the client
                                // sends the test header. An HTTP/1.0 request fails the test at
                                // once and is marked decided, but m_pipelineTest is still set.
                                String pipeline = m_request.getHeaderValue("SonicPipelineTest");
                                if (pipeline != null)
                                {
                                    // fast fail http 1.0
                                    if (m_request.getHTTPMinorVersion() == 0)
                                    {
                                        m_response.setHeader("SonicPipelineTest", "false");
                                        debug("HTTP 1.0 proxy detected failed pipeline test");
                                        m_pipelineTested = true;
                                    }
                                    m_pipelineTest = true;
                                    m_pipelineTestStart = System.currentTimeMillis();
                                }
                            }
                            // Queued chunks are packed into one response while the next chunk is
                            // strictly smaller than the room left. Example: with MAX_REQUEST_SIZE
                            // 1000, a first chunk of 400 leaves 600; a 300 chunk is added, leaving
                            // 300; the next 300 chunk is not smaller, so it waits for the next
                            // request.
                            WriteHolder head = m_dataQueue.remove(); 
                            WriteHolder tail = head;
                            int count = 1;
                            int size = MAX_REQUEST_SIZE - head.data.remaining();
                            while (!m_dataQueue.isEmpty() && 
                                m_dataQueue.m_head.data.remaining() < size)
                            {
                                tail.next = m_dataQueue.remove();
                                tail = tail.next;
                                size -= tail.data.remaining();
                                count++;
                            }
                            // reqEnd marks the last holder of this response, so processFreedData
                            // subtracts one from the outstanding count per response, not per
                            // chunk.
                            tail.reqEnd = true;
                            if (count > 1)
                            {
                                ByteBuffer body[] = new ByteBuffer[count];
                                WriteHolder wh = head;
                                for(int i = 0; i < count; i++)
                                {
                                    body[i] = wh.data;
                                    wh = wh.next;
                                }
                                m_response.setBody(body);
                            }
                            else
                            {
                                // A single chunk is sent as a plain body instead of a one-element
                                // array.
                                m_response.setBody(head.data);
                            }

                            // The number is incremented before it is written, so this response
                            // carries the request's number plus one, which is the number the next
                            // request must carry.
                            m_response.setHeader("SequenceNumber", "" + ++m_seqNo);
                            m_response.setStatusCode((short)HttpURLConnection.HTTP_OK);
                            m_response.setReasonPhrase("OK");
                            // The holder chain is attached to the response. When the response is
                            // acknowledged, processAckForResp moves the chain to the
                            // acknowledged-data queue for processFreedData to release.
                            m_response.setAttachment(head);
                            m_dataResponsesOutstanding++;
                            // The response is retained until it is acknowledged, so a resent
                            // request can get the same body again through processRequestRetry.
                            m_requestQueue.addUnackedResponse(m_seqNo, m_response);
                            if (DEBUG) debug("Wrote get data response: " + m_response);
                            m_response.setHandled(); // this should actually result in flush
                            m_state = STATE_REQUEST_WAIT;
                            continue;
                        }
                            
                    case STATE_CLOSED:
                        // Any request or response left open is marked handled, and the write fails
                        // with the closed-connection error.
                        if (m_request != null && !m_request.isHandled())
                        {
                            m_request.setHandled();
                            m_request = null;
                        }
                        if (m_response != null && !m_response.isHandled())
                        {
                            m_response.setHandled();
                            m_request = null;
                        }
                        throw new EEvsIOException(
                            prAccessor.getString("HTTP Connection closed, no more requests"));
                    default:
                        throw new IllegalStateException(
                            prMessageFormat.format(prAccessor.getString("Unhandled state in HTTP server link write: {0}"),
                            new Object[] {"" + m_state}));
                }
            }
        }

        private final boolean writeComplete(boolean freeBuf)
        {
            // Writing counts as complete only when no data is queued, no pipeline test is running,
            // and either no data response is outstanding or the caller did not ask for buffers to
            // be released.
            return m_dataQueue.isEmpty() && !m_pipelineTest &&
                (m_dataResponsesOutstanding == 0 || !freeBuf); 
        }

        private final boolean processFreedData(long timeout) throws EEvsIOException
        {
            // a connection has finished receiving data so lets settle up
            try
            {
                // Takes the whole chain of acknowledged holders in one call, waiting up to the
                // timeout in blocking mode; a negative timeout never waits.
                WriteHolder freed = m_requestQueue.getFreedData(timeout);
                if (freed != null)
                {
                    while(freed != null)
                    {
                        if (freed.data != null)
                        {
                            // Each holder's listener is called with its free buffer, which is null
                            // for every slice except the last of a split buffer. A buffer is
                            // therefore reported only after all of its slices have been
                            // acknowledged.
                            freed.listener.onAsyncWriteComplete(freed.freeBuffer);
                        }
                        if (freed.reqEnd)
                        {
                            m_dataResponsesOutstanding--;
                        }
                        freed = freed.next;
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch(IOException ioe)
            {
                throw new EEvsIOException(
                    prAccessor.getString("HTTP Connection closed, no more requests"), ioe);
            }
        }

        public final String toString()
        {
            return "WriteContext [" +
                "Request: " + debugHTTPMsg(m_request) + ", " +
                "Last Request: " + debugHTTPMsg(m_lastRequest) + ", " +
                "State: " + m_state + ", " + 
                "last result: " + m_lastResult + ", " +
                "Request Queue: " + m_requestQueue + "]";
        }
    }

    /**
     * A chunk of queued write data, chained into a linked list.
     */
    final class WriteHolder
    {
        /**
         * next links holders both within the data queue and within the chain of chunks that make
         * up one response. reqEnd marks the last chunk of a response.
         */
        final ByteBuffer data;
        WriteHolder next;
        final IEvsAsyncWriteListener listener;
        final ByteBuffer freeBuffer;
        boolean reqEnd = false;
        final int m_id;

        WriteHolder(ByteBuffer data, IEvsAsyncWriteListener listener, ByteBuffer freeBuffer)
        {
            this.data = data;
            this.listener = listener;
            this.freeBuffer = freeBuffer;
            // The id is taken from the write context's counter, so holders are created only by
            // active links, which have a write context.
            m_id = m_writeContext.m_writeCount++;
        }
    }

    final class WriteHolderQueue
    {
        WriteHolder m_head;

        WriteHolder m_tail;

        /**
         * The added holder may already head a chain, as acknowledged responses do, so after
         * linking it the tail is walked to the chain's real end. Example: adding A→B to an empty
         * queue leaves head A and tail B.
         */
        final void add(WriteHolder holder)
        {
            if (m_head == null)
            {
                m_tail = holder;
                m_head = holder;
            }
            else {
                m_tail.next = holder;
                m_tail = holder;
            }
            while(m_tail.next != null)
            {
                m_tail = m_tail.next;
            }
        }

        /**
         * The removed head is detached by clearing next, so processWriteState can relink it into a
         * new response chain without dragging the rest of the queue along.
         */
        final WriteHolder remove()
        {
            if (m_head == null)
            {
                return null;
            }
            else
            {
                WriteHolder ret = m_head;
                if (m_head.next == null)
                {
                    m_tail = null;
                    m_head = null;
                    return ret;
                }
                else
                {
                    m_head = m_head.next;
                    ret.next = null;
                    return ret;
                }
            }
        }

        final boolean isEmpty()
        {
            return m_head == null;
        }
    }

    /**
     * Queue and siganl handler, can swap out direction aware
     * thread handles for specific data types. The request is
     * actually a request from evs goals design angle, but we want
     * view from the http server perspective, so we alias it a little.
     */
    final class RequestQueue
    {
        /**
         * Requests wait here in FIFO order until a context or accept removes them.
         */
        private LinkedList m_queue;

        /**
         * Open status
         */
        private boolean m_open = true;

        /**
         * Wakeup pipeline is the closest thing java has to pollset, we
         * use it to signal non blocking IO that we have data waiting in
         * request queue
         */
        private final WakeupPipe m_wakeupPipe;
        /**
         * A blocking queue signals with wait/notifyAll on this object. A non-blocking queue
         * signals through the wakeup pipe, whose channel the caller selects on.
         */
        private final boolean m_isBlocking;
        /**
         * The highest acknowledgement number seen. Only a larger number releases more responses.
         */
        private int m_ackSeqNo = -1;
        /**
         * Set while getFreedData waits, and checked by addRequest when deciding whether to notify
         * waiters.
         */
        private boolean m_notify = true;
        /**
         * The context queues track acknowledgements; the accept queue does not. Without tracking,
         * the two structures below stay null.
         */
        private final boolean m_trackAcks;
        /**
         * Sorted by sequence number, so acknowledgements release retained responses in the order
         * they were sent.
         */
        private final TreeMap m_unackedQueue;
        /**
         * Holds the holder chains of acknowledged responses until getFreedData hands them to
         * processFreedData.
         */
        private final WriteHolderQueue m_ackedData;

        RequestQueue(boolean trackAcks) throws IOException
        {
            m_isBlocking = m_config.getBlockingIO();
            m_trackAcks = trackAcks;
            if (m_trackAcks)
            {
                m_unackedQueue = new TreeMap();
                m_ackedData = new WriteHolderQueue();
            }
            else
            {
                m_unackedQueue = null;
                m_ackedData = null;
            }

            if (!m_isBlocking)
            {
                m_wakeupPipe = new WakeupPipe();
                if (DEBUG_LIFECYCLE)
                {
                    debug("Opened wakeup pipe: " + m_wakeupPipe);
                }
            }
            else
            {
                m_wakeupPipe = null;
            }

            m_queue = new LinkedList();
         }

        final void addRequest(IHTTPServerRequest request) throws IOException
        {
            // The headers are read outside the lock. Older peers send no separate acknowledgement,
            // so the request's own sequence number is used as one.
            int reqSeqNo = 0;
            int ackSeqNo = 0;
            
            if (m_trackAcks)
            {
                reqSeqNo = request.getHeaderAsInt("SequenceNumber");
                if (PEER_TUNNELING_VERSION < 1)
                {
                    ackSeqNo = reqSeqNo;
                }
                else
                {
                    ackSeqNo = request.getHeaderAsInt(
                        "SonicAckSeqNo");
                }
            }
            
            synchronized(this)
            {
                boolean ackProcessed = true;
                if (m_trackAcks)
                {
                    // nonsense or out of order acks are forgotten
                    if (ackSeqNo > m_ackSeqNo)
                    {
                        m_ackSeqNo = ackSeqNo;
                        processAck(m_ackSeqNo);
                    }
                }
                // Acknowledgements are processed even when the queue is closed, and then the
                // request is refused.
                if (!m_open)
                {
                    // connection already closed...
                    throw new IOException(prAccessor.getString("Request Queue Closed"));
                }

                // Waiters are signalled before the request is queued. That is safe because they
                // hold the same lock and cannot run until this block ends.
                if (!m_isBlocking)
                {
                    m_wakeupPipe.wakeup();
                }
                else if (m_queue.isEmpty() || ackProcessed && m_notify)
                {
                    notifyAll();
                }
                // A resent request whose response is still retained is answered directly and never
                // queued. Every other request is appended.
                if (!m_trackAcks ||
                    !processRequestRetry(reqSeqNo, request.getHTTPServerResponse()))
                {
                    m_queue.add(request);
                }
            }
        }

        final synchronized IHTTPServerRequest removeRequest(long timeout) throws IOException
        {
            // A closed queue throws even when requests remain. close() has already answered them
            // all with 400.
            if (!m_open)
            {
                // connection already closed...
                throw new IOException("closed");
            }
            if (m_queue.isEmpty())
            {
                if (!m_isBlocking)
                {
                    // we're non blocking, clear the wakeup and return
                    m_wakeupPipe.clearWakeup();
                    return null;
                }
                else
                { 
                    // wait if maximum time allocated
                    if (timeout >= 0)
                    {
                        try
                        {
                            wait(timeout);
                        }
                        catch(InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // make sure we're still open
                if (!m_open && m_queue.isEmpty())
                {
                    throw new IOException("closed");
                }
            }
            // empty, return null
            if (m_queue.isEmpty())
            {
                return null;
            }
            return (IHTTPServerRequest) m_queue.removeFirst();
        }

        final synchronized void addUnackedResponse(int seqNo, IHTTPResponse response)
        {
            // Keyed by the number sent in the response header, which is one above the number of
            // the request it answered.
            m_unackedQueue.put(new Integer(seqNo), response);
        }
        
        final WriteHolder getFreedData(long timeoutParam) throws IOException
        {
            long timeout = timeoutParam;
            WriteHolder freed = null;
            synchronized(this)
            {
                if (m_isBlocking)
                {
                    // Waits until acknowledged data exists or the timeout is used up; the elapsed
                    // time is subtracted after each wake. Example: a timeout of 5000 that wakes
                    // after 2000 ms waits at most 3000 ms more.
                    while(m_ackedData.isEmpty() && timeout >= 0)
                    {
                        if (!m_open)
                        {
                            throw new IOException("closed");
                        }
                        m_notify = true;
                        long start = System.currentTimeMillis();
                        try
                        {
                            wait(timeout);
                        }
                        catch(InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        finally
                        {
                            m_notify = false;
                        }
                        timeout -= (System.currentTimeMillis() - start);
                        if (timeout <= 0)
                        {
                            break;
                        }
                    }
                }
                else if (m_queue.isEmpty())
                {
                    // When nothing is queued, the wakeup is cleared so a non-blocking caller is
                    // not woken again only because of acknowledgements.
                    m_wakeupPipe.clearWakeup();
                }
                if (!m_ackedData.isEmpty())
                {
                    // The whole chain is taken at once and the queue is emptied. The links between
                    // holders stay in place for processFreedData to walk.
                    freed = m_ackedData.m_head;
                    // pops all
                    m_ackedData.m_head = null;
                    m_ackedData.m_tail = null;
                }
            }
            return freed;
        }

        final boolean processRequestRetry(int reqSeqNo, IHTTPServerResponse response)
        {
            /**
             * If we get a duplicate request and the response for it
             * has not been acknowledged yet, resend that response.
             */
            IHTTPServerResponse oldResp =  null;
            synchronized(this)
            {
                // Looks up reqSeqNo + 1 because each response carries its request's number plus
                // one. Example: a resent request 4 finds retained response 5.
                oldResp =
                    (IHTTPServerResponse)
                    m_unackedQueue.get(new Integer(reqSeqNo + 1));
            }
            if (oldResp != null)
            {
                // The body is copied with its position reset, so the resend sends the full data
                // while the retained response stays available for another resend.
                ByteBuffer[] data = oldResp.getResetBodyCopy(); 
                response.setBody(data);
                response.setStatusCode(oldResp.getStatusCode());
                response.setReasonPhrase(oldResp.getReasonPhrase());
                response.setHeader("SequenceNumber", "" + (reqSeqNo + 1));
                if (DEBUG || DEBUG_UNEXPECTED || DEBUG_PERFORMANCE) 
                {
                    debug("DUPLICATE request, retransmitting response " + response);
                }
                response.setHandled();
                return true;
            }
            return false;
        }

        private final boolean processAck(int seqNo)
        {
            if (m_unackedQueue.isEmpty())
            {
                return false;
            }
            boolean ret = false;
            if (PEER_TUNNELING_VERSION < 1)
            {
                // Older peers send one acknowledgement for everything. If it reaches the smallest
                // retained number, every retained response is released and the map is cleared.
                if (seqNo >= ((Integer) m_unackedQueue.firstKey()).intValue())
                {
                    Iterator i = m_unackedQueue.values().iterator();
                    while(i.hasNext())
                    {
                        IHTTPServerResponse resp = (IHTTPServerResponse) i.next();
                        ret = processAckForResp(resp, ret);
                    }
                    m_unackedQueue.clear();
                }
            }
            else
            {
                // Version 1 peers release responses in order up to the acknowledged number.
                // Example: with retained numbers 3, 4 and 5 and acknowledgement 4, numbers 3 and 4
                // are released and 5 is kept.
                while(!m_unackedQueue.isEmpty() &&
                      seqNo >= ((Integer) m_unackedQueue.firstKey()).intValue())
                {
                    ret = processAckForResp((IHTTPServerResponse)
                        m_unackedQueue.remove(m_unackedQueue.firstKey()), ret);
                }
            }
            return ret;
        }

        private boolean processAckForResp(IHTTPServerResponse resp, boolean retParam)
        {
            boolean ret = retParam;
            if (DEBUG)
            {
                debug("Processing ack for: " + debugHTTPMsg(resp));
            }
            // responses without data (e.g. 204) carry no attachment
            if (resp.getAttachment() != null)
            {
                // The response's holder chain is moved to the acknowledged-data queue. The result
                // becomes true once any released response carried data.
                m_ackedData.add((WriteHolder) resp.getAttachment());
                ret = true; // at least one WriteHolder not null
            }
            return ret;
        }

        final synchronized void close()
        {
            // Closing is done only once. Waiters are woken, by closing the pipe or by notifyAll,
            // and every queued request is answered with 400 and the connection-closed header.
            if (m_open)
            {

                if (DEBUG_LIFECYCLE)
                {
                    debug("Closing request queue pipe: " + m_wakeupPipe);
                }
               
                if (!m_isBlocking)
                {
                    try
                    {
                        m_wakeupPipe.close();
                    }
                    catch(IOException ioe)
                    {
                        if (DEBUG_LIFECYCLE)
                        {
                            debug("Error draining wakeup pipe", ioe);
                        }
                    }
                }
                else
                {
                    notifyAll();
                }
                m_open = false;
                while(!m_queue.isEmpty())
                {
                    IHTTPRequest request = (IHTTPRequest) m_queue.removeFirst();
                    request.setHandled();
                    IHTTPResponse response = request.getResponse();
                    response.setStatusCode((short)HttpURLConnection.HTTP_BAD_REQUEST);
                    response.setReasonPhrase("Bad Request -- closed");
                    response.setHeader("SonicConnection", "closed");
                    response.setHandled();
                }
            }
        }

        SelectableChannel getChannel()
        {
            // A blocking queue has no selectable channel. Callers in blocking mode wait on the
            // monitor instead.
            if (m_isBlocking)
            {
                return null;
            }
            else
            {
                return m_wakeupPipe.getWakeupChannel();
            }
        }

        public final String toString()
        {
            return "Request Queue [" +
                m_wakeupPipe + " " +
                "open: " + m_open + " " +
                "size: " + m_queue.size() + "]";
        }

    }

    public int getRequestedHeaderReserve()
    {
        // The HTTP header reserve is requested in every buffer; no trailer space is needed.
        return HTTP_HEADER_RESERVE;
    }
    public int getRequestedTrailerReserve()
    {
        return 0;
    }

    public final String toString()
    {
        return m_name;
    }

    final class EvsServerNetworkLinkConfig extends DelegatingNetworkLinkConfig
    {
        EvsServerNetworkLinkConfig(INetworkLinkConfig config)
        {
            super(config);
        }

        public final boolean getBlockingIO()
        {
            // The embedded server always runs non-blocking. All other settings come from the
            // wrapped link configuration.
            return false;
        }
    }
}
