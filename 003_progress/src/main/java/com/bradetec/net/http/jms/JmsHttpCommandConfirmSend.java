package com.bradetec.net.http.jms;

import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * Send Confirm.
 */
public class JmsHttpCommandConfirmSend implements JmsHttpCommand {

    /** Unique ID. */
    private long refId = -1;


    /**
     * Construct JmsHttpCommandConfirmSend Object.
     */
    public JmsHttpCommandConfirmSend(JmsHttpConfig cfg) {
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

        // The reference ID is mandatory: a missing header throws here, so a confirm without it
        // never reaches a response. The value read is kept for the OK response.
        refId = req.getPropertyLong(JmsHttpConstants.PROPERTY_REFERENCE_ID, true);
        return null;
    }


    /**
     * Create Simple HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createResponse(JmsHttpInResponse resp, Message msg)
        throws IOException {

        resp.createOKResponse(refId);
    }

    /**
     * Create Content Reply HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createContentResponse(JmsHttpInResponse resp, IMgram msg)
        throws IOException {

        // The message is ignored, so a content reply to a confirm is the same plain OK response as
        // createResponse.
        createResponse(resp, null);
    }

    /**
     * Create Content Reply HTTP Response with a specific encoding.
     * @param resp          Response Object.
     * @param msg The Message to pass along to client.
     * @param reqEncoding Explicit request character encoding.
     */
    public void createEncodedContentResponse(JmsHttpInResponse resp, IMgram msg, String reqEncoding)
        throws IOException {

        // The encoding and message are dropped; this always ends in the same OK response as the
        // other two methods.
        createContentResponse(resp, null);
    }


}
