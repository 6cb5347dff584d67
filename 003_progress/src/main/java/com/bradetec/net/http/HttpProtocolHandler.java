/*
 * Base class for HTTP acceptor handlers that turn inbound HTTP requests into broker messages and
 * replies. handle() checks the client IP limit, authenticates through the subclass's
 * authenticate(HttpInRequest), connects an HttpClientContext, enforces the message size limit and,
 * in content-reply mode with a destination topic, subscribes once per context to a wildcard
 * temporary topic before handing off to the subclass's service(). Subclasses then call
 * sendMessageReusableLock to stamp, address and send a message, or receiveMessageAndWait to pull
 * from a queue. Both block on an HttpLock until the broker acknowledges or replies, and both
 * release the client context in their finally blocks.
 */
package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Authorize;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.QueueAttributes;
import progress.message.broker.SubscribeEvt;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * The HttpProtocolHandler is the base class of all those handlers which
 * interpret protocol based requests (HTTP).
 */

public abstract class HttpProtocolHandler extends HttpBaseHandler implements IHttpRequestHandler
{
    private static final String PERIOD = ".";
    private static final String EMPTY_STRING = "";
    private static final String DOUBLE_COLON = "::";
    /**
     * Text stored on the lock when sending or receiving fails with an exception; it is paired with
     * a 500 status.
     */
    private static final String FAILED_TO_SEND_MESSAGE_DUE_TO_INTERNAL_ERROR = "Failed to send message due to internal error.";
    /**
     * Embedded in each unique content-reply destination name that processReplyNotOneWay builds,
     * between the caller's reply-to name and the tracking id.
     */
    public static final String CONTENT_REPLY_TEMP_DESTINATION_PREFIX = "HttpProtocolHandlerResponse";
    public static final int CONTENT_REPLY_TEMP_DESTINATION_PREFIX_LENGTH = CONTENT_REPLY_TEMP_DESTINATION_PREFIX.length();
    
    /**
     * Holder class to define <code>HttpLock</code> and other associated
     * objects used in <code>sendMessageReusableLock</code>.
     */
    
    private static class MessageReusableLockParams
    {
        /**
         * Every params instance has its own lock. Flow-control and exception paths record their
         * status and text here, and wrap it in an HttpRequestContext instead of calling
         * sendAndWait.
         */
        private final HttpLock lock    = new HttpLock(0);

        /**
         * The value returned by sendMessageReusableLock. Each branch of that method assigns it,
         * either from sendAndWait or by wrapping the lock.
         */
        private HttpRequestContext reqContext;
        
        /**
         * Set only by processReplyNotOneWay, when the message is not oneway and the caller gave a
         * non-empty reply-to; it makes sendAndWait wait for a reply and not just an ack.
         */
        private boolean contentReply;
        
        /**
         * Unprefixed name of the temp queue, or full name of the temp topic, created for the
         * reply. sendAndWait puts it on the lock so a temp queue can be removed after its reply
         * arrives.
         */
        private String tempDest; // temporary destination 
        
        /**
         * Copied from the envelope's queue flag; it picks a temp queue rather than a temp topic
         * for the reply.
         */
        private boolean ptp;
    }

    /**
     * Application identifier built from the acceptor, protocol and configuration names.
     */
    private String m_appId;
    /**
     * Oneway unless the constructor sees RequestMode ContentReply or WS; STYLE_CONFIG sends follow
     * this value.
     */
    private boolean m_oneway = true;
    /**
     * Given to every lock that expects a content reply. It is read from config only in non-oneway
     * mode, with a default of 60.
     */
    private int m_contentReplyTimeout = 60;

	/**
	 * Fetched once per handler; handle reads its trace mask after every request.
	 */
	private BrokerComponent m_brokerComponent = BrokerComponent.getBrokerComponent();

    /**
     * Style argument for sendMessageReusableLock: 0 uses the configured mode, 1 forces oneway, and
     * any other value, such as 2, waits for a reply.
     */
    public final static int STYLE_CONFIG = 0;
    public final static int STYLE_ONEWAY = 1;
    public final static int STYLE_REQRESP = 2;

    /**
     * Read from the DestinationTopic element. When it is non-empty and the mode is not oneway,
     * handle sets up the per-context wildcard reply subscription.
     */
    private String m_destinationTopic = null;
    private static final String DESTINATION_T = "DestinationTopic";

    /**
     * Derives the request mode and the app id from configuration. For example, acceptor "My
     * Acceptor", protocol "HTTP Direct" and config name "a/b" give getAppIdPrefix() +
     * "My_Acceptor$HTTP_Direct$a$b".
     */
    public HttpProtocolHandler(HttpConfigInfo cfgInfo)
    {
        super(cfgInfo);
        
        m_oneway = true;
        // The match ignores case, so "contentreply" also switches off oneway; any other value, or
        // a missing one, keeps oneway.
        String mode = m_config.getStringElement("RequestMode", "Oneway");
        if (mode != null && (mode.equalsIgnoreCase("ContentReply") || mode.equalsIgnoreCase("WS")))
            m_oneway = false;
        if (!m_oneway)
            m_contentReplyTimeout = m_config.getIntElement("ContentReplyTimeout", 60);
        //set destination topic
        m_destinationTopic = m_config.getStringElement(DESTINATION_T);

        // The cast requires that the config's factory is an HttpProtocolHandlerFactory; any other
        // type throws ClassCastException here.
        HttpProtocolHandlerFactory factory = (HttpProtocolHandlerFactory) cfgInfo.getFactoryInstance();
        m_appId = 
            getAppIdPrefix() + 
            factory.getAcceptorName().replace(' ', '_') + "$" +
            factory.getProtocolName().replace(' ', '_') + "$" +
            cfgInfo.getName().replace('/', '$');
    }

