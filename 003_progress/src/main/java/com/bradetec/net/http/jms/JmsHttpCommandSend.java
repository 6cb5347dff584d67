package com.bradetec.net.http.jms;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpDupDetect;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.broker.Config;

/**
 * Send Command.
 */
public class JmsHttpCommandSend implements JmsHttpCommand {

    /** Configuration. */
    private JmsHttpConfig config = null;
    /** Context. */
    private HttpClientContext context = null;
    /** ID. */
    private long uniqueId = -1;


    /**
     * Construct JmsHttpCommandSend Object.
     */
    public JmsHttpCommandSend(JmsHttpConfig cfg, HttpClientContext httpContext) {
        this.config = cfg;
        this.context = httpContext;
    }

    /**
     * Parse/Process HTTP Request.
     * @param req           request object.
     * @param cfg           Configuration.
     * @return Optional message if message is part of request (to send).
     */
    public Message parseRequest(JmsHttpInRequest req, JmsHttpConfig cfg)
        throws PropertyMissingException, PropertyBadValueException, JMSException,
               MessageHandlingException,
               IOException // From Content Processing.
    {
        // The message must exist before the following handlers run, since they all write into it.
        req.createMessage(cfg);

        req.handleDestination(true);
        req.handleCommonProperties();

        // With duplicate detection on, the unique ID header is mandatory; -1 is how an absent
        // value comes back, so it is treated as missing.
        if (cfg.isDupDetect()) {
            uniqueId = req.getPropertyLong(JmsHttpConstants.PROPERTY_UNIQUE_ID, false);
            if (uniqueId == -1) {
                throw new PropertyMissingException(JmsHttpConstants.PROPERTY_UNIQUE_ID);
            }

            // The check is keyed on the ID, the client's uid and the fixed "http" application ID;
            // false means this combination was seen already.
            if(HttpDupDetect.check(uniqueId, context.getCSC().getUid(),
                                   JmsHttpConstants.JMS_DUPDETECT_APPID) == false) {
                Object[] obj = {
                    JmsHttpConstants.PROPERTY_UNIQUE_ID,
                    String.valueOf(uniqueId),
                    HttpHelper.DATE_PARSER_THREAD_LOCAL.get().
                        format(new Date(System.currentTimeMillis()))
                };
                String msg = prAccessor.getString("HTTP4JMS_DUPLICATE_MESSAGE_ID");
                BrokerComponent.getComponentContext().logMessage(prMessageFormat.
                                                                 format(msg, obj),
                                                                 Config.INFO);
                // A duplicate is logged and null is returned, so nothing is sent and the body is
                // never read.
                return null;
            }
        }

        // The body is read only after the duplicate check, so a rejected duplicate costs no
        // content processing.
        req.handleEncodedContent();

        return req.getMessage();
    }


    /**
     * Create Simple HTTP Response.
     * @param resp          Response Object.
     * @param msg           Optional message to inject into Response.
     */
    public void createResponse(JmsHttpInResponse resp, Message msg) {
        resp.createOKResponse(uniqueId, msg);
        // The confirm flag tells the client to follow up with a confirm-push request.
        if (config.isRequestConfirm()) {
            resp.setProperty(JmsHttpConstants.PROPERTY_CONFIRM, true);
        }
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
        } catch(MessageHandlingException e) {
            // A handling error passes its own text to the client; any other failure gets a generic
            // 500 text.
            resp.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
        } catch(Exception e) {
            resp.createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to process content reply.");
        }
    }
}
