package com.bradetec.net.http.jms;

import com.bradetec.net.http.AccessController;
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
 * <CODE>JmsHttpProtocolHandler</CODE> dispatches an incoming JMS message over HTTP.
 * <LI> The X-JMS-Action property directs requests
 */
public class JmsHttpProtocolHandler extends HttpProtocolHandler
{
	/**
	 * Reply-to type given to setRequestReplyTo when a reply is expected.
	 */
	protected final static String      REPLYTO_TYPE_JMS     = "JMS";

    /** protocol configuration for this handler **/
    private JmsHttpConfig              config    = null;

    
    public JmsHttpProtocolHandler(HttpConfigInfo parameters)
    {
      super(parameters);

      if (DebugState.GLOBAL_DEBUG_ON)
      {
          debugName("JmsHttpProtocolHandler " + parameters.toString());
      }

      // The JMS settings are parsed once here and shared by every command this handler creates.
      config = new JmsHttpConfig(parameters);
    }


    @Override
    public HttpInRequest getInRequest(HttpServletRequest req) {
return new JmsHttpInRequest(req);
	

	}
	
	
	@Override
	public HttpInResponse getInResponse(HttpServletResponse res) {
		return new JmsHttpInResponse(res);
	}
	

    /******************************************************
     * Authenticate the server user for JMS requests.
     * @param request The servlet client request in progress.
     * @return The server user to use in JMS requests.
     ******************************************************/
    @Override
    public ProgressPasswordUser authenticate(HttpInRequest request) {
    AccessController.getController();
    ProgressPasswordUser user = null;
        // All authentication modes come from the JMS configuration.
        return super.authenticate(request, config.user, config.headerAuthentication, config.basicAuthentication, config.userPreconfigured, config.certificateAuthentication);
    }
    

    /**
     * @see com.bradetec.net.http.HttpProtocolHandler#isBasicAuthSupported()
     */
    @Override
    public final boolean isBasicAuthSupported()
    {
        return config.basicAuthentication;
    }



    /*###################################################################
      ### SERVICE INCOMING REQUEST INFO
    ###################################################################*/

