package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.prAccessor;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;

/**
 * Management view of a JMS message header. Each optional field has a has-flag kept in step by its
 * setter, and the flags decide what is serialized.
 */
public class MessageHeader implements IMessageHeader, Serializable
{
    static final long serialVersionUID = 7959210244105569514L;
    
    private static final short CURRENT_VERSION = 0;
    
    private Hashtable properties;
    private IMessageHeaderToken m_token;
    
    private boolean m_hasCorrelationID = false;
    private String m_correlationID;
    private int m_deliveryMode;
    private long m_expiration;
    private boolean m_hasMessageID = false;
    private String m_messageID;
    private int m_priority;
    private boolean m_redelivered;
    private long m_timestamp;
    private boolean m_hasType = false;
    private String m_type;
    private boolean m_hasReplyTo = false;
    private IDestination m_replyTo;
    private boolean m_hasDestination = false;
    private IDestination m_destination;
    private String m_brokerName;
    private transient long m_enqueuedSize;
    
    /**
     * The properties table is held as given; the property getters fail with NullPointerException
     * if it is null.
     */
    public MessageHeader(MessageHeaderToken token, Hashtable properties)
    {
        this.properties = properties;
        m_token = token;
    }
    
    public IMessageHeaderToken getToken()
    throws MFException
    {
        return m_token;
    }
    
    /**
     * Returns the value of the boolean property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public boolean getBooleanProperty(String name)
    throws MFException
    {
        // A missing property yields a null object, and the PropertyChecker conversion decides the
        // result. A failed conversion surfaces as MFException.
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkBooleanProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the byte property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public byte getByteProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkByteProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the double property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public double getDoubleProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkDoubleProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the float property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public float getFloatProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkFloatProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the integer property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public int getIntProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkIntProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the unique correlation ID value that the client
     * application specified in a message.
     */
    public String getJMSCorrelationID()
    throws MFException
    {
        return m_correlationID;
    }
    
    /**
     * Sets the unique correlation ID value for a message.
     */
    public void setJMSCorrelationID(String value)
    {
        // Keeps m_hasCorrelationID in step with the value, since serialization writes only flagged
        // fields.
        m_correlationID = value;
        if ( value != null )
            m_hasCorrelationID = true;
        else
            m_hasCorrelationID = false;
    }
    
    public byte[] getJMSCorrelationIDAsBytes()
    throws MFException
    {
        // Uses the platform default charset for the byte conversion.
        if ( m_hasCorrelationID )
            return m_correlationID.getBytes();
        else
            return null;
    }
    
    /**
     * Returns the delivery mode.
     */
    public int getJMSDeliveryMode()
    throws MFException
    {
        return m_deliveryMode;
    }
    
    /**
     * Sets the delivery mode.
     */
    public void setJMSDeliveryMode(int value)
    {
        m_deliveryMode = value;
    }
    
    /**
     * Returns the destination.
     */
    public IDestination getJMSDestination()
    throws MFException
    {
        return m_destination;
    }
    
    /**
     * Sets the destination.
     */
    public void setJMSDestination(IDestination destination)
    {
        m_destination = destination;
        if ( destination != null )
            m_hasDestination = true;
        else
            m_hasDestination = false;
    }
    
    /**
     * Returns the expiration.
     */
    public long getJMSExpiration()
    throws MFException
    {
        return m_expiration;
    }
    
    /**
     * Sets the expiration.
     */
    public void setJMSExpiration(long value)
    {
        m_expiration = value;
    }
    
    /**
     * Returns the message ID prefixed with "ID:".
     */
    public String getJMSMessageID()
    throws MFException
    {
        // The prefix is always added, so a null ID returns "ID:null".
        return "ID:" + m_messageID;
    }
    
    /**
     * Sets the message ID.
     */
    public void setJMSMessageID(String value)
    {
        m_messageID = value;
        if ( value != null )
            m_hasMessageID = true;
        else
            m_hasMessageID = false;
    }
    
    /**
     * Returns the priority.
     */
    public int getJMSPriority()
    throws MFException
    {
        return m_priority;
    }
    
    /**
     * Sets the priority.
     */
    public void setJMSPriority(int value)
    {
        m_priority = value;
    }
    
    /**
     * Returns the redelivered flag.
     */
    public boolean getJMSRedelivered()
    throws MFException
    {
        return m_redelivered;
    }
    
    /**
     * Ignored; the redelivered flag is not changed.
     */
    public void setJMSRedelivered(boolean value)
    {
    }
    
    /**
     * Returns the replyTo destination.
     */
    public IDestination getJMSReplyTo()
    throws MFException
    {
        return m_replyTo;
    }
    