    /**
     * Passed to HttpClientContextManager.connect, together with the authenticated user, for each
     * request.
     */
    private String getAppId()
    {
        return m_appId;
    }

    /**
     * Subclasses wrap the raw servlet objects in protocol-specific request and response types that
     * handle works with.
     */
    public abstract HttpInRequest getInRequest(HttpServletRequest request);

    public abstract HttpInResponse getInResponse(HttpServletResponse response);

    /**
     * Called by handle only after the IP check, authentication, client context connection and size
     * check have all passed.
     */
    public abstract void service(HttpInRequest r, HttpInResponse s, HttpClientContext cc)
        throws IOException;

    /**
    * Get the certificate from the socket.
    */
    protected X509Certificate getCertificate(HttpInRequest request)
    {
        // Any failure, including a request that is not on an HTTPS connection, yields null.
        // authenticate then proceeds without a certificate and logUnauthorized labels the attempt
        // as plain HTTP.
        X509Certificate cert;
        try {
            SonicHttpsConnection conn = HttpHelper.castToSonicHttpsConnection(request.getRequest());
            cert = conn.getPeerCertificate();
        }
        catch (Exception ioe) { return null; }
        return cert;
    }
    
    /**
     * Hook to get the certificate chain from the socket.
     * 
     * @param request the servlet request
     */
    protected X509Certificate[] getCertificateChain(HttpInRequest request)
    {
        // Same rule as getCertificate: any exception gives a null chain rather than an error.
        X509Certificate[] certChain = null;
        try {
            SonicHttpsConnection conn = HttpHelper.castToSonicHttpsConnection(request.getRequest());
            certChain = conn.getPeerCertificateChain();
        }
        catch (Exception ioe) { return null; }
        return certChain;
    }
    
     
    /**
     * Ensure the message size is less than the maximum allowed;
     * if not, return a 413 to the client.
     */
    protected boolean checkMaxMessageSize(int messageSize, HttpInRequest request, HttpInResponse response)
            throws JMSException, IOException
    {
        // A limit of zero or less turns the check off. With a 10 MB limit, an 11 MB body gets a
        // 413 and a warning, while an unknown length, such as -1, passes.
        if (SessionConfig.MAX_MSG_SIZE > 0 && messageSize > SessionConfig.MAX_MSG_SIZE)
        {
            response.create413MessageTooLargeResponse();
            logLargeMessageWarning(request);
            return false;
        }
        return true;
    }

    protected static void logLargeMessageWarning(HttpInRequest request)
    {
        StringBuffer msg = new StringBuffer("Rejected HTTP acceptor request/response exceeding ");
        // Integer division truncates the limit to whole megabytes, so a 1.5 MB limit is logged as
        // 1Mb.
        msg.append(SessionConfig.MAX_MSG_SIZE / (1024 * 1024));
        msg.append("Mb message size limit.");
        if (request != null)
        {
            int size = request.getContentLength();
            // A content length of zero or less is reported as unknown, not as a number of bytes.
            msg.append(" Request size ").append((size > 0)?(Integer.toString(size) + " bytes"):("unknown")).
                    append(", client ip ").append(request.getRequest().getRemoteAddr()).
                    append(", url ").append(request.getRequest().getRequestURL());
        }
        BrokerComponent.getComponentContext().logMessage(msg.toString(), Config.WARNING);
    }
    
    /**
     * Set the ReplyTo on a request message.
     */
    protected void setRequestReplyTo(Message m, String tempTopic)
    {
        setRequestReplyTo(m, tempTopic, null);
    }
    
    /**
     * Set the ReplyTo on a request message.
     */
    protected void setRequestReplyTo(Message m, String tempTopic, HttpClientContext httpCC)
    {
        // Requires the broker's own Message implementation; the envelope decides between queue and
        // topic addressing.
        Envelope e = ((progress.message.jimpl.Message)m).getEnvelope();
        // Queue messages get "$Q." plus the name. Topic messages get "TEMPORARYTOPIC." with an
        // optional client id, so client 42 and name "r1" give "TEMPORARYTOPIC.42.r1".
        if (e.isQueueMessage())
        {
            e.setReplyTo("$Q."+tempTopic);
        }
        else
        {
            String replyToPrefix = "TEMPORARYTOPIC.";
            if (httpCC != null)
                replyToPrefix = replyToPrefix + httpCC.getClientId() + PERIOD;
            e.setReplyTo(replyToPrefix + tempTopic);
        }
    }

    /**
    * The following are abstract methods that must be implemented
    */
    public abstract ProgressPasswordUser authenticate(HttpInRequest request);

    /**
     * Decides whether the 401 challenge in handle uses the Basic scheme or the custom realm
     * scheme.
     */
    public abstract boolean isBasicAuthSupported();
    
