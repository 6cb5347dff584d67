/*
 * Shared base for the HTTP client and server network links. It reads its tuning switches from
 * system properties once, when the class loads, and defines the request paths, header names and
 * handshake tokens that both link sides use. It also gives subclasses helpers that rely on the
 * localized text from prAccessor. The create factory picks the server or client subclass from the
 * link type. The two property helpers turn handshake parameters into ints or booleans and throw
 * EEvsIOException when a required value is missing or malformed. The debugHTTPMsg methods build a
 * one-line summary of a request, its response, or both.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.URI;
import java.nio.channels.SelectableChannel;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

/**
 * Super class for HTTP Client and HTTP Server Network Links
 * 
 */
public abstract class EvsHTTPNetworkLink extends EvsNetworkLink {

    /** Debug Output */
    public final static boolean DEBUG_NEW_HTTP = new Boolean(getProperty("HTTP_DEBUG", "false")).booleanValue();
    
    /** Debug Unexpected occurances */
    public final static boolean DEBUG_UNEXPECTED = DEBUG_NEW_HTTP || new Boolean(getProperty("HTTP_DEBUG_UNEXPECTED", "false")).booleanValue();
    
    /** Debug performance output */
    public final static boolean DEBUG_PERFORMANCE = new Boolean(getProperty("HTTP_DEBUG_PERFORMANCE", "false")).booleanValue();
    
    /** Debug connection lifecycle output */
    public final static boolean DEBUG_LIFECYCLE = DEBUG_NEW_HTTP || new Boolean(getProperty("HTTP_DEBUG_LIFECYCLE", "false")).booleanValue();
    
    /** Max Queued read requests */
    public static int HTTP_MAX_HTTP_READ_REQUESTS = new Integer(getProperty("HTTP_MAX_READ_REQUESTS", "8")).intValue();
    
    /** Max HTTP Header Reserve */
    public final static int HTTP_HEADER_RESERVE = new Integer(getProperty("HTTP_HEADER_RESERVE", "512")).intValue();
    
    /** Max HTTP Server Threads */
    public static int HTTP_MAX_SERVER_THREADS;
    
    /** Pipeline detect timeout in millis, for http client links */
    public final static int HTTP_PIPELINE_DETECT_TIMEOUT = new Integer(getProperty("HTTP_PIPELINE_DETECT_TIMEOUT", "5000")).intValue();
    
    // -1 indicates auto select based on available processors
    static
    {
        // The property is parsed with Integer, so a non-numeric value makes class initialization
        // fail with NumberFormatException. The default of -1 triggers automatic selection.
        int httpServerThreads = new Integer(getProperty("HTTP_MAX_SERVER_THREADS", "-1")).intValue();
        // Only the exact value -1 selects the processor count: on an 8-processor host
        // HTTP_MAX_SERVER_THREADS becomes 8. Any other value, including 0 or other negatives, is
        // used as given.
        if (httpServerThreads == -1) {
            HTTP_MAX_SERVER_THREADS = Runtime.getRuntime().availableProcessors();
        } else {
            HTTP_MAX_SERVER_THREADS = httpServerThreads;
        }
        
        // Static initializers run in textual order, so the fields printed here are already set by
        // the time this block executes.
        if (DEBUG_NEW_HTTP)
        {
            System.out.println("DEBUG_NEW_HTTP: " + DEBUG_NEW_HTTP);
            System.out.println("HTTP_MAX_HTTP_READ_REQUESTS: " + HTTP_MAX_HTTP_READ_REQUESTS);
            System.out.println("HTTP_HEADER_RESERVE: " + HTTP_HEADER_RESERVE);
            System.out.println("HTTP_MAX_SERVER_THREADS: " + HTTP_MAX_SERVER_THREADS);
        }
    }
    
    /**
     * Falls back to defValue both when the property is unset and when a security manager denies
     * access. In the denied case ret keeps defValue and only a notice is printed.
     */
    private static final String getProperty(String propName, String defValue)
    {
        String ret = defValue;
        
        try
        {
            ret = System.getProperty(propName, defValue);
        } 
        catch (SecurityException se)
        {
            System.out.println("Unable to read property, permissions denied for: " + propName);
        }
        
        return ret;
    }
    
    
    // HTTP Constants
    public final static URI CONNECT_PATH = URI.create("/SC/New");
    public final static URI WRITE_DATA_PATH = URI.create("/SC/Exist");
    public final static URI CLOSE_PATH = URI.create("/SC/Close");
    public final static URI GET_DATA_PATH = URI.create("/SC/ReqData");
    public final static URI KEEP_ALIVE_PATH = URI.create("/SC/KeepAlive");
    
