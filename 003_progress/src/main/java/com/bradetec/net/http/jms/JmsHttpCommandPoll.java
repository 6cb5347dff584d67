package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.net.HttpURLConnection;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * Poll Command.
 */
public class JmsHttpCommandPoll implements JmsHttpCommand {

    /** Configuration. */
    private JmsHttpConfig config = null;
    /** Context. */
    private HttpClientContext context = null;
    /** ID. */
    private long uniqueId = -1;
    /** Protocol Handler. */
    private JmsHttpProtocolHandler handler = null;
    /** Receive Queue. */
    private String receiveQueue;
    /** Receive Timeout. */
    private int receiveTimeout;


    /**
     * Construct JmsHttpCommandPoll Object.
     */
    public JmsHttpCommandPoll(JmsHttpConfig cfg, HttpClientContext context,
                              JmsHttpProtocolHandler handler) {
        this.config = cfg;
        this.context = context;
        this.uniqueId = uniqueId;
        this.handler = handler;
    }

    /**
     * Parse/Process HTTP Request.
     * @param req           request object.
     * @param cfg           Configuration.
     * @return Optional message if message is part of request (to send).
     */
    public Message parseRequest(JmsHttpInRequest req, JmsHttpConfig cfg)
        throws PropertyMissingException, PropertyBadValueException, JMSException,
               MessageHandlingException {

        // The receive queue is required, so a request without it throws before the timeout is read
        // and before any field is set.
        req.handleReceiveDestination(true);
        this.receiveQueue = req.getReceiveQueue();

        // The timeout is optional; JmsHttpInRequest raises anything below
        // DEFAULT_RECEIVE_TIMEOUT_MS to that minimum, so receiveTimeout is at least 1000.
        req.handleReceiveTimeout(false);
        this.receiveTimeout = req.getReceiveTimeout();

        // A poll only receives, so there is never a message to send.
        return null;
    }


    /**
     * Create Simple HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createResponse(JmsHttpInResponse resp, Message msg) {
        resp.createOKResponse(uniqueId, msg);
    }

    /**
     * Create Content Reply HTTP Response.
     * @param resp          Response Object.
     * @param msg The Message to pass along to client.
     */
    public void createContentResponse(JmsHttpInResponse resp, IMgram msg) {

        // Without an explicit request encoding the reply is written as ISO-8859-1.
        createEncodedContentResponse(resp, msg, "ISO-8859-1");
    }

    /**
     * Create Content Reply HTTP Response with a specific encoding.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     * @param reqEncoding   Explicit request character encoding.
     */
    public void createEncodedContentResponse(JmsHttpInResponse resp, IMgram msg, String reqEncoding) {

        try {
            resp.createEncodedContentResponse(msg, reqEncoding);
        } catch(Exception e) {
            HttpConstants.DEBUG(e, 1);
            // If writing the reply fails, the received message goes back to the receive queue so
            // it is not lost, then the client gets a 500. This relies on parseRequest having set
            // receiveQueue first.
            handler.restore(msg, receiveQueue);
            resp.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to process content reply.");
        }
    }



}