    /**
     * Attempt authentication using possible methods.
     * If a method is included, it will be used. Otherwise, the method is ignored.
     */
    protected ProgressPasswordUser authenticate(
            HttpInRequest request,
            String configuredUser, 
            boolean userFieldExpected, 
            boolean authHeaderExpected, 
            boolean configuredUserExpected, 
            boolean certificateExpected)
    {
        // Tries the enabled methods in a fixed order: X-JMS-User header, Authorization header,
        // configured user, then certificate. The first method that applies returns at once, with a
        // user or null, and later methods are never tried.
        String userName;
        String password;
        String remoteAddress;

        X509Certificate cert = getCertificate(request);
        remoteAddress = request.getRequest().getRemoteAddr();
        Exception authException = null;
        ProgressPasswordUser user = null;

        // With security disabled, no credential is checked. A configured user comes back with an
        // empty password, and without one the result is null, which handle answers with 401.
        if (!Config.ENABLE_SECURITY)
        {
            //Security is disabled, so return a user.
            if (configuredUser != null)
                user = new ProgressPasswordUser(configuredUser, EMPTY_STRING);
            return user;
        }

        /********** First, the user field in the request **********/
        if (userFieldExpected) {
            try {
                // A missing header raises PropertyMissingException, which is caught below, so
                // control falls through to the auth-header method.
                userName = request.getProperty("X-JMS-User", false);
                if (userName != null) {
                    password = request.getProperty("X-JMS-Password", false);
                    HttpConstants.DEBUG("Authenticating with X-JMS-User[X-JMS-Password]: " + 
                            userName + "[****]", 0);
                    try {
                        user = authenticate(userName, password, cert);
                    }
                    catch (Exception ace) {
                        authException = ace;
                    }
                    // A null result covers both a rejection and an exception; the exception, if
                    // any, is added to the log entry.
                    if (user == null) {
                        logUnauthorized(remoteAddress, userName, cert, authException);
                    }
                    else {
                        //If the X-JMS-User matches the Certificate Common Name, let the request/response know.
                        if ((cert != null) && (cert.getSubjectCommonName().equals(user.getName()))) {
                            request.notifySetCertificate(cert);
                        }
                    }
                    return user;
                }
            }
            catch (PropertyMissingException e) { /* Consume */ }
        }

        /********** Authentication headers are next **********/
        if (authHeaderExpected) 
        {
            // Must run before getAuthUser and getAuthPassword, which read the values this call
            // parses.
            request.handleAuthHeader();
            userName = request.getAuthUser();
            if (userName != null) 
            {
                HttpConstants.DEBUG("Authenticating with Basic auth user[pass]: " + 
                        userName + "[****]", 0);
                // "AUTHENTICATED" is accepted only when certificate login is enabled, and then it
                // is authenticated with the socket's certificate.
                if(!"AUTHENTICATED".equals(userName) ) {
                    // Only set the user name on the request if it is an actual username/password challenge.
                    // If the username is "AUTHENTICATED", it is the the configured security context for Basic and Header Basic,
                    // so we should not use the reserved word "AUTHENTICATED" as the username associated with the channel.
                    request.notifySetAuthUser(userName);
                }                    
                else if(!certificateExpected) {
                    // "AUTHENTICATED" is a reserved keyword for a certificate user, if certificate is not expected,
                    // this is not a valid username
                    logUnauthorized(remoteAddress, configuredUser, null, null);
                    return null;
                }
                else {
                    // the context is set based on a certificate, notify the request of that
                    if (cert != null) {
                        request.notifySetCertificate(cert);                        
                    }
                }
                    
                // Reached both for real user names and for "AUTHENTICATED" with certificate login
                // enabled; in the latter case the certificate accompanies the reserved name.
                try {
                    user = authenticate(userName, request.getAuthPassword(), cert);
                }
                catch (Exception ace) {
                    authException = ace;
                }
                if (user == null) {
                    logUnauthorized(remoteAddress, userName, cert, authException);
                }
                return user;
            }
        }

        /********** Preconfigured user field is next **********/
        if (configuredUserExpected) {
            HttpConstants.DEBUG("Authenticating with configured user: " + configuredUser, 0);
            // An absent configured user falls back to the fixed name HTTP_DEFAULT_USER, which
            // makeTraceMessage leaves out of trace output.
            if (configuredUser == null) {
            	configuredUser = "HTTP_DEFAULT_USER";
            }
            if("AUTHENTICATED".equals(configuredUser)) {
                if(!certificateExpected) {
                    // "AUTHENTICATED" is a reserved keyword for a certificate user, if certificate is not expected,
                    // this is not a valid username
                    logUnauthorized(remoteAddress, configuredUser, null, null);
                    return null;
                }
                else {
                    // the context is set based on a certificate, notify the request of that
                    if (cert != null) {
                        request.notifySetCertificate(cert);                        
                    }
                }
            }
            try {
                // Unlike the other paths, this one passes false for validateCSCUserPwd, together
                // with a null password.
                user = authenticate(configuredUser, null, false, cert);
            }
            catch (Exception ace) {
                authException = ace;
            }
            if (user == null) {
                logUnauthorized(remoteAddress, configuredUser, cert, authException);
            }
            return user;
        }

        /********** Certificate authentication is next **********/
        if (certificateExpected) {
            HttpConstants.DEBUG("Authenticating with client certificate", 0);

            try {
                // Certificate-only login uses the reserved name "AUTHENTICATED". The certificate
                // is bound to the request only on success.
                user = authenticate("AUTHENTICATED", null, cert);
            }
            catch (Exception ace) {
                authException = ace;
            }
            if (user == null) {
                logUnauthorized(remoteAddress, "AUTHENTICATED", cert, authException);
                return null;
            }
            else {
                request.notifySetCertificate(cert);
                return user;
            }
        }

        //Failed to authenticate.
        return user;
    }

    /**
    * 'Common' method for authentication.
    */
    private ProgressPasswordUser authenticate(String theName, String pwd, X509Certificate cert)
    throws ConnectionException, UnauthenticatedException
    {
        return authenticate(theName, pwd, true, cert);
    }

