package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.util.Enumeration;

/**
 * The header and properties of one message held by the broker, as a management client browses
 * it. The token identifies the message for a later fetch, search or removal.
 */
public interface IMessageHeader
{
    public IMessageHeaderToken getToken() throws MFException;

    public String getBrokerName() throws MFException;

    public String getJMSCorrelationID() throws MFException;

    /**
     * The correlation ID in byte form, beside the string form of getJMSCorrelationID.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws MFException;

    public int getJMSDeliveryMode() throws MFException;

    /**
     * Destination and reply-to come in the broker's IDestination form.
     * JMSObjectFactory.createJMSDestination turns them into JMS destinations, or null.
     */
    public IDestination getJMSDestination() throws MFException;

    public long getJMSExpiration() throws MFException;

    public String getJMSMessageID() throws MFException;

    public int getJMSPriority() throws MFException;

    public boolean getJMSRedelivered() throws MFException;

    public IDestination getJMSReplyTo() throws MFException;

    public long getJMSTimestamp() throws MFException;

    public String getJMSType() throws MFException;

    public boolean propertyExists(String name) throws MFException;

    /**
     * Property names as a raw Enumeration. Each name can go to propertyExists or the typed getters
     * below.
     */
    public Enumeration getPropertyNames() throws MFException;

    public Object getObjectProperty(String name) throws MFException;

    public boolean getBooleanProperty(String name) throws MFException;

    public byte getByteProperty(String name) throws MFException;

    public short getShortProperty(String name) throws MFException;

    public int getIntProperty(String name) throws MFException;

    public long getLongProperty(String name) throws MFException;

    public float getFloatProperty(String name) throws MFException;

    public double getDoubleProperty(String name) throws MFException;

    public String getStringProperty(String name) throws MFException;
}
