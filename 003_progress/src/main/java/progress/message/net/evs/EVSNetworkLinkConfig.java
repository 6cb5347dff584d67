/*
 * Holds the settings for one network link and serves them through the INetworkLinkConfig getters.
 * The settings cover the endpoint, socket buffer sizes, TCP options, HTTP tuning, custom headers,
 * proxy and credentials. The two outgoing-link constructors first chain to the private
 * constructor, which fills defaults from SessionConfig and works out the proxy. They then store a
 * Hashtable or an Applet as the value source and call readProperties. The listening-link
 * constructor sets its own fields, reads typed objects from a Properties, then calls
 * readProperties. Each lookup tries the applet, then the table, then the default.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

public class EVSNetworkLinkConfig
	implements INetworkLinkConfig
{
	
	/**
	 * Source of property values, consulted only when m_applet is null; keys read with valIsObject
	 * false must map to Strings, keys read with true to Boolean, Integer or Long objects, or the
	 * cast throws ClassCastException.
	 */
	private Hashtable m_props = null;
	/**
	 * When set, every lookup reads applet parameters and m_props is never consulted.
	 */
	private Applet m_applet = null;

	// allow the use of blocking for all nio types...
	private boolean								m_useBlocking = SessionConfig.USE_EVS_BLOCKING;

	private String								m_linkType;
	
	
	private String								m_remoteHost;
	/**
	 * Stays 0 for listening links, which never set a remote endpoint.
	 */
	private int									m_remotePort;
			
	/**
	 * Only the listening constructor sets this; outgoing links report 0.
	 */
	private int									m_backLog;
	/**
	 * Stays null for outgoing links, so no local interface is named.
	 */
	private String								m_localHost;
	private int									m_localPort;
	private boolean								m_tcpNoDelay;
	/**
	 * Constant, so getTCPKeelAlive returns false for every link.
	 */
	private static final boolean				m_tcpKeepAlive = false;
	
	private int									m_socketMinRcvBufferSize;
	private int									m_socketMinSendBufferSize;
	private int									m_socketMaxRcvBufferSize;
	
	private int									m_socketMaxSendBufferSize;
	private int									m_socketInitialRcvBufferSize;
	private int									m_socketInitialSendBufferSize;
	/**
	 * Not assigned anywhere else, so getSocketSoTimeout returns 0.
	 */
	private int									m_socketSoTimeout = 0;
	
    /**
     * Becomes true only in the private constructor, when a proxy config has a non-blank host.
     */
    private boolean                             m_useHTTPProxy = false;

    IHttpProxyConfig                            m_proxyConfig = null;
	// HTTP specific properties
	private IHTTPCredentialsProvider 			m_httpCreds;
	/**
	 * Stays null unless the proxy is enabled.
	 */
	private IHTTPCredentialsProvider            m_httpProxyCreds;

	private boolean 							m_HTTPAllowInteraction = false;
	private int 								m_HTTPMaxRequestSize;
	private int 								m_HTTPRequestRetries;
	private boolean 							m_HTTPMapHostNameToIP;
	/**
	 * The three HTTP server timeouts are set only by the listening constructor; outgoing links
	 * leave them at 0.
	 */
	private long 								m_HTTPServerReadResponseTimeout;
	private long 								m_HTTPServerIdleTimeout;
	private long 								m_HTTPServerConnectionIdleTimeout;
	/**
	 * Outgoing links keep this true, since only the listening constructor reads
	 * ENABLE_HTTP_PIPELINING.
	 */
	private boolean 							m_httpPipeliningEnabled = true;
	/**
	 * Filled by readProperties from numbered name and value pairs; a repeated name keeps the value
	 * of the highest index.
	 */
	private java.util.Properties				m_HTTPCustomHeaders = new java.util.Properties();
	/**
	 * Neither connect nor close timeout is read from properties, so both keep their SessionConfig
	 * values.
	 */
	private int									m_httpConnectTimeout = SessionConfig.HTTP_CONNECT_TIMEOUT;
	private int									m_httpCloseTimeout = SessionConfig.HTTP_CLOSE_TIMEOUT;

    
	/**
	 * Constructor taking a properties Hashtable.
	 */
	public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, Hashtable props
	                                                , IHttpProxyConfig pConfig)
	{
		// Defaults and proxy setup must run first; m_props must then be set before readProperties,
		// or every lookup would fall back to its default.
		this(linkType, remoteHost, remotePort, pConfig);
		m_props = props;
		
		// call helper method for reading remaining props...
		readProperties();
	}
	   
	/**
	 * Constructor taking an Applet.
	 */
	public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, Applet applet
	                                                , IHttpProxyConfig pConfig)
	{
		// Same order as the Hashtable constructor, so parameters come from the applet.
		this(linkType, remoteHost, remotePort, pConfig);
		m_applet = applet;
		// call helper method for reading remaining props...
		readProperties();
	}

	/**
	 * Constructor for a listening link bound to the given local address and port.
	 * Socket and HTTP server settings are read as objects from the given properties.
	 */
	public EVSNetworkLinkConfig(String linkType, ProgressInetAddress address, int localPort, int backLog
	                                                , Properties props)
	{
		// Does not chain to the private constructor, so the remote host stays null, the proxy
		// stays off, and both credentials providers stay null.
		m_linkType 			= linkType;
		m_backLog 			= backLog;
		m_localPort 		= localPort;
		m_localHost 		= address.getHostAddress(false);
		// Must be assigned before the lookups below, which all read m_props.
		m_props 			= props;

		// With valIsObject true, values must be typed objects; for example TCP_NODELAY has to be a
		// Boolean, and a String "false" there would throw ClassCastException.
		m_tcpNoDelay 						= getBooleanProperty("TCP_NODELAY", true, true);
		m_socketMaxRcvBufferSize 			= getIntProperty("SOCKET_MAX_RCV_BUFFER_SIZE", 65536, true);
		m_socketInitialRcvBufferSize 		= getIntProperty("SOCKET_INITIAL_RCV_BUFFER_SIZE", 2048, true);
		m_socketMinRcvBufferSize 			= getIntProperty("SOCKET_MIN_RCV_BUFFER_SIZE", 2048, true);
		m_socketMaxSendBufferSize 			= getIntProperty("SOCKET_MAX_SEND_BUFFER_SIZE", 65536, true);
		m_socketInitialSendBufferSize 		= getIntProperty("SOCKET_INITIAL_SEND_BUFFER_SIZE", 2048, true);
		m_socketMinSendBufferSize 			= getIntProperty("SOCKET_MIN_SEND_BUFFER_SIZE", 2048, true);
		// Key names differ from field names: HTTP_CLIENT_IDLE_TIMEOUT feeds the server idle
		// timeout and HTTP_BROKER_READ_TIMEOUT the connection idle timeout.
		m_HTTPServerIdleTimeout 			= getLongProperty("HTTP_CLIENT_IDLE_TIMEOUT", 10000L, true);
		m_HTTPServerReadResponseTimeout 	= getLongProperty("HTTP_CLIENT_READ_TIMEOUT", 10000L, true);
		m_HTTPServerConnectionIdleTimeout 	= getLongProperty("HTTP_BROKER_READ_TIMEOUT", 20000L, true);
		m_httpPipeliningEnabled 			= getBooleanProperty("ENABLE_HTTP_PIPELINING", true, true);

		// call helper method for reading remaining props...
		readProperties();
	}
	   
	// private constructor used for getting defaults...
	private EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, IHttpProxyConfig pConfig)
	{
		
		m_linkType 			= linkType;

		m_remoteHost 		= remoteHost;
		m_remotePort 		= remotePort;
		
		// -1 marks that no local port is requested.
		m_localPort 		= -1;
		// use localhost for the local address...
		m_localHost 		= null;
		m_tcpNoDelay 		= SessionConfig.TCP_NODELAY;;
		
		// look at the link type to set the default buffer sizes
		if ( "http".equals(m_linkType) )
		{
			m_socketMaxRcvBufferSize 		= SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE;
			m_socketMaxSendBufferSize   	= SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE;
			m_socketMinRcvBufferSize 		= SessionConfig.HTTP_SOCKET_MIN_RCV_BUFFER_SIZE;
			m_socketMinSendBufferSize   	= SessionConfig.HTTP_SOCKET_MIN_SEND_BUFFER_SIZE;
			m_socketInitialRcvBufferSize 	= SessionConfig.HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE;
			m_socketInitialSendBufferSize   = SessionConfig.HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE;
		}
		else
		{
			m_socketMaxRcvBufferSize 		= SessionConfig.SOCKET_MAX_RCV_BUFFER_SIZE;
			m_socketMaxSendBufferSize   	= SessionConfig.SOCKET_MAX_SEND_BUFFER_SIZE;
			m_socketMinRcvBufferSize 		= SessionConfig.SOCKET_MIN_RCV_BUFFER_SIZE;
			m_socketMinSendBufferSize   	= SessionConfig.SOCKET_MIN_SEND_BUFFER_SIZE;
			m_socketInitialRcvBufferSize 	= SessionConfig.SOCKET_INITIAL_RCV_BUFFER_SIZE;
			m_socketInitialSendBufferSize   = SessionConfig.SOCKET_INITIAL_SEND_BUFFER_SIZE;
		}
		
		// use our default
		m_useBlocking = SessionConfig.USE_EVS_BLOCKING_HTTP_CLIENT;

        m_proxyConfig = pConfig;
		// Get the appropriate proxy user and password properties...
		if (m_proxyConfig != null)
		{
			// A null host or a host that trims to empty, such as "  ", leaves the proxy disabled
			// and m_httpProxyCreds null.
			if (m_proxyConfig.getHost() == null )
		    {
		        m_useHTTPProxy = false;
		    }
		    else
		    {
			    if (m_proxyConfig.getHost().trim().length() == 0)
			    {		
				    m_useHTTPProxy = false;
			    }
			    else
				{
					m_useHTTPProxy = true;
					String user = m_proxyConfig.getUserName();
					String password = m_proxyConfig.getUserPassword();
					// Explicit credentials are used only when both user and password are
					// non-empty; user "u" with password "" falls back to the default provider.
					if (user != null && password != null && user.length() > 0 
					                  && password.length() > 0 )
					{
						m_httpProxyCreds = HTTPClientFactory.createCredentialsProvider(user, password);
					}
					else
					{
						// By default we use the default credentials provider.
						m_httpProxyCreds = HTTPClientFactory.getDefaultCredentialsProvider();
					}
			    }
			}
		}
		else
	    {
			// no proxy configured
			m_useHTTPProxy = false;
		}
		// Outgoing links always get the default provider for the endpoint itself, whatever the
		// proxy settings.
		m_httpCreds = HTTPClientFactory.getDefaultCredentialsProvider();
	}
	
	/**
	 * Helper method to read the HTTP props from either an applet
	 * or a Hashtable, depending upon which was provided in the constructor.
	 */
	final private void readProperties()
	{
		// get the string prop values for the HTTP settings.
		m_HTTPMaxRequestSize             = getIntProperty("HTTP_REQUEST_SIZE", 65535, false);
        // These keys are read with valIsObject false, so even for a listening link they must be
        // Strings; non-numeric text makes parseInt throw NumberFormatException out of the
        // constructor.
        m_HTTPRequestRetries             = getIntProperty("HTTP_RETRY_ATTEMPTS", 3, false);
        m_HTTPAllowInteraction           = getBooleanProperty("HTTP_ALLOW_INTERACTION", false, false);
        m_HTTPMapHostNameToIP            = getBooleanProperty("HTTP_MAP_HOST_TO_IP", true, false);
        
        // Default 0 means no custom headers are read.
        int customHTTPProps = getIntProperty("httpCustomHeaderCount",0, false);
        for (int i=0; i < customHTTPProps; i++)
        {
            // For a count of 2 the loop reads httpCustomHeaderName_0, httpCustomHeaderValue_0,
            // httpCustomHeaderName_1 and httpCustomHeaderValue_1.
            String name = getStringProperty("httpCustomHeaderName_" + i, null);
            // The exception is only printed, not thrown, so construction continues with the next
            // index.
            if (name == null)
                new RuntimeException("Missing property httpCustomHeaderName_" + i + "!").printStackTrace();

            String value = getStringProperty("httpCustomHeaderValue_" + i, null);
            if (value == null)
                new RuntimeException("Missing property httpCustomHeaderValue_" + i + "!").printStackTrace();

            // Add the custom header, skipping incomplete ones.
            if (name != null && value != null)
                m_HTTPCustomHeaders.put(name, value);
        }
	}
	
	/**
	 * Returns a string from the property object/applet param.
	 */
	public String getStringProperty(String propName, String defaultValue)
	{
		// The applet wins whenever it is set; the table is never checked then.
		if ( m_applet != null )
		{
			String val = m_applet.getParameter(propName);
			if ( val == null )
				return defaultValue;
			else
				return val;
		}
		else if ( m_props != null )
		{
			// A non-String value under this key throws ClassCastException.
			String val = (String) m_props.get(propName);
			if ( val == null )
				return defaultValue;
			else
				return  val;
		}
		else
			return defaultValue;
	}
	
	/**
	 * Returns a boolean from the property object/applet param.
	 */
	private boolean getBooleanProperty(String propName, boolean defaultValue, boolean valIsObject)
	{
		if ( m_applet != null )
		{
			// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" reads as
			// false rather than the default.
			String val = m_applet.getParameter(propName);
			if ( val == null )
				return defaultValue;
			else
				return  (Boolean.valueOf(val)).booleanValue();
	
		}
		else if ( m_props != null )
		{
			// valIsObject selects between parsing a String and casting a stored Boolean.
			if (!valIsObject)
			{
				String val = (String) m_props.get(propName);
				if ( val == null )
					return defaultValue;
				else
					return  (Boolean.valueOf(val)).booleanValue();
			}
			else
			{
				Boolean val = (Boolean) m_props.get(propName);
				if ( val == null )
					return defaultValue;
				else
					return (val).booleanValue();
			}
		}
		else
			return defaultValue;
	}
	
	/**
	 * Returns an int from the property object/applet param.
	 */
	private int getIntProperty(String propName, int defaultValue, boolean valIsObject)
	{
		if ( m_applet != null )
		{
			// Integer.parseInt throws NumberFormatException on text such as "64k"; the exception
			// is not caught here.
			String val = m_applet.getParameter(propName);
			if ( val == null )
				return defaultValue;
			else
				return  Integer.parseInt(val);
		}
		else if ( m_props != null )
		{
			if (!valIsObject)
			{
				String val = (String) m_props.get(propName);
				if ( val == null )
					return  defaultValue;
				else
					return Integer.parseInt(val);
			}
			else
			{
				// Listening-link values must be Integer objects; a Long or String here throws
				// ClassCastException.
				Integer val = (Integer) m_props.get(propName);
				if ( val == null )
					return defaultValue;
				else
					return (val).intValue();
			}
		}
		else
			return defaultValue;
	}

	/**
	 * Returns a long from the property object/applet param.
	 */
	private long getLongProperty(String propName, long defaultValue, boolean valIsObject)
	{
		if ( m_applet != null )
		{
			String val = m_applet.getParameter(propName);
			if ( val == null )
				return defaultValue;
			else
				return  Long.parseLong(val);
		}
		else if ( m_props != null )
		{
			if (!valIsObject)
			{
				String val = (String) m_props.get(propName);
				if ( val == null )
					return  defaultValue;
				else
					return Long.parseLong(val);
			}
			else
			{
				// Must be a Long object; an Integer such as 10000 stored under this key throws
				// ClassCastException.
				Long val = (Long) m_props.get(propName);
				if ( val == null )
					return defaultValue;
				else
					return (val).longValue();
			}
		}
		else
			return defaultValue;
	}
   /*
	* General Methods
	* for
	* INetworkLinkConfig
	*/

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getLinkType()
     */
    public final String getLinkType() {
		return m_linkType;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getBlockingIO()
     */
    public final boolean getBlockingIO() {
		// Outgoing links return SessionConfig.USE_EVS_BLOCKING_HTTP_CLIENT, listening links
		// SessionConfig.USE_EVS_BLOCKING.
		return m_useBlocking;
	}
	

   /*
	* TCP-specific Methods
	* for
	* INetworkLinkConfig
	*/

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getLocalInterfaceAddress()
     */
    public String getLocalInterfaceAddress() {
		// Null for outgoing links.
		return m_localHost;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getLocalPort()
     */
    public int getLocalPort() {
		// -1 for outgoing links.
		return m_localPort;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getRemoteInterfaceAddress()
     */
    public String getRemoteInterfaceAddress() {
		// Null for listening links.
		return m_remoteHost;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getRemotePort()
     */
    public int getRemotePort() {
		return m_remotePort;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getTCPServerBackLog()
     */
    public int getTCPServerBackLog() {
		// 0 for outgoing links.
		return m_backLog;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getTCPKeelAlive()
     */
    public boolean getTCPKeelAlive() {
		return m_tcpKeepAlive;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getTCPNoDelay()
     */
    public boolean getTCPNoDelay() {
		return m_tcpNoDelay;
	}


    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketSoTimeout()
     */
    public int getSocketSoTimeout() {
		return m_socketSoTimeout;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketMaxSendBufferSize()
     */
    public int getSocketMaxSendBufferSize() {
		return m_socketMaxSendBufferSize;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketMaxRcvBufferSize()
     */
    public int getSocketMaxRcvBufferSize() {
		return m_socketMaxRcvBufferSize;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketInitialSendBufferSize()
     */
    public final int getSocketInitialSendBufferSize() {
		return m_socketInitialSendBufferSize;
	}

    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketInitialRcvBufferSize()
     */
    public final int getSocketInitialRcvBufferSize() {
		return m_socketInitialRcvBufferSize;
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketMinSendBufferSize()
     */
    public final int getSocketMinSendBufferSize() {
		return m_socketMinSendBufferSize;
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getSocketMinRcvBufferSize()
     */
    public final int getSocketMinRcvBufferSize() {
		return m_socketMinRcvBufferSize;
	}
	
	


    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getTCPLinger()
     */
    public boolean getTCPLinger() {
		// Fixed; linger is off for every link regardless of properties.
		return false;
	}
	


    /* (non-Javadoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getTCPLingerTime()
     */
    public int getTCPLingerTime() {
		// Fixed value, not read from properties.
		return 10;
	}

   /*
	* HTTP-specific Methods
	* for
	* INetworkLinkConfig
	*/

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPCredentialsProvider()
	 */
	public IHTTPCredentialsProvider getHTTPCredentialsProvider() {
		// Null for listening links, which skip the private constructor.
		return m_httpCreds;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPMapHostToIp()
	 */
	public boolean getHTTPMapHostToIp() {
		return m_HTTPMapHostNameToIP;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPMaxMessagetSize()
	 */
	public int getHTTPMaxMessagetSize() {
		// Value comes from HTTP_REQUEST_SIZE, default 65535.
		return m_HTTPMaxRequestSize;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPRetryAttempts()
	 */
	public int getHTTPRetryAttempts() {
		return m_HTTPRequestRetries;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPAllowUserInteraction()
	 */
	public boolean getHTTPAllowUserInteraction() {
		return m_HTTPAllowInteraction;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPServerReadResponseTimeout()
	 */
	public long getHTTPServerReadResponseTimeout() {
		// 0 for outgoing links.
		return m_HTTPServerReadResponseTimeout;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPServerLinkIdleTimeout()
	 */
	public long getHTTPServerLinkIdleTimeout() {
		return m_HTTPServerIdleTimeout;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPServerConnectionIdleTimeout()
	 */
	public long getHTTPServerConnectionIdleTimeout() {
		return m_HTTPServerConnectionIdleTimeout;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPPipeliningEnabled()
	 */
	public boolean getHTTPPipeliningEnabled() {
		return m_httpPipeliningEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPConnectTimeout()
	 */
	public int getHTTPConnectTimeout() {
	    return m_httpConnectTimeout;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPCloseTimeout()
	 */
	public int getHTTPCloseTimeout() {
		return m_httpCloseTimeout;
	}

	
	public Properties getHTTPCustomHeaders() {
		// Returns the live Properties object, so changes made by a caller are seen by later
		// callers.
		return m_HTTPCustomHeaders;
	}

    


	public boolean getHTTPProxyEnabled() {
		// Proxy details can still be present when this is false, for example with a blank host.
		return m_useHTTPProxy;
	}

	/* (non-JavaDoc)
     * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPProxyTunnel()
     */
    public final boolean getHTTPProxyTunnel()
    {
        // Tunnel is used only with an enabled proxy and a non-HTTP link: type "tcp" with proxy
        // host "px" gives true, type "HTTP" gives false.
        if (m_proxyConfig != null)
        {
            if (m_useHTTPProxy == true)
            {
                // If the object creating is http protocol
                if (m_linkType.equalsIgnoreCase("http"))
                    return false;
                else
                    return true;
            }
        }
        return false;
    }

    /* (non-JavaDoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPProxyProtocol()
	 */
	public final String getHTTPProxyProtocol() {
	    if (m_proxyConfig != null)
            return m_proxyConfig.getProtocol();
        else
            return null;
    }

    /* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPProxyHost()
	 */
	public String getHTTPProxyHost() {
	    // Returns the configured host even when it was blank and the proxy was left disabled.
	    if (m_proxyConfig != null)
            return m_proxyConfig.getHost();
        else
            return null;
    }

    /* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig#getHTTPProxyPort()
	 */
	public int getHTTPProxyPort() {
	    // -1 when no proxy config was given.
	    if (m_proxyConfig != null)
            return m_proxyConfig.getPort();
        else
            return -1;
    }

	public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider() {
		// Null unless a proxy with a non-blank host was configured.
		return m_httpProxyCreds;
	}

  


    
}
