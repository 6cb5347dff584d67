package com.bradetec.net.http.direct;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.MessageHandlingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.ProgressPasswordUser;

/**
 * DirectHttpProtocolHandler Implements the Protocol Specific methods for accepting an HTTP protocol
 * message from a web client.
 */
public class DirectHttpProtocolHandler extends HttpProtocolHandler
{
    protected static final String REPLYTO_TYPE_DIRECT = "DIRECT";

    /**
     * Configuration info.
     */
    public DirectHttpInConfig config = null;

    /**
     * Constructor
     * 
     * @param config The config info for this particular connection factory
     */
    public DirectHttpProtocolHandler(HttpConfigInfo config) {

        // DirectHttpInConfig wraps the same config, so authentication and routing below read this
        // copy, not the base one.
        super(config);

        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("DirectHttpProtocolHandler " + config.toString());
        }

        this.config = new DirectHttpInConfig(config);
    }

    /**
     * For subclasses to create their own flavor of request
     * 
     * @param req The servlet request
     * @return HttpInRequest
     */
    public HttpInRequest getInRequest(HttpServletRequest req)
    {
        return new DirectHttpInRequest(req);
    }

    /**
     * For subclasses to create their own flavor of response
     * 
     * @param res The servlet response
     * @return HttpInResponse
     */
    public HttpInResponse getInResponse(HttpServletResponse res)
    {
        return new DirectHttpInResponse(res);
    }

    /**
     * Override to authenticate against the correct user
     */
    public ProgressPasswordUser authenticate(HttpInRequest request)
    {
        return super.authenticate(request, config.user, false, config.basicAuthentication,
                config.userPreconfigured, config.certificateAuthentication);
    }

    public final boolean isBasicAuthSupported ()
    {
        return config.basicAuthentication;
    }

    /**
     * Services the HTTP interpreter specific GET or POST request.
     * 
     * @param req The HttpServletRequest
     * @param res The HttpServletResponse
     * @param httpContext The generic request lifecycle manager
     * @throws IOException Failure interacting with web client
     */
    public void service(HttpInRequest req, HttpInResponse res, HttpClientContext httpContext)
            throws IOException
    {
        DirectHttpInRequest request = (DirectHttpInRequest) req;
        DirectHttpInResponse response = (DirectHttpInResponse) res;

        try {

            // Without a client context nothing can be sent or received, so the request is answered
            // with 500.
            if (httpContext == null) {
                response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Service temporarily unavailable.");
                return;
            }

            // URL-mapped receive is checked before the fixed receive queue, so it wins when both
            // are configured.
            if (config.isURLReceive()) {
                // Map destination might throw an exception.  For instance,
                // if the mapped destination is invalid, or the message is 
                // not authorized.  If so, create an error response and bail.
                
                try {
                    request.mapReceiveDestination(config);
                } catch (DestinationLookupException de) {
                    // A destination lookup failure is answered with 505, unlike other mapping
                    // failures.
                    response.createResponse(505, de.getMessage());
                    return;
                } catch (Exception e) {
                    int errcode = HttpURLConnection.HTTP_NOT_FOUND;
                    // Any exception with no message would make this throw; the outer catch then
                    // answers 400.
                    if (e.getMessage().startsWith("HTTP_NOT_AUTHORIZED")) {
                        errcode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                    response.createResponse(errcode, e.getMessage());
                    return;
                }
            		
            	    
                // If the URL has a file= query param, then the actual destination to 
                // receive from is non-existent, as it's a file retrieve
                if(request.isFileRetrival())
                {
                    //return the contents of the file.
                    DoFileReceive(request, response);
                    return;
                }    
                
                //store the queue name of the message for future use           	    
                String qName = request.getReceiveQueueName();                	    
                doReceiveFromQueue(request, response, httpContext, qName);
                return;
            }

            // A fixed receive queue comes from configuration, not the request URL.
            if (config.isReceive()) {
                doReceiveFromQueue(request, response, httpContext, config.receiveQueue);
                return;
            }

            // Map destination might throw an exception.  For instance,
            // if the mapped destination is invalid, or the message is 
            // not authorized.  If so, create an error response and bail.
            
            try {
                request.mapJMSDestination(config);
            } catch (Exception e) {
                // Send-side mapping failures are answered with 506.
                response.createResponse(506, e.getMessage());
                return;
            }

            // Gets a message with mapped content type and encoding
            Message message = request.handleMessage(config);

            // The size check runs before sending, so an oversized message is never put on the
            // broker.
            if (!checkMaxMessageSize(message.getBodySize(), request, response)) {
                return;
            }

            // Set reply to (and previous message id)
            if (!config.isOneway()) {
                // One-way mode sets no reply-to, so no content reply can come back.
                setRequestReplyTo(message, REPLYTO_TYPE_DIRECT, httpContext);
            }
            
            HttpRequestContext reqContext = sendMessageReusableLock(message, httpContext);
            HttpLock lock = reqContext.getHttpLock();

            // A content reply is returned only when one was expected and a message actually
            // arrived; otherwise the lock's status decides.
            if (lock.getContentReplyExpected() && reqContext.getMgram() != null) {
                try {
                    response.createEncodedContentResponse(reqContext.getMgram(), request
                            .getCharacterEncoding());
                } catch (MessageHandlingException e) {
                    response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
                    // A message type that cannot be rendered goes to the DMQ with reason 10; other
                    // failures use reason 4.
                    int dmqReason = 10;
                    String msg = getPrBundleMsg("HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE");
                    dmqNoException(reqContext.getMgram(), dmqReason, msg);
                } catch (Exception e) {
                    response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                            "Failed to process content reply.");
                    int dmqReason = 4;
                    String msg = getPrBundleMsg("HTTP_DIRECT_CONNECTION_UNREACHABLE");
                    dmqNoException(reqContext.getMgram(), dmqReason, msg);
                }
            } else if (lock.getErrorType() != HttpURLConnection.HTTP_OK && 
                            lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
            {
                response.createResponse(lock.getErrorType(), lock.getMessage());
            } else {
                response.createResponse(HttpURLConnection.HTTP_OK);
            }

        } catch (UnsupportedEncodingException e) {
            response.createResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Unsupported encoding");
        } catch (Exception e) {
            // Oversized messages get 413 and a warning log; every other failure is reported as a
            // bad request.
            if (HttpHelper.isMsgTooBigException(e)) {
                response.create413MessageTooLargeResponse();
                logLargeMessageWarning(request);
            } else {
                response.createResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid request: " + e.getMessage());
            }
        }
    }

    /**
     * Return a sonicfs file to an http client
     * @param request
     * @param response
     * @throws IOException
     */
    private void DoFileReceive(DirectHttpInRequest request, DirectHttpInResponse response) 
                throws IOException
    {
        // Any read or size failure is answered with 404 and the exception text.
        try
        {
            byte[] aFile = request.readSonicfsFile();

            // Check max message size
            if (!checkMaxMessageSize(aFile.length, request, response)) {
                return;
            }

            response.createByteArrayContentResponse(aFile, "text/xml");
        }   
        catch(Exception e)
        {
            response.createResponse(HttpURLConnection.HTTP_NOT_FOUND, e.getMessage());
        }
    }

    /**
     * Receives the next message from the given queue and returns it to the http client.
     * If the response cannot be created, the message is restored to the receive queue.
     */
    private void doReceiveFromQueue(DirectHttpInRequest request, DirectHttpInResponse response, HttpClientContext httpContext, String qName) throws IOException
    {
        IMgram mgram = null;

        try
        {
            HttpRequestContext reqContext = null;
            // The timeout is configured in seconds and passed in milliseconds, e.g. 30 becomes
            // 30000.
            reqContext = receiveMessageAndWait(qName, httpContext, (config.contentReplyTimeout * 1000) );

            HttpLock lock = reqContext.getHttpLock();

            if (lock.getErrorType() != HttpURLConnection.HTTP_OK)
            {
                response.createResponse(lock.getErrorType(), lock.getMessage());
                return;
            }

            mgram = reqContext.getMgram();

            // A null message with a 200 lock means an empty queue or a timeout, answered with 204.
            if (mgram == null)
            {
                // queue empty, timed out.
                HttpConstants.DEBUG("Request queue empty", 1);
                response.createResponse(HttpURLConnection.HTTP_NO_CONTENT, 
                                        "The receive queue is empty, or the request timed out while waiting for the next message.");
            }
            else
            {
                // Check max message size
                if (!checkMaxMessageSize(mgram.getBodyLength(), request, response)) {
                    return;
                }

                try
                {
                    // Receive replies are always encoded as ISO-8859-1, whatever the client asked
                    // for.
                    response.createEncodedContentResponse(mgram, "ISO-8859-1");
                }
                catch (Exception e)
                {
                    // If creating the response fails, put the message back on the queue.
                    restore(mgram, qName);
                    response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                            "Failed to process receive request.");
                }

                try
                {
                    // The message is acknowledged even after a restore, and ack failures do not
                    // change the response.
                    ack(mgram);
                }
                catch (Exception e)
                {
                    // Acknowledge failures are ignored.
                }
            }

        } 
        catch (Exception e)
        {
            response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                    "Failed to process receive request.");
        }
    }
}