    public final static String CONTENT_TYPE = "application/octet-stream";
    
    public final static String SONIC_HEADER_CONNECTION_ID = "ConnectionId";
    public final static String SONIC_HEADER_CONNECTION = "SonicConnection";
    public final static String SONIC_HEADER_PING_ID = "SONIC_CLIENT_PING";
    public final static String SONIC_HEADER_SEQUENCE_NUMBER = "SequenceNumber";
    public final static String SONIC_HEADER_PING_INTERVAL = "SonicPingInterval";
    public final static String SONIC_HEADER_ACK_SEQUENCE_NUMBER = "SonicAckSeqNo";
    public final static String SONIC_HEADER_PIPELINE_TEST = "SonicPipelineTest";
    
    
    protected final static String SONIC_HEADER_TUNNELING_PROTOCOL = "SonicTunnelingProtocol";
    protected final static String SONIC_HEADER_TUNNELING_PARAMS = "SonicTunnelingParams";
    public final static int TUNNELING_PROTOCOL_7_0 = 0;
    public final static int TUNNELING_VERSION_7_5 = 1;
    
    protected final static String TOKEN_CLIENT_ID = "client-id";
    protected final static String TOKEN_CLIENT_VERSION = "client-version";
    protected final static String TOKEN_SERVER_ID = "server-id";
    protected final static String TOKEN_SERVER_VERSION = "server-version";
    protected final static String TOKEN_IDLE_TIMEOUT = "idle-timeout";
    protected final static String TOKEN_MAX_MSG_SIZE = "max-msg-size";
    protected final static String TOKEN_PIPELINE_ENABLED = "pipeline-enabled";
    protected final static String TOKEN_CONNECTION_CLOSED = "closed";

    protected final static String PARAM_ID_JAVA = "java";
    
    /**
     * @param config
     */
    public EvsHTTPNetworkLink(INetworkLinkConfig config) {
        super(config);
    }
    
    /**
     * print out message with an optional related exception
     */
    protected final void debug(String message, Throwable thrown) 
    {
        // With an exception, its message and stack trace are printed too. The link's own toString
        // is appended so output from several links can be told apart.
        if (thrown != null) 
        {
            System.out.println(message
                               + ", Related Exception: " + thrown.getMessage()
                               + " ( " + this + " ) ");
            thrown.printStackTrace();
        } 
        else 
        {
            System.out.println( message + " ( " + this + " )");
        }
    }
    

    
    /**
     * print out message
     */
    protected final void debug(String message)
    {
        debug(message, null);
    }
    
    /**
     * Debug output a client message
     * @param msg
     * @return debug string (for dependent subclass checking)
     */
    public final static String debugHTTPMsg(IHTTPRequest msg)
    {
        // A null request yields null. Otherwise the request is paired with whatever getResponse
        // returns, and the combined formatter accepts a null response.
        if (msg == null)
        {
            return null;
        }
        else
        {
            return debugHTTPMsg(msg, msg.getResponse());
        }
    }
    
    /**
     * Debug output a client message
     * @param msg
     * @return debug string (for dependent subclass checking)
     */
    public final static String debugHTTPMsg(IHTTPResponse msg)
    {
        if (msg == null)
        {
            return null;
        }
        else
        {
            // This mirrors the request overload from the other side, so a response is always shown
            // together with its request when one is attached.
            return debugHTTPMsg(msg.getHTTPRequest(), msg);
        }
    }
    
    /**
     * With both present the result reads like "Req: POST /SC/Exist HTTP/1.1 [, con=7, seq=3,
     * length=120] -- Resp: HTTP/1.1 200 OK [, length=0]". With neither present, the empty string
     * is returned.
     */
    private final static String debugHTTPMsg(IHTTPRequest req, IHTTPResponse resp)
    {
        String ret = "";
        if (req != null)
        {
            ret += "Req: " + req.getMethod();
            ret += " " + req.getRequestURI();
            ret += " " + req.getHTTPVersion();

            ret = appendHeaders(ret, req);
            
            if (resp != null)
            {
                ret += " -- Resp: ";
            }
        }
        else if (resp != null)
        {
            ret += "Resp: ";
        }
        
        if (resp != null)
        {
            ret += resp.getHTTPVersion();
            ret += " " + resp.getStatusCode();
            ret += " " + resp.getReasonPhrase();
            
            ret = appendHeaders(ret, resp);
        }
        
        return ret;
    }
    