    /**
     * The local AccessController is asked first, and the external SPI only when it returns null
     * and an SPI is registered. Exceptions from either propagate to the caller, which logs them.
     */
    private ProgressPasswordUser authenticate(String theName, String pwd, boolean validateCSCUserPwd, X509Certificate cert)
    throws ConnectionException, UnauthenticatedException
    {
        ProgressPasswordUser up = null;
        AccessController ac = AccessController.getController();
        
        IAuthentication external = AgentRegistrar.getAuthenticationSPI();
        up = ac.authenticate(theName, pwd, validateCSCUserPwd, cert);
        // try to authenticate with external SPI
        if (up == null && external != null)
        {
            String[] externalGroups = null;
            //authenticate using the external SPI and save the groups it claims the user is a member of
            IPasswordUser externalUser = external.authenticate(theName, (pwd == null ? null : pwd.getBytes()), (cert == null ? null : new X509Certificate[]{cert}));
            if(externalUser != null) {
               externalGroups = externalUser.getGroups();
               ArrayList newExternalGroups = new ArrayList();
               if (externalGroups != null && externalGroups.length > 0 ){
                   for(int i = 0; i < externalGroups.length; i++) {
                       newExternalGroups.add(externalGroups[i]);
                   }
               }
               // Dots in the external name become '$', so "ops.admin" becomes "ops$admin". The
               // groups are copied into a list, which is empty when the SPI returns none.
               up = new ProgressPasswordUser(externalUser.getName().replace('.', '$'), externalUser.getPassword());
               up.setInternalPrincipal(false);
               up.setExternalGroups(newExternalGroups);
               // Registers the external user and its groups with the agent registrar before the
               // user is returned.
               AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(up);
            }
        }

        return up;
    }

	private boolean checkIPLimit(HttpServletRequest req)
    {
        String remoteAddress = req.getRemoteAddr();        
        // The license manager decides per remote address; a false result makes handle answer 403.
        return Broker.getBroker().getBrokerLicenseMgr().checkIPAddressLimit(remoteAddress);
    }


