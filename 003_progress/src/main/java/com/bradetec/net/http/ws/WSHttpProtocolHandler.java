/*
 * Handles inbound HTTP requests for web services, turning SOAP posts into JMS messages through
 * Apache Axis. A GET that is a WSDL query gets back the WSDL with its SOAP addresses rewritten for
 * the requesting URL. A POST first resolves a WSDL context, then goes one of three ways: it is
 * forwarded to a neighbour broker, run locally as an internal WS-Addressing request, or run
 * normally through the main Axis engine. In the local and normal cases the engine's service ends
 * in the inner broker handler, which builds and sends the JMS message and, when a reply is
 * expected, sets it as the Axis response. The dispatch code and the handler share data only
 * through MessageContext properties, such as the request, client context, destination and WSDL
 * context. A second engine and service redeliver messages released from the WS-RM reorder buffer.
 */
package com.bradetec.net.http.ws;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.WSDLLookupException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.soap.SoapHttpProtocolHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.axis.handlers.WSBufferedMessageDeliveryService;
import com.bradetec.ws.axis.handlers.WSService;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.CreateOperationContext;
import com.bradetec.ws.rm.common.RMUtils;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.OperationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.w3c.dom.NodeList;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;

public class WSHttpProtocolHandler extends SoapHttpProtocolHandler
{
    /**
     * Axis property checked by dispatch, dispatchWSA and handleAxisFault to learn whether Axis
     * caught a fault while processing and put a fault response in the context.
     */
    private String CAUGHTFAULT_PROPERTY = "org.apache.axis.SimpleChain.caughtFaultInResponse";
    /**
     * Holds the constructor argument cast to the WS config type; it supplies trust store, X.509
     * identity, SOAP roles and address-rewriting settings for each request.
     */
    private WSHttpConfigInfo m_configInfo = null;

    /**
     * Service for normal requests, wrapping a non-buffered HttpInBrokerHandler;
     * createAxisMessageContext binds every request context to it.
     */
    private WSService m_wsService = null;

    /**
     * Service and engine used only by sendBufferedMessageToSOAPStack for messages delivered from
     * the reorder buffer.
     */
    private WSBufferedMessageDeliveryService m_wsBufferedMessageDeliveryService = null;
    private AxisServer m_bufferedMessageEngine = null;
    
    /**
     * Engine that sendToSOAPStack always invokes, whatever engine the passed context was built on.
     */
    private AxisServer m_engine = null;
    /**
     * Taken from a static factory; forwardWSA forwards only when this is non-null.
     */
    private WSAClusteringHelper m_wsaClusteringHelper = null;
    
    public WSHttpProtocolHandler(HttpConfigInfo config)
    {
        super(config);
        // Replaces the inherited config with a direct-HTTP wrapper; WSDL lookup, JMS destination
        // mapping and the clone in createJmsMessage all read this field, while m_configInfo keeps
        // the original argument.
        this.config = new DirectHttpInConfig(config);
		if (DebugState.GLOBAL_DEBUG_ON)
	    {
            super.debugName("WSHttpProtocolHandler " + config.toString());
	    }

        m_configInfo = (WSHttpConfigInfo) config;

        // Each service gets its own handler instance; the buffered one is flagged true, which in
        // the handler only changes the debug text.
        m_wsService = new WSService(new HttpInBrokerHandler());
        m_wsBufferedMessageDeliveryService = new WSBufferedMessageDeliveryService(
                new HttpInBrokerHandler(true));
        
        // Each service gets its own engine from createAxisServer, so buffered redelivery does not
        // run on the engine that handles live requests.
        m_engine = createAxisServer();
        m_wsService.setEngine(m_engine);

        // For WS-RX Ordered Delivery processing
        m_bufferedMessageEngine = createAxisServer();
        m_wsBufferedMessageDeliveryService.setEngine(m_bufferedMessageEngine);
        m_wsaClusteringHelper = WSAClusteringHelper.getWSAClusteringHelper();
    }

    /**
     * Every other method casts requests to WSHttpInRequest, so callers must obtain request
     * wrappers from this factory.
     */
    public HttpInRequest getInRequest(HttpServletRequest req)
    {
    	return new WSHttpInRequest(req);
    }

    /**
     * Responses are likewise cast to WSHttpInResponse throughout, so they must come from this
     * factory.
     */
    public HttpInResponse getInResponse(HttpServletResponse res)
    {
    	return new WSHttpInResponse(res);
    }

    /**
	 * Creates a new AxisServer with a simple configuration provider on
	 * every call.
	 * @see com.bradetec.net.http.soap.SoapHttpProtocolHandler#createAxisServer()
	 */
    protected final AxisServer createAxisServer()
    {
        SimpleProvider axiscfg = null;

        axiscfg = new SimpleProvider();
        return new AxisServer(axiscfg);
    }

    /**
     * A MessageContext is created on a new AxisServer and bound to the
     * WS service.
     */
    public MessageContext establishContext() throws AxisFault
    {
        // Unlike createAxisMessageContext, this sets no request message or request properties;
        // only the service is bound.
        MessageContext mctx = new MessageContext(createAxisServer());

        mctx.setService(m_wsService);

        return mctx;
    }

