package com.bradetec.net.http.soap;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.direct.DirectHttpOutboundHandler;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ISidebandData;

/**
 * SoapHttpOutboundHandler handles routing of SOAP-HTTP messages to external
 * HTTP endpoints.  SoapHttpOutboundHandler is responsible for converting a
 * JMS message into an HTTP request and sending it to an HTTP endpoint and
 * for acting upon any HTTP responses which are returned.
 * <p>
 * The SOAP outbound handling builds on the DirectHttpOutboundHandler.
 * However the JMS message type for a SOAP message payload is an XMLMessage,
 * not a BytesMessage.  Therefore this class overrides the getHttpOutRequest
 * and getHttpOutResponse methods.  Additionally, the buildErrorResponse
 * method has been overridden to return SOAP Faults.
 */
public class SoapHttpOutboundHandler extends DirectHttpOutboundHandler
{
    /**
     * Stays null when the second constructor is called with suppressDelegate true; delegatesToWS
     * then returns false, so every message takes the SOAP path.
     */
    WSHttpOutboundHandler       m_wsDelegate = null;

    public SoapHttpOutboundHandler(RoutingConnectionInfo connectInfo, 
                                   HttpConfigInfo config) 
        throws ConfigurationException, HttpServiceException
    {
        // Passing true keeps the superclass from building its own delegate; this class creates a
        // WSHttpOutboundHandler itself right after.
        super(connectInfo, config, true); // true = suppressDelegate

        // Runs after super() so that the SOAP 1.2 content type is added to the mappings the
        // superclass has already set up.
        addSOAP12ContentMap();

        m_wsDelegate = new WSHttpOutboundHandler(connectInfo, config);
    }