    /**
     * Handles an incoming request: checks the IP address limit, authenticates
     * the user, connects a client context and services the request.
     * 
     * The parameter server is the container instance, with parameter
     * socket being the incoming socket.
     */
    @Override
    public void handle(HttpServletRequest req,
                       HttpServletResponse res,
                       SonicHttpServer server,
                       Socket socket) throws IOException
    {
        HttpInRequest inReq = null;
        HttpInResponse inRes = null;
        ProgressPasswordUser user = null;
        try {
            // Rejected before the request is wrapped, so inRes stays null; the finally block still
            // traces and flushes.
            if (!checkIPLimit(req)) {
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            
            inReq = getInRequest(req);
            inRes = getInResponse(res);
            // With a socket, the address comes from InetAddress.getHostName, which may resolve a
            // host name; otherwise it is the servlet's remote address string.
            if (socket != null) {
               inReq.setUserAgentAddress(socket.getInetAddress().getHostName());
            } else {
               inReq.setUserAgentAddress(req.getRemoteAddr());
            }
            //authentication
            user = authenticate(inReq);
            // Any authentication failure ends with 401 and a WWW-Authenticate challenge chosen by
            // isBasicAuthSupported.
            if (user == null) {
                if (isBasicAuthSupported())
                    inRes.setProperty("WWW-Authenticate", "Basic realm=\"SonicMQ Broker HTTP(S) Authentication Realm\"");
                else
                    inRes.setProperty("WWW-Authenticate", "Sonic realm=\"SonicMQ Broker HTTP(S) Authentication Realm\"");
                inRes.createResponse(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            
            // A null context means no broker client could be connected for this user and app id,
            // which is reported as 500.
            HttpClientContext httpContext = HttpClientContextManager.getInstance().connect(user, getAppId());
            if (httpContext == null) {
                inRes.create500InternalErrorResponse("Service temporarily unavailable.");
                return;
            }
            
            // The size check runs after connect, so a rejected request must release the context it
            // just obtained.
            if (!checkMaxMessageSize(inReq.getContentLength(), inReq, inRes)) {
                HttpClientContextManager.getInstance().release(httpContext);
                return;
            }
        
            //
            // if the style is ContentReply, we need to set up a global
            // temp topic subscription to receive all the replies for 
            // the requests with the replyTo's with the prefix of this 
            // temp topic, iff the topic has not been set up already.
            //
            if (!m_oneway && m_destinationTopic != null && !EMPTY_STRING.equals(m_destinationTopic))
            {
                if (DEBUG)
                {
                    debug("isTopicReplyGlobal ? " + httpContext.isInterBrokerHttpTopicReplyEnabled() + 
                          " for topic =" + m_destinationTopic);
                }
                // The flag on the context makes this a one-time setup. For client id 42 it
                // subscribes to "TEMPORARYTOPIC.42.*" with the global route limit.
                if (!httpContext.isInterBrokerHttpTopicReplyEnabled())
                {
                    String temp = "TEMPORARYTOPIC." + httpContext.getClientId() + PERIOD + "*";
                    handleSubscribe(temp, httpContext, true );
                    httpContext.setInterBrokerHttpTopicReplyEnabled(true);
                }
            }

            // From here on, the subclass owns the connected context.
            service(inReq, inRes, httpContext);  
        }
        catch (ConfigurationException e) {
            // inRes is null only when the failure happened before the response was wrapped; in
            // that case the message is only logged.
            if (inRes != null)
                inRes.createResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            else
                SessionConfig.log(e.getMessage());
        }
        catch (HttpServiceException e) {
            if (inRes != null)
                inRes.createResponse(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
            else
                SessionConfig.log(e.getMessage());
        } 
        catch (Throwable th) {
            if (inRes != null)
                inRes.createResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            else
                SessionConfig.log( th.getMessage() );
        }
        finally {
			// Runs on every path, including the early returns, so every request can be traced and
			// its buffer is always flushed.
			int mask = m_brokerComponent.getTraceMask();
	        // Bit 0x10 of the trace mask turns on the per-request trace; bit 1 selects the verbose
	        // form inside makeTraceMessage.
	        if ((mask & 0x10) > 0)
	        {
                // Uses a single space as the user name when authentication did not produce a user.
                String traceMsg = makeTraceMessage(req, res, (user == null ? " " : user.getName()), res.getStatus(), mask);
	        	BrokerComponent.getComponentContext().logMessage(traceMsg, Config.FINEST);
	        }
       		res.flushBuffer();
        }
    }
    
    /**
     * Builds a multi-line trace: client IP, user (unless it is the default user), request line,
     * status, and both Content-Length values. In verbose mode it adds every request and response
     * header that HttpHelper does not filter out.
     */
    private String makeTraceMessage(
            HttpServletRequest request, HttpServletResponse response,
            String authuser, int returnCode, int traceMask)
    {
    	final boolean traceVerbose = ((traceMask & 1) > 0);
        StringBuffer sb = new StringBuffer("Received HTTP Direct inbound message, containing");
        if (traceVerbose) sb.append(" details");
        sb.append("...");
        String remoteAddr = request.getRemoteAddr();
        sb.append("\n\t").append("Client IP=").append(remoteAddr);
        if(!authuser.equals("HTTP_DEFAULT_USER")) {
        	sb.append("\n\t").append("User=").append(authuser);
        }
        String requestLine = HttpHelper.requestLine(HttpHelper.castToJettyRequest(request));
        sb.append("\n\t").append("Request Line=").append(requestLine);
        sb.append("\n\t").append("Status Code=").append(returnCode);
        String reqContentLength = request.getHeader("Content-Length");
        if (reqContentLength!=null)
        {
        	sb.append("\n\t").append("[req]")
        	  .append("Content-Length").append('=').append(reqContentLength);
        }
        if (traceVerbose) {
        	Enumeration enumeration = request.getHeaderNames();
        	while (enumeration.hasMoreElements()) {
        		String key = (String) enumeration.nextElement();
        		if (HttpHelper.isIgnoredHTTPRequestTraceProperty(key))
        			continue;
        		String value = request.getHeader(key);
        		sb.append("\n\t")
        		  .append("[req]").append(key)
        		  .append('=').append(value);
        	}
        }
        String respContentLength = response.getHeader("Content-Length");
        if (respContentLength!=null)
        {
           	sb.append("\n\t").append("[resp]")
        	  .append("Content-Length").append('=').append(respContentLength);
        }
        if (traceVerbose) {
        	Collection headerNames = response.getHeaderNames();
            for (Iterator iterator = headerNames.iterator(); iterator.hasNext();) {
            	String key = (String) iterator.next();
            	// Response Content-Length is skipped here because it was already written above, so
            	// it never appears twice.
            	if (key.equalsIgnoreCase("Content-Length")
            	 || HttpHelper.isIgnoredHTTPResponseTraceProperty(key))
            		continue;
                String value = response.getHeader(key);
                sb.append("\n\t").append("[resp]")
                  .append(key).append('=').append(value);
			}
        }
        return sb.toString();
    }

    /** 
    * Return the JMS priority of the message. If it cannot be read,
    * the priority is set to 4 and that value is returned.
    */
    private int getMessagePriority(Message m) throws JMSException
    {
        // Reads the JMS priority. If that throws, it sets priority 4 on the message itself, so a
        // later read returns 4 without an exception.
        int priority;
        try {
            priority = m.getJMSPriority();
        }
        catch (JMSException jmse) {
            //if there's no JMS priority, use the default priority.
            priority = 4;
            m.setJMSPriority(priority);
        }
        return priority;
    }

    /** 
    * Return true if the message has priority equal
    * or higher than the minimum priority configured for the destination.
    */
    private boolean checkPubSubFlowControl(Message message, HttpClientContext httpCC, HttpLock lock) throws JMSException
    {
        // With a minimum topic priority of 5, a message of priority 4 is refused: the lock records
        // 507 and the text, and nothing is sent.
        int msgPriority = getMessagePriority(message);
        if (msgPriority < httpCC.getMinTopicPriority()) {
            lock.setError(507);
            lock.setMessage("Destination is flow controlled, msg priority = " + msgPriority + ", must send with priority >= " + httpCC.getMinTopicPriority());
            return false;
        }
        return true;
    }

    public HttpRequestContext sendMessageReusableLock (Message message, HttpClientContext hcctx)
    {
        return sendMessageReusableLock(message, hcctx, 0);
    }
    
    /**
     * Implementation of the HttpRequestContext creation
     * for a Message. Uses a <code>MessageReusableLockParams</code>
     * to hold the lock and the state collected while sending.
     * 
     * @param message		The message being processed
     * @param httpCC		The <code>HttpClientContext</code> associated with this Message
     * @param style			Used in interpreting the request for oneway
     * 
     * @return The <code>HttpRequestContext</code>
     */
    
    public HttpRequestContext sendMessageReusableLock (
    		Message message, HttpClientContext httpCC, final int style)
    {
        // Sends one message and returns its HttpRequestContext. The client context is released in
        // the finally block on every path, so callers must not use it afterwards. JMSException and
        // InterruptedException become a 500 context; other exceptions propagate after the release.
        final MessageReusableLockParams lockParams	= new MessageReusableLockParams();
    	boolean oneway;
        try
        {
			getMessagePriority(message);
			if (checkPubSubFlowControl(message, httpCC, lockParams.lock))
			{
				AMPScratchPad scratch = new AMPScratchPad();
				scratch.setClientContext(httpCC);
				ClientSecurityContext csc = httpCC.getCSC();

				Envelope e = createEnvelope(message);
				long tracking = getNextTrackingId();
	
				// Style 0 follows RequestMode, style 1 is oneway, and style 2 or any other value
				// waits for a reply.
				oneway = (style == STYLE_CONFIG) ? m_oneway : (style == STYLE_ONEWAY);
	
				if (!oneway) {
					// Runs before sync, so the envelope already carries the rewritten reply-to
					// when it is synced and its mgram is read.
					processReplyNotOneWay(httpCC, lockParams, e, tracking);
				}
	
				sync(csc, e, s_mp);
				IMgram mgram = e.getMgram();
				boolean isPersistent = mgram.isJMSPersistent();
				int mgramType = mgram.getType();
				// The same tracking id is later registered as the ack lock key in sendAndWait,
				// which ties the broker's ack to this request.
				mgram.setGuarenteed(tracking);
	
				mgram.getBrokerHandle().setSenderID(csc.getClientId());
				// Copies the connected user's uid into the JMSXUserID property.
				assignJmsxUserIdPropertyCscUser( csc, mgram);
	
				// A non-persistent mgram of type 2 without a content reply is handed off without
				// waiting. Every other case goes through sendAndWait and blocks for the ack.
				if(!isPersistent && (mgramType == 2)) {
					populateRequestContextMgramNormalType (httpCC, lockParams, scratch,	tracking, mgram);
				}
				else{
					lockParams.reqContext=sendAndWait(tracking,mgram,scratch, httpCC, lockParams.contentReply, lockParams.ptp, lockParams.tempDest);
				}
			}
			else
			{
				// Flow-controlled case: the lock already holds 507 and its text, and nothing was
				// sent.
				lockParams.reqContext = new HttpRequestContext (lockParams.lock);
			}
        }
        catch (JMSException jmse)
        {
        	handleException (lockParams, jmse);
        }
        catch (InterruptedException ioe)
        {
        	handleException (lockParams, ioe);
        }
        finally
        {
            HttpClientContextManager.getInstance().release(httpCC);
        }
        
        return lockParams.reqContext;
    }

    /**
     * Stamps the current time and a fresh message id from this broker's id and counter onto the
     * message's own envelope.
     */
    private Envelope createEnvelope(Message message) {
        Envelope e = ((progress.message.jimpl.Message)message).getEnvelope();
        e.setTimestamp(System.currentTimeMillis());
        e.setMessageID(getBrokerID(), getNextMessageID(), EMPTY_STRING);
        return e;
    }

    /**
     * Does nothing unless the caller set a non-empty reply-to. Otherwise it replaces the reply-to
     * with a unique temporary queue or topic that this client context listens on, and records it
     * in lockParams for sendAndWait.
     */
    private void processReplyNotOneWay (HttpClientContext httpCC,
    		MessageReusableLockParams lockParams, Envelope e, long tracking)
		throws InterruptedException {
        String replyTo = e.getReplyTo();  // caller's optionally set

        if (replyTo != null && !EMPTY_STRING.equals(replyTo)) 
        {
        	lockParams.contentReply = true;
            String temp = "TEMPORARYTOPIC."+httpCC.getClientId()+PERIOD;
            lockParams.ptp = e.isQueueMessage();
            replyTo		= retrieveReplyTo(lockParams, replyTo, temp);

            // Make the temporary destination unique by encoding it with a
            // random number as well as the passed in destination name and
            // the tracking id.

            int uniqueId = ProgressSecureRandom.theSecureRandom().nextInt();
            // Broker "B1", random 123, reply-to "resp" and tracking 9 give
            // "B1123respHttpProtocolHandlerResponse9". The random int may be negative and then
            // adds a minus sign.
            String uniqueReplyTo = Config.BROKER_NAME + uniqueId + replyTo + CONTENT_REPLY_TEMP_DESTINATION_PREFIX + String.valueOf(tracking);
			String node = Config.ROUTING_NODE_NAME;
            boolean globalDestination =  node != null && !EMPTY_STRING.equals(node);

            // For queues with routing node "N1", the reply-to becomes "$Q.N1::B1123resp...". The
            // temp queue is created and a get is issued on it, so the reply is pulled to this
            // client.
            if (lockParams.ptp) 
            {
                if(globalDestination) {
                    replyTo = "$Q."+node+DOUBLE_COLON+uniqueReplyTo;
                }
                else {
                    replyTo = "$Q."+uniqueReplyTo;
                }
               	e.setReplyTo(replyTo);
                handleGet(uniqueReplyTo, httpCC);
               	lockParams.tempDest = uniqueReplyTo;
            }
            else 
            {
                // The subscription is made before the request is sent, so a reply that arrives
                // immediately already has a subscriber.
                String topicReplyTo = temp+uniqueReplyTo;
                handleSubscribe(topicReplyTo, httpCC);
 
                if(globalDestination){
                    // With a routing node, the topic reply-to is prefixed as
                    // "N1::TEMPORARYTOPIC.<clientId>.<unique>", while tempDest keeps the
                    // unprefixed topic name.
                    replyTo = node+DOUBLE_COLON+temp+uniqueReplyTo;
                }
                else {
                    replyTo = topicReplyTo;
                }

                e.setReplyTo(replyTo);
                lockParams.tempDest = topicReplyTo;
            }
        }
    }

	/**
	 * Drops everything up to and including the first "$Q.", or the client's temp-topic prefix.
	 * "$Q.orders" becomes "orders", and a name without the prefix comes back unchanged.
	 */
	private static String retrieveReplyTo (MessageReusableLockParams lockParams, final String replyToParam, final String tempTopicPrefix) {
		String replyTo = replyToParam;
		final int pos;
		if (lockParams.ptp)
		{
		    pos = replyTo.indexOf("$Q.");
		    if (pos != -1)
		    	replyTo = replyTo.substring(pos + "$Q.".length());
		}
		else
		{
			pos = replyTo.indexOf(tempTopicPrefix);
			if(pos != -1)
				replyTo = replyTo.substring(pos + tempTopicPrefix.length());
		}
		return replyTo;
	}

	/**
	 * Writes JMSXUserID only when the mgram has sideband data and the context has a uid. The table
	 * is written back with setProperties.
	 */
	private static void assignJmsxUserIdPropertyCscUser( final ClientSecurityContext csc, IMgram mgram) {
		// Stamp the sender's user id as the JMSXUserID property.
        if (mgram.getSidebandData() != null)
        {
            Hashtable table = mgram.getSidebandData().getProperties();
            String uid  = csc.getUid();
		    if (uid != null)
		    {
		        table.put("JMSXUserID", uid);
        		mgram.getSidebandData().setProperties(table);
    		}

    	}
	}

	/**
	 * Without a content reply, the mgram goes straight to the message processor, and the returned
	 * context wraps a lock that is never waited on.
	 */
	private void populateRequestContextMgramNormalType (
			HttpClientContext httpCC, MessageReusableLockParams lockParams,
			AMPScratchPad scratch, long tracking, IMgram mgram)
			throws InterruptedException {
    	if (lockParams.contentReply) {
			lockParams.reqContext=sendAndWait(tracking, mgram,scratch, httpCC, true, lockParams.ptp, lockParams.tempDest);
		}
    	else {
    		// Fire and forget.
    		AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(mgram, scratch);
    		lockParams.reqContext = new HttpRequestContext (lockParams.lock);
    	}
	}

	/**
	 * Logs the exception at debug level and turns it into a context carrying 500 and the fixed
	 * failure text.
	 */
	private static void handleException (MessageReusableLockParams lockParams, Exception ioe)
	{
		HttpConstants.DEBUG(ioe, 1);
		lockParams.lock.setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		lockParams.lock.setMessage(FAILED_TO_SEND_MESSAGE_DUE_TO_INTERNAL_ERROR);
		lockParams.reqContext = new HttpRequestContext (lockParams.lock);
	}

    private void handleSubscribe(String dest, IClientContext cc) {
        handleSubscribe(dest, cc, false);
    }
    
    /**
     * Subscribes the context's client id with a non-persistent label and a route limit of 7 for
     * the global wildcard or 0 for a single reply topic. Subscription errors are only printed, so
     * callers carry on as if subscribed.
     */
    protected void handleSubscribe(String dest, IClientContext cc, boolean globalTopic) 
    {
		long senderID = ((HttpClientContext)cc).getCSC().getClientId();
        Label l = new Label();
        l.setPersistent(false);
        if (globalTopic)
            l.setRouteLimit(7);
        else
            l.setRouteLimit(0);
        SubscribeEvt se = new SubscribeEvt(null, senderID, new Subject(dest), l);

        try {
            AgentRegistrar.getAgentRegistrar().subscribe(se);
        }
        catch (ESecurityPolicyViolation spve) { 
            System.out.println("Error - security policy violation, client id = " + senderID); }
        catch (EClientNotRegistered cnre) { 
            System.out.println("Error - client not registered, client id = " + senderID); }
        catch (EOldVirtualClockException ovce) { 
            System.out.println("Error - virtual clock old, client id = " + senderID); }
        catch (EInvalidSubjectSyntax isse) { 
            System.out.println("Error - invalid subject syntax, client id = " + senderID); }
        catch (ParseException pe) { 
            System.out.println("Error - parse exception while subscribing, client id = " + senderID); }
    }

    /**
     * Creates a global temp queue owned by the sender, with Integer.MAX_VALUE as its maximum size,
     * then issues the get on it.
     */
    private int handleGet(String qname, IClientContext cc) throws InterruptedException {
		long senderID = ((HttpClientContext)cc).getCSC().getClientId();

        QueueAttributes qa = new QueueAttributes(qname);
        qa.setGlobal(true);
        qa.setMaxQSize(Integer.MAX_VALUE);
        AgentRegistrar.getAgentRegistrar().getQueueProc().createTempQueue(senderID, qa);

        return handleGet(qname, senderID, cc);
    }

    /**
     * Returns 505 when the queue does not exist, 401 when pulling is not permitted, and otherwise
     * 200 after queuing one get for the sender.
     */
    private int handleGet(String qname, long senderID, IClientContext cc) {
        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(qname);
        if (iaq == null) { 
            return 505; 
        }
        // queue type 1 is a temporary queue, which needs no permission check
        if ((iaq.getQueueType() != 1) &&
            (!okToPull(qname, cc.getPrincipal()))) {
            return HttpServletResponse.SC_UNAUTHORIZED;
        }
        // The last argument is true when the context is a remote broker or interbroker connection.
        iaq.get(senderID, (short) 1, 1, cc.isRemoteBroker() || cc.isInterbroker());
        return HttpServletResponse.SC_OK;
    }

    /**
     * Always allows the pull when access mediation is off. The dead message queue is checked
     * against the wildcard subject "$Q.#" instead of its own name.
     */
    private boolean okToPull(String qName, Principal p) {
        boolean ret = true;
        if (Config.ENABLE_ACCESS_MEDIATION) {
            String sub = "$Q." + qName;
            if (sub.equals("$Q.SonicMQ.deadMessage"))
                sub = "$Q.#";
            // The subject's match vector is computed before the permission check runs on it.
            SubjectUtil.computeMatchVector(sub);
            ret = Authorize.checkPermission(p, new Subject(sub), 2);
        }
        return ret;
    }

    /** 
     * Synchronously send a message to a destination and wait for the acknowledgement.
     */
    protected HttpRequestContext sendAndWait(long tracking, IMgram m, 
            AMPScratchPad scratch, HttpClientContext httpCC, boolean contentReply,
            boolean ptp, String tempDest)
        throws InterruptedException
    {
        // Registers the ack lock under the tracking id before handing the mgram over, so an ack
        // cannot arrive before its lock exists. The lock is released in finally even when the wait
        // is interrupted.
        HttpLock lock = null;
        HttpRequestContext reqContext = null;
        
        try {
            lock = httpCC.setAckLock(tracking);
            
            if (contentReply) {
                lock.setContentReplyExpected(true);
                lock.setContentReplyTimeout(m_contentReplyTimeout);
                lock.setTempDest(tempDest);
                if(ptp) {
                    lock.setPTP();
                }
            }
            
        	AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(m, scratch);
        	
        	reqContext = httpCC.waitForAck(lock);
        	// After a content reply, a persistent reply is acknowledged, with failures ignored. A
        	// temp reply queue is removed and cleared from the lock, so it is deleted only once.
        	if (reqContext != null && contentReply && reqContext.getMgram() != null) {
                IMgram replyMgram = reqContext.getMgram();
                if (replyMgram.isJMSPersistent()) {
                    try {
                        ack(replyMgram);
                    }
                    catch (Exception e) { /* consume */ }
                }
                if(lock.isPTP()) {
        			String qname = lock.getTempDest();
        			if(qname != null) {
                		long clientID = httpCC.getCSC().getClientId();
                		AgentRegistrar.getAgentRegistrar().getQueueProc().removeTemporaryQueue(clientID, qname);
                		lock.setTempDest(null);
                	}
                }
            }
        }
        finally {
            httpCC.releaseAckLock(lock);
        }
        return reqContext;
    }

    /** 
     * Synchronously get a message from a queue.
     * 
     * @param httpCC IClientContext
     */
    protected HttpRequestContext receiveMessageAndWait(String destination, HttpClientContext httpCC, int timeout) 
    {
        // Pulls one message from an existing queue. The lock is keyed by the polling tracking id
        // that the context holds for this destination.
        HttpRequestContext reqContext = null;
        HttpLock lock = new HttpLock(0);
        try {
            Long identity = httpCC.extractPollingReceiveTracking(destination);
            lock = httpCC.setAckLock(identity);
            lock.setContentReplyExpected(true);
            int retcode = handleGet(destination, httpCC.getCSC().getClientId(), httpCC);
            // Errors are recorded on the lock before the wait with the caller's timeout, so the
            // returned context can carry 401 or 505 and their text.
            if (retcode == HttpServletResponse.SC_UNAUTHORIZED) {
                lock.setError(HttpServletResponse.SC_UNAUTHORIZED);
                lock.setMessage("User not permitted to access this resource.");
            }
            else if (retcode == 505) {
                lock.setError(505);
                lock.setMessage("The JMS Queue does not exist.");
            }
            reqContext = httpCC.waitForAck(lock, timeout);
        }
        catch (InterruptedException ioe) {
            HttpConstants.DEBUG(ioe, 1);
            lock.setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            lock.setMessage(FAILED_TO_SEND_MESSAGE_DUE_TO_INTERNAL_ERROR);
            reqContext = new HttpRequestContext (lock);
        }
        finally {
            httpCC.releaseAckLock(lock);
            HttpClientContextManager.getInstance().release(httpCC);
        }
        return reqContext;
    }

    /**
     * Logs a warning naming the protocol, the cause and the client IP. With a certificate it gives
     * the subject and serial number in hex (serial 31 prints as 0x1f); without one it gives the
     * user name, or an empty string.
     */
    private void logUnauthorized(
            String remoteAddress, 
            String userName, 
            X509Certificate cert,
            Exception ace)
    {
        String protocolName = "HTTP";
        if (cert != null) {
            protocolName += "S";
        }
        StringBuffer eventBuf = new StringBuffer("Unauthorized ");
        eventBuf.append(protocolName).append(" access");
        if(ace != null) {
            eventBuf.append(" due to " + ace.toString());
        }
        eventBuf.append(", Client IP=").append(remoteAddress);
        if (cert == null) {
            eventBuf.append(", UserName=").append((userName == null ? EMPTY_STRING : userName)); 
        }
        else {
            String subjectName = cert.getSubjectName().toString();
            BigInteger serialNumber = cert.getSerialNumber();
            eventBuf.append(", Certificate Subject=").append("\"" + subjectName + "\"");
            eventBuf.append(", Certificate Serial Number=").append("0x" + serialNumber.toString(16));
        }
        BrokerComponent.getComponentContext().logMessage(eventBuf.toString(), Config.WARNING);

    }
    
    /**
     * Returns whether the request URI matches this configuration
     * as the best match.
     * 
     * @param request containing the URI
     * @return whether the URI matches this configuration as the best match
     */
    public boolean isBestMatch(HttpServletRequest request) {
        // Delegates the URI match to this handler's configuration info.
        return getConfigInfo().isBestMatch(request.getRequestURI());
    }
}