    /**
     * A MessageContext is created and some of the properties are set
     * in order to allow Axis to process the request message.
     */
    protected MessageContext createAxisMessageContext(AxisServer engine, HttpClientContext hctx, WSHttpInRequest request) throws AxisFault
    {
        MessageContext mctx = new MessageContext(engine);

        // Disable namespace prefix optimization
        mctx.setProperty("enableNamespacePrefixOptimization", new Boolean(false));

        // The raw header value is copied as is, including surrounding quotes, and may be null when
        // the client sent none.
        String soapActionURI = request.getRequest().getHeader("SOAPAction");
        mctx.setSOAPActionURI(soapActionURI);
        // HttpInBrokerHandler.invoke and createJmsMessage read these properties back by the same
        // string keys, so the keys must match exactly.
        mctx.setProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler", this);
        mctx.setProperty("com.bradetec.net.http.HttpClientContext", hctx);

        mctx.setProperty("com.bradetec.net.http.HttpInRequest", request);
        mctx.setService(m_wsService);
        // The dispatch paths call retrieveSoapMessage before this, so the request already holds
        // its parsed SOAP message; the cast assumes that message is an Axis Message.
        SOAPMessage soapMessage = request.getSoapMessage();
        mctx.setRequestMessage((Message)soapMessage);

         // When transport-binding suite checking is on, the negotiated HTTPS cipher suite is
         // exposed to handlers; if the request cannot be treated as an HTTPS connection, the
         // method returns null and no context is built.
         if (HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING) {
            String cipherSuite = null;
            try {
                SonicHttpsConnection sonicHttpsConnection = HttpHelper.castToSonicHttpsConnection(request.getRequest());
                cipherSuite = sonicHttpsConnection.getCipherSuite();
            } catch (Exception e) {
                return null;
            }

            if (cipherSuite != null) {
                mctx.setProperty("X-HTTPS-WS-BindingCipherSuite", cipherSuite);
            }
        }
        return mctx;
    }


    protected MessageContext createAxisBufferedMessageContext(MessageContext orig)
        throws AxisFault
    {
    		// Built on the buffered engine so the copy runs through the buffered delivery service
    		// rather than the main one.
    		MessageContext mctx = new MessageContext(m_bufferedMessageEngine);

        mctx.setSOAPActionURI(orig.getSOAPActionURI());
        mctx.setSOAPConstants(orig.getSOAPConstants());

        // copy all the properties from original MessageContext
        if(orig.getAllPropertyNames() != null)
        {
            for(Iterator ite = orig.getAllPropertyNames(); ite.hasNext();)
            {
                String str = (String)ite.next();
                mctx.setProperty(str, orig.getProperty(str));
            }
        }
        // Clears the flag that made the main handler skip this message during reordering, and
        // drops the first pass's request context so the value copied back after invoke comes from
        // this pass.
        mctx.removeProperty("COM_SONIC_RM_REMOVE_MESSAGE");
        mctx.removeProperty("com.bradetec.net.http.HttpRequestContext");

        mctx.setService(m_wsBufferedMessageDeliveryService);
        mctx.setRequestMessage(orig.getRequestMessage());

        return mctx;
    }