    /**
     * Connection id, sequence and ack are added only when their header exists, while the content
     * length is always added. For example, a message with only seq=5 and length 0 gets " [, seq=5,
     * length=0]" appended.
     */
    private static String appendHeaders(String result, IHTTPMessage httpMessage){
        String ret = result;
        ret += " [";
        
        String con = httpMessage.getHeaderValue(SONIC_HEADER_CONNECTION_ID);
        ret = retrieveRetCon(con, ret);
        
        String seq = httpMessage.getHeaderValue(SONIC_HEADER_SEQUENCE_NUMBER);
        ret = retrieveRetSeq(ret, seq);
        
        String ack = httpMessage.getHeaderValue(SONIC_HEADER_ACK_SEQUENCE_NUMBER);
        ret = retrieveRetAck(ack, ret);
        
        int length = httpMessage.getContentLength();
        
        ret += ", length=" + length;
        ret += "]";
        
        return ret;
    }

    private static String retrieveRetAck(String ack, String result) {
        String ret = result;
        if (ack != null)
        {
            ret += ", ack=" + ack;
        }
        return ret;
    }

    /**
     * Unlike the two sibling helpers, this one takes the accumulated string as its first parameter
     * and the header value second.
     */
    private static String retrieveRetSeq(String result, String seq) {
        String ret = result;
        if (seq != null)
        {
            ret += ", seq=" + seq;
        }
        return ret;
    }

    private static String retrieveRetCon(String con, String result) {
        String ret = result;
        if (con != null)
        {
            ret += ", con=" + con;
        }
        return ret;
    }
    
    /** 
     * Create an http network link, if type is server, a server link is created
     * otherwise a client link is created
     * 
     * @param type
     * @param channel
     * @param config
     * @return
     */
    public static IEvsNetworkLink create(int type, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        // type 0 is the server link type
        if (type == 0)
        {
            return new EvsHTTPServerNetworkLink(type, channel, config);
        }
        else
        {
            // Every nonzero type, including negative values, produces a client link.
            return new EvsHTTPClientNetworkLink(type, channel, config);
        }
    }
    
    /**
     * Check for the integer connection property, and validate
     *
     * @param propName property name
     * @param props property list
     * @param defValue default value
     * @param required throw exception if property is mising
     * 
     * @return int value for property name
     * @throws EEvsIOException exception for invalid property value, or missing property if required
     */
    protected final int getIntConnectionHeaderProperty(String propName, Properties props, int defValue, boolean required) throws EEvsIOException
    {
        // Declared outside the try so the catch block can still report the offending text.
        String strValue = null;
        try
        {
            strValue = props.getProperty(propName);
            if (strValue == null)
            {
                if (required)
                {
                    // A required property that is absent is reported with the value shown as null.
                    // This throw is not caught by the NumberFormatException handler below.
                    throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"), new Object[]{propName, strValue}));
                }
                else
                {
                    return defValue;
                }
            }
            // parseInt accepts an optional sign but no surrounding whitespace, so " 30" is
            // rejected and rethrown below with the parse error attached as the cause.
            return Integer.parseInt(strValue);
        }
        catch (NumberFormatException ex)
        {
            throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"), new Object[]{propName, strValue}), ex);
        }
    }
    
    /**
     * Check for the boolean connection property, and validate
     *
     * @param propName property name
     * @param props property list
     * @param defValue default value
     * @param required throw exception if property is mising
     * 
     * @return boolean value for property name
     * @throws EEvsIOException exception for missing property if required
     */
    protected final boolean getBooleanConnectionHeaderProperty(String propName, Properties props, boolean defValue, boolean required) throws EEvsIOException
    {
        String strValue = props.getProperty(propName);
        if (strValue == null)
        {
            if (required)
            {
                // This uses the same message key as the int helper, so a missing boolean is
                // reported in the same form.
                throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"), new Object[]{propName, strValue}));
            }
            else
            {
                return defValue;
            }
        }
        
        // Unlike the int helper, there is no format check here. Boolean.valueOf is true only for
        // "true" in any letter case, so "yes" or "1" becomes false rather than raising an error.
        return Boolean.valueOf(strValue).booleanValue();
    }

    @Override
    public int getRequestedHeaderReserve()
    {
        // Neither reserve asks for extra space, even though HTTP_HEADER_RESERVE is defined above.
        // These methods are not final, so subclasses can override them.
        return 0;
    }
    
    @Override
    public int getRequestedTrailerReserve()
    {
        return 0;
    }

}
