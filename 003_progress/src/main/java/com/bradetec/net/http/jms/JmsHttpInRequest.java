package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

import progress.message.jclient.Message;

/**
 * Incoming (from the client) HTTP request.  This class is responsible
 * for parsing the HTTP request and creating a Message for sending.
 */
public class JmsHttpInRequest
    extends  HttpInRequest {

    /** Receive Queue. */
    private String          m_receiveQ = null;
    /** Timeout. */
    private int m_timeout = JmsHttpConstants.DEFAULT_RECEIVE_TIMEOUT_MS;

    /**
     * Construct Incoming Request Object.
     *
     * @param req The HttpServletRequest to work on.
     */
    public JmsHttpInRequest(HttpServletRequest req) {
        super(req);
    }

    /**
     * Gets the Receive Queue property from the protocol.
     * @return Queue's name.
     */
    public String getReceiveQueue() {
        return m_receiveQ;
    }

    /**
     * Gets the receive timeout
     * @return Timeout.
     */
    public int getReceiveTimeout() {
        return m_timeout;
    }


    /**
     * Creates the Message to use.
     * In general the Message Type can be determined by the Content-Type.
     * However, in some cases a more specific message type is needed that
     * needs to be specified separately.  Subclasses should allow for
     * both mechanisms.  The subclass should create message and then
     * call method in super class with the message type.
     * @param cfg The Configuration Information.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected Message createMessage(JmsHttpConfig cfg)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        // Given preference to the HTTP property specially intended
        // for the JMS protocol.
        String messageType = getProperty(JmsHttpConstants.PROPERTY_MESSAGE_TYPE, false);
        // The explicit message type header wins; only without it is the type derived from
        // Content-Type through the configured mappings.
        if (messageType == null) {
            String contentType = getProperty("Content-Type", false);
            messageType = contentTypeToMessageType(contentType, cfg.getContentMappings());
        }

        return super.createMessage(messageType, JmsHttpConstants.PROPERTY_MESSAGE_TYPE);
    }


    /**
     * Process Destination.
     * @param required Whether destination is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleDestination(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String queue = getProperty(JmsHttpConstants.PROPERTY_DESTINATION_Q, false);
        String topic = getProperty(JmsHttpConstants.PROPERTY_DESTINATION_T, false);

        // Queue and topic are alternatives: neither is an error only when required, both is always
        // an error.
        if (required && (topic == null) && (queue == null) ) {
            throw new PropertyMissingException("Destination");
        }
        if ((topic != null) && (queue != null)) {
            throw new PropertyBadValueException
                (JmsHttpConstants.PROPERTY_DESTINATION_Q +
                 " and " + JmsHttpConstants.PROPERTY_DESTINATION_T + " defined.");
        }

        super.handleDestination(queue, topic);
    }


    /**
     * Process the Delivery Mode into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleDeliveryMode(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        // When not required an absent header is passed on as null to the superclass.
        String value = getProperty(JmsHttpConstants.PROPERTY_DELIVERY_MODE, required);
        super.handleDeliveryMode(value, JmsHttpConstants.PROPERTY_DELIVERY_MODE);
    }


    /**
     * Process the Priority into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handlePriority(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        // The parsed priority is range-checked by the superclass, with the header name for error
        // text.
        int value = getPropertyInt(JmsHttpConstants.PROPERTY_PRIORITY, required);
        super.handlePriority(value, JmsHttpConstants.PROPERTY_PRIORITY);
    }


    /**
     * Process the Time to Live into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleTimeToLive(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        long value = getPropertyLong(JmsHttpConstants.PROPERTY_TIME_TO_LIVE, required);
        super.handleTimeToLive(value);
    }


    /**
     * Process the Correlation ID into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleCorrelationID(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String value = getProperty(JmsHttpConstants.PROPERTY_CORRELATION_ID, required);
        super.handleCorrelationID(value);
    }

    /**
     * Process the JMS Type into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleType(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String value = getProperty(JmsHttpConstants.PROPERTY_TYPE, required);
        super.handleType(value);
    }


    /**
     * Process the ReplyTo into the Message.
     * @param required Whether the reply-to destination is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleReplyTo(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String queue = getProperty(JmsHttpConstants.PROPERTY_REPLYTO_Q, false);
        String topic = getProperty(JmsHttpConstants.PROPERTY_REPLYTO_T, false);

        // Same rule as the destination: both set always fails, none set fails only when required.
        if (required && (topic == null) && (queue == null) ) {
            throw new PropertyMissingException("ReplyTo");
        }
        if ((topic != null) && (queue != null)) {
            throw new PropertyBadValueException
                (JmsHttpConstants.PROPERTY_REPLYTO_Q +
                 " and " + JmsHttpConstants.PROPERTY_REPLYTO_T + " defined.");
        }

        super.handleReplyTo(queue, topic);
    }

    /**
     * Process the SonicMQ Notify Undelivered flag into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleNotifyUndeliv(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        Boolean value = getPropertyBoolean(JmsHttpConstants.PROPERTY_NOTIFY_UNDELIV, required);
        super.handleNotifyUndeliv(value);
    }

    /**
     * Process the SonicMQ Preserve Undelivered flag into the Message.
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handlePreserveUndeliv(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        Boolean value = getPropertyBoolean(JmsHttpConstants.PROPERTY_PRESERVE_UNDELIV, required);
        super.handlePreserveUndeliv(value);
    }

    /**
     * Process the SonicMQ Undelivered Destination into the Message.
     * @param required Whether the properties are required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleDestinationUndeliv(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String undelDestName = getProperty(JmsHttpConstants.PROPERTY_DESTINATION_UNDELIV, required);
        Boolean undelDestIsQueue = getPropertyBoolean(JmsHttpConstants.PROPERTY_DESTINATION_UNDELIV_IS_QUEUE,
                                                      required);
        String undelDestType = null;
        // The is-queue flag maps to "QUEUE" or "TOPIC"; absent leaves the type null.
        if(undelDestIsQueue == null) {
            undelDestType = null;
        } else if(undelDestIsQueue.booleanValue()) {
            undelDestType = "QUEUE";
        } else {
            undelDestType = "TOPIC";
        }
        super.handleDestinationUndeliv(undelDestType, undelDestName);
    }


    /**
     * Process the Properties into the Message.
     * Not required
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleProperties()
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        String value = getProperty(JmsHttpConstants.PROPERTY_PROPERTIES, false);
        if (value != null) {
            // The raw header value is stored under its own header name without parsing.
            m_message.setStringProperty(JmsHttpConstants.PROPERTY_PROPERTIES, value);
        }
    }

    /**
     * Handle other optional properties into the Message.
     * Currently only handles the JMSX Group ID and Sequence.
     * Not required
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleOptionalProperties() 
    throws PropertyMissingException, PropertyBadValueException, JMSException {
        String id = getProperty(JmsHttpConstants.PROPERTY_GROUP_ID, false);
        // Group ID and sequence are both optional and passed on together.
        int seq = getPropertyInt(JmsHttpConstants.PROPERTY_GROUP_SEQ, false);

        super.handleOptionalProperties(id,seq);
    }
    
    /**
     * Handle the Common Properties normally passed along the JMS Headers.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleCommonProperties() 
    throws JMSException, PropertyBadValueException, PropertyMissingException {
        
        // Every common property is optional here; the order runs explicit headers first, then
        // handleCopyAllProperties, which relies on isIgnoredHTTPProperty to skip the headers
        // already consumed.
        handleCorrelationID(false);
        handleDeliveryMode(false);
        handlePriority(false);
        handleTimeToLive(false);
        handleReplyTo(false);
        handleType(false);
        handleNotifyUndeliv(false);
        handlePreserveUndeliv(false);
        handleDestinationUndeliv(false);
        handleOptionalProperties();
        handleProperties();
        handleCopyAllProperties();
        handleRequestURL();
        handleRequestMethod();
    }

    /**
     * Check whether HTTP Property is ignored, including the JMS HTTP ones.
     * @param key Key to check.
     * @return true if ignored, false otherwise.
     */
    protected boolean isIgnoredHTTPProperty(String key) {
        // Protocol headers are checked first; anything else falls back to the superclass list.
        if (JmsHttpHelper.isIgnoredHTTPProperty(key)) {
            return true;
        }

        return super.isIgnoredHTTPProperty(key);
    }
    


    /**
     * Process the Receive timeout
     * @param required Whether the property is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleReceiveTimeout(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        // A missing or smaller value is raised to DEFAULT_RECEIVE_TIMEOUT_MS, e.g. 200 becomes
        // 1000.
        m_timeout = getPropertyInt(JmsHttpConstants.PROPERTY_TIMEOUT, required);
        if (m_timeout < JmsHttpConstants.DEFAULT_RECEIVE_TIMEOUT_MS) {
            m_timeout = JmsHttpConstants.DEFAULT_RECEIVE_TIMEOUT_MS;
        }
    }


    /**
     * Process the Receive Destination
     * @param required Whether destination is required.
     * @throws PropertyMissingException If config requires value and not set.
     * @throws PropertyBadValueException If property value not recognized.
     * @throws JMSException For error constructing JMS Message.
     */
    protected void handleReceiveDestination(boolean required)
        throws PropertyMissingException, PropertyBadValueException, JMSException {

        // The queue name is kept as given; a missing header throws only when required, otherwise
        // it stays null.
        m_receiveQ = getProperty(JmsHttpConstants.PROPERTY_RECEIVE_Q, required);
    }

}