    /**
     * Only WSDL queries are served: the WSDL is located from the request path, parsed, has its
     * soap:address URLs rewritten against the request URL, and is returned as text/xml. Unlike
     * getWSDLContext, no cache is used here.
     */
    public void serviceGet(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
    {
        String requestPath = req.getRequest().getRequestURI();
        if ( DEBUG ) debug ("serviceGet() " + requestPath);

        WSHttpInRequest wsreq = (WSHttpInRequest) req;
        WSHttpInResponse wsresp = (WSHttpInResponse) resp;

        // Any GET that is not a WSDL query is answered with 501.
        if ( ! wsreq.isWSDLQuery() )
        {
            if ( DEBUG ) debug ("GET is not WSDL query, not supported");
            try
            {
                resp.createResponse(HttpServletResponse.SC_NOT_IMPLEMENTED );
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return;
        }

        try
        {
            String wsdlURL = wsreq.getWSDLLocation(config, requestPath);

            InputStream wsdlis = wsreq.getWSDLInputStream(wsdlURL);

            // parse the wsdl and rewrite the soap address urls
            WSDLHelper wsdlHelper = new WSDLHelper(wsdlis);
            wsdlHelper.rewriteSoapAddressUrls(requestPath, req.getRequest().getRequestURL().toString(), m_configInfo);

            // write the rewritten wsdl
            ByteArrayOutputStream wsdlOS = new ByteArrayOutputStream();
            wsdlHelper.writeWSDL(wsdlOS);

            wsresp.createByteArrayContentResponse(wsdlOS.toByteArray(), "text/xml");
        }
        catch (MalformedURLException e)
        {
            if ( DEBUG ) debug ("MalformedURLException: " + e.getMessage());
            String emsg = prMessageFormat.format(prAccessor.getString("CONFIGURED_URL_INVALID"),
                    new Object[] {e.getMessage()});
            resp.create404FileNotFoundResponse(emsg);
            return;
        }
        catch ( MFRuntimeException e )
        {
            if ( DEBUG ) debug ("MFRuntimeException: " + e.getMessage(), e);
            wsresp.create404FileNotFoundResponse(e.getMessage());
        }
        catch ( WSDLLookupException e )
        {
            if ( DEBUG ) debug ("WSDLLookupException: " + e.getMessage(), e);
            wsresp.create404FileNotFoundResponse(e.getMessage());
        }
        catch ( Exception e )
        {
            if ( DEBUG ) debug ("Exception: " + e.getMessage(), e);
            wsresp.createResponse(e);
            return;
        }
    }


    /**
     * The mapped URL, trust store, service identity and SOAP actor are set on the request before
     * the WSDL lookup, because dispatch and the handler chain read them; any exception becomes an
     * error response through createResponse.
     */
    public void servicePost(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
    {
        String requestPath = req.getRequest().getRequestURI();
        if ( DEBUG ) debug ("servicePost() " + requestPath);

        WSHttpInRequest wsreq = (WSHttpInRequest) req;
        WSHttpInResponse wsresp = (WSHttpInResponse) resp;
        try
        {
            wsreq.setXHTTPMappedURL(config, req.getRequest());
            setTrustStore(wsreq);
            setServiceIdentity(wsreq);
            setSoapActor(wsreq);
            WSDLContext wctx = null;
            // Null for RM or fault messages and for internally generated WS-Addressing paths,
            // which need no WSDL.
            wctx = getWSDLContext(wsreq, requestPath);
            dispatch(req, resp, httpContext, wctx);
        }
        catch (Exception e)
        {
            wsresp.createResponse(e);
        }
    }

    /**
     * Decides whether a message is an RM protocol or fault message that needs no WSDL. With no
     * SOAPAction, an empty one, or the two-character value "", the message itself is inspected by
     * hasRMOperation; otherwise only the header is tested. Example: SOAPAction "" leads to a body
     * scan for CreateSequence.
     */
    private boolean nonWSDLOperation(WSHttpInRequest wsreq) throws Exception
    {
        String action = wsreq.getRequest().getHeader("SOAPAction");
        if( (null == action) || (action.length() <= 0) || (action.equalsIgnoreCase("\"\"")))
        {
            if ( hasRMOperation(wsreq) )
                return true;
        }
        else if ( RMUtils.isRMAction(action) || AddressingUtils.isFaultURI(action))
            return true;

        return false;
    }

    /**
     * Parses the SOAP message if needed, then looks for CreateSequence, TerminateSequence or
     * CreateSequenceResponse elements in either of the two RM namespaces. Failing that, it tests
     * the WS-Addressing Action header for an RM or fault action.
     */
    private boolean hasRMOperation(WSHttpInRequest wsreq) throws Exception
    {
        SOAPMessage soapmsg = retrieveSoapMessage(wsreq);
        SOAPPart part = soapmsg.getSOAPPart();

        // look for RM tags
        if(existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm",
                       "CreateSequence", part) ||
           existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm",
                       "CreateSequence", part) ||
           existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm",
                       "TerminateSequence", part) ||
           existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm",
                       "TerminateSequence", part) ||
           existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm",
                       "CreateSequenceResponse", part) ||
           existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm",
                       "CreateSequenceResponse", part) )
            return true;

        // look at the action header value
        AddressingHeaders ah = new AddressingHeaders(part.getEnvelope());
        Action action = ah.getAction();
        if (action != null && (RMUtils.isRMAction(action.toString()) || AddressingUtils.isFaultURI(action.toString())) )
            return true;

        return false;
    }

    /**
     * True when at least one element with this namespace and local name exists anywhere in the
     * SOAP part.
     */
    private boolean existsTag(String ns, String tag, SOAPPart part)
    {
        NodeList list = part.getElementsByTagNameNS(ns,tag);
        return list != null  && list.getLength() > 0;
    }

    /**
     * Returns the node value of the first matching element, or null when none matches.
     */
    private String getNodeValue(String ns, String tag, SOAPPart part)
    {
        NodeList list = part.getElementsByTagNameNS(ns,tag);
        if ( list != null && list.getLength() > 0 )
            return list.item(0).getNodeValue();
        return null;
    }

    /**
     * Returns null for non-WSDL operations and internal addresses. Otherwise it returns the WSDL
     * context, cached under both WSDL URL and request path because the rewritten addresses depend
     * on the path. On a cache miss it parses, rewrites and serializes the WSDL.
     */
    private WSDLContext getWSDLContext(WSHttpInRequest wsreq, String requestPath)
        throws MalformedURLException, IOException, Exception
    {
        WSDLContext ctx = null;

        if ( !nonWSDLOperation(wsreq) && !AddressBinder.isInternallyGeneratedWSAAddress(requestPath) )
        {

            String wsdlURL = wsreq.getWSDLLocation(config, requestPath);

            // A request path with no mapped WSDL raises an IOException, which servicePost turns
            // into an error response.
            if ( wsdlURL == null )
            {
                String emsg = prMessageFormat
                    .format(prAccessor.getString("WS_INBOUND_NO_WSDL"),
                            new Object[] { requestPath });
                throw new IOException (emsg);
            }

            // When the registrar has no cache, the WSDL is parsed and rewritten again on every
            // request.
            WSDLCache wsdlCache = AgentRegistrar.getAgentRegistrar().getWSDLCache();
            if (wsdlCache != null)
            {
                ctx = wsdlCache.getWSDL (wsdlURL, requestPath);
            }

            if (ctx == null)
            {
                InputStream wsdlis = wsreq.getWSDLInputStream(wsdlURL);

                // parse the wsdl and rewrite the soap address urls
                WSDLHelper wsdlHelper = new WSDLHelper(wsdlis);
                wsdlHelper.rewriteSoapAddressUrls(requestPath, wsreq.getRequest().getRequestURL().toString(), m_configInfo);

                // write the rewritten wsdl
                ByteArrayOutputStream wsdlOS = new ByteArrayOutputStream();
                wsdlHelper.writeWSDL(wsdlOS);

                // The context keeps both the parsed definition and the rewritten bytes, so later
                // users need not serialize again.
                ctx = new WSDLContext(wsdlURL, wsdlHelper.getDefinition(), wsdlOS.toByteArray());
                if (wsdlCache != null)
                {
                    wsdlCache.addWSDL(wsdlURL, requestPath, ctx);
                }
            }
        }

        return ctx;
    }


	/**
	 * Returns false for paths that are not internally generated WS-Addressing addresses, so
	 * dispatch goes on with normal handling. For such addresses it runs the message through the
	 * main engine, with the address's destination as DEST when one resolves. It returns true even
	 * after an error, because the error response has already been written.
	 */
	private boolean dispatchWSA (WSHttpInRequest wsreq, WSHttpInResponse wsresp,
							     HttpClientContext httpContext )
	{
    	String fullRequestURL = wsreq.getRequest().getRequestURI();
    	try
    	{
	    	if (AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL))
	    	{
	    		Destination dest = AddressBinder.getWSADestination(fullRequestURL);
	    		
	            retrieveSoapMessage(wsreq);
	            MessageContext mctx = createAxisMessageContext(m_engine, httpContext, wsreq);
	    		if (dest != null) 
	    		{
	    			mctx.setProperty ("DEST", dest);
	    		}
	            sendToSOAPStack(mctx, httpContext);
	            if (mctx.getResponseMessage()!= null)
	            {
	                // A fault caught by Axis and not marked as processed gives a 500; the fault
	                // envelope is still written as the body below.
	                if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == null
	                    &&  mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY))
	                {
	                    wsresp.create500InternalErrorResponse(null);
	                }
	                else
	                {
	                	populateSoapAction (mctx, wsresp);
	                }
	                writeResponseMessage(wsresp, mctx);
	            }
	            else
	            {
	                // No response message means one-way delivery, answered with 202 Accepted.
	                wsresp.setCode(HttpServletResponse.SC_ACCEPTED);
	            }
	    	}
	    	else
	    	{
	    		return false;
	    	}
        }
        catch (MessageHandlingException e)
        {
            wsresp.createResponse(e);
        }
        catch (SOAPException e)
        {
            wsresp.createResponse(e);
        }
        catch (AxisFault e)
        {
            wsresp.createResponse(e);
        }
        catch (IOException e)
        {
            wsresp.createResponse(e);
        }
    	
    	return true;
    }
	
	/**
	 * This broker's client id, computed once from the configured broker name; forwardWSA compares
	 * it with the broker id encoded in an internal WS-Addressing address.
	 */
	public static long BROKER_ID = AddrUtil.stringToClientId(Config.BROKER_NAME, "Broker");
	
	// get the set of HTTP fields that will be added
	// to a JMS message.
	public static Hashtable getJMSPropertySetFromHTTPFields(HttpServletRequest req)
	{
		Hashtable set = new Hashtable();
		for (Enumeration enumeration = req.getHeaderNames(); enumeration.hasMoreElements(); )
		{
			// the next header
			String key = (String)enumeration.nextElement();
			if ((key == null) || (HttpHelper.isIgnoredHTTPProperty(key) == true))
			{
				continue;
			}
			
			String value = req.getHeader(key);
			
			if (value != null)
			{
				// store as a String property
				set.put(key, value);
			}
		}
		
		return set;		
	}
	
	// write a lookup table of Strings to Strings
	public static void writePropertySetToStream(Hashtable ht, progress.message.zclient.Message m) throws java.io.IOException
	{
		m.writeInt(ht.size());
		Enumeration en = ht.keys();
		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement();
			m.writeUTF(key);
			m.writeUTF((String)ht.get(key));
		}
	}

	// read a lookup table of Strings to Strings
	public static Hashtable readPropertySetFromStream(progress.message.zclient.Message m) throws java.io.IOException
	{
		// A negative count makes the Hashtable constructor throw IllegalArgumentException; zero
		// yields an empty table.
		int sz = m.readInt();
		Hashtable ht = new Hashtable(sz);
		for (int i=0 ; i<sz ; i++)
		{
			String key = m.readUTF();
			String value = m.readUTF();
			
			ht.put(key, value);
		}
		return ht;
	}
	
    /**
     * Returns true when the request was handled by forwarding, including a failed forward whose
     * error response is already written, and false when it should be processed locally. A request
     * is forwarded only for an internal address that names another broker, when a clustering
     * helper exists and that broker is a known neighbour.
     */
    private boolean forwardWSA (WSHttpInRequest wsreq, WSHttpInResponse wsresp,
			 HttpClientContext hctx )
    {
    	String fullRequestURL = wsreq.getRequest().getRequestURI();
    	if (AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL))
    	{
    		long node = AddressBinder.getWSABrokerId(fullRequestURL);
    		
    		if ((node != BROKER_ID) && (m_wsaClusteringHelper != null))
    		{
    			if (m_wsaClusteringHelper.isNeighbor(node) == false)
				{
					// do not have a neighbor agent
					// with this id
					return false;
				}
				
				// forward to neighbor agent
				try
				{
					// convert the HTTP request to a Sonic message
					progress.message.zclient.Message m = new progress.message.zclient.Message();
					// Fields follow in this order: leading short, broker name, URL, URI, content
					// length, encoding, content type, method, SOAPAction, header table, subject,
					// SOAP message. Any reader must consume them in the same order.
					m.writeShort(0);
					
					// broker name for permissions
					m.writeUTF(Config.BROKER_NAME);
					
					// get HTTP headers
					HttpServletRequest hr = wsreq.getRequest();
					m.writeUTF(hr.getRequestURL().toString());
					m.writeUTF(hr.getRequestURI());
					// Servlet getContentLength gives -1 when the length is unknown, and that value
					// is sent as is.
					m.writeInt(hr.getContentLength());
					String s;
					// Null string fields are sent as empty strings so every slot in the layout is
					// always present.
					m.writeUTF((s = hr.getCharacterEncoding()) != null ? s : "");
					m.writeUTF((s = hr.getContentType()) != null ? s : "");
					m.writeUTF((s = hr.getMethod()) != null ? s : "");
					m.writeUTF((s = hr.getHeader("SOAPAction")) != null ? s : "");
					// HTTP headers as jms properties
					writePropertySetToStream(WSHttpProtocolHandler.getJMSPropertySetFromHTTPFields(hr), m);
					// subject
					hctx.getCSC().writeToStream(m, (short)-1);
					
					// SOAP message
					SOAPMessage soapmsg = retrieveSoapMessage(wsreq);
					WSAClusteringHelper.soapToSonicMessage((Message)soapmsg, m);
					// send to neighbor
					m_wsaClusteringHelper.forward (node, m);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					wsresp.createResponse(ex);
					return true;
				}
				// The neighbour processes the request asynchronously, so the client gets 202
				// without a reply body.
				wsresp.setCode(HttpServletResponse.SC_ACCEPTED);
				return true;
    		}
    	}
    	return false;
    }
	
    /**
     * The order matters: forwarding to another broker is tried first, then local internal-address
     * handling, and only then the normal path. The normal path sets DEST from the request's JMS
     * destination mapping and attaches the WSDL context.
     */
    private void dispatch(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext, WSDLContext wctx)
    {

        WSHttpInRequest wsreq = (WSHttpInRequest) req;
        WSHttpInResponse wsresp = (WSHttpInResponse) resp;
        String requestPath = req.getRequest().getRequestURI();
        if ( DEBUG ) debug ("dispatch1() " + requestPath);

        try
        {
            // support for WSA
            
            if (forwardWSA (wsreq, wsresp, httpContext) == true)
            {
            	return;
            }
            if (dispatchWSA(wsreq, wsresp, httpContext) == true)
	            return;
            
            retrieveSoapMessage(wsreq);
            MessageContext mctx = createAxisMessageContext(m_engine, httpContext, wsreq);
            mctx.setProperty("DEST", wsreq.getJMSDestination(config, requestPath));

            if (wctx != null)
            {
                mctx.setProperty ("com.bradetec.wsdl.WSDLContext", wctx);
            }
            // The returned request context is whatever the handler stored; it is null when the
            // handler returned before sending, for example when a message is held for reordering.
            HttpRequestContext reqContext = sendToSOAPStack(mctx, httpContext);

            if (mctx.getResponseMessage()!= null)
            {
                if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == null 
                	&& mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY))
			            	{
                	// Use the status of the HttpLock when it has been set to a failure status,
                	// otherwise return an internal error.
                	HttpLock currentLock = null;
                    // A failure status recorded on the HttpLock (anything but 200) is passed to
                    // the client with its message; otherwise a generic 500 is used.
                    if (       reqContext != null
                            && (currentLock = reqContext.getHttpLock()) != null
                            && currentLock.getErrorType() != HttpServletResponse.SC_OK)
                    {   
                        resp.setStatusWithReason(reqContext.getHttpLock().getErrorType(), reqContext.getHttpLock().getMessage());
                    }
                    else
                    {
                        resp.setStatusWithReason(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, prAccessor.getString("WS_INBOUND_INTERNAL_ERROR"));
                    }
                }
                else
                {
                	populateSoapAction (mctx, resp);
                }
                
                // The normal path forces text/xml with a utf-8 charset; dispatchWSA does not set a
                // content type.
                String cType = HttpHelper.resetCharset("text/xml", "utf-8");
                resp.setContentType(cType);
                writeResponseMessage(resp, mctx);
            }
            else
            {
                resp.setCode(HttpServletResponse.SC_ACCEPTED);
            }

        }
        catch ( DestinationLookupException e )
        {
        	BrokerComponent.getComponentContext().logMessage (e.getMessage(), e, BrokerComponent.getLevelWarning().intValue());
             wsresp.createResponse(e);
        }
        catch ( Throwable e )
        {
            BrokerComponent.getComponentContext().logMessage (e, BrokerComponent.getLevelWarning().intValue());
            wsresp.createResponse(e);
        }

    }


    /**
     * Copies the WS-Addressing response action, quoted, into the SOAPAction response header;
     * nothing is set when Axis recorded no response action.
     */
    private <T0 extends HttpInResponse> void populateSoapAction(MessageContext mctx, T0 resp )
    {
        String responseAction = (String)mctx.getProperty("addressing.responseAction");
        if (responseAction != null)
        {
            String httpSOAPActionHdr = addResponseAction(responseAction);
            
            resp.setProperty("SOAPAction", httpSOAPActionHdr);
        }
    }

    /**
     * The caller must have checked that the context has a response message; the stream is flushed
     * but not closed.
     */
    private void writeResponseMessage(HttpInResponse resp,MessageContext mctx)
        throws IOException, SOAPException
    {
        OutputStream os = resp.getOutputStream();
        mctx.getResponseMessage().writeTo(os);
        os.flush();
    }

    /**
     * Returns the request's existing SOAP message, or asks the request to create one when none has
     * been built yet.
     */
    private static SOAPMessage retrieveSoapMessage(WSHttpInRequest wsreq)
        throws MessageHandlingException
    {
        SOAPMessage soapmsg = wsreq.getSoapMessage();
        if ( soapmsg == null )
            soapmsg = wsreq.createSoapMessage();
        return soapmsg;
    }


    /**
     * Wraps the action in double quotes unless it already starts with one. Example: urn:op becomes
     * "urn:op", while "urn:op" is left unchanged. Only the leading character is checked.
     */
    private static String addResponseAction(String responseAction)
    {
        String httpSOAPActionHdr = responseAction;
        if (!responseAction.startsWith("\""))
        {
            httpSOAPActionHdr = "\"" + responseAction + "\"";
        }
        return httpSOAPActionHdr;
    }


    /**
     * GET goes to serviceGet and POST to servicePost; any other method gets 501.
     */
    public void service(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
        throws IOException
    {
        WSHttpInRequest  request  = (WSHttpInRequest)  req;
        WSHttpInResponse response = (WSHttpInResponse) resp;

        // determine the correct invocation based on the request
        // type.
        //
        if ( request.isGet() )
        {
            // handle normal GET requests.
            //
            serviceGet(req, resp, httpContext);
        }
        else if ( request.isPost() )
        {
            // handle normal POST requests.
            //
            servicePost(req, resp, httpContext);
        }
        else
        {
            // answer all other requests with a
            // 501 not-supported HTTP status code.
            //
            resp.create501NotSupportedResponse(null);
        }
    }


    public HttpRequestContext sendToSOAPStack(WSHttpInRequest request, HttpClientContext hctx)
    	throws MessageHandlingException, AxisFault
    {
        MessageContext mctx = createAxisMessageContext(m_engine, hctx, request);
        return sendToSOAPStack(mctx, hctx);
    }

    /**
     * Faults thrown by the engine are either swallowed as already handled or rethrown by
     * handleAxisFault. The HttpRequestContext that the handler stored is returned, or null if the
     * handler never sent.
     */
    public HttpRequestContext sendToSOAPStack(MessageContext mctx, HttpClientContext hctx)
    	throws MessageHandlingException, AxisFault
    {

        try
        {
            m_engine.invoke(mctx);
        }
        catch ( AxisFault af )
        {
            handleAxisFault(mctx, af);
        }

        return (HttpRequestContext)mctx.getProperty("com.bradetec.net.http.HttpRequestContext");
    }

    /**
     * The copied context runs on the buffered engine, and its request context is copied back so
     * callers of the original see the send result. A fault is judged against the original
     * context's properties, not the copy's.
     */
    public void sendBufferedMessageToSOAPStack(MessageContext mctx)
    	throws MessageHandlingException, AxisFault
    {
        try
        {
            MessageContext mcp = createAxisBufferedMessageContext(mctx);
            m_bufferedMessageEngine.invoke (mcp);
            mctx.setProperty ("com.bradetec.net.http.HttpRequestContext",
                    mcp.getProperty("com.bradetec.net.http.HttpRequestContext"));
        }
        catch ( AxisFault af )
        {
            handleAxisFault(mctx, af);
        }
    }

    /**
     * A fault is swallowed when it is the very object recorded as processed (an identity check) or
     * when Axis caught it and already set a response; any other fault is rethrown.
     */
    private void handleAxisFault(MessageContext mctx, AxisFault af)
    		throws AxisFault
    {
        if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == af)
        {
            DebugObjects.getHandlerDebug().debug("Fault Handled by Sonic");
        }
        else if (mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY)
	    		&&  mctx.getResponseMessage() != null)
	    {
	        DebugObjects.getHandlerDebug().debug("Fault Handled and fault response set by Axis.");
	    }
	    else
	    {
	        // otherwise propagate the AxisFault
	        // up the chain
	        throw af;
	    }
    }

    /**
     * Reuses a JMS message already held by the request. Otherwise, when DEST is set, it clones the
     * config and points it at that queue or topic, clearing the other. Any non-Queue destination
     * is cast to Topic. Without DEST, a null config is passed to the request.
     */
    public progress.message.jclient.Message createJmsMessage (MessageContext mctx)
		throws AxisFault, JMSException, MessageHandlingException, PropertyBadValueException, PropertyMissingException
	{
		WSHttpInRequest request = (WSHttpInRequest)mctx.getProperty("com.bradetec.net.http.HttpInRequest");
		
		if (request.getMessage() != null)
		{
			return request.getMessage();
		}

		DirectHttpInConfig cloner = null;
		if (mctx.getProperty("DEST") != null)
		{
			cloner = config.clonedCopy();
			
			Object d = mctx.getProperty ("DEST");
			Destination dest = (Destination)d;
			
			if (dest instanceof Queue)
			{
				cloner.destinationQueue = ((Queue)dest).getQueueName();
				cloner.destinationTopic = null;
			}
			else
			{
				cloner.destinationTopic = ((Topic)dest).getTopicName();
				cloner.destinationQueue = null; 
			}
		}
               progress.message.jclient.Message message = null;
		
		return request.createJMSMessage(cloner);
	}
	
	// currently we are not using unique trust stores per URI
    private void setTrustStore(WSHttpInRequest request)
    {
        request.setTrustStore(m_configInfo.getConfigEntry().getTrustStore(), 
                  m_configInfo.getConfigEntry().getCertificateToUsernameMapping());
    }

    private void setServiceIdentity(WSHttpInRequest request)
    {
        request.setServiceIdentity(m_configInfo.getConfigEntry().getX509Alias(),
                m_configInfo.getConfigEntry().getX509Password());
    }

    private void setSoapActor(WSHttpInRequest request)
    {
        request.setSoapActor(m_configInfo.getConfigEntry().getSOAPRoles());
    }
    
    /**
     * Terminal Axis handler that turns the request into a JMS message and sends it. It maps RM
     * sequence data onto JMS group properties and, for request-response operations, converts the
     * reply into the Axis response message. The main engine and the buffered engine each reach
     * their own instance.
     */
    private class HttpInBrokerHandler extends BasicHandler
    {
        /**
         * Only changes the debug text written when a sequenced message is delivered.
         */
        private boolean m_bufferedDeliveryHandler = false;

        private HttpInBrokerHandler(boolean buffered)
        {
            m_bufferedDeliveryHandler = buffered;
        }

        private HttpInBrokerHandler()
        {
        }


        public void invoke(MessageContext mctx) throws AxisFault
        {
            
            WSHttpInRequest request = (WSHttpInRequest)mctx.getProperty("com.bradetec.net.http.HttpInRequest");
            HttpClientContext hctx = (HttpClientContext)mctx.getProperty("com.bradetec.net.http.HttpClientContext");
            // The explicit path property wins; the request URI is the fallback.
            String fullRequestURL = (String) mctx.getProperty("HTTP_IN_REQUEST_PATH");
            WSDLContext.RequestDispatchContext rctx = (WSDLContext.RequestDispatchContext)mctx.getProperty("com.bradetec.wsdl.WSDLContext$DispatchContext");
            int  style = 0;
            if (fullRequestURL == null 
            	&& request != null)
            {
                fullRequestURL = request.getRequest().getRequestURI();
            }
            // style 2 waits for a response, style 1 does not
            if (AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL)
            	|| rctx == null)
            {
                style = 1;
            }
            else if (rctx.hasResponse())
            {
                style = 2;
            }
            else
		    {
                style = 1;
            }

        	SequenceCapsule cap = (SequenceCapsule)mctx.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
        	CreateOperationContext coc = (CreateOperationContext)mctx.getProperty("com.bradetec.ws.rm.common.CreateOperationContext");
            Boolean anonymousReplyTo = (Boolean) mctx.getProperty ("COM_SONIC_WS_ANONYMOUS_REPLYTO");
        	
            // This handler should not deliver message if it has been removed for
            // reordering
            Boolean removeMessage = (Boolean)mctx.getProperty ("COM_SONIC_RM_REMOVE_MESSAGE");
        	if (removeMessage != null && removeMessage.booleanValue())
            {
                return;
            }
        	if (RMUtils.hasConsumedRMRequestAction (mctx))
        	{
                // RM Operation has already been consumed
        	    return;
        	}
        	
            try
            {
                if (!HandlerUtils.hasSOAPEnvelope(mctx.getRequestMessage()))
                {
                    // no SOAP envelope, nothing to deliver
                    return;
                }

                progress.message.jclient.Message message = createJmsMessage (mctx);

                // Maps the RM sequence onto a JMS message group: sequence id to group id, message
                // number to group sequence, and last-message flag.
                if (cap != null)
                {
		            message.setStringProperty("JMSXGroupID", cap.getId());
		            message.setIntProperty("JMSXGroupSeq", cap.getNr().intValue());
		            message.setBooleanProperty("JMS_SonicMQ_lastMessageInGroup", cap.getLast());
                    if (cap.getReturnId() != null)
                    {
                        message.setStringProperty("X-WS-ReturnGroupID", cap.getReturnId());
                    }

		            DebugObjects.getDeliveryDebug().debug("Delivering "
		            	+ (m_bufferedDeliveryHandler ? "from re-order buffer " : "")
		            	+ cap);
                }
                else if (coc != null && coc.getOfferContext() != null)
                {
                    message.setStringProperty("X-WS-ReturnGroupID", coc.getOfferContext().getId());
                }

                // Only set when the message lacks the property; the default is SOAP 1.1, and SOAP
                // 1.2 is used when Axis parsed SOAP 1.2 constants.
                if (!message.propertyExists("X-HTTP-SOAPVersion")) 
                {
	                String soapVersion = "SOAP 1.1";
	                SOAPConstants sc = mctx.getSOAPConstants();
	                if (sc != null && sc instanceof SOAP12Constants)
	                {
	                    soapVersion = "SOAP 1.2";
	                }
	                message.setStringProperty("X-HTTP-SOAPVersion", soapVersion);
	            }
                
                String mepCorrelator = (String)mctx.getProperty ("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR");
                if (mepCorrelator != null)
                {
                	message.setStringProperty("X-WS-MessageExchangeCorrelator", mepCorrelator);
                }

                // copy the JMS correlation id from the operation context if found
                OperationContext oc = (OperationContext)mctx.getProperty ("COM_SONIC_WS_OPERATION_CONTEXT");
                if (oc != null && oc.getJMSCorrelationID() != null)
                {
                    message.setJMSCorrelationID(oc.getJMSCorrelationID());
                }

                // set the reply-to for anonymous request/response
                if ((style == 2) 
                	&& anonymousReplyTo != null
                	&& anonymousReplyTo.booleanValue())
                {
                	setRequestReplyTo (message,"SOAP", hctx);
                }
                
                // The request context is stored in the Axis context so sendToSOAPStack and
                // sendBufferedMessageToSOAPStack can return it after invoke.
                HttpRequestContext reqContext = sendMessageReusableLock (message, hctx, style);
                mctx.setProperty("com.bradetec.net.http.HttpRequestContext", reqContext);

                HttpLock lock = reqContext.getHttpLock();
                // When a reply arrived, it is kept under the response key and the IMgram property
                // is cleared before it is converted into the SOAP response.
                if( lock.getContentReplyExpected() && reqContext.getMgram() != null)
                {
                    IMgram responseMgram = reqContext.getMgram();
                    mctx.setProperty("COM_SONIC_RESPONSEMGRAM", responseMgram);
                    mctx.setProperty("progress.message.msg.IMgram", null);
                    SOAPMessage soapResponse = SOAPUtils.createSOAPMessage (responseMgram);
                    mctx.setResponseMessage((Message)soapResponse);
                }
                else if ((lock.getErrorType() == 507) && (cap != null ))
                {// ignored for sequenced messages
                }
                else if (lock.getErrorType() == HttpServletResponse.SC_OK
                         || lock.getErrorType() == HttpServletResponse.SC_ACCEPTED
                         )
                {
                }
                else
                {
                    // Any other lock status becomes an AxisFault carrying the status code and lock
                    // message; it then passes through handleAxisFault.
                    String emsg = prMessageFormat
                            .format(prAccessor.getString("WS_INBOUND_UNDELIVERABLE_TO_JMS"),
                                    new Object[] { new Integer(lock.getErrorType()), lock.getMessage()});
                    throw new AxisFault (emsg);
                }
            }
            catch (PropertyBadValueException e)
            {
                // BasicHandler.invoke may only throw AxisFault, so each checked exception is
                // wrapped with its message and cause.
                throw new AxisFault ( e.getMessage(), e);
            }
            catch (PropertyMissingException e)
            {
                throw new AxisFault ( e.getMessage(), e);
            }
            catch (MessageHandlingException e)
            {
                throw new AxisFault ( e.getMessage(), e);
            }
            catch (JMSException e)
            {
                throw new AxisFault ( e.getMessage(), e);
            }

        }
    }
}
