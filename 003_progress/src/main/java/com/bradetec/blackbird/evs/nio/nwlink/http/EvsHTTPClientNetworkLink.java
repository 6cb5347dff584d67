/*
 * Implements the client end of a network link that carries a byte stream over HTTP using three
 * HTTP clients: one sends the connect request and outgoing data, one polls for incoming data, and
 * one sends the final close request. connect() must finish before data flows, because its response
 * sets the connection id, the timeouts, the maximum message size and whether read requests may be
 * pipelined. The write and read contexts then share those values. Outgoing buffers go through
 * WriteContext, which turns them into sequence-numbered requests and tells listeners when they are
 * acknowledged. Incoming data comes through ReadContext, which keeps read requests outstanding and
 * copies response bodies into caller buffers, parking any overflow in an excess buffer. Connect,
 * write, read and close are each resumable, so a non-blocking caller can call again after a call
 * reports it could not finish.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Enumeration;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

public class EvsHTTPClientNetworkLink extends EvsHTTPNetworkLink {

    private static final boolean DEBUG = EvsHTTPNetworkLink.DEBUG_NEW_HTTP;
    private static final boolean DEBUG_UNEXPECTED = EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
    private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
    private static final boolean DEBUG_LIFECYCLE = EvsHTTPNetworkLink.DEBUG_LIFECYCLE;

    public static final boolean ALLOW_MULTI_RESPONSE_READ = false;
    //connection state machine
    private static final byte STATE_INIT = 0;
    /**
     * Connect moves from STATE_INIT through STATE_CONNECTED, and close moves on through the close
     * states to STATE_CLOSED; close may start from any state up to STATE_CONNECTED.
     */
    private static final byte STATE_HTTP_CONNECT = 1;
    private static final byte STATE_HTTP_CONNECT_RESPONSE = 2;
    private static final byte STATE_CONNECTED = 3;
    private static final byte STATE_CLOSE_WRITE = 4;
    private static final byte STATE_CLOSE_READ = 5;
    private static final byte STATE_CLOSE_WAIT = 6;
    private static final byte STATE_CLOSED = 7;

    /**
     * Shared by connect() and close(); it is what lets either call return early and resume at the
     * same step later.
     */
    private byte m_connectState = STATE_INIT;

    /**
     * Kept as fields so that a non-blocking connect() that returned false can pick up the pending
     * response on its next call without sending a second connect request.
     */
    IHTTPRequest          m_connectRequest   = null;
    IHTTPResponse         m_connectResponse  = null;

    /**
     * Empty until the connect response arrives; after that it is added as a ConnectionId header on
     * the write, read and close clients, so every later request carries it.
     */
    private String        m_connectionId     = "";
    private IHTTPClient   m_httpWriteClient  = null;
    private IHTTPClient   m_httpReadClient   = null;

    //used to close, created after connect response is received
    private IHTTPClient   m_httpCloseClient  = null;

    // independently managed contexts for reading and writing
    private final WriteContext m_writeContext;
    private final ReadContext m_readContext;


    /**
     * Zero until the connect response is handled; the read path checks response sequence numbers
     * only when it is at least 1, and the write path checks them only when it is above 1.
     */
    private int PEER_TUNNELING_VERSION;

    /**
     * Starts from the configured size and is sent to the peer in the connect request; a version 1
     * connect response then replaces it with the peer's value, which write slicing and read
     * buffering both use.
     */
    private int MAX_MESSAGE_SIZE;

    /**
     * Upper bound on read requests in flight at once; it can only shrink, through the constructor,
     * the connect response or a failed pipeline test.
     */
    private int MAX_READ_REQUESTS    = HTTP_MAX_HTTP_READ_REQUESTS;

    /**
     * Defaults that apply until the connect response supplies real values; getSOTimeout and
     * getKeepAlive report them.
     */
    private int IDLE_TIMEOUT         = 5000;
    private int KEEPALIVE_INTERVAL   = 2500;

    /**
     * Fixed for the life of the link: the connect timeout covers only the connect response on the
     * write client, and the close timeout covers the close client.
     */
    private final int CLOSE_TIMEOUT;
    private final int CONNECT_TIMEOUT;
    
    /**
     * Sets up the write and read clients before any connection exists; the close client is created
     * only once connect() succeeds.
     */
    EvsHTTPClientNetworkLink(int transport, SelectableChannel channel,INetworkLinkConfig nwlinkConfig) throws EEvsIOException {
        super(nwlinkConfig);
        
        m_writeContext = new WriteContext();
        m_readContext = new ReadContext();

        CLOSE_TIMEOUT = nwlinkConfig.getHTTPCloseTimeout();
        CONNECT_TIMEOUT = nwlinkConfig.getHTTPConnectTimeout();

        MAX_MESSAGE_SIZE = nwlinkConfig.getHTTPMaxMessagetSize();
        
        m_httpWriteClient  = HTTPClientFactory.createHTTPClient(m_config);
        addHeaders(m_httpWriteClient);

        // The write client waits for responses using the connect timeout for now;
        // handleConnectHeaders switches it to the idle timeout once the handshake is done.
        m_httpWriteClient.setResponseTimeout(CONNECT_TIMEOUT);
        Enumeration headerNames = populateHeaderNames(m_httpWriteClient);

        m_httpReadClient   = HTTPClientFactory.createHTTPClient(m_config);
        addHeaders(m_httpReadClient);

        // Adds the same configured custom headers to the read client that populateHeaderNames
        // added to the write client, taking a fresh key enumeration because addStandardHeaders
        // uses up the one it is given.
        headerNames = m_config.getHTTPCustomHeaders().keys();
        addStandardHeaders(headerNames,m_httpReadClient);
        // Pipelining is turned off if the read client cannot pipeline, the configuration disables
        // it, or the link uses blocking IO; the connect request then advertises
        // pipeline-enabled=false.
        if (!m_httpReadClient.getPipelineEnabled() || !m_config.getHTTPPipeliningEnabled() || m_config.getBlockingIO()) {
            MAX_READ_REQUESTS = 1;
        }
    }
    
    /**
     * Read from the configuration on each call; both contexts copied the same setting when they
     * were built.
     */
    public final boolean isBlocking() {
        return m_config.getBlockingIO();
    }

    public void setSOTimeout(int timeout) throws EEvsIOException {
    }

    /**
     * Reports the idle timeout: 5000 before the handshake, then the value the connect response
     * supplied or derived.
     */
    public int getSOTimeout() throws EEvsIOException {
        return IDLE_TIMEOUT;
    }

    /**
     * This link exposes no selectable channel, so this method and getServerChannel both return
     * null.
     */
    public SelectableChannel getChannel() {
        return null;
    }

    public SelectableChannel getServerChannel() {
        return null;
    }

    public int getRemotePort() {
        // Address and port information comes from the write client's current HTTP connection; each
        // of these four getters returns -1 or null when that client has no connection.
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if (connection != null) {
            return connection.getRemotePort();
        }
        return -1;
    }

    public InetAddress getRemoteInetAddress() {
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if (connection != null) {
            return connection.getRemoteInetAddress();
        }
        return null;
    }

    public int getLocalPort() {
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if (connection != null) {
            return connection.getLocalPort();
        }
        return -1;
    }

    public InetAddress getLocalInetAddress() {
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if (connection != null) {
            return connection.getLocalInetAddress();
        }
        return null;
    }

    /**
     * Loops over the connect state machine until it is connected, throws, or must wait for a
     * response. It returns true once STATE_CONNECTED is reached and false when the response is not
     * available yet, in which case a later call resumes in STATE_HTTP_CONNECT_RESPONSE.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException {

        boolean connected = false;

        while (!connected) {
            switch (m_connectState) {

                case STATE_INIT:
                case STATE_HTTP_CONNECT: {

                    // Builds and queues the connect request once, with the handshake headers from
                    // addConnectHeaders; the field is cleared straight after, because the response
                    // step never needs the request itself.
                    if (m_connectRequest == null) {
                        m_connectRequest = m_httpWriteClient.createRequest();
                        m_connectRequest.setRequestURI(CONNECT_PATH);

                        addConnectHeaders(m_connectRequest);

                        m_httpWriteClient.addRequest(m_connectRequest);
                    }

                    m_connectRequest  = null;
                    m_connectState = STATE_HTTP_CONNECT_RESPONSE;
                }

                // Reached by falling through from the request step, or directly when a previous
                // call returned false while waiting.
                case STATE_HTTP_CONNECT_RESPONSE:

                    // A response left over from an earlier call is reused, so a resumed call does
                    // not ask the client for a new one.
                    if (m_connectResponse == null) {
                        m_connectResponse = m_httpWriteClient.getResponse(result);

                        if (m_connectResponse == null) {

                            if (DEBUG) {
                                debug("Unable to get connect response: " + result);
                            }

                            // With no response yet, the state stays at STATE_HTTP_CONNECT_RESPONSE
                            // and the method returns false, so the next call waits for the same
                            // response.
                            return false;
                        }
                    }

                    // Only a 200 finishes the handshake; any other status, including other 2xx
                    // codes, takes the error branch.
                    if (m_connectResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {

                        if (DEBUG) {
                            debug("Received 2XX HTTP Connect Response: " + m_connectResponse);
                        }

                        try {
                            // The close client must exist before handleConnectHeaders runs,
                            // because that method adds the connection id and close timeout to it;
                            // a failure here is logged and rethrown.
                            m_httpCloseClient  = HTTPClientFactory.createHTTPClient(m_config);
                            m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);
                        } catch (EEvsIOException ioe) {
                            if (DEBUG_UNEXPECTED) {
                                debug("ERROR CREATING CLOSE CLIENT", ioe);
                            }
                            throw ioe;
                        }

                        addHeaders(m_httpCloseClient);
                        
                        populateHeaderNames(m_httpCloseClient);

                        handleConnectHeaders(m_connectResponse);
                        // The response is marked handled and cleared before the state becomes
                        // STATE_CONNECTED, so later calls return true at once without touching it.
                        m_connectResponse.setHandled();
                        m_connectResponse = null;

                        m_connectState = STATE_CONNECTED;
                        connected   = true;

                    } else {

                        if (DEBUG_UNEXPECTED) {
                            debug("Received invalid HTTP Connect Response: "
                                  + m_connectResponse);
                        }

                        // For a bad status, the connect fails with the status code and reason
                        // phrase if resetting the write client's queue returns false. If it
                        // returns true, the response is dropped and the loop waits for another
                        // connect response.
                        if (!m_httpWriteClient.resetRequestQueue(false)) {
                            throw new EEvsIOException(
                                prMessageFormat.format(prAccessor.getString("Error creating HTTP Connection, bad response: {0}"),
                                                       new Object[] { "" + m_connectResponse.getStatusCode() + " "
                                                                        + m_connectResponse.getReasonPhrase() }));
                        }

                        m_connectResponse = null;

                    }

                    // After the error branch this break leaves the switch but not the loop, so the
                    // next pass waits again in STATE_HTTP_CONNECT_RESPONSE.
                    break;

                case STATE_CONNECTED:
                    return true;

                // A link that has started closing can never be connected again; all four close
                // states throw.
                case STATE_CLOSE_WRITE:
                case STATE_CLOSE_READ:
                case STATE_CLOSE_WAIT:
                case STATE_CLOSED: {
                    throw new EEvsIOException(
                        prAccessor.getString("Illegal State: Connection Closed"), null);
                }

                default:
                    throw new EEvsIOException(
                        prAccessor.getString("Illegal State in Link Connect"), null);
            }
        }
        return connected;      
    }


    /**
     * Marks every request as uncacheable binary data; the write, read and close clients all get
     * these headers.
     */
    private void addHeaders(IHTTPClient client) {
        client.addStandardHeader("Cache-Control", "no-cache");
        client.addStandardHeader("Pragma", "no-cache");
        client.addStandardHeader("Content-Type", "application/octet-stream");
    }

    /**
     * Copies each configured custom header onto the client. The enumeration it returns has already
     * been read to the end by addStandardHeaders.
     */
    private Enumeration populateHeaderNames(IHTTPClient client) {
        Enumeration headerNames = m_config.getHTTPCustomHeaders().keys();
        addStandardHeaders(headerNames, client);

        return headerNames;
    }

    /**
     * Consumes the enumeration, looking each value up again by name in the configured custom
     * headers.
     */
    private void addStandardHeaders(Enumeration headerNames,IHTTPClient client) {
        while (headerNames.hasMoreElements()) {
            String name = (String) headerNames.nextElement();
            client.addStandardHeader(name, m_config.getHTTPCustomHeaders().getProperty(name));
        }
    }

    /**
     * Sets the protocol version to 1 and repeats the parameters header once per setting. For
     * example, with a read limit of 1 the last value is pipeline-enabled=false, and with 4 it is
     * pipeline-enabled=true.
     */
    private final void addConnectHeaders(IHTTPMessage message) {
        message.setHeader("SonicTunnelingProtocol", "1");
        message.addHeader("SonicTunnelingParams", "client-id=java");

        message.addHeader("SonicTunnelingParams", "client-version=" + Version.getFullVersion());
        message.addHeader("SonicTunnelingParams", "max-msg-size=" + MAX_MESSAGE_SIZE);
        message.addHeader("SonicTunnelingParams",
                          "pipeline-enabled="
                              + Boolean.toString(MAX_READ_REQUESTS > 1).toLowerCase());
    }

    /**
     * Applies the peer's handshake settings, then sets the connection id and response timeouts on
     * all three clients. A version 1 peer must supply a positive idle timeout, ping interval and
     * maximum message size, or an EEvsIOException is thrown.
     */
    private final void handleConnectHeaders(IHTTPResponse response) throws EEvsIOException {

        m_connectionId  = response.getHeaderValue("ConnectionId");
        PEER_TUNNELING_VERSION = response.getHeaderAsInt("SonicTunnelingProtocol");

        // Any other version value, including 0 when the header is absent or a value above 1, takes
        // the legacy branch below.
        if (PEER_TUNNELING_VERSION == 1) {

            Properties props = null;

            try {
                // Any failure while parsing the parameters header becomes an EEvsIOException that
                // keeps the parse error as its cause.
                props = HTTPParseUtil.parseHeaderParams(response.getHeaderValue("SonicTunnelingParams"));
            } catch (Exception ex) {
                throw new EEvsIOException(
                    prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                           new Object[] { "SonicTunnelingProtocol",
                                                          response.getHeaderValue("SonicTunnelingProtocol") }),
                    ex);
            }

            if (DEBUG) {
                debug("Got broker connection parameters: " + props);
            }

            // The peer's idle timeout later becomes the response timeout of the write and read
            // clients; zero or negative values are rejected.
            IDLE_TIMEOUT = getIntConnectionHeaderProperty("idle-timeout", props, -1, true);
            if (IDLE_TIMEOUT <= 0) {
                throw new EEvsIOException(
                    prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                           new Object[] { "idle-timeout",
                                                          props.getProperty("idle-timeout") }));
            }

            KEEPALIVE_INTERVAL = response.getHeaderAsInt("SonicPingInterval");

            if (KEEPALIVE_INTERVAL <= 0) {
                throw new EEvsIOException(
                    prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                           new Object[] { "SonicPingInterval",
                                                          KEEPALIVE_INTERVAL + "" }));
            }

            // The peer's maximum message size replaces the configured one, so later write slices
            // and excess read buffers use the peer's value.
            MAX_MESSAGE_SIZE = getIntConnectionHeaderProperty("max-msg-size", props, -1, true);

            if (MAX_MESSAGE_SIZE <= 0) {
                throw new EEvsIOException(
                    prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                           new Object[] { "max-msg-size",
                                                          props.getProperty("max-msg-size") }));
            }

            // The peer can only turn pipelining off: a false value forces one read request at a
            // time, and a true value leaves the local limit as it is.
            if (!getBooleanConnectionHeaderProperty("pipeline-enabled", props, false, true)) {
                MAX_READ_REQUESTS = 1;
            }

        } else {

            // A legacy peer supplies only the ping interval, and the idle timeout is twice that
            // interval, so a ping interval of 2500 gives an idle timeout of 5000. No positivity
            // check is made on this path.
            KEEPALIVE_INTERVAL = response.getHeaderAsInt("SonicPingInterval");
            IDLE_TIMEOUT = KEEPALIVE_INTERVAL * 2;
            MAX_READ_REQUESTS = 1; //old stuff, no pipelining

            if (DEBUG_UNEXPECTED) {
                debug("Old tunneling version detected " + response);
            }
        }

        // From here on, every request from all three clients carries the connection id; data
        // clients use the idle timeout and the close client keeps the close timeout.
        m_httpWriteClient.addStandardHeader("ConnectionId", m_connectionId);
        m_httpWriteClient.setResponseTimeout(IDLE_TIMEOUT);
        m_httpReadClient.addStandardHeader("ConnectionId", m_connectionId);
        m_httpReadClient.setResponseTimeout(IDLE_TIMEOUT);
        m_httpCloseClient.addStandardHeader("ConnectionId", m_connectionId);
        m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);

    }

    /**
     * True only when the peer's connection status header is present and equals "closed" in any
     * letter case; the write and read paths then raise an error instead of trying to recover.
     */
    private final boolean hasClosedHeader(IHTTPMessage msg) {

        String val = msg.getHeaderValue("SonicConnection");
        if (val != null) {
            if (val.equalsIgnoreCase("closed")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException {
        throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
    }

    /**
     * Queues the buffer at once as one or more write requests; nothing is acknowledged until
     * write() collects the responses.
     */
    public final void addWrite(ByteBuffer buff, IEvsAsyncWriteListener listener) throws EEvsIOException {
        if (buff == null) {
            throw new NullPointerException("null write buffer");
        }
        m_writeContext.addWrite(buff,listener);
    }

    /**
     * Returns true only when every queued write request has had its response handled.
     */
    public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException {
        return m_writeContext.write(result);
    }

    @Override
    public long getKeepAlive() {
        // The ping interval from the handshake, or 2500 before it.
        return KEEPALIVE_INTERVAL;
    }

    /**
     * Delegates to the read state machine; the return value is the number of bytes added to buff
     * by this call.
     */
    public int read(ByteBuffer buff, EvsNetworkLinkResult result) throws EEvsIOException {
        return m_readContext.processReadState(buff,result);
    }

    /**
     * Steps through the close states by falling through, first closing the write and read clients
     * and then sending a close request on the close client. Returns false only when waiting for
     * the close response in non-immediate mode; a later call resumes at STATE_CLOSE_WAIT.
     * Synchronized so two threads cannot advance the close state at the same time.
     */
    public synchronized boolean close(EvsNetworkLinkResult result, boolean isImmediate) throws EEvsIOException {
        debugCloseCurrentThread();

        switch (m_connectState) {

            case STATE_INIT:
            case STATE_HTTP_CONNECT:
            case STATE_HTTP_CONNECT_RESPONSE:
            case STATE_CONNECTED: {

                // An open or half-connected link enters the close sequence here and falls through
                // into the steps below.
                m_connectState = STATE_CLOSE_WRITE;
            }

            case STATE_CLOSE_WRITE:

                try {
                    // Errors while closing a client are only logged, so the remaining clients are
                    // still closed and the state still advances.
                    m_httpWriteClient.close(result);
                } catch (EEvsIOException ioe) {
                    if (DEBUG || DEBUG_UNEXPECTED) {
                        debug("Error closing write client: " + ioe.getMessage(), ioe);
                    }
                }

                m_connectState = STATE_CLOSE_READ;

            case STATE_CLOSE_READ:

                try {
                    m_httpReadClient.close(result);
                } catch (EEvsIOException ioe) {
                    if (DEBUG || DEBUG_UNEXPECTED) {
                        debug("Error closing read client: " + ioe.getMessage(), ioe);
                    }
                }

                // With no close client, connect never succeeded, so no close request is sent and
                // the link is marked closed at once.
                if (m_httpCloseClient == null) {
                    m_connectState = STATE_CLOSED;
                    return true;
                } else {

                    // The close request asks for the HTTP connection to be closed and goes to the
                    // close path; the link then waits for its response.
                    IHTTPRequest request = m_httpCloseClient.createRequest();
                    request.setHeader("Connection", "close");
                    request.setRequestURI(CLOSE_PATH);
                    m_httpCloseClient.addRequest(request);
                    m_connectState = STATE_CLOSE_WAIT;
                }

            case STATE_CLOSE_WAIT:

                debugCloseCurrentThread();
                // For a non-immediate close, a missing response makes the method return false
                // while staying in STATE_CLOSE_WAIT. An immediate close goes on to shut the close
                // client without waiting.
                IHTTPResponse response = m_httpCloseClient.getResponse(result);

                if (response == null) {
                    if (!isImmediate) {
                        debugCloseCurrentThread();
                        return false;
                    }
                } else {
                    response.setHandled();
                }

                try {
                    m_httpCloseClient.close(result);
                } catch (EEvsIOException ioe) {
                    if (DEBUG || DEBUG_UNEXPECTED) {
                        debug("Error closing close client: " + ioe.getMessage(), ioe);
                    }
                }
                
                
                // Calling close again after this point hits STATE_CLOSED and returns true without
                // doing anything.
                m_connectState = STATE_CLOSED;

                break;

            case STATE_CLOSED:
                break;

            default:
                throw new IllegalStateException("Illegal state in close");

        }

        return true;
    }

    /**
     * Logs the calling thread and the current close state, but only when debug or lifecycle
     * tracing is on.
     */
    private void debugCloseCurrentThread() {
        if (DEBUG || DEBUG_LIFECYCLE) {
            debug("In close " + Thread.currentThread() + m_connectState);
        }
    }

    @Override
    public final int getRequestedHeaderReserve() {
        if (HTTP_HEADER_RESERVE == 0) {
            return 0;
        }
        return m_httpWriteClient.getRequestedHttpDataReserve();
    }

    @Override
    public final int getRequestedTrailerReserve() {
        return 0;
    }

    /**
     * Links a caller's buffer to its listener; it rides as the attachment on the last request of a
     * write, so the listener gets back the caller's buffer and not a slice.
     */
    final class ClientWriteInfo {

        final ByteBuffer buffer;
        final IEvsAsyncWriteListener listener;

        ClientWriteInfo(final ByteBuffer buffer,final IEvsAsyncWriteListener listener) {
            this.listener  = listener;
            this.buffer    = buffer;
        }
    }

    // sends data as sequenced write requests, slicing buffers larger than
    // the maximum message size into several requests
    private final class WriteContext {

        /**
         * Counts write requests whose responses have not been handled; each slice counts as one
         * request.
         */
        private int m_writeRequestsOutstanding = 0;

        /**
         * Incremented for each write request, so the slices of one buffer get consecutive numbers.
         */
        private int m_writeSeqNumber = 0;

        private boolean m_firstResponse = true;

        /**
         * Copied from the configuration once; when true, write() keeps waiting for responses
         * instead of returning early.
         */
        private final boolean m_isBlocking;

        WriteContext() {
            m_isBlocking  = m_config.getBlockingIO();
        }

        /**
         * Splits the remaining bytes of buff into requests of at most MAX_MESSAGE_SIZE bytes, in
         * order. Each request body is a view of buff, and buff itself is not moved or copied here.
         */
        private final void addWrite(ByteBuffer buff, IEvsAsyncWriteListener listener) {

            if (DEBUG) {
                debug("Sending: " + buff.remaining());
            }

            // Slicing starts only when more than one full message remains. With position 0, limit
            // 25 and a maximum of 10, the requests cover bytes 0-10, 10-20 and 20-25; exactly 10
            // bytes would go as one request.
            if (buff.remaining() > MAX_MESSAGE_SIZE) {

                if (DEBUG) {
                    debug("Slicing buffer: " + buff);
                }

                // The duplicate is moved over the data so that buff's own position and limit stay
                // as the caller left them.
                ByteBuffer dup = buff.duplicate();
                dup.position(0);

                // The first slice spans from index 0 to one message past buff's position; setting
                // the slice's position to buff's position leaves exactly MAX_MESSAGE_SIZE bytes
                // readable in it.
                dup.limit(buff.position() + MAX_MESSAGE_SIZE);
                int oldLimit = buff.limit();

                //keep original position, since every slice of the dupe will
                // start from there
                IHTTPRequest request = initRequest();

                ByteBuffer slice = dup.slice();
                slice.position(buff.position());
                configAndAddRequest(dup,oldLimit,request,slice);

                // Each pass narrows the duplicate to the next full message, queues it, then
                // restores the full limit. The loop stops when what is left fits in one message,
                // which the last request then carries.
                while (dup.remaining() > MAX_MESSAGE_SIZE) {
                    dup.limit(dup.position() + MAX_MESSAGE_SIZE);

                    request = initRequest();

                    slice = dup.slice();
                    configAndAddRequest(dup,oldLimit,request,slice);
                }

                //add last chunk
                request = initRequest();

                // The final slice holds whatever is left after the full-size chunks, between 1
                // byte and MAX_MESSAGE_SIZE bytes.
                slice = dup.slice();
                request.setBody(slice);

                //attach the user buffer (vs. dup slice) for the listener
                configAttachmentAndAddRequest(buff,listener,request);

            } else {

                // A buffer that fits in one message is sent as it is, with the listener attached
                // to that single request.
                IHTTPRequest request = null;
                request = initRequest();

                request.setBody(buff);
                configAttachmentAndAddRequest(buff,listener,request);
            }
        }

        /**
         * Every write request goes to the write data path with the next sequence number; the
         * number is taken and then incremented.
         */
        private IHTTPRequest initRequest() {
            IHTTPRequest request =  m_httpWriteClient.createRequest();
            request.setRequestURI(WRITE_DATA_PATH);
            request.setHeader("SequenceNumber",m_writeSeqNumber++ + "");
            return request;
        }

        /**
         * Attaches the caller's buffer and listener and counts the request as outstanding; used
         * only for the final or only request of a write.
         */
        private void configAttachmentAndAddRequest(ByteBuffer buff,IEvsAsyncWriteListener listener,IHTTPRequest request) {
            request.setAttachment(new ClientWriteInfo(buff,listener));
            m_httpWriteClient.addRequest(request);
            m_writeRequestsOutstanding++;
        }

        /**
         * Queues a middle slice with no attachment, so its response completes no listener. It then
         * moves the duplicate past that slice and restores the original limit, ready for the next
         * chunk.
         */
        private void configAndAddRequest(ByteBuffer dup,int oldLimit,IHTTPRequest request,ByteBuffer slice) {
            request.setBody(slice);
            request.setAttachment(null);
            m_httpWriteClient.addRequest(request);
            m_writeRequestsOutstanding++;
            //move position up to limit
            dup.position(dup.limit());
            // Restoring the limit lets remaining() in addWrite measure everything still unsent,
            // which decides whether another full-size slice is needed.
            dup.limit(oldLimit);
        }

        /**
         * Collects write responses until none are outstanding. In non-blocking mode it returns
         * false as soon as no response is available, and a later call continues with the requests
         * that are still outstanding.
         */
        private final boolean write(EvsNetworkLinkResult result) throws EEvsIOException {

            while (m_writeRequestsOutstanding > 0) {
                IHTTPResponse response = m_httpWriteClient.getResponse(result);

                if (response != null) {
                    if (DEBUG && m_firstResponse) {
                        m_firstResponse = false;

                        if (DEBUG_PERFORMANCE) {
                            debug("Got first response with a pipeline length of: "
                                  + m_writeRequestsOutstanding + " " + response);
                        }
                    }

                    // Only a 200 completes a request and lowers the outstanding count. A 204 or a
                    // recovered error leaves the count unchanged, so the loop keeps waiting.
                    switch (response.getStatusCode()) {

                        case HttpURLConnection.HTTP_OK : {

                            // For peers above version 1, a sequence number in the response that
                            // differs from the request's is only logged; the response is still
                            // accepted.
                            if (DEBUG_UNEXPECTED && PEER_TUNNELING_VERSION > 1) {
                                if (response.getHeaderAsInt("SequenceNumber") != response.getHTTPRequest().getHeaderAsInt("SequenceNumber")) {

                                    debug(
                                        prMessageFormat.format(prAccessor.getString("Invalid write sequence header in response: {0}. Expected {1}"),
                                                               new Object[] { response.getHeaderValue("SequenceNumber"),
                                                                              "" + response.getHTTPRequest().getHeaderValue("SequenceNumber") }));
                                }
                            }

                            ClientWriteInfo writeInfo = (ClientWriteInfo)response.getHTTPRequest().getAttachment();

                            if (writeInfo != null) {
                            //only the last chunk of a sliced write carries
                            // the attachment
                                writeInfo.listener.onAsyncWriteComplete(writeInfo.buffer);
                            }

                            // The response is marked handled before the count drops; when the
                            // count reaches zero the loop ends and write() returns true.
                            response.setHandled();
                            m_writeRequestsOutstanding--;

                        }

                        break;

                        // A 204 resets the write client's request queue with true and is not
                        // counted as a completion, so the loop goes on waiting for responses.
                        case HttpURLConnection.HTTP_NO_CONTENT: {
                            if (DEBUG_UNEXPECTED) {
                                debug("Got 204 response for: " + response
                                      + ", Corresponding Request:\n"
                                      + response.getHTTPRequest());
                            }

                            m_httpWriteClient.resetRequestQueue(true);

                        }

                        break;

                        default: {

                            // A bad status is recovered, by breaking out of the switch and waiting
                            // again, only when the peer did not report the connection closed and
                            // resetting the queue succeeds. Otherwise an EEvsIOException carrying
                            // the status and reason is thrown.
                            if (!hasClosedHeader(response) && m_httpWriteClient.resetRequestQueue(false)) {
                                break;
                            }

                            EEvsIOException eioe = new EEvsIOException(
                                                                       prMessageFormat.format(prAccessor.getString("Bad HTTP Response: {0} {1}"),
                                                                                              new Object[] { response.getStatusCode() + "",
                                                                                                             response.getReasonPhrase() }),
                                                                       null);

                            if (DEBUG_UNEXPECTED) {
                                debug("Bad HTTP Response: " + response);
                                eioe.printStackTrace();
                            }

                            throw eioe;
                        }
                    }

                    // After any response the loop goes straight back to get the next one.
                    continue;
                }

                if (DEBUG) {
                    if (m_firstResponse) {
                        debug("Unable to read response: " + result);
                    }
                }

                // With no response available, a non-blocking link stops here and reports whether
                // anything is still outstanding; a blocking link keeps asking.
                if (!m_isBlocking) {
                    break;
                }

            }

            // Zero outstanding requests, including when addWrite was never called, counts as
            // complete.
            return (m_writeRequestsOutstanding <= 0);
        }
    }

    /**
     * Keeps up to m_readRequestCount get-data requests in flight and turns their responses into
     * bytes in the caller's buffer. Each request acknowledges the last response handled, and each
     * response must carry the next expected sequence number.
     */
    private final class ReadContext {

        /**
         * Read states; a call can stop in most of them and the next call resumes from the stored
         * m_state.
         */
        private static final int STATE_NEW_READ          = 0;
        private static final int STATE_DRAIN_EXCESS_BUFFER = 1;
        private static final int STATE_RESPONSE_WAIT    = 2;
        private static final int STATE_RESPONSE_READ     = 3;
        private static final int STATE_FILL_EXCESS_BUFFER = 4;
        private static final int STATE_ACK_DATA          = 5;

        /**
         * Starts in STATE_RESPONSE_WAIT, so the first call skips the empty-buffer check in
         * STATE_NEW_READ.
         */
        private int              m_state                  = STATE_RESPONSE_WAIT;
        private IHTTPResponse  m_response               = null;
        /**
         * Requests are numbered from 1, while the first accepted response must carry 2; both
         * counters rise by one for each request sent or response handled.
         */
        private int              m_reqSeqNumber              = 1;
        private int              m_respSeqNumber             = 2;
        /**
         * Sequence number of the last response handled, sent back in every new request as the
         * acknowledgement; 0 before any response.
         */
        private int              m_lastRespSeqNo             = 0;
        private int              m_requestsOutstanding         = 0;
        private int              m_noResponseCount             = 0;
        /**
         * Bytes added to the caller's buffer during the current read; it survives across calls
         * that return 0 while a body is still arriving.
         */
        private int              m_bytesRead             = 0;
        private boolean          m_continuedRead             = false;
        /**
         * Position in the caller's buffer where the current response's body began, used to remove
         * that body's bytes if reading it fails.
         */
        private int              m_readBufferRewindPos         = 0;

        /**
         * Holds the part of a response body that did not fit into the caller's buffer; later reads
         * hand it out before asking for more responses.
         */
        private ByteBuffer m_excessBuffer         = null;

        private int              m_excessBytesAlreadyRead     = 0;

        /**
         * How many read requests to keep in flight. It starts at 1 and moves between 1 and
         * MAX_READ_REQUESTS as pipelining is detected and responses arrive.
         */
        private int              m_readRequestCount        = 1;
        private final boolean    m_isBlocking;
        /**
         * Pipelining state: whether detection is finished, whether the test header is still being
         * sent, and whether the peer passed the test.
         */
        private boolean          m_pipelineTested             = false;
        private boolean          m_pipelineDetect   = false;
        private boolean          m_pipelineCapable = false;

        private ReadContext() {
            m_isBlocking = m_config.getBlockingIO();
        }

        //resumable read state machine, returns the number of bytes put
        // into the buffer (0 if no response is available yet)
        private final int processReadState(ByteBuffer buff, EvsNetworkLinkResult result) throws EEvsIOException {

            // Each pass first tops up the outstanding read requests, then runs the current state.
            // The loop ends only on a return or a throw.
            while (true) {
                //check to see if pipeline (re)detection is needed
                if (!m_pipelineTested) {
                    // Detection starts only once the read client reports a pipeline length above
                    // 1. Until then this check repeats on every pass and one request at a time is
                    // used.
                    if (m_httpReadClient.getMaxPipelineLength() > 1) {
                        if (MAX_READ_REQUESTS <= 1) {
                            m_pipelineTested = true;
                            m_pipelineCapable = false;
                            MAX_READ_REQUESTS = 1;

                        } else {
                            // The limit is the smaller of the client's pipeline length and the
                            // current limit: a pipeline length of 4 with a limit of 8 allows 4
                            // requests. All of them are sent at once to test the peer.
                            MAX_READ_REQUESTS = Math.min(m_httpReadClient.getMaxPipelineLength(),
                                                         MAX_READ_REQUESTS);

                            m_pipelineDetect  = true;
                            m_readRequestCount = MAX_READ_REQUESTS;
                        }

                    }
                }

                // New requests are created only while fewer than m_readRequestCount are
                // outstanding, so lowering the count never cancels requests already sent.
                while (m_requestsOutstanding < m_readRequestCount) {
                    IHTTPRequest request = m_httpReadClient.createRequest();

                    if (m_pipelineDetect) {
                        request.setHeader("SonicPipelineTest", "true");
                    }

                    request.setRequestURI(GET_DATA_PATH);

                    request.setHeader("SequenceNumber",m_reqSeqNumber++ + "");
                    // Each request carries the last handled response's sequence number, which is
                    // how received data is acknowledged; see STATE_ACK_DATA.
                    request.setHeader("SonicAckSeqNo", m_lastRespSeqNo + "");

                    m_httpReadClient.addRequest(request);
                    m_requestsOutstanding++;
                }

                if (m_pipelineDetect) {
                //prevent multiple detects (state may repeat)
                    m_pipelineTested = true;
                }

                switch (m_state) {

                    // Starts a fresh read. The caller's buffer must have room, otherwise an
                    // IllegalStateException is thrown.
                    case STATE_NEW_READ: {

                        if (!buff.hasRemaining()) {
                            throw new IllegalStateException("Buffer Underflow");
                        }

                        m_bytesRead = 0;
                        m_continuedRead = false;

                        m_state = STATE_DRAIN_EXCESS_BUFFER;
                    }

                    case STATE_DRAIN_EXCESS_BUFFER: {

                        // Leftover bytes from an earlier response are returned before any new
                        // response is read, so data stays in order.
                        if (m_excessBuffer != null) {
                            if (m_excessBuffer.remaining() > buff.remaining()) {
                                int oldLimit = m_excessBuffer.limit();

                                // If the leftover is larger than the caller's space, its limit is
                                // lowered so that put copies exactly that much, then restored.
                                // With 700 bytes left and 512 bytes of room, 512 are copied and
                                // 188 stay for the next read.
                                m_excessBuffer.limit(m_excessBuffer.position() + buff.remaining());

                                m_bytesRead = m_excessBuffer.remaining();

                                if (DEBUG_PERFORMANCE) {
                                    debug("Draining " + m_bytesRead + " from excess buffer");
                                }

                                buff.put(m_excessBuffer);

                                m_excessBuffer.limit(oldLimit);

                            } else {

                                m_bytesRead = m_excessBuffer.remaining();

                                if (DEBUG_PERFORMANCE) {
                                    debug("Completely Draining excess buffer: " + m_bytesRead);
                                }

                                buff.put(m_excessBuffer);
                                m_excessBuffer = null;
                            }

                            // A drain always ends the call, even if the caller's buffer still has
                            // room.
                            m_state = STATE_NEW_READ;
                            return m_bytesRead;
                        }

                        m_state = STATE_RESPONSE_WAIT;
                    }

                    case STATE_RESPONSE_WAIT:

                        // Waits for the response to the oldest outstanding read request; a
                        // blocking link keeps asking until one comes.
                        m_response = m_httpReadClient.getResponse(result);

                        if (m_response == null) {

                            if (DEBUG_UNEXPECTED || DEBUG_PERFORMANCE) {
                                m_noResponseCount++;

                                if (m_noResponseCount > 5) {
                                    debug("Still no read response available after: "
                                          + m_noResponseCount + " " + result);
                                }

                            }

                            // return what has been read so far, if anything
                            if (m_continuedRead) {
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }

                            if (m_isBlocking) {
                                continue;
                            }

                            return 0;
                        }

                        if (DEBUG_UNEXPECTED || DEBUG_PERFORMANCE) {
                            m_noResponseCount = 0;
                        }

                        // Sequence checks apply only after a version 1 or later handshake, and
                        // only to 200 and 204 responses; other statuses go to the error handling
                        // below.
                        if (PEER_TUNNELING_VERSION >= 1) {

                            int seqNo = m_response.getHeaderAsInt("SequenceNumber");

                            if (m_response.getStatusCode() == HttpURLConnection.HTTP_OK || m_response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {

                                if (seqNo != m_respSeqNumber) {
                                    if (DEBUG_UNEXPECTED) {
                                        debug("Invalid read sequence header,  Expected: "
                                              + m_respSeqNumber + " from " + m_response);
                                    }

                                    // When no bytes are pending for this call, an out-of-order
                                    // response makes the read client's request queue reset. If the
                                    // reset returns false, an EEvsIOException naming both numbers
                                    // is thrown.
                                    if (!m_continuedRead) {

                                        if (!m_httpReadClient.resetRequestQueue(false)) {
                                            throw new EEvsIOException(
                                                prMessageFormat.format(prAccessor.getString("Invalid read sequence header: {0}. Expected {1}"),
                                                                       new Object[] { m_response.getHeaderValue("SequenceNumber"),
                                                                                      "" + m_respSeqNumber }),
                                                null);
                                        }

                                        // Leaves the state switch with the state still
                                        // STATE_RESPONSE_WAIT, so the next pass waits for another
                                        // response.
                                        break;

                                    }

                                    // Bytes already placed in the caller's buffer are returned
                                    // rather than discarded.
                                    m_state = STATE_NEW_READ;
                                    return m_bytesRead;
                                }
                            }
                        }

                        // The peer's answer to the pipeline test settles pipelining for good. A
                        // response without the test header leaves detection on, so later requests
                        // still carry it.
                        if (m_pipelineDetect) {
                            final String pipeline = m_response.getHeaderValue("SonicPipelineTest");

                            if (pipeline != null) {
                                if (pipeline.trim().equalsIgnoreCase("true")) {
                                    m_pipelineCapable = true;
                                } else {
                                    if (DEBUG || DEBUG_PERFORMANCE) {
                                        debug("Failed pipeline test!");
                                    }

                                    // A failed test drops to one request in flight; requests
                                    // already outstanding are still answered and counted down.
                                    m_pipelineCapable = false;
                                    MAX_READ_REQUESTS  = 1;
                                    m_readRequestCount = MAX_READ_REQUESTS;
                                }

                                m_pipelineDetect = false;
                            }

                        }

                        // A 200 carries data and moves to reading the body; a 204 means no data
                        // and is handled at once; any other status is an error.
                        switch (m_response.getStatusCode()) {

                            case HttpURLConnection.HTTP_OK: {
                                m_state = STATE_RESPONSE_READ;

                                // While pipelining works, each data response allows one more
                                // request in flight, up to MAX_READ_REQUESTS.
                                if (m_pipelineCapable && m_readRequestCount < MAX_READ_REQUESTS) {
                                    m_readRequestCount++;
                                }

                                // Marks where this response's bytes begin in the caller's buffer,
                                // so they can be removed if the body read fails.
                                m_readBufferRewindPos = buff.position();

                            }

                            break;

                            // An empty response still counts as handled: the request is retired
                            // and the expected number moves on. While pipelining, one fewer
                            // request is kept in flight, down to 1.
                            case HttpURLConnection.HTTP_NO_CONTENT: {
                              
                                m_response.setHandled();
                                m_lastRespSeqNo = m_respSeqNumber;
                                m_requestsOutstanding--;
                                m_respSeqNumber++;

                                if (m_pipelineCapable && m_readRequestCount > 1) {
                                    m_readRequestCount--;
                                }

                                m_state = STATE_RESPONSE_WAIT;
                            }

                                continue;

                            // A bad status returns any bytes already pending. Otherwise the link
                            // recovers by resetting the queue unless the peer reported the
                            // connection closed, and throws if recovery is not possible.
                            default: {

                                if (DEBUG || DEBUG_UNEXPECTED) {
                                    debug("Received bad response to get data request: "
                                          + m_response);
                                }

                                if (m_continuedRead) {
                                    m_state = STATE_NEW_READ;
                                    return m_bytesRead;
                                }

                                if (!hasClosedHeader(m_response)) {
                                    if (m_httpReadClient.resetRequestQueue(false)) {
                                        m_state = STATE_RESPONSE_WAIT;
                                        continue;
                                    }
                                }

                                throw new EEvsIOException(
                                    prMessageFormat.format(prAccessor.getString("Bad Read response: {0} {1}"),
                                                           new Object[] { m_response.getStatusCode() + "",
                                                                          m_response.getReasonPhrase() }),
                                    null);
                            }
                        }

                        // fall through to read the response body

                    case STATE_RESPONSE_READ:

                        // Reads as much of the body as fits in the caller's buffer; bytes read by
                        // earlier calls for this response are already counted in m_bytesRead.
                        if (!m_response.isFinished()) {

                            int oldPosition = buff.position();
                            try {
                                m_httpReadClient.readResponseBody(buff, result);
                                m_bytesRead = m_bytesRead + (buff.position() - oldPosition);
                            } catch (EEvsIOException eeioe) {
                                if (DEBUG_UNEXPECTED) {
                                    debug("IOException reading response " + m_bytesRead
                                          + " bytes read so far. Response: " + m_response,
                                          eeioe);
                                }

                                // On a read error, the bytes of this response already in the
                                // buffer are removed from the count and the buffer is moved back
                                // to the rewind position. Then the queue is reset or the error is
                                // rethrown.
                                m_bytesRead = m_bytesRead - (oldPosition - m_readBufferRewindPos);
                                buff.position(m_readBufferRewindPos);
                                populateStateAndResetRequestQueue(eeioe);
                                continue;
                            }
                        }

                        // A finished body retires its request and goes to STATE_ACK_DATA by way of
                        // the loop top, where replacement requests are created with the new
                        // acknowledgement number before they are flushed.
                        if (m_response.isFinished()) {

                            decreaseOutstandingRequestsNumber();
                            m_state = STATE_ACK_DATA;
                            continue;

                        }

                        // A full buffer with body still to come means the rest must go into an
                        // excess buffer.
                        if (!buff.hasRemaining()) {

                            // allocate larger excess read buffer

                            m_excessBytesAlreadyRead = buff.position() - m_readBufferRewindPos;

                            // initialize buffer
                            int excessLimit = MAX_MESSAGE_SIZE;
                            if (m_response.getContentLength() >= 0) {
                                excessLimit = Math.min(m_response.getContentLength(), MAX_MESSAGE_SIZE);
                            }
                            // The excess buffer holds what remains of the body, capped at the
                            // message size. With content length 1000, a maximum of 4096 and 300
                            // bytes already read, it gets 700 bytes. Without a content length, the
                            // cap is the message size minus the bytes already read, and never
                            // below 0.
                            m_excessBuffer = ByteBuffer.allocate(Math.max(0, excessLimit - m_excessBytesAlreadyRead));

                            m_state = STATE_FILL_EXCESS_BUFFER;

                            // do not break => pass execution to next state
                        } else {

                            if (DEBUG) {
                                debug("Unable to finish reading response "
                                      + m_response.getRemainingBody() + " left in response. Read So far"
                                      + m_bytesRead + " " + result);
                            }

                            // The body is not finished and the buffer still has room. A
                            // non-blocking link returns 0 now; the bytes already copied stay in
                            // buff and in m_bytesRead, so the next call is expected to continue
                            // with the same buffer.
                            if (m_isBlocking) {
                                continue;
                            }

                            return 0;
                        }

                    // Reads the rest of the body into the excess buffer; the caller's buffer is
                    // already full at this point.
                    case STATE_FILL_EXCESS_BUFFER:

                        if (!m_response.isFinished()) {

                            try {
                                m_httpReadClient.readResponseBody(m_excessBuffer, result);
                            } catch (EEvsIOException eeioe) {
                                if (DEBUG_UNEXPECTED) {
                                    debug("IOException reading request" + m_bytesRead
                                          + " bytes read so far. Response: " + m_response);
                                }

                                // On failure, both this response's bytes in the caller's buffer
                                // and the excess buffer are dropped, then the queue is reset or
                                // the error is rethrown.
                                m_bytesRead = m_bytesRead - (buff.position() - m_readBufferRewindPos);
                                buff.position(m_readBufferRewindPos);
                                m_excessBuffer = null;

                                populateStateAndResetRequestQueue(eeioe);
                                continue;

                            }
                        }

                        // The excess buffer is flipped so the next STATE_NEW_READ can drain it
                        // through STATE_DRAIN_EXCESS_BUFFER.
                        if (m_response.isFinished()) {
                            decreaseOutstandingRequestsNumber();

                            m_excessBuffer.flip();
                            m_state = STATE_ACK_DATA;
                            continue;
                        }

                        // The excess buffer still has room, so the body is only incomplete; a
                        // non-blocking link returns 0 and resumes in this state.
                        if (m_excessBuffer.hasRemaining()) {

                            if (DEBUG) {
                                debug("Unable to finish reading response into excess buffer "
                                      + m_response.getRemainingBody() + " left in response. Read So far"
                                      + m_bytesRead + " " + result);
                            }

                            if (m_isBlocking) {
                                continue;
                            }

                            return 0;
                        }

                        // read exceed size limits
                        int capacity = m_excessBuffer.capacity();

                        // A full excess buffer with body still unread means the response is larger
                        // than the allowed size. Its bytes are removed from the caller's buffer,
                        // the excess buffer is dropped, and the queue is reset or an
                        // EEvsIOException is thrown.
                        if (DEBUG_UNEXPECTED) {
                            debug("Maximum request size exceeded: " + capacity + m_bytesRead
                                  + " bytes read, response: " + m_response);
                        }

                        m_bytesRead = m_bytesRead - (buff.position() - m_readBufferRewindPos);
                        buff.position(m_readBufferRewindPos);
                        m_excessBuffer = null;
                        m_state = STATE_RESPONSE_WAIT;

                        if (!m_httpReadClient.resetRequestQueue(false)) {
                            throw new EEvsIOException("Maximum request size exceeded: " + capacity
                                                      + m_bytesRead);
                        }
                        // Leaves the state switch; the next pass waits for a new response.
                        break;

                    case STATE_ACK_DATA:

                        // Flushes the queued read requests, which carry the updated
                        // acknowledgement number. A failure to send is only logged, and the bytes
                        // read are returned anyway.
                        if (!m_httpReadClient.writeRequests(result) && DEBUG_PERFORMANCE) {
                            debug("Unable to write ack");
                        }

                        m_state = STATE_NEW_READ;
                        return m_bytesRead;

                    default:
                        throw new IllegalStateException(
                            prMessageFormat.format(prAccessor.getString("Illegal state for HTTP client link read: {0}"),
                                                   new Object[] { "" + m_state }));
                }
            }
        }

        /**
         * Sends the read machine back to waiting for a response, and rethrows the original error
         * when the read client's queue cannot be reset.
         */
        private void populateStateAndResetRequestQueue(EEvsIOException eeioe)
                                                                               throws EEvsIOException {

            m_state = STATE_RESPONSE_WAIT;

            if (!m_httpReadClient.resetRequestQueue(false)) {
                throw eeioe;
            }
        }

        /**
         * Retires the current response: marks it handled, counts its request as answered, records
         * its sequence number for acknowledgement and moves the expected number on by one.
         */
        private void decreaseOutstandingRequestsNumber() {
            m_response.setHandled();
            m_requestsOutstanding--;
            m_lastRespSeqNo = m_respSeqNumber;

            m_respSeqNumber++;
        }
    }

}
