package com.bradetec.net.http.direct;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.soap.SoapHttpOutboundHandler;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * HttpOutboundHandler subclass used by the Remote Broker when configure to perform HTTP direct connection.
 */
public class DirectHttpOutboundHandler extends HttpOutboundHandler
{
    /**
     * Stays null when the delegate is suppressed, which makes delegatesToSoap always false.
     */
    SoapHttpOutboundHandler m_soapDelegate = null;

    /**
     * 
     * Constructs a new DirectHttpOutboundHandler for the specified connect info 
     * @param connectInfo Connect info pertaining to the routing connection.
     * @param config Http configuration info.
     * @param suppressDelegate Don't create a SOAP outbound handler.
     * @throws ConfigurationException Invalid URL
     * @throws HttpServiceException Initialization failed.
     */
    public DirectHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config, boolean suppressDelegate) throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config);

        // Building the SOAP handler here means every overridden method below can route to it per
        // message.
        if (!suppressDelegate)
        {
            m_soapDelegate = new SoapHttpOutboundHandler(connectInfo, config);
        }
    }

    /**
     * 
     * Constructs a new DirectHttpOutboundHandler for the specified connect info 
     * @param connectInfo Connect info pertaining to the routing connection.
     * @param config Http configuration info.
     * @throws ConfigurationException Invalid URL
     * @throws HttpServiceException Initialization failed.
     */
    public DirectHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config) throws ConfigurationException, HttpServiceException
    {
        this(connectInfo, config, false);
    }

    /** 
     * Send a message out to the remote broker(s) using HTTP, delegating to the SOAP
     * handler when the message asks for a SOAP reply.
     * 
     * @param m The message to be sent.
     * @param dispatchThread the thread that will read from the channel until it dies or is told to switch
     * channels
     */
    public void sendMgram(IMgram m, Thread dispatchThread)
    {
       // The SOAP check is made per message, so one handler can serve both plain and SOAP replies.
       if (delegatesToSoap(m))
       {
           m_soapDelegate.sendMgram(m, dispatchThread);
       }
       else
       {
           super.sendMgram(m, dispatchThread);
       }
    }

    /**
     * Management of the request object from the request generator/manager.
     *
     * @param m The message object.
     * @return HttpOutRequest Returns the outgoing object to place info in.
     */
    protected HttpOutRequest getHttpOutRequest(IMgram m)
    {
        if (delegatesToSoap(m))
        {
            return m_soapDelegate.getHttpOutRequest(m);
        }

        return new DirectHttpOutRequest();
    }

    /**
     * Management of the response object from the http service.
     *
     * @param m The message object.
     * @return HttpOutResponse Returns the outbound object to receive http info into.
     */
    protected HttpOutResponse getHttpOutResponse(IMgram m)
    {
        if (delegatesToSoap(m))
        {
            return m_soapDelegate.getHttpOutResponse(m);
        }

        return new DirectHttpOutResponse();
    }

    /**
     * Management of the response object from the http service.
     *
     * @param lock Implementation specific locking object to indicate when the transaction
     *        is complete.
     * @param mgram The message that constitutes a request.
     * @param connection Connection object for accessing the stream.
     * @param response The http response from the remote broker.
     */
    public void handleResponse(HttpLock lock, IMgram mgram, URLConnection connection, HttpOutResponse response)
    {
        // 1. status code 400-599: build an error response and send it.
        // 2. status code 200-399
        //      1. content reply expected, build the response and send it
        //      2. content reply NOT expected, nothing is sent

        int responseCode = lock.getErrorType();
        // The content-reply flag decides whether a successful response is sent on at all.
        boolean isContentReply = lock.getContentReplyExpected();

        boolean sendResponse = isContentReply;

        // Any 4xx or 5xx code forces a reply, even when no content reply was expected.
        if ( isHttpErrorCode(responseCode) )
        {
            // 1. There was an HTTP (4xx or 5xx) error.
            buildErrorResponse(lock, mgram, connection, response);
            sendResponse = true;
        }
        else if (isContentReply)
        {
            try 
            {
                // 1. content expected, RemoteFacade received content reply for outstanding request
                response.buildResponse(response, connection, this);
            }
            catch (Exception e)
            {
                // Set these for event logging.
                int errCode = 610;
                // 610 is the generic failure code used throughout this handler for the lock.
                String errMsg = e.getMessage();

                // If the message was too big while processing an HTTP response,
                // report it to the client with status code 413 (and explanation)
                if (HttpHelper.isMsgTooBigException(e))
                {
                    // An oversized body is reported as 413 instead of 610, with a fixed
                    // explanation in place of the exception text.
                    errCode = HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
                    errMsg = "Message size larger than configured limit (max message size).";

                    logLargeMessageWarning(response, connection);
                }

                // Clients won't see these
                lock.setError(errCode);
                lock.setMessage(errMsg);

                // Create the response message
                response.setResponseCode(errCode);
                response.setResponseMessage(errMsg);

                // The error reply carries no body, so its headers are reset to an empty plain-text
                // payload.
                response.setProperty("Content-Type", "text/plain");
                response.setProperty("Content-Length", "0");
                
                // Set a flag for the server case, this will get set back to the error code with the
                // message overriden.
                response.setIsInternal(true);

                // If something failed during the handling of an HTTP response, stop
                // immediately and let build error respose log the failure.
                buildErrorResponse(lock, mgram, null, response);
            }
        }

        // sendResponse can be true only for an HTTP error or an expected content reply.
        if (sendResponse)
        {
            try
            {
                // Handle the response.
                this.processContentReply(mgram, response);
                // Reached only when processing succeeds; the lock's earlier error code is
                // overwritten with 200.
                lock.setError(HttpURLConnection.HTTP_OK);
            }
            catch (ConfigurationException e)
            {
                // A ConfigurationException for the ContentReplyUser key maps to 612, a null key to
                // 610, and any other key leaves the lock's error code unchanged.
                String key = e.getConfigKey();
                if (key == null)
                    lock.setError(610);

                if (key != null && key.equals("ContentReplyUser"))
                    lock.setError(612);

                lock.setMessage(e.getMessage());
            }
            catch (Exception e)
            {
                lock.setError(610);
                lock.setMessage(e.getMessage());
            }
        }
    }

    /**
     * Create an error object for return. Overridable processing to handle faults.
     *
     * @param lock Locking object containing the error message.
     * @param mgram The message that constitutes a request.
     * @param connection Connection object for accessing the stream.
     * @param response Error response object for the outbound connection.
     */
    public void buildErrorResponse(HttpLock lock, IMgram mgram, URLConnection connection , HttpOutResponse response )
    {
        // SOAP-bound messages get their faults built by the delegate, and the plain path is
        // skipped entirely.
        if (delegatesToSoap(mgram))
        {
            m_soapDelegate.buildErrorResponse(lock, mgram, connection, response);
            return;
        }
        
        // No body is built when a fault is due or no content reply is expected; code 612 also
        // blocks it.
        if (!shouldReplySimpleMessage(lock, mgram))
            return;

        // Generic error message.
        try
        {
            // Passing a null connection, as the catch in handleResponse does, builds a message
            // without headers or payload.
            response.buildResponse(response, connection, this);
            response.setUndeliverdReason(lock.getDmqReason());
            response.setUndeliverdExplanation(lock.getDmqMessage());
        }
        catch (HttpServiceException e)
        {
            lock.setError(610);
            lock.setMessage(e.getMessage());
        }
    }

    /**
     * Check whether we should return a fault message, delegating to the SOAP
     * handler when the message asks for a SOAP reply.
     *
     * @param lock HTTP lock object for the transaction.
     * @param m Message to return on.
     * @return boolean Indicator of whether a fault message should be returned.
     */
    public boolean shouldReplyFault(HttpLock lock, IMgram m)
    {
        if (delegatesToSoap(m))
        {
            return m_soapDelegate.shouldReplyFault(lock, m);
        }

        return super.shouldReplyFault(lock, m);
    }

    // True if the message requests a SOAP reply or carries a WS message policy.
    private boolean delegatesToSoap(IMgram m)
    {
        // Without a delegate every message takes the plain path, whatever its sideband data holds.
        if (m_soapDelegate == null || m == null)
            return false;

        ISidebandData sd = m.getSidebandData();

        if (sd == null)
            return false;

        Boolean replyAsSoap = (Boolean) sd.getProperty("X-HTTP-ReplyAsSOAP");

        String wspolicy = (String) sd.getProperty("X-WS-MessagePolicy");
        
        // Either property is enough: any WS message policy value or a ReplyAsSOAP flag set to
        // true.
        return (wspolicy != null || (replyAsSoap != null && replyAsSoap));
    }

    /**
     * Check whether we should return a simple message. Returns false if a fault
     * should be returned, otherwise true when a content reply is expected and
     * content reply authentication did not fail.
     *
     * @param lock HTTP lock object for the transaction.
     * @param m Message to return on.
     * @return boolean Indicator of whether an plain HTTP to MQ message should be used.
     */
    public boolean shouldReplySimpleMessage(HttpLock lock, IMgram m)
    {
        // A fault takes priority, so a message never gets both a fault and a simple reply.
        if ( shouldReplyFault ( lock, m) ) 
            return false;

        // 1. content expected, send reply back to MQ.  
        // 2. Content not expected, no reply.
        return lock.getContentReplyExpected() &&
            lock.getErrorType() != 612;
    }
}
