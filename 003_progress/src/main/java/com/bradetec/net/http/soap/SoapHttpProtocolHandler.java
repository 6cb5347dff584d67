/*
 * Serves inbound SOAP-over-HTTP requests against a broker. `service` first maps the request onto a
 * JMS destination. It then either pulls a queued message into the HTTP response (receive mode), or
 * builds a JMS message from the SOAP envelope and sends it to the broker. In the second case it
 * turns the reply or failure into the HTTP response. The `HttpLock` in each `HttpRequestContext`
 * carries the error type and the reply-expected flag from the send step to `handleContentReply`.
 * The inner Axis handler offers a second send path that sends without building any HTTP reply.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.direct.DirectHttpProtocolHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.server.AxisServer;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;

/**
 * SoapHttpProtocolHandler handles a SOAP HTTP request
 */
public class SoapHttpProtocolHandler extends DirectHttpProtocolHandler
{
    /**
     * Reply-to type passed to `setRequestReplyTo` for request-reply (non-oneway) exchanges.
     */
    protected static final String       REPLYTO_TYPE_SOAP = "SOAP";
  
    public SoapHttpProtocolHandler(HttpConfigInfo config)
    {
        super(config);
		
        // After the debug trace the inherited config is replaced by a `DirectHttpInConfig` built
        // from the supplied info, so every later read of `receiveQueue`, `contentReplyTimeout`,
        // `isReceive` or `isOneway` uses the direct inbound settings.
        if ( DebugState.GLOBAL_DEBUG_ON )
            debugName("SoapHttpProtocolHandler " + config.toString());
        // use the direct inbound configuration
        this.config = new DirectHttpInConfig(config);
    }

    /**
     * Get an HTTP in request.
     */
    public HttpInRequest getInRequest(HttpServletRequest req) 
    {
        // type of protocol handlers
        return new SoapHttpInRequest(req);
    }

    /**
     * Get an HTTP in response.
     */
    public HttpInResponse getInResponse(HttpServletResponse res) 
    {
        // type of protocol handlers
        return new SoapHttpInResponse(res);
    }

    /**
     * The `SimpleProvider` starts empty, so the server has no services or handlers deployed
     * through it.
     */
    protected AxisServer createAxisServer()
    {
        SimpleProvider axiscfg = new SimpleProvider();
        
        return new AxisServer(axiscfg);
    }

    //
    // do a receive
    //
    private void serviceReceive(SoapHttpInRequest req, SoapHttpInResponse resp, HttpClientContext httpContext)
    {
        IMgram mgram = null;
        
        // The reply timeout is configured in seconds and converted to milliseconds, e.g. 30
        // becomes 30000.
        try
        {
            // perform the receive
            HttpRequestContext reqContext     = receiveMessageAndWait( config.receiveQueue, 
                                                               httpContext,
                                                               config.contentReplyTimeout * 1000);
            HttpLock lock       = reqContext.getHttpLock();
            
            // Any lock status other than 200 ends the receive with a 500 that carries the lock's
            // message.
            if ( lock.getErrorType() != HttpURLConnection.HTTP_OK)
            {
                resp.create500InternalErrorResponse(lock.getMessage());
                return;
            }
            
            mgram = reqContext.getMgram();

            // A null message covers both an empty queue and a wait that timed out; either way the
            // client gets 204 rather than an error.
            if (mgram == null)
            {
                resp.createResponse(HttpURLConnection.HTTP_NO_CONTENT,
                                    "The receive queue is empty, or the request timed out while waiting for the next message.");
                return;
            }
            
            // On a failed size check the method returns before encoding or acknowledging the
            // message.
            if ( !checkMaxMessageSize(mgram.getBodyLength(), (HttpInRequest)req, (HttpInResponse)resp) )
            {
                return;
            }
            
            try
            {
                // Receive responses are always encoded as ISO-8859-1, whereas content replies use
                // the request's own character encoding.
                resp.createEncodedContentResponse(mgram, "ISO-8859-1");
            }
            catch ( Exception e )
            {
                // put the message back so that it is not lost
                restore(mgram, config.receiveQueue);
                
                resp.create500InternalErrorResponse("Failed to process receive request.");
            }

            try
            {
                // Acknowledgement failures are swallowed, so they never replace the response
                // already built.
                ack(mgram);
            }
            catch ( Exception e )
            {
            }
            
        }
        catch (Exception e)
        {
            // Any failure while receiving or waiting, including a null context, yields a generic
            // 500.
            resp.create500InternalErrorResponse("Failed to process receive request.");
        }
    }
    
    protected HttpRequestContext sendToBroker(Message message, HttpClientContext hctx) 
    {    	
        // The returned context's lock holds the send outcome that `handleContentReply` inspects.
        HttpRequestContext reqContext = sendMessageReusableLock(message, hctx);
        
        return reqContext;
    }