    /******************************************************
       Service a request by sending the payload object
       or returning receive data.
       @param req The servlet client request in progress.
       @param resp The servlet client response being sent.
       @param httpContext The client context of the request.
    ******************************************************/
    @Override
    public void service(
        HttpInRequest            req,
        HttpInResponse           resp,
        HttpClientContext            httpContext
    ) throws IOException
    {
        // These casts rely on getInRequest and getInResponse creating the JMS types.
        JmsHttpInRequest request = (JmsHttpInRequest)req;
        JmsHttpInResponse response = (JmsHttpInResponse)resp;
        
        
        // Default info for response.
        long uniqueId = -1;
        
        try
        {
			// Determine message in order to handle request.
            // Save any JMS properties and payload content to new message.
            Message message = null;

			// Read the version header; it is not checked.
			request.getProperty("X-JMS-Version", false);

			// What is the desired action being asked?
			String action = request.getProperty("X-JMS-Action", false);
            
            // Actions are matched case-insensitively; an unknown action leaves the command null,
            // so no message is parsed.
            JmsHttpCommand command = null;
            
            if (action != null)
            {
                if (action.equalsIgnoreCase("push-msg"))
                {
                    command = new com.bradetec.net.http.jms.JmsHttpCommandSend(config, httpContext);
                }
                else if (action.equalsIgnoreCase("confirm-push"))
                {
                	command = new com.bradetec.net.http.jms.JmsHttpCommandConfirmSend(config);
                }
                else if (action.equalsIgnoreCase("pull-msg"))
                {
                    command = new com.bradetec.net.http.jms.JmsHttpCommandPoll(config, httpContext, this);
                }
            }
            else
            {
                // Without an action, the configured direction chooses between polling and sending.
                if (config.isReceive())
                {
                    command = new com.bradetec.net.http.jms.JmsHttpCommandPoll(config, httpContext, this);
                }
                else
                {
                    command = new com.bradetec.net.http.jms.JmsHttpCommandSend(config, httpContext);
                }
            }

            // A null result means missing information, a pull request, or a duplicate push.
            message = (command != null) ? command.parseRequest(request, config) : null;
      if (message == null) {
        // Empty message indicates missing information.
     				// or sending syncReceive() data.
      
        if (command instanceof JmsHttpCommandPoll) {

		// Waits up to the request's receive timeout for a message on its receive queue.
		HttpRequestContext reqContext = receiveMessageAndWait(request.getReceiveQueue(), 
											  httpContext,
											  request.getReceiveTimeout());
		HttpLock 	lock 	= reqContext.getHttpLock(); 

		// Send back appropriate response.
		if (lock.getErrorType() == HttpURLConnection.HTTP_OK) {

		} else {
			response.createResponse(uniqueId, 
										lock.getErrorType(), 
										lock.getMessage());
			return;
		}

		IMgram mgram = reqContext.getMgram();

		// No message within the timeout is answered with 204 rather than an error code.
		if (mgram == null) {
				//Well, the queue must be empty. We could get HTTP_BAD_REQUEST or HTTP_CLIENT_TIMEOUT, but 
				//it really isn't any of those exactly. How about HTTP_NO_CONTENT? 	
				HttpConstants.DEBUG("Request queue empty", 0);
				response.createResponse(uniqueId, HttpURLConnection.HTTP_NO_CONTENT, "The receive queue is empty, or the request timed out while waiting for the next message.");
				return;
		}
		
		// ack on success, restore on failure

       	try {
       	    // The ack comes only after the content response is built; on failure the message is
       	    // restored to the receive queue instead.
       	    if(command != null)
       	    {
       	        // set HTTP response properties and content
				command.createEncodedContentResponse(response, mgram, "ISO-8859-1");
       	    }
       	    else
       	    {
       	        throw new NullPointerException("JmsHttpCommand cannot be null.");
       	    }
		    try {
				ack(mgram);
			} catch (Exception e) {
				// ack failures are ignored
			}
		} catch (Exception ex) {
			// put the message back on the receive queue
       	    restore(mgram, request.getReceiveQueue());
			return;
		}
		return;
        }
			
			// A push that yields no message is reported as a duplicate id with 400.
			if (command instanceof JmsHttpCommandSend) {
				// to protect against timeouts, etc., the client should always attempt a confirm
				response.createResponse(uniqueId, HttpURLConnection.HTTP_BAD_REQUEST, "Duplicate id detected.  Message will be discarded.");
			} else {
				if(command != null)
                {
                    command.createResponse(response, null);
                }
				else
				{
				    throw new NullPointerException("JmsHttpCommand cannot be null.");
				}
			}
			return;
        }
            // Without a client context nothing is sent and 500 is returned.
            if (httpContext == null) {
                response.createResponse(uniqueId, HttpURLConnection.HTTP_INTERNAL_ERROR, "Service temporarily unavailable.");
        return;
      }


			
			// Only messages within the size limit are sent.
			if (checkMaxMessageSize(message.getBodySize(), request, response)) {

            		// unless one-way, the reply is returned to this request
            		if (!config.isOneway()	) {
            			// One-way setups set no reply-to, so no reply comes back to this request.
            			setRequestReplyTo(message, REPLYTO_TYPE_JMS, httpContext);
            		}
            		HttpRequestContext reqContext = sendMessageReusableLock(message, httpContext);
		    	    HttpLock lock = reqContext.getHttpLock();
					// after message sent, lock has the reply message
					// if HTTP sync request, lock has contentReplyExpected and the reply message includes content
					if(lock.getContentReplyExpected() && reqContext.getMgram() != null) {
		    	    	try {
		    	    	    // set HTTP response properties and content
                            response.createEncodedContentResponse(reqContext.getMgram(), "ISO-8859-1");
		    				return;
					} catch (com.bradetec.net.http.MessageHandlingException e) {
						response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
						// A reply that cannot be encoded goes to dmqNoException with reason 10 and
						// the unsupported-type text.
						int dmqReason = 10;
						String msg = getPrBundleMsg("HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE");
						dmqNoException(reqContext.getMgram(), dmqReason, msg);
						return;
                    } catch (Exception e) {
                        //failed
                        response.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to process content reply.");
						// Any other failure uses reason 4 with the unreachable-connection text.
						int dmqReason = 4;
						String msg = getPrBundleMsg("HTTP_DIRECT_CONNECTION_UNREACHABLE");
						dmqNoException(reqContext.getMgram(), dmqReason, msg);
						return;
                    }
                }

		    	// A send error is returned with the lock's status and message.
		    	if(lock.getErrorType() != HttpURLConnection.HTTP_OK) {
					response.createResponse(uniqueId,
											lock.getErrorType(),
											lock.getMessage());
					return;
                }

       	    if(command != null)
       	    {
       	        command.createResponse(response, message);
       	    }
       	    else
       	    {
       	        throw new NullPointerException("JmsHttpCommand cannot be null.");
       	    }
			}
        }   
       	catch (UnsupportedEncodingException uee) {
     		// An unsupported encoding is answered with 400.
     		response.createResponse(uniqueId, HttpURLConnection.HTTP_BAD_REQUEST, "Unsupported encoding");
		}
		catch (Exception e)
		{
            // Oversized messages get 413 and a warning instead of the generic 400.
            if (HttpHelper.isMsgTooBigException(e))
            {
                response.create413MessageTooLargeResponse();
                logLargeMessageWarning(request);
                return;
            }
            
			response.createResponse(uniqueId, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid request: " + e.getMessage());
			return;
		}
    }
}
