package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.Handler;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Envelope;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;
import progress.message.broker.Config;

/**
 *	Handles HTTP Direct outbound dispatch of mgrams: sending them to their HTTP(S) destination,
 *	retrying as configured, and acking or DMQing them depending on the outcome.
 */
public abstract class HttpOutboundHandler extends HttpBaseHandler
{
	private static final boolean DEBUG = false;

		/** source of unique IDs */
	private static long s_uniqueID = 1;

		/** stream handler used to build https: URLs */
    protected static URLStreamHandler s_httpsHandler = new Handler();

		/** interval between dispatch attempts */
	protected int m_retryInterval 			= 3000;
		/** timeout for oneway (NOT content reply) operations */
	protected int m_onewayTimeout 			= 30000;
    	/** number of retries for oneway (NOT content reply) operations */
	protected int m_onewayRetries 			= 0;
    	/** timeout for content reply (NOT oneway) operations */
	protected int m_contentReplyTimeout 	= 60000;
    	/** number of retries for ContentReply (NOT oneway) operations */
	protected int m_contentReplyRetries 	= 0;
		/** defaults to oneway mode */
	protected boolean m_oneway		        = true;
		/** the current routing info for this destination, including the derived URL */
	protected HttpRoutingInfo m_httpRoutingInfo = null;
		/** guards m_httpRoutingInfo and m_routingConnectionInfo */
	protected Object m_configLock			= new Object();
	protected String m_protocolPrefix 		= null;
		/** name of the routing node */
	protected String m_nodeName			= null;
		/** configured user that is authenticated to deliver content replies */
	private String m_contentReplyUsername	= null;
		/** used for ContentReply (NOT Oneway) dispatch. Delivers the content reply and waits for its ACK. */
	protected HttpClientContext m_httpCC  	= null;
		/** content mappings from the config */
	protected Hashtable m_contentMaps 		= null;
    	/** Proxy configuration information */
    private IHttpProxyConfig m_httpProxyConfig;
	
    	private RoutingConnectionInfo m_routingConnectionInfo;

