package com.bradetec.net.http.jms;

import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * HTTP Command Interface.
 */
public interface JmsHttpCommand {
    
    /**
     * Parse/Process HTTP Request.
     * @param req           request object.
     * @param cfg           Configuration.
     * @return Optional message if message is part of request (to send).
     */
    public Message parseRequest(JmsHttpInRequest req, JmsHttpConfig cfg)
        throws PropertyMissingException, PropertyBadValueException, JMSException,
               MessageHandlingException, IOException;

    /**
     * Create Simple HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createResponse(JmsHttpInResponse resp, Message msg)
        throws IOException;

    /**
     * Create Content Reply HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createContentResponse(JmsHttpInResponse resp, IMgram msg)
        throws IOException;

    /**
     * Create Content Reply HTTP Response with a specific encoding.
     * @param resp          Response Object.
     * @param msg The Message to pass along to client.
     * @param reqEncoding Explicit request character encoding.
     */
    public void createEncodedContentResponse(JmsHttpInResponse resp, IMgram msg, String reqEncoding)
        throws IOException;

}