    /**
     * Sets the replyTo destination.
     */
    public void setJMSReplyTo(IDestination destination)
    {
        m_replyTo = destination;
        if ( destination != null )
            m_hasReplyTo = true;
        else
            m_hasReplyTo = false;
    }
    
    /**
     * Returns the timestamp.
     */
    public long getJMSTimestamp()
    throws MFException
    {
        return m_timestamp;
    }
    
    /**
     * Sets the timestamp.
     */
    public void setJMSTimestamp(long value)
    {
        m_timestamp = value;
    }
    
    /**
     * Returns the type.
     */
    public String getJMSType()
    throws MFException
    {
        return m_type;
    }
    
    /**
     * Sets the type.
     */
    public void setJMSType(String value)
    {
        m_type = value;
        if ( value != null )
            m_hasType = true;
        else
            m_hasType = false;
    }
    
    /**
     * Returns the value of the long property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public long getLongProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkLongProperty(object);
        } catch (EPropertyCheckFailed e) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the object property
     * with the specified name.
     */
    public Object getObjectProperty(String name)
    throws MFException
    {
        return properties.get(name);
    }
    
    /**
     * Returns an enumeration of all the property
     * names included in this message.
     */
    public Enumeration getPropertyNames()
    throws MFException
    {
        // Returns a live enumeration over the properties table.
        return properties.keys();
    }
    
    /**
     * Returns the value of the short property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public short getShortProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkShortProperty(object);
        } catch (EPropertyCheckFailed ex) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    /**
     * Returns the value of the String property
     * with the specified name.
     * Throws MFException if the value cannot be converted.
     */
    public String getStringProperty(String name)
    throws MFException
    {
        Object object = properties.get(name);
        try {
            return PropertyChecker.checkStringProperty(object);
        } catch (EPropertyCheckFailed ex) {
            throw (new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
        }
    }
    
    public String getBrokerName() 
    throws MFException
    {
        return m_brokerName;
    }    
    
    public void setBrokerName(String brokerName)
    {
        m_brokerName = brokerName;    
    } 

    /**
     * Size of the message as the broker holds it on its queue; set by the broker only for queue
     * browsing and not carried over serialization.
     */
    public void setEnqueuedSize(long enqueuedSize)
    {
        m_enqueuedSize = enqueuedSize;
    }

    public long getEnqueuedSize()
    {
        return m_enqueuedSize;
    }
       
    /**
     * Checks whether a property value exists.
     */
    public boolean propertyExists(String name)
    throws MFException
    {
        return properties.containsKey(name);
    }
    
    /**
     * Each optional field is written only when its has-flag is set, so readObject must test the
     * same flags in the same order. The broker name goes through writeUTF and must not be null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.writeShort(CURRENT_VERSION);
        
        out.writeBoolean(m_hasCorrelationID);
        if ( m_hasCorrelationID )
            out.writeUTF(m_correlationID);
        out.writeInt(m_deliveryMode);
        out.writeLong(m_expiration);
        out.writeBoolean(m_hasMessageID);
        if ( m_hasMessageID )
            out.writeUTF(m_messageID);
        out.writeInt(m_priority);
        out.writeBoolean(m_redelivered);
        out.writeLong(m_timestamp);
        out.writeBoolean(m_hasType);
        if ( m_hasType )
            out.writeUTF(m_type);
        out.writeBoolean(m_hasReplyTo);
        if ( m_hasReplyTo )
            out.writeObject(m_replyTo);
        out.writeBoolean( m_hasDestination );
        if ( m_hasDestination )
             out.writeObject(m_destination);
        out.writeUTF(m_brokerName);
        out.writeObject(m_token);            
        out.writeObject(properties);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        short version = in.readShort();
        
        switch (version)
        {
            case 0:
                m_hasCorrelationID = in.readBoolean();
                if ( m_hasCorrelationID )
                    m_correlationID = in.readUTF();
                m_deliveryMode = in.readInt();
                m_expiration = in.readLong();
                m_hasMessageID = in.readBoolean();
                if ( m_hasMessageID )
                    m_messageID = in.readUTF();
                m_priority = in.readInt();
                m_redelivered = in.readBoolean();
                m_timestamp = in.readLong();
                m_hasType = in.readBoolean();
                if ( m_hasType )
                    m_type = in.readUTF();
                m_hasReplyTo = in.readBoolean();
                if ( m_hasReplyTo )
                    m_replyTo = (IDestination)in.readObject();
                m_hasDestination = in.readBoolean();
                if ( m_hasDestination )
                    m_destination = (IDestination)in.readObject();
                m_brokerName = in.readUTF();
                m_token = ((IMessageHeaderToken) in.readObject());
                properties = (Hashtable)in.readObject();
                break;
            // An unknown version is silently ignored, leaving every field at its default and
            // reading nothing more from the stream.
            default:
                break;
        }
    }    
}