	public HttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
		throws ConfigurationException, HttpServiceException
	{
		super(config);

		m_routingConnectionInfo = connectInfo;
		
		m_nodeName = connectInfo.getRoutingNodeName();
    		m_httpProxyConfig = connectInfo.getProxyConfig();

		try
		{
			// A MalformedURLException from the routing URL is rethrown as a
			// ConfigurationException, which fails construction.
			setHttpRoutingInfo(connectInfo);
		}
		catch (MalformedURLException e)
		{
			throw new ConfigurationException(e.getMessage());
		}

		HttpRoutingInfo routingInfo = getHttpRoutingInfo();
		if (routingInfo.getURL() == null)
		{
			Object[] obj = {m_nodeName, routingInfo.getUrlString(), (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
			String msg = prAccessor.getString("HTTP_ROUTING_CONFIG_INVALID_URL");
			throw new ConfigurationException(prMessageFormat.format(msg, obj));
		}

		// Without a config the field defaults above apply, and those are already in milliseconds.
		if (config != null)
		{
			//get the request mode properties:
			m_retryInterval				= config.getIntElement("RetryInterval", 3);
			String requestMode 			= config.getStringElement("RequestMode", "Oneway");
			m_onewayTimeout				= config.getIntElement("OnewayTimeout", 30);
			m_onewayRetries 			= config.getIntElement("OnewayRetries", 0); 
			m_contentReplyUsername      = config.getStringElement("ContentReplyUser", null);
			m_contentReplyTimeout       = config.getIntElement("ContentReplyTimeout", 60);
			m_contentReplyRetries       = config.getIntElement("ContentReplyRetries", 0);

			m_oneway = true;
			// Only "ContentReply", in any letter case, selects content-reply mode. Any other value
			// means Oneway.
			if (requestMode != null && requestMode.equalsIgnoreCase("ContentReply"))
				m_oneway = false;

			//the configured values are in seconds; apply the minimums and convert to
			//milliseconds unless that would overflow.
			m_retryInterval		= Math.max(m_retryInterval, 1);
			// Integer.MAX_VALUE / 1000 is 2147483, the largest second count whose millisecond
			// value fits in an int. A larger setting is left unconverted. For example,
			// RetryInterval 0 is raised to 1 and becomes 1000 ms, and OnewayTimeout 5 is raised to
			// 10 and becomes 10000 ms.
			if (m_retryInterval <= Integer.MAX_VALUE / 1000)
				m_retryInterval = m_retryInterval * 1000;

			m_onewayTimeout		= Math.max(m_onewayTimeout, 10);
			if (m_onewayTimeout <= Integer.MAX_VALUE / 1000)
				m_onewayTimeout = m_onewayTimeout * 1000;
			
			m_contentReplyTimeout = Math.max(m_contentReplyTimeout, 10);
			if (m_contentReplyTimeout <= Integer.MAX_VALUE / 1000)
				m_contentReplyTimeout = m_contentReplyTimeout * 1000;

			//get the content mappings from the config:
			m_contentMaps = config.getContentMappings();
		}
		//authenticate the content reply user now (and allow for a miss)
		if (!m_oneway)
		{
			// The content-reply user is authenticated once, here. If that fails, m_httpCC stays
			// null and every content-reply dispatch then fails with 612, rather than the
			// constructor failing.
			try
			{
				createClientContext();
			}
			catch (HttpServiceException e)
			{
				m_httpCC = null;
				HttpConstants.DEBUG("Warning: unknown content reply user for node " + m_nodeName, 0);
			}
		}
	}

	private void printContentProperties()
	{
		System.out.println("\t onewayTimeout - " + m_onewayTimeout);
		System.out.println("\t retryInterval - " + m_retryInterval);
		System.out.println("\t contentreplyUserName - " + m_contentReplyUsername);
		System.out.println("\t contentreplyTimeout - " + m_contentReplyTimeout);
		System.out.println("\t contentreplyRetryCount - " + m_contentReplyRetries);
	}

	/**
	 *@return the content mappings as specified in the config for this HTTP(S):// destination
	 */
	public Hashtable getContentMappings ()
	{
		return m_contentMaps;
	}

	// --------------------------------------------------------------------------------------------
	//	Abstracts
	// --------------------------------------------------------------------------------------------

	/**
	 *	@return a new HttpOutRequest that is appropriate for the derived class
	 */
	protected abstract HttpOutRequest getHttpOutRequest(IMgram m);

	/**
	 *	@return a new HttpOutResponse that is appropriate for the derived class
	 */
	protected abstract HttpOutResponse getHttpOutResponse(IMgram m);

	/**
	 *	handles the return of the response for this dispatch
	 */
	protected abstract void handleResponse( HttpLock lock, IMgram m, URLConnection urlc, HttpOutResponse msg );


	// --------------------------------------------------------------------------------------------
	/**
	 *	opens a connection to the given URL
	 *	@param url the URL to open
	 *	@return the connection
	 *  @throws ConfigurationException if the url is not valid
	 *	@throws IOException if an i/o error occurs
	 */
    public URLConnection openConnection(String url)
    	throws ConfigurationException, IOException
    {
		HttpRoutingInfo routingInfo = getHttpRoutingInfo();
    	// A null or empty string falls back to the routing URL.
    	URLWrapper w = new URLWrapper(url, routingInfo);
    	return openConnection(w, routingInfo);
    }
	
    	//open connection to url via message
	public URLConnection openConnection(IMgram mgram)
		throws ConfigurationException, IOException
	{
		HttpRoutingInfo routingInfo = getHttpRoutingInfo();
		URLWrapper w = new URLWrapper(mgram, routingInfo);
		return openConnection(w, routingInfo);
	}
	
	/**
	 * The proxy is resolved first, because plain HTTP through a proxy needs a rewritten URL.
	 */
	private URLConnection openConnection(URLWrapper urlWrapper, HttpRoutingInfo routingInfo)
		throws ConfigurationException, IOException {
		
        IHttpProxyConfig pConfig = retrievePConfig(routingInfo);
        URL sendURL = prossesForProxy(urlWrapper, pConfig);
		
		return openConnection(sendURL, pConfig);
	}
	
    private URLConnection openConnection(URL sendURL, IHttpProxyConfig pConfigParam)
    	throws ConfigurationException, IOException
    {
		// A null proxy config falls back to the one read from the connect info in the constructor.
		// updateRoutingConfig does not change that fallback.
		IHttpProxyConfig pConfig = pConfigParam;
		if(pConfig == null)
			pConfig = m_httpProxyConfig;
		
		URLConnection connection = null;

		if ( HttpHelper.isHttps ( sendURL ) )
		{
			connection = new HTTPSURLConnection ( sendURL );
			
			// Proxy settings are applied only when a non-blank host is configured.
			if(pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
				((HTTPSURLConnection)connection).setProxyConfig(pConfig);
					
			((HTTPSURLConnection)connection).markSSLSocketAvailable();
		}
		else
		{
			connection = sendURL.openConnection ();
		}
		
		if(pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
		{
			String uid = pConfig.getUserName();
			String psw = pConfig.getUserPassword();
			// Proxy credentials are sent only with a non-blank user name. They go as Basic
			// authentication over "user:password", encoded with the platform default charset, so
			// "u:p" becomes "Basic dTpw".
			if(uid != null && uid.trim().length() > 0)
			{
				String password = uid + ":" + psw;
				String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
				connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
			}
		}
		
		return connection;
    }

    /**
     * Any connection that is not an HTTPSURLConnection is treated as an HttpURLConnection.
     */
    protected void disconnect(URLConnection conn) {
    	if (conn != null) {
    		if (conn instanceof HTTPSURLConnection) {
    			((HTTPSURLConnection)conn).disconnect();
    		} else {
    			((HttpURLConnection)conn).disconnect();
    		}
    	}
    }
    
    /**
     *	sends the mgram to its HTTP destination, then acks or DMQs it and handles the response
     *	@param mgram the mgram to send
     *	@param dispatchThread the thread dispatching this mgram
     */
    public void sendMgram(IMgram mgram, Thread dispatchThread)
    {
		// 610 is the default internal failure code, kept if dispatch ends before any response code
		// is known.
		HttpLock lock 		= new HttpLock(610);
		int responseCode    = 610;

		String responseMessage = null;
		
		// Whether a content reply is expected decides which timeout and retry settings apply.
		boolean isContentReply   = isSyncRequest(mgram);
		
		lock.setContentReplyExpected(isContentReply);

		//needed for the finally block below
		HttpResponseInfo responseInfo = null;

		//determine the timeout and retry count to use for this message.
		int timeout   = m_onewayTimeout;
		int retries   = m_onewayRetries;
		int retryInterval = m_retryInterval;
		
		if (isContentReply)
		{
			timeout   = m_contentReplyTimeout;
			retries = m_contentReplyRetries;
			
			//support the X-HTTP-RequestTimeout, X-HTTP-Retries & X-HTTP-RetryInterval properties
			int iRetries       = -1;
			// -1 means the sideband property is absent or unusable.
			int iTimeout       = -1;
			int iInterval = -1;
			
			//Check to see if the X-HTTP-Retries property exists and is valid
			try
			{
				// A missing property unboxes null and a non-Integer value fails the cast. Both
				// exceptions are swallowed, leaving -1 so the handler default stays.
				Integer IRetries = (Integer) mgram.getSidebandData().getProperty("X-HTTP-Retries");
				iRetries = IRetries;
			} 
			catch(Exception e) 
			{
			}
			
			//Check to see if the X-HTTP-RequestTimeout property exists and is valid
			try
			{
				Integer ITimeout       = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RequestTimeout");
				iTimeout = ITimeout;
			}
			catch(Exception e) 
			{
			}
	
			//Check to see if the X-HTTP-RetryInterval property exists and is valid
			try
			{
				Integer IInterval      = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RetryInterval");
				iInterval = IInterval;
			} 
			catch(Exception e) 
			{
			}
			
			// Negative overrides are ignored, but zero is accepted, so X-HTTP-Retries 0 gives a
			// single attempt. Timeout and interval arrive in seconds: X-HTTP-RequestTimeout 45
			// becomes 45000 ms.
			if(iRetries	>= 0)
				retries = iRetries;
			
			if(iTimeout	>= 0)
				timeout = iTimeout * 1000;	//the property is in seconds; store it in millis
			if(iInterval >= 0)
				retryInterval = iInterval * 1000;
		}

		URLConnection connection = null;
		
		try {
			//subclass-specific request and response objects
			HttpOutRequest request = getHttpOutRequest(mgram);
			HttpOutResponse response = getHttpOutResponse(mgram);
			URL sendURL = null;

			try {
				//resolve the destination URL, going through the proxy if one is configured
				HttpRoutingInfo routingInfo = getHttpRoutingInfo();
				URLWrapper urlWrapper = new URLWrapper(mgram, routingInfo);
				
		        IHttpProxyConfig pConfig = retrievePConfig(routingInfo);
		        sendURL = prossesForProxy(urlWrapper, pConfig);
	
				// If this is a content reply, verify we have a valid HTTP client context before sending the message
				if (isContentReply && (m_httpCC == null)) 
					throw new HttpServiceException("Failed to authenticate reply-to user.");
	
				request.buildRequest(mgram, this);
			
				//do the actual dispatch and collect the response
				responseInfo = handleRequest(request, getHttpRoutingInfo(), sendURL, timeout, retries, retryInterval,(HttpDirectDispatchThreadPool.HttpDispatchThread)dispatchThread);
				connection = responseInfo.getConnection();

				responseCode = responseInfo.getResponseCode();
				responseMessage = responseInfo.getResponseMessage();
			}
			catch (ConfigurationException ex) {
				responseCode = 614;
				populateMessagePrintStackTrace(lock, ex);
			} 
			catch (IOException ex) {
				responseCode = 614;
				populateMessagePrintStackTrace(lock, ex);
			}
			catch (HttpServiceException ex) {
				responseCode = 612;
				populateMessagePrintStackTrace(lock, ex);
			}
			catch (UnsupportedJMSMessageTypeException ex) {
				responseCode = 613;
				populateMessagePrintStackTrace(lock, ex);
			}
			catch (InvalidSoapContentException ex) {
				responseCode = 615;
				populateMessagePrintStackTrace(lock, ex);
			}
			catch (MessageHandlingException ex) {
				responseCode = 610;
				populateMessagePrintStackTrace(lock, ex);
			}
			catch ( Throwable t ) {
				responseCode = 610;
				lock.setMessage(t.getMessage());
				logError(t);
			}
			finally {
	
		        // This finally acks or DMQs the request mgram on every path, including unexpected
		        // throwables. It does so before handleResponse runs, so a failure while handling
		        // the response cannot change that outcome.
		        if(responseInfo != null) {
		            // the response is internal when no HTTP response was received
		            response.setIsInternal(!responseInfo.isResponseReceived());
		        }
				response.setResponseCode(responseCode);
				// responseMessage is set only when handleRequest returned. After an exception the
				// lock keeps the exception text stored by the catch block.
				if (responseMessage != null) {
				    response.setResponseMessage(responseMessage);
		            lock.setMessage(responseMessage);
				}
				lock.setError(responseCode);
				ackOrDmq(lock, mgram);
			}
	
			try {
				response.saveUndeliveredHeaders(request.getInvalidHeaders());
				handleResponse(lock, mgram, connection, response);
				
				//in any case, close the response stream
				if (connection != null) {
					// Closing the input stream releases the response. An exception here, for
					// example when the server returned an error status, is caught below and only
					// logged.
					InputStream is = connection.getInputStream();
					is.close();
				}
			}
			catch (Throwable t)
			{
				HttpConstants.DEBUG(t, 0);
				logError(t);
			}
		}
		finally {
			//close connection on exit from function.
			disconnect(connection);
		}
    }

    private void populateMessagePrintStackTrace(HttpLock lock, Exception e) {
        lock.setMessage(e.getMessage());
        logError(e);
    }

    // errors are currently not logged
    private static void logError(Throwable t)
    {}
    
    /**
     * 	'oneway' and 'sync' refers to HTTP protocol semantics ONLY. It has little
     * 	to do with invocation or how we handle JMS.
     *
     *	@return true if this is a SyncRequest for HTTP.
     */
     protected boolean isSyncRequest(IMgram mgram)
     {
     	String replyTo = mgram.getSidebandData().getReplyTo();

		// Content-reply mode alone is not enough: the mgram must also carry a non-empty reply-to,
		// or it is sent oneway. In Oneway mode every mgram is oneway.
		boolean replyToSpecified =  !(m_oneway || replyTo == null || "".equals(replyTo));
		
     	return replyToSpecified;
     }

	// --------------------------------------------------------------------------------------------
	/**
	 *	A wrapper for the URL/m_urlFile tuple of a dispatch
	 */
	class URLWrapper
	{
		private URL 	m_url 		= null;
		private String 	m_urlFile   = null;

	    /**
	     *	Uses the effective URL destination of the mgram if it has one, otherwise the
	     *	URL of the routing info.
	     *
	     *	@param mgram the mgram to send
	     *	@param routingInfo the routing info to use if the mgram has no URL destination
	     *
	     *	@exception ConfigurationException if the URL is not valid
	     */
		URLWrapper(IMgram mgram, HttpRoutingInfo routingInfo) 
			throws ConfigurationException
		{
			//Get the URL from mgram
			String messageURL = MgramURLHelper.getEffectiveURLDestination(mgram);

			// An empty destination is treated like none and falls back to the routing URL.
			if (messageURL != null && !"".equals(messageURL))
				init(messageURL, routingInfo);
			else
				init(null, routingInfo);
		}

	    URLWrapper(String messageURL, HttpRoutingInfo routingInfo) 
			throws ConfigurationException
		{
			//use the string
			init(messageURL, routingInfo);
		}

		/**
		 *	@param messageURL the message URL
		 *	@param routingInfo the info to use if the messageURL is null
		 *	@exception ConfigurationException if the URL is not valid
		 */
		final void init(String messageURL, HttpRoutingInfo routingInfo)
			throws ConfigurationException
		{
			if (messageURL != null && !"".equals(messageURL))
			{
				try
				{
					// https URLs are built with s_httpsHandler, so they use this package's HTTPS
					// handler rather than the JVM default.
					if (HttpHelper.isHttps(messageURL))
						m_url = new URL(null, messageURL, s_httpsHandler);
					else
						m_url = new URL(messageURL);
					
					// The full original string is kept, not just the path, because prossesForProxy
					// uses it as the file part of the proxy URL.
					m_urlFile = messageURL;
				}
				catch (MalformedURLException e)
				{
					//invalid url.
					Object[] obj = {m_nodeName, messageURL, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
					String msg = prAccessor.getString("HTTP_ROUTING_INVALID_DESTINATION_URL");
					String errorText = prMessageFormat.format(msg, obj);
					throw new ConfigurationException(errorText);
				}
			}
			else
			{
				//use the routing URL
				m_url 		= routingInfo.getURL();
				m_urlFile   = routingInfo.getUrlString();
				
				if (m_url == null)
				{
					Object[] obj = {m_nodeName, routingInfo.getUrlString(), (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
					String msg = prAccessor.getString("HTTP_ROUTING_CONFIG_INVALID_URL");
					String errorText = prMessageFormat.format(msg, obj);
					throw new ConfigurationException(errorText);
				}
			}
		}
	}


	// --------------------------------------------------------------------------------------------
	/**
	 *	Makes connection, does request/response dance, handles retries if appropriate.
	 *
	 *	@param request the request to send
	 *	@param routingInfo the routing info of the destination
	 *	@param sendURL the url to send to
	 *	@param timeout the timeout value to use for this dispatch
	 *	@param retries the retry count to use for this dispatch
	 *	@param retryInterval the retry interval to use for this dispatch
	 *	@param dispatchThread the Thread that is processing this mgram, passed to TimedUrlConnection.
	 */
	protected HttpResponseInfo handleRequest(HttpOutRequest request, HttpRoutingInfo routingInfo, URL sendURL, int timeout, int retries, int retryInterval,HttpDirectDispatchThreadPool.HttpDispatchThread dispatchThread)
		throws ConfigurationException, IOException
	{
		int count = 0;
		HttpResponseInfo responseInfo = new HttpResponseInfo(610);
		IHttpProxyConfig pConfig = retrievePConfig(routingInfo);
		
		// Each pass opens a fresh connection, so there are up to retries + 1 attempts. With
		// retries 2 and a 3000 ms interval, a destination that keeps answering 503 gets three
		// requests and two 3-second sleeps before the loop gives up.
		do {
			URLConnection connection = openConnection(sendURL, pConfig);

			responseInfo = singleSendRequest(connection, request, routingInfo, timeout, dispatchThread);

			// Any standard status other than 408 or 503 ends the loop, including error statuses
			// such as 404 or 500. Codes outside 100..599, such as the internal 610 and 611, are
			// retried like 408 and 503.
			int responseCode = responseInfo.getResponseCode();
			// Stop unless it is a retriable error (a non-standard code, 408 or 503).
			// A 404 is not retried.
			if (
				isStandardResponseCode(responseCode) && (responseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT && responseCode != HttpURLConnection.HTTP_UNAVAILABLE)
			)
			{
				if (count!=0) {
					// We have just finished retrying attempts successfully, so lets log a message to that effect:
					String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_SUCCESS");
					// Reported as attempt count + 1 of retries + 1. For example, success on the
					// third try with retries 4 logs 3 of 5.
					String[] obj = {sendURL.toString(), Integer.toString(count+1),  Integer.toString(retries+1)};
					String msg = prMessageFormat.format(msgFmt,obj);
					BrokerComponent.getComponentContext().logMessage(msg,Config.INFO);
				}

				// Only this exit marks the response as received. When the retries run out, the
				// last result is returned unmarked, and sendMgram then flags the response as
				// internal.
				responseInfo.setResponseReceived(true);
				return responseInfo; //exit the loop and return the responseInfo
			}

			// If it reaches here, we have had a single retriable error
			if (count >= retries)
				break; //exits the loop, so that the FAILURE message can be logged below
			
			BrokerComponent brokerComponent = BrokerComponent.getBrokerComponent();
			int traceMask = brokerComponent.getTraceMask();
			// Bit 0x20 of the trace mask enables HTTP tracing.
			if( (traceMask & 0x20) > 0 ||
				count == 0 )
			{
				// log the retry on the first failure, or on every failure when HTTP tracing is on
				int secRetryInterval = retryInterval/1000;
				String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_ATTEMPT");
				String[] obj = {sendURL.toString(), Integer.toString(count+1), Integer.toString(retries+1), Integer.toString(secRetryInterval)};
				String msg = prMessageFormat.format(msgFmt,obj);
				BrokerComponent.getComponentContext().logMessage(msg,Config.INFO);
			}

			//sleep for specified interval
			try {
				// An interrupt only cuts the wait short; the attempt still counts and the loop
				// continues.
				Thread.sleep(retryInterval);
			}
			catch (InterruptedException e) {
			}
			count++;
		}
		while (true);

		String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_FAILURE");
		String[] obj = {sendURL.toString()};
		String msg = prMessageFormat.format(msgFmt,obj);
		BrokerComponent.getComponentContext().logMessage(msg,Config.WARNING);

		return responseInfo;
	}
	
	/**
	 * The proxy config of the current routing info takes precedence over the one captured at
	 * construction.
	 */
	private IHttpProxyConfig retrievePConfig(HttpRoutingInfo routingInfo) {
    	IHttpProxyConfig pConfig = routingInfo.getHttpProxyConfig();
    	
    	if(pConfig == null)
    		pConfig = m_httpProxyConfig;
		return pConfig;
	}

	/**
	 *	Sends a request and collects response
	 *	@param connection the connection to send to
	 *	@param request the request to send
	 *	@param routingInfo the routing info of the destination
	 *	@param timeout the timeout to use
	 *	@param dispatchThread the thread that is processing this mgram, passed to TimedUrlConnection.
	 */
	private HttpResponseInfo singleSendRequest (URLConnection connection, HttpOutRequest request, HttpRoutingInfo routingInfo, int timeout, HttpDirectDispatchThreadPool.HttpDispatchThread dispatchThread)
	{
		// 610 is what is returned when reading the response throws.
		HttpResponseInfo responseInfo = new HttpResponseInfo(610);
		
		try
		{	// =================
			// send the request
			// =================

			String value = null;
			String key   = null;
			Hashtable properties = request.getProperties();

			Enumeration enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				value = (String) properties.get(key);
				connection.setRequestProperty(key, value);
			}
				
			// A write failure is reported as 611, a non-standard code. handleRequest therefore
			// retries it, and ackOrDmq reports the host as unreachable.
			try
			{
				//
				// Send the body unless the request is an HTTP GET
				//		
				if(request.m_method != null && "GET".equalsIgnoreCase(request.m_method)) {
					connection.setDoOutput(false);
					if(connection instanceof HttpURLConnection)
						((HttpURLConnection)connection).setRequestMethod("GET");
					else if(connection instanceof HTTPSURLConnection)
						((HTTPSURLConnection)connection).setRequestMethod("GET");
				}
				else {
					connection.setDoOutput(true);
					//send the body with the request
					request.contentToStream(connection.getOutputStream());
				}
			}
			catch (java.io.IOException ioe)
			{
				//report the i/o failure as code 611
				return new HttpResponseInfo(611);
			}

			//
			// Handle the response from the server, with a timeout
			//
			try{
					responseInfo = new TimedUrlConnection().getResponseInfo(connection, timeout,dispatchThread);
			}
			catch (Exception e)
			{
				HttpConstants.DEBUG(e, 0);
				return responseInfo;	//return the 610	
			}
		}
		finally
		{
			BrokerComponent brokerComponent = BrokerComponent.getBrokerComponent();
			int traceMask = brokerComponent.getTraceMask();

			//only make the trace if HTTP tracing is on
			if( (traceMask & 0x20) > 0 ){
				String httpAuthUser = request.getAuthUser();

				String msg = makeTraceMessage(request, connection, httpAuthUser, responseInfo.getResponseCode(), traceMask);
				BrokerComponent.getComponentContext().logMessage(msg,Config.FINEST);
			}
		}
		return responseInfo;
	}

	//Helper for singleSendRequest()
	private String makeTraceMessage(HttpOutRequest request, URLConnection connection, String httpAuthUser, int responseCode, int traceMask)
	{
		String key = null;
		String value = null;
		
		// Bit 0x01 adds the remaining request headers and the response headers to the trace.
		boolean traceVerbose = (traceMask & 0x1) > 0; // 0x01
		
		StringBuffer trace = new StringBuffer();
		trace.append("Delivered HTTP Direct outbound message, containing");
		if (traceVerbose)
			trace.append(" details");
		trace.append("...");

		trace.append("\n\t").append("Destination URL=").append(connection.getURL().toString());
		trace.append("\n\t").append("User=").append(httpAuthUser);
		trace.append("\n\t").append("Status Code=").append(responseCode);

		Hashtable properties = request.getProperties();

		final String CONTENT_LENGTH = "Content-Length";
		// the Content-Length trace is printed first, the other request properties
		// follow in verbose mode only
		
		Enumeration enumeration = properties.keys();
		// Get the request headers
		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			value = (String) properties.get(key);
			if (key.equalsIgnoreCase(CONTENT_LENGTH))
			{trace.append("\n\t[req]").append(key).append("=").append(value);}
		}
		
		if (traceVerbose)
		{  
			enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				value = (String) properties.get(key);
				if (key.equalsIgnoreCase(CONTENT_LENGTH))
						continue;
				
				trace.append("\n\t[req]").append(key).append("=").append(value);
			}
		}

		int responseLength;
		// Do not print response headers in case of a timeout or failure in sending the request. 
		if(responseCode != 610 && responseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT && responseCode != HttpURLConnection.HTTP_UNAVAILABLE) 
		{
			if ((responseLength = connection.getContentLength()) > 0)
			{
				trace.append("\n\t[resp]").append("Content-Length").append("=").append(responseLength);
			}
		
			if (traceVerbose)
			{
				// Header index 0 is the status line, whose key is null in HttpURLConnection, so
				// the scan starts at 1. It stops at the first missing key or value.
				for (int i = 1; ; i++)
				{
					key = connection.getHeaderFieldKey(i);
					value = connection.getHeaderField(i);
					if (key == null || value == null)
						break;

					if(	key.equalsIgnoreCase(CONTENT_LENGTH) ||
						HttpHelper.isIgnoredHTTPResponseTraceProperty(key) )
					{
						continue;
					}
					trace.append("\n\t[resp]").append(key).append("=").append(value);
				}
			}
		}
		return trace.toString();
	}

	//helper to merge the message properties from the original message into the message properties of the response
	protected void processContentReply(IMgram mgram, HttpOutResponse response)
		throws ConfigurationException, HttpServiceException
	{
		checkHttp();

		//Acquire the data to move over from the original message's SidebandData and set it into the response
		int prio						= mgram.getPriority();
		// This is the remaining lifetime in milliseconds: an mgram expiring 5000 ms from now gives
		// 5000.
		long ttl						= mgram.getTTE()-System.currentTimeMillis();
		
		mgram.getBrokerHandle().getSenderID();
		String deliveryMode 			= null;
									
		if (mgram.isJMSPersistent())
		{
			if (mgram.isNonPersistentReplicated())
				deliveryMode = "NON_PERSISTENT_REPLICATED";
			else
				deliveryMode = "PERSISTENT";
		}
		else if (mgram.isDiscardable())
			deliveryMode = "DISCARDABLE";
		else
			deliveryMode = "NON_PERSISTENT";
		
		String myGID					= mgram.getSidebandData().getReplyTo();
		String corrID					= mgram.getSidebandData().getCorrelationID();
		boolean notifyUndeliv			= getBooleanProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
		boolean preserveUndeliv			= getBooleanProperty(mgram, "JMS_SonicMQ_notifyUndelivered");
		String destinationUndeliv		= getStringProperty(mgram, "JMS_SonicMQ_destinationUndelivered");
		String destinationUndelivType 	= null;
		String destinationUndelivName 	= null;
		
		if (destinationUndeliv != null)
		{
			// A "$Q." prefix names a queue, so "$Q.orders" gives QUEUE orders. Any other name is
			// taken whole as a topic.
			if (destinationUndeliv.startsWith("$Q."))
			{
				destinationUndelivType = "QUEUE";
				destinationUndelivName = destinationUndeliv.substring("$Q.".length());
			}
			else
			{
				destinationUndelivType = "TOPIC";
				destinationUndelivName = destinationUndeliv;
			}
		}
		 
		//put them into the resp
		response.setMessageProperties (myGID,
									   deliveryMode,
									   prio,
									   ttl,
									   corrID, 
									   notifyUndeliv,
									   preserveUndeliv,
									   destinationUndelivType,
									   destinationUndelivName);

		//create the mgram from the response and deliver it
		try {
			deliverResponseMgram(createMgramFromResponse(response));
		} catch (InterruptedException e) {
			throw new HttpServiceException (e.getMessage());
		}
	}

	//delivers a content reply to the given reply-to destination
	public void processContentReply(HttpOutResponse resp, String replyTo)
		throws ConfigurationException, HttpServiceException
	{
		checkHttp();

		// Replies sent this way are persistent, with -1 for priority and TTL and no correlation ID
		// or undelivered handling.
		String deliveryMode = "PERSISTENT";
		resp.setMessageProperties (replyTo,
									deliveryMode,
									-1,
									-1,
									null,
									false,
									false,
									null,
									null);
		//create the mgram from the response and deliver it
		try {
			deliverResponseMgram(createMgramFromResponse(resp));
		} catch (InterruptedException e) {
			throw new HttpServiceException (e.getMessage());
		}
	}	
	
	private void checkHttp()
		throws ConfigurationException 
	{
		//without a client context for the content reply user, content replies cannot be delivered
		if (m_httpCC == null)
		{
			Object[] obj = {m_nodeName, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
			String msg = prAccessor.getString("HTTP_DIRECT_INVALID_REPLYTO_USER");
			String errorText = prMessageFormat.format(msg, obj);
			throw new ConfigurationException(errorText, "ContentReplyUser", null);
		}
	}

	private IMgram createMgramFromResponse (HttpOutResponse resp) {
		
		//user (Message)
		Message msg = resp.getMessage();
		//security context
		ClientSecurityContext csc = m_httpCC.getCSC();
		//InternalMessage conversion
		Envelope envelope = (((progress.message.jimpl.Message)msg).getEnvelope());

		envelope.setTimestamp(System.currentTimeMillis());
		envelope.setMessageID(getBrokerID(), getNextMessageID(), "");
		
		sync(csc, envelope, s_mp);
		IMgram mgram = envelope.getMgram();
		
		mgram.getType();
		
		long tracking = getNextTrackingId();
		mgram.setGuarenteed(tracking);							//tag as GUARENTEED
		
		mgram.getBrokerHandle().setSenderID(csc.getClientId());
		
		return mgram;
	}
	
	private void deliverResponseMgram(IMgram m)
		throws InterruptedException
	{
		AMPScratchPad sp = new AMPScratchPad();
		sp.setClientContext(m_httpCC);
		
		// This replaces the tracking ID set in createMgramFromResponse, and the ack lock below is
		// keyed by this new one.
		long tracking = getNextTrackingId();
		m.setGuarenteed(tracking);
		HttpRequestContext reqContext  = null;
		HttpLock lock = null;
		// Registering the lock before newMgram lets an ack that arrives while the post is still in
		// progress find its lock.
		try 
		{
			//set up the ack lock BEFORE the message is posted
			lock = m_httpCC.setAckLock(tracking);

			//post the message
			AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(m, sp);
		
			//block until the message is acked
			reqContext = m_httpCC.waitForAck (lock);
		}
		finally
		{
			if (lock !=null)
			{
				//always release the lock
				m_httpCC.releaseAckLock(lock);
				//on an error code, ack or dmq the message
				int returnCode = lock.getErrorType();
				// Codes above 300 send the response mgram to ackOrDmq; 300 itself and success
				// codes do not.
				if (returnCode > 300)
				{
					ackOrDmq(lock, m);
				}
			}
		}
	}

	private void createClientContext()
		throws ConfigurationException, HttpServiceException
	{
		// try to authenticate the user denoted in the config:		
		AccessController ac = AccessController.getController();
		// The user is authenticated by user name alone, with no password.
		ProgressPasswordUser user = ac.authenticate(m_contentReplyUsername, null, false, null);
		if (user == null)
			throw new HttpServiceException("Failed to authenticate reply-to user.");
		
		//connect a client context for this user
		m_httpCC = HttpClientContextManager.getInstance().connect(user);
		m_httpCC.setHTTPDirectOutbound();
	}


	private boolean getBooleanProperty(IMgram m, String p)
	{
		Hashtable props = m.getSidebandData().getProperties();
			
		// A String value is parsed with Boolean.valueOf, so only "true" in any letter case gives
		// true. Any other type gives false.
		if (props.containsKey(p))
		{
			Object value = props.get(p);
			
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue();
			else if (value instanceof String)
				return Boolean.valueOf((String)value).booleanValue();
			else
				return false;
		} else {
			return false;
		}
	}

	private String getStringProperty(IMgram m, String p)
	{
		Hashtable props = m.getSidebandData().getProperties();
			
		if (props.containsKey(p))
		{
			Object value = props.get(p);
			
			// Non-String values are treated as absent.
			if (value instanceof String)
				return (String) value;
			else
				return null;
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * @return a unique ID
	 */
	public synchronized long getUniqueID()
	{
		// Post-increment, so the first call returns 1.
		return s_uniqueID++;
	}

	public void updateRoutingConfig(RoutingConnectionInfo newConfig, RoutingConnectionInfo oldConfig)
	{
		// A null new config keeps the current routing info.
		if (newConfig == null)
			return;

		try
		{
			// On a bad URL, setHttpRoutingInfo still installs routing info with a null URL and
			// leaves m_routingConnectionInfo unchanged. Mgrams without their own URL destination
			// then fail in URLWrapper with a ConfigurationException, which sendMgram reports as
			// 614.
			setHttpRoutingInfo(newConfig);
		}
		catch (MalformedURLException ex)
		{
			//the failure has already been logged by setHttpRoutingInfo
		} catch (ConfigurationException ce) {
			
		} 
	}
	
	/** @return a reference to the routing info, possibly <code>null</code> */
	public final HttpRoutingInfo getHttpRoutingInfo()
	{
		synchronized (m_configLock)
		{
			return m_httpRoutingInfo;
		}
	}
	
	/**
	 * Parses the first routing URL, which must begin with http: or https: in any letter case. It
	 * stores the result under m_configLock.
	 */
	private void setHttpRoutingInfo(RoutingConnectionInfo routingInfo) 
		throws ConfigurationException, MalformedURLException {
		synchronized (m_configLock)
		{

			String username = routingInfo.getUserName();
			String password = routingInfo.getPassword();
			String urlString = null;
			String [] urls = routingInfo.getArrayOfURLs();
			// Only the first configured URL is used.
			if(urls != null && urls[0] != null)
				urlString = urls[0];
			
			if (!HttpHelper.startsWithIgnoreCase(urlString, "https:") && !HttpHelper.startsWithIgnoreCase(urlString, "http:"))
			{
				Object[] obj = {m_nodeName, urlString, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
				String msg = prAccessor.getString("HTTP_ROUTING_CONFIG_INVALID_URL");
				BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, obj), Config.WARNING);
				// The routing info is replaced even on failure, so later lookups see the rejected
				// URL string with a null URL rather than the previous destination.
				m_httpRoutingInfo = new HttpRoutingInfo(urlString, null, routingInfo.getRouteType(), username, password, routingInfo.getProxyConfig());
				throw new ConfigurationException(prMessageFormat.format(msg, obj));
			}
			
			try {	
				URL url = null;
				if (HttpHelper.isHttps(urlString))
					url = new URL(null, urlString, s_httpsHandler);
				else
					url = new URL(urlString);
				m_httpRoutingInfo = new HttpRoutingInfo(urlString, url, routingInfo.getRouteType(), username, password, routingInfo.getProxyConfig());

			} catch (MalformedURLException ex) {
				Object[] obj = {m_nodeName, urlString, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
				String msg = prAccessor.getString("HTTP_ROUTING_CONFIG_INVALID_URL");
				BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, obj), Config.WARNING);
				m_httpRoutingInfo = new HttpRoutingInfo(urlString, null, routingInfo.getRouteType(), username, password, routingInfo.getProxyConfig());
				throw ex;
			}
			
    		// This line is reached only when the URL parsed, so a failed update leaves the
    		// previous connection info in place.
    		m_routingConnectionInfo = routingInfo;
		}
	}
	

	/**
	 * @return true if the http code is a standard HTTP status code (100 to 599).
	 */
	public static boolean isStandardResponseCode(int code) {
		// Standard means 100 to 599 inclusive. The 6xx codes used internally here fall outside
		// that range.
		if( 	(code < 100) ||
				(code  >=	600 ))
		{
			return false;
		}
		else
			return true;
	}

	/**
	 * Returns true if the response code is an error, i.e. 300 or above.
	 * This includes the internal codes (600 range).
	 */
	public static boolean isHttpErrorCode(int responseCode)
	{
		return responseCode >= 300;
	}

	/** 
	 * do the appropriate ack or dmq based on the lock
	 */
	public void ackOrDmq(HttpLock lock, IMgram mgram)
	{
		// By default, codes below 300 are acked. Every other code, including the internal 6xx
		// codes, is DMQed.
		int httpCode = lock.getErrorType();

		if (shouldAckRequestMgram(mgram, lock, httpCode))
		{
			ack(mgram);
		}
		else 
		{
			int dmqReason = 0;

			String msg = lock.getMessage();
			
			//pick the appropriate DMQ reason
			switch (httpCode)
			{
				case HttpURLConnection.HTTP_BAD_REQUEST:
					dmqReason = 12;
					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED:
					dmqReason = 13;
					break;

				case HttpURLConnection.HTTP_NOT_FOUND:
					dmqReason = 14;
					break;

				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					dmqReason = 11;

					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_TIMEOUT");
					break;

				case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
					dmqReason = 15;

					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_MESSAGE_TOO_LARGE");
					break;

				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					dmqReason = 16;

					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
					break;

				case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
					dmqReason = 17;

					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_PROTOCOL_NOT_SUPPORTED");
					break;

				case HttpURLConnection.HTTP_UNAVAILABLE:
					dmqReason = 11;

					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
					break;

				case 505:
					dmqReason = 22;
					break;

				case 611:
					dmqReason = 11;
					
					if (msg == null)
						msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_HOST_UNREACHABLE");

					break;
					
				case 612:
					Object objs[] = {m_nodeName, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
				
					dmqReason = 13;
					msg = prMessageFormat.format(prAccessor.getString("HTTP_DIRECT_INVALID_REPLYTO_USER"), objs);
					BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
					break;

				case 613:
					objs = new Object[]{m_nodeName, (HttpHelper.DATE_PARSER_THREAD_LOCAL.get()).format(new Date(System.currentTimeMillis()))};
					
					dmqReason = 10;
					msg = prMessageFormat.format(prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE"), objs);
					BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
					break;

				case 615:
					dmqReason = 21;
					msg = lock.getMessage();
					break;

				case 616:
					dmqReason = 16;
					break;

				default:
					dmqReason = 10;

					if (msg != null)
						BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
					break;
			}
			
			try
			{
				// This returns false in this class, so the lock carries the DMQ reason only when a
				// subclass asks for it.
				if (shouldReplySimpleMessage(lock, mgram))
				{
					//update lock with dmq information
					lock.setDmqReason(dmqReason);
					lock.setDmqMessage(msg);
				}

				dmq(mgram, dmqReason, msg);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 *	@return true if the request mgram should be acked for this response code
	 */
	protected boolean shouldAckRequestMgram(IMgram mgram, HttpLock lock, int responseCode)
	{
		return responseCode < 300;

	}

	/**
	 *	@return true if a fault should be replied for this dispatch
	 */
	public boolean shouldReplyFault( HttpLock lock, IMgram m )
	{
		return false; 
	}
	
	/**
	 *	@return true if the DMQ reason and message should be recorded in the lock
	 */
	public boolean shouldReplySimpleMessage( HttpLock lock, IMgram m )
	{
		return false;
	}

	/**
	 *	@return the URL to send to: for plain HTTP in the broker with a proxy configured, a URL
	 *		addressing the proxy with the original URL as its file part; otherwise the original URL
	 */
	private URL prossesForProxy(URLWrapper urlWrapper, IHttpProxyConfig pConfig)
		throws MalformedURLException
	{
		URL originalUrl = urlWrapper.m_url;
		// Plain HTTP inside the broker is proxied by building a URL whose protocol, host and port
		// are the proxy's and whose file part is the full target URL string. HTTPS is instead
		// proxied through HTTPSURLConnection.setProxyConfig in openConnection.
		if (!SessionConfig.IN_BROKER)
			return originalUrl;
		if (pConfig == null)
			return originalUrl;
		if (HttpHelper.isHttps(originalUrl))
			return originalUrl;
		// A blank proxy host means no proxy, matching the checks in openConnection.
		if (pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
		{
			String proxyProtocol = pConfig.getProtocol();
			String proxyHost = pConfig.getHost();
			int proxyPort = pConfig.getPort();
			originalUrl.getProtocol();
			String urlFile = urlWrapper.m_urlFile;
			originalUrl = new URL(proxyProtocol, proxyHost, proxyPort, urlFile);
		}
		return originalUrl;
	}
	
	public boolean isContentReply (IMgram m) {
		return isSyncRequest(m);
	}
	
	/**
	 * Get the timeout value to be used for building an HTTP request for this IMgram<br>
	 * In case of a content reply request, if the 
	 * X-HTTP-RequestTimeout SideBand property is valid, 
	 * it will override the global contentReplyTimeout.
	 *	@param m mgram containing the data to use for connection info
	 * 
	 * @return the timeout value to be used in case of a content reply request. <br>
	 * The global oneway timeout otherwise
	 */
	public int getHttpRequestTimeout(IMgram m) {
		// The override applies only to content-reply mgrams; oneway ones always get
		// m_onewayTimeout.
		if(m == null || !isContentReply(m))
			return m_onewayTimeout;
		
		int iTimeout = m_contentReplyTimeout;
		try
		{
			//Check to see if the X-HTTP-RequestTimeout property exists and is valid
			Integer intValue = (Integer) m.getSidebandData().getProperty("X-HTTP-RequestTimeout");
			iTimeout = retrieveRetryInterval(intValue, iTimeout);
		}
		catch (Exception e)
		{
			//if exception, do nothing
		}
		return iTimeout;
	}
	
	/**
	 * Get the retry value to be used for building an HTTP request for this IMgram<br>
	 * In case of a content reply request, if the 
	 * X-HTTP-Retries SideBand property is valid, 
	 * it will override the global contentReplyRetry.
	 *	@param m mgram containing the data to use for connection info
	 * 
	 * @return the retries value to be used in case of a content reply request. <br>
	 * The global oneway retries otherwise
	 */
	public int getHttpRequestRetry(IMgram m)
	{
		if (m != null && isContentReply(m))
		{
			//Check to see if the X-HTTP-Retries property exists and is valid
			int iRetries = m_contentReplyRetries;
			try
			{
				Integer intValue = (Integer) m.getSidebandData().getProperty("X-HTTP-Retries");
				if(intValue != null && intValue >= 0)
					iRetries = intValue;
			}
			catch (Exception e)
			{
				//if exception, do nothing
			}
			return iRetries;
		}
		
		return m_onewayRetries;
	}
	
	/**
	 * Get the retry-interval value to be used for this IMgram<br>
	 * If the X-HTTP-RetryInterval SideBand property exists and is valid, 
	 * it will override the global retry interval.<br>
	 *
	 *	@param m mgram containing the data to use for connection info
	 * 
	 * @return the retry-interval value to be used. <br>
	 * The global retry-interval if there is no mgram
	 */
	public int getHttpRetryInterval(IMgram m)
	{
		// Unlike the timeout and retry getters, this applies the X-HTTP-RetryInterval override to
		// oneway mgrams as well.
		int iInterval = m_retryInterval;
		if(m == null) {
			return iInterval;
		}
		else {
			try
			{
				//Check to see if the X-HTTP-RetryInterval property exists and is valid
				Integer intValue = (Integer) m.getSidebandData().getProperty("X-HTTP-RetryInterval");
				iInterval = retrieveRetryInterval(intValue, iInterval);
			}
			catch (Exception e)
			{
				//if exception, do nothing
			}
			return iInterval;
		}
	}
	
	private int retrieveRetryInterval( Integer intValue, int iInterval )
   {
      // A negative or missing value keeps the default, and 7 becomes 7000 ms.
      if(intValue != null && intValue >= 0)
         iInterval = intValue * 1000; //the value is expressed in (whole) seconds;
      // but we need to store it in millis. so do the *1000 conversion
   	return iInterval;
   }
	
	public RoutingConnectionInfo getRoutingConnectionInfo() {
		synchronized (m_configLock) {
			return m_routingConnectionInfo;
		}
	}
	
    /**
     * A large message has been detected. Log a warning message to users.
     */
    protected static void logLargeMessageWarning(HttpOutResponse response,
                                                 URLConnection connection)
    {
        // This is integer division, so a 10485760-byte limit prints as 10 Mb and a limit under
        // 1048576 bytes prints as 0.
        String msg = "Rejected HTTP routing response exceeding "+ 
                     SessionConfig.MAX_MSG_SIZE/1048576  /* as Mb */ +
                     "Mb message size limit."; 
        if (response != null) {
            // A non-positive length is shown as unknown.
            int size = response.getContentLength();
            msg += " Response size " + (size > 0 ?
                                        Integer.toString(size) + " bytes" :
                                        "unknown");
        }
        if (connection != null) {
            msg += ", url "+ connection.getURL();
        }
        BrokerComponent.getComponentContext().logMessage(msg, 
                                                         Config.WARNING);
    }

}