    protected void handleContentReply(HttpRequestContext reqContext, SoapHttpInRequest req, SoapHttpInResponse response)
    {
        HttpLock lock = reqContext.getHttpLock();
        
        // A body is returned only when a reply was expected and a reply message actually arrived;
        // otherwise the lock status alone decides the response.
        if ( lock.getContentReplyExpected() && reqContext.getMgram() != null) 
        {
            try
            {
                response.createEncodedContentResponse(reqContext.getMgram(), req.getCharacterEncoding());
            }
            catch ( MessageHandlingException e ) 
            {                    
                // An unencodable reply gives a 500 and sends the reply message to the dead message
                // queue with reason code 10.
                response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
                int dmqReason = 10;
                String msg = getPrBundleMsg("HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE");
                dmqNoException(reqContext.getMgram(), dmqReason, msg);
            }
            catch (Exception e)
            {
                // Any other encoding failure also gives a 500, but dead-letters the reply with
                // reason code 4 and the unreachable-connection text.
                response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to process content reply.");
                int dmqReason = 4;
                String msg = getPrBundleMsg("HTTP_DIRECT_CONNECTION_UNREACHABLE");
                dmqNoException(reqContext.getMgram(), dmqReason, msg);
            }
        }
        else if ( lock.getErrorType() != HttpURLConnection.HTTP_OK &&
                lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
        {
            // Statuses 200 and 202 both count as success; every other status becomes a 500 with
            // the lock's message.
            response.create500InternalErrorResponse(lock.getMessage());
        }
        else
        {
            response.createOKResponse();
        }
    }
    
    /**
     * Service a SOAP HTTP request
     * @param req The HttpInRequest
     * @param resp The HttpInResponse
     */
    public void service(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext) throws IOException
    {
        // These casts assume the request and response came from `getInRequest` and
        // `getInResponse`; other types throw outside the try blocks below.
        SoapHttpInRequest   request     = (SoapHttpInRequest)req;
        SoapHttpInResponse  response    = (SoapHttpInResponse)resp;
		
    	// map the request onto its JMS destination
    	
    	try {
    		// Destination mapping runs before anything else, and its failure answers 506 with the
    		// exception text.
    		request.mapJMSDestination(config);
    	}
    	catch(Exception e) {
    		response.createResponse(506, e.getMessage());
    		return;
    	}

        try 
        {
            // for a receive operation we do a receive
            if (config.isReceive())
            {
                // Receive mode skips SOAP parsing, the size check on a request body and the
                // null-context check below.
                serviceReceive(request, response, httpContext);
                return;
            }

    		if ( httpContext == null )
    		{
    			// Sending needs a client context, so without one the request is refused with a
    			// 500.
    			response.create500InternalErrorResponse("Service temporarily unavailable.");
    			return;
    		}

            // build the SOAP message and its JMS form
            request.createSoapMessage();
            Message message =  request.createJMSMessage(config);
            // Copies the SOAP version detected in the request onto the response.
            response.setSoapVersion(request.getSoapVersion());
            
            // check the max message size
            if ( !checkMaxMessageSize(message.getBodySize(), request, response) )
                return;
	
            // if oneway, we leave the JMS ReplyTo null
        	if ( !config.isOneway() )
            {
                // Oneway exchanges skip this call and keep a null JMS ReplyTo, so no reply is
                // awaited.
                setRequestReplyTo(message, REPLYTO_TYPE_SOAP, httpContext);
            }
    		
            HttpRequestContext reqContext = sendToBroker(message, httpContext);   		
    		handleContentReply(reqContext,request, response); 		
        }
        catch (Throwable t) 
        {
            // Any `Throwable`, including errors, is turned into the HTTP response instead of
            // escaping.
            response.createResponse(t);
        }
        
    }  

    /**
     * This inner class is used as the AxisServer handler for all incoming
     * messages
     */
    private class HttpInBrokerHandler extends BasicHandler
    {
        /**
         * Reads the request and client context that were stored in the Axis message context under
         * these property keys; messages without a SOAP envelope pass through untouched.
         */
        public void invoke(MessageContext mctx) throws AxisFault
        {
            SoapHttpInRequest    request   =   (SoapHttpInRequest)mctx.getProperty("com.bradetec.net.http.HttpInRequest");
            HttpClientContext    hctx      =   (HttpClientContext)mctx.getProperty("com.bradetec.net.http.HttpClientContext");
            
            try 
            {
                if (!HandlerUtils.hasSOAPEnvelope(mctx.getRequestMessage()))
                {
                    //we are not responsible, move on
                    return; 
                }
                // A `DEST` property set by an Axis service is applied to a cloned config so the
                // shared handler config keeps its own destination; without `DEST`, null is passed
                // to `createJMSMessage` as it stands.
                DirectHttpInConfig cloner = null;
                // have to accomodate axis service having set a destination                
                if (mctx.getProperty("DEST") != null)
                {
                    cloner = config.clonedCopy();
                    cloner.destinationQueue = (String) mctx.getProperty("DEST");
                }                
                Message message =  request.createJMSMessage(cloner);
                
                // The returned request context is discarded, so this path builds no content reply.
                SoapHttpProtocolHandler.this.sendMessageReusableLock(message, hctx);
                
            }
            catch (PropertyBadValueException pbve)
            {
                // Each checked failure is rethrown as an `AxisFault` keeping the original message
                // and cause.
                throw new AxisFault(pbve.getMessage(), pbve);
            }
            catch (PropertyMissingException pme)
            {
                throw new AxisFault(pme.getMessage(), pme);
            }
            catch (MessageHandlingException mhe)
            {
                throw new AxisFault(mhe.getMessage(), mhe);
            }
            catch (JMSException jmse)
            {
                throw new AxisFault(jmse.getMessage(), jmse);
            }            
        }
    }
}
