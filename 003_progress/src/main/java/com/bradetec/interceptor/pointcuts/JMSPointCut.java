package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IPointCut;

import java.util.HashMap;

/**
 * This is a convenience class that implements empty methods for all methods
 * in IPointCut that are relevant for JMS. It can be extended to override
 * only those methods that are applicable to the interceptor it represents.
 */
public abstract class JMSPointCut implements IPointCut
{
    /**
     * The four message callbacks are abstract, so every subclass must handle both queue and topic
     * paths, even if only to reject one.
     */
    public abstract void onTopicMessageSent( IJMSMessageContext context );
    public abstract void onTopicMessageReceived( IJMSMessageContext context );
    public abstract void onQueueMessageSent( IJMSMessageContext context );
    public abstract void onQueueMessageReceived( IJMSMessageContext context );
    /**
     * The lifecycle callbacks default to no-ops and are not delegated by LGJMSServerInterceptor.
     */
    public void onNewQueueMessage( IContext context ){}
    public void onNewTempQueue( IContext context ){}
    public void onNewTopicMessage( IContext context ){}
    public void onMessageDelivery( IContext context ){}

    /**
     * Message context handed to each callback. The interceptors read keys such as
     * "PEER_ADDRESS_ATTR" and "PAYLOAD_CAPTURE_ATTR" that are not among the constants declared
     * here, and cast them to String, so a non-string value throws ClassCastException.
     */
    public static interface IJMSMessageContext
    {
        /**
         * Broker name property
         */
        public static final String BROKER_NAME_ATTR =
            "BROKER_NAME_ATTR";

        /**
         * Broker URL property
         */
        public static final String BROKER_URL_ATTR =
            "BROKER_URL_ATTR";

        /**
         * Message Producer property
         */
        public static final String MESSAGE_PRODUCER_ATTR =
            "MESSAGE_PRODUCER_ATTR";
        
        /**
         * Message Consumer property
         */
        public static final String MESSAGE_CONSUMER_ATTR =
            "MESSAGE_CONSUMER_ATTR";
      
        
        /**
         * Endpoint URL property
         */
        public static final String ENDPOINT_URL_ATTR =
            "ENDPOINT_URL_ATTR";
        
        /**
         * Retrieves the message object for this context
         * @return Object Returns the message object
         */
        Object getMessage();

        /**
         * Gets the messages Id of the intercepted message
         * @return String The message Id
         */
        String getMessageID();

        /**
         * Gets the destination of the intercepted message
         * @return String The destination
         */
        String getDestination();

        /**
         * Sets the broker name for this message
         * @param brokerName The name of the broker.
         */
        void setBrokerName(String brokerName);

        /**
         * Retrieves the broker name for this message
         * @return {@link String} Name of the broker
         */
        String getBrokerName();

        /**
         * Sets the endpointURL for this message
         * @param endpointURL
         */
        void setEndpointURL(String endpointURL);

        /**
         * Retrieves the endpointURL for this message
         * @return {@link String} EndpointURL
         */
        String getEndpointURL();
        
        /**
         * Sets the message Producer (Service ) for this message
         * @param messageProducer
         */
        void setMessageProducer(String messageProducer);

        /**
         * Retrieves the message Producer (Service ) for this message
         * @return {@link String} messageProducer
         */
        String getMessageProducer();
       
        /**
         * Sets the message Consumer (Service ) for this message
         * @param messageConsumer
         */
        void setMessageConsumer(String messageConsumer);

        /**
         * Retrieves the message Consumer (Service ) for this message
         * @return {@link String} messageConsumer
         */
        String getMessageConsumer();
        
        /**
         * Retrieves a property of this context.
         * @param property The name of the property to retrieve.
         * @return The object representing the property.
         */
        Object getProperty(String property);

        /**
         * Tests whether a property is available on this context.
         * @param property The name of the property.
         * @return Boolean indicating whether the property is available.
         */
        boolean containsProperty(String property);

        /**
         * A raw HashMap of all context properties.
         */
        HashMap getProperties();
    }
}