    public SoapHttpOutboundHandler(RoutingConnectionInfo connectInfo, 
                                   HttpConfigInfo config,
                                   boolean suppressDelegate)
        throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config, suppressDelegate);

        addSOAP12ContentMap();

        // When delegation is suppressed m_wsDelegate stays null, so WS-policy messages are handled
        // by the SOAP code like any other.
        if ( !suppressDelegate )
            m_wsDelegate = new WSHttpOutboundHandler(connectInfo, config);
    }

    /**
     * Get an HTTP out request.
     */
    public HttpOutRequest getHttpOutRequest(IMgram m)
    {
        // A message whose sideband carries any X-WS-MessagePolicy property goes to the WS delegate
        // for the request, the response, the error build, the send and the fault decision.
        if (delegatesToWS(m))
            return m_wsDelegate.getHttpOutRequest(m);

        return new SoapHttpOutRequest();
    }

    /**
     * Get an HTTP out response.
     */
    public HttpOutResponse getHttpOutResponse(IMgram m)
    {
        if (delegatesToWS(m))
            return m_wsDelegate.getHttpOutResponse(m);

        return new SoapHttpOutResponse();
    }
        
	/**
	 * Puts a SOAP fault into the response body and keeps the HTTP error code from the lock.
	 * Nothing is built when shouldReplyFault returns false.
	 */
	public void buildErrorResponse(HttpLock lock, IMgram mgram, URLConnection connection, HttpOutResponse response)
	{
        if (delegatesToWS(mgram))
        {
            m_wsDelegate.buildErrorResponse(lock, mgram, connection, response);
            return;
        }

        if (!shouldReplyFault(lock, mgram))
            return;
		
        // The error type from the lock becomes the HTTP response code, including the routing codes
        // in the 6xx range.
        int httpCode = lock.getErrorType();
		response.setResponseCode(httpCode);

        try
        {
            // The cast needs the response to come from getHttpOutResponse on the SOAP path, which
            // is guaranteed because delegated messages have already returned.
            String faultResponse = formatHTTPErrorAsSOAPFault(lock);
            ((SoapHttpOutResponse)response).assignInternalFault(faultResponse);
        }
        catch (IOException e)
        {
            // A failure to format the fault is recorded on the lock as error 610 with the
            // exception text. The response is still built.
            lock.setError(610);
            lock.setMessage(e.getMessage());
        }

        try
        {
            // The second 610 overwrites the first error message if both steps fail.
            response.buildResponse(response, connection, this);			
        }
        catch ( HttpServiceException e )
        {
			lock.setError(610);
            lock.setMessage(e.getMessage());
        }
	}

    public void sendMgram(IMgram m, Thread dispatchThread)
    {
        if (delegatesToWS(m))
            m_wsDelegate.sendMgram(m, dispatchThread);
        else
            super.sendMgram(m, dispatchThread);
    }

    /**
     * Determines whether or not we should send a reply to the specified message
     * @param lock HTTP response information
     * @param mgram message
     * @return whether or not we should reply
     */
    public boolean shouldReplyFault(HttpLock lock, IMgram mgram)
    {
        if (delegatesToWS(mgram))
            return m_wsDelegate.shouldReplyFault(lock, mgram);

	    // 612 (an invalid reply-to user) gets no fault reply, even when a content reply is
	    // expected.
	    return (lock.getContentReplyExpected() && (lock.getErrorType() != 612));
    }

	/**
	 * Translates the HTTP Error response code into a SOAP fault   
	 * @param lock
	 * @return The fault contents as a String
     * @throws IOException
	 */
	protected String formatHTTPErrorAsSOAPFault(HttpLock lock) 
		throws IOException
	{
		// For most codes a message already on the lock wins over the default bundle text. 612 and
		// 613 always replace it with text that names m_nodeName.
		String msg = lock.getMessage();	
		String faultResponse = null;
	
		// codes in the 6xx range are routing specific error types
		switch (lock.getErrorType()) 
		{
			// Most keys are looked up in the com.bradetec.net.http bundle. 615 is looked up in this
			// package's bundle.
			case HttpURLConnection.HTTP_BAD_REQUEST :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_BAD_REQUEST");
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_AUTH_FAILURE");
				break;
			case HttpURLConnection.HTTP_NOT_FOUND :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_FILE_NOT_FOUND");
				break;
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_TIMEOUT");
				break;
			case HttpURLConnection.HTTP_ENTITY_TOO_LARGE :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_MESSAGE_TOO_LARGE");
				break;
			// 500 and 503 both map to the service-unavailable text.
			case HttpURLConnection.HTTP_INTERNAL_ERROR :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
				break;
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_PROTOCOL_NOT_SUPPORTED");
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
				break;
			case 611 :
				if ( msg == null ) 
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_HOST_UNREACHABLE");
				break;
			case 612 :
			{
				Object[] obj = new Object[1];
				obj[0] = m_nodeName;
				msg = prMessageFormat.format(com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_INVALID_REPLYTO_USER"), obj);
				break;
			}
			case 613 :
			{
				Object[] obj = new Object[1];
				obj[0] = m_nodeName;
				msg = prMessageFormat.format(com.bradetec.net.http.prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE"), obj);
				break;
			}
			case 615 :
				if ( msg == null )
					msg = prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT");
				break;
            // For 616 the lock message is returned as is and is not wrapped again. A null message
            // then falls through to writeFaultResponse(null).
            case 616 :
                // the message already holds the fault
                faultResponse = msg;
                break;
			default :
				if ( msg == null )
					msg = com.bradetec.net.http.prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_GENERAL");
				break;
		}
		
		if ( faultResponse == null )
            faultResponse = SOAPUtils.writeFaultResponse(msg);
		
		return faultResponse;
	}
    
    /**
     * Adds the SOAP1.2 content type to the content mappings
     * so that SOAP1.2 messages are handled as XML content.
     */
    private void addSOAP12ContentMap()
    {
        // for soap1.2 XML content
        Hashtable<String, String> contentMaps = getContentMappings();
        String soap12ContentType = SOAPUtils.getSOAP12ContentType();

        // When the superclass has no mappings, a new table is created and stored in m_contentMaps,
        // so the put below always has a table to write to.
        if (contentMaps == null)
            m_contentMaps = contentMaps = new Hashtable<String, String>();
               
        // Maps the SOAP 1.2 content type to "XML" and replaces any earlier mapping for that type.
        contentMaps.put(soap12ContentType, "XML");
        Enumeration<String> e = contentMaps.keys();

        // Reads every entry but does nothing with the values.
        while (e.hasMoreElements())
        {
            String key = e.nextElement();
            String s = contentMaps.get(key);
        }
    }

    /**
     * False when there is no delegate, no message or no sideband data. Only the presence of a
     * policy property counts, not its value.
     */
    private boolean delegatesToWS(IMgram m)
    {
        if ( m_wsDelegate == null || m == null )
            return false;

        ISidebandData sd = m.getSidebandData();
        
        if ( sd == null )
            return false;

        return (sd.getProperty("X-WS-MessagePolicy") != null ||
                sd.getProperty("X-WS-MessagePolicy-Out") != null ||
                sd.getProperty("X-WS-MessagePolicy-Fault") != null);        
    }
}
