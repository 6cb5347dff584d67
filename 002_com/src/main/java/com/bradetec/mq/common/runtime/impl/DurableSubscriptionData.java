/*
 * Holds the state of one durable subscription: client ID, name, user, selector, message count and
 * size, last connection time, and a destination kept as subject bytes that is turned into a topic
 * name on demand. toString and toXMLFragment render the same fields and print a last connected
 * time of -1 as Connected. Serialization is hand-written and versioned. Version 0 streams carry
 * the topic name as a string, while later versions carry the Destination object. readObject keeps
 * the stream's version, so an object is written back in the same layout.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DurableSubscriptionData implements IDurableSubscriptionData, IXMLFragment, Serializable
{
    static final long serialVersionUID = -1946989810585556025L;
    
    private static final short CURRENT_VERSION = 1;
    
    /**
     * Transient and written explicitly; objects built here start at version 1, while an object
     * that was read takes its version from the stream.
     */
    private transient short m_version = CURRENT_VERSION;
    private String m_clientID;
    private String m_subscriptionName;
    private String m_topicName;
    private String m_user;
    private String m_selector;
    private boolean m_selectorAtBroker;
    private long m_messageCount;
    private long m_messageSize;
    private long m_lastConnectedTime;    
    private boolean m_isConnectionConsumer;
    /**
     * Transient because writeObject emits it itself, either as a topic name or as a Destination
     * object, depending on the version.
     */
    private transient Destination m_destination;
    
    public DurableSubscriptionData(){};
    
    public DurableSubscriptionData(String user,
                                   String clientID, 
                                   String name,
                                   byte[] subject,
                                   String selector,
                                   boolean selectorAtBroker,
                                   boolean isConnectionConsumer,
                                   long currentMessageCount,
                                   long currentMessageSize,
                                   long lastConnectedTime)
    {
        m_clientID = clientID;
        m_subscriptionName = name;
        // Only the subject form is stored, with no routing, so the topic name must later be
        // derived through getTopicName.
        m_destination = new Destination( null, subject );
        m_messageCount = currentMessageCount;
        m_messageSize = currentMessageSize;
        m_isConnectionConsumer = isConnectionConsumer;
        m_user = user;
        m_lastConnectedTime = lastConnectedTime;
        m_selector = selector;
        m_selectorAtBroker = selectorAtBroker;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[user=").append(m_user).append(']');
        buffer.append("subscriptionName=").append(m_subscriptionName);	
        buffer.append(",topic=").append(getTopicName());	
        buffer.append(",clientID=").append(m_clientID);
        buffer.append(",selector=").append(m_selector);
        buffer.append(",selectorAtBroker=").append(m_selectorAtBroker);
        buffer.append(",messageCount=").append(m_messageCount);
        buffer.append(",messageSize=").append(m_messageSize);
        // -1 marks a subscription that is currently connected; any other value is treated as epoch
        // milliseconds and formatted with the shared yy-MM-dd HH:mm:ss pattern.
        buffer.append(",lastConnectedTime=").append( m_lastConnectedTime == -1 ? "Connected" : SIMPLE_DATE_FORMAT.format( new Date( m_lastConnectedTime ) ) );
        buffer.append(",isConnectionConsumer=").append( m_isConnectionConsumer );
        return buffer.toString();
    }

    // use a simple format to stay language independent
    static private SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static { SIMPLE_DATE_FORMAT.applyPattern( "yy-MM-dd HH:mm:ss" ); }
    /**
     * Fields are appended as they are, so a null field shows as the text null, and the same -1
     * rule applies to the last connected time.
     */
    public String toXMLFragment() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<durableSubscriptionData>");
        buffer.append("<user>").append(m_user).append( "</user>" );
        buffer.append("<subscriptionName>").append(m_subscriptionName).append( "</subscriptionName>" );
        buffer.append("<topic>").append(getTopicName()).append( "</topic>" );
        buffer.append("<clientID>").append(m_clientID).append( "</clientID>" );
        buffer.append("<selector>").append(m_selector).append( "</selector>" );
        buffer.append("<selectorAtBroker>").append(m_selectorAtBroker).append( "</selectorAtBroker>" );
        buffer.append("<messageCount>").append(m_messageCount).append( "</messageCount>" );
        buffer.append("<messageSize>").append(m_messageSize).append( "</messageSize>" );
        buffer.append("<lastConnectedTime>").append( m_lastConnectedTime == -1 ? "Connected" : SIMPLE_DATE_FORMAT.format( new Date( m_lastConnectedTime ) ) ).append( "</lastConnectedTime>" );
        buffer.append("<isConnectionConsumer>").append( m_isConnectionConsumer ).append( "</isConnectionConsumer>" );
        buffer.append( "</durableSubscriptionData>" );
        return buffer.toString();
    }


    public String getClientID()
    {
        return m_clientID;
    }

    public String getSubscriptionName()
    {
       return m_subscriptionName;
    }

    public String getUser()
    {
       return m_user;
    }

    public long getMessageCount()
    {
        return m_messageCount;
    }

    public long getMessageSize()
    {
        return m_messageSize;
    }

    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }    

    public boolean isConnectionConsumer()
    {
       return m_isConnectionConsumer;
    }

    public String getSelector()
    {
        return m_selector;
    }

    public boolean isSelectorAtBroker()
    {
        return m_selectorAtBroker;
    }

    public String getTopicName()
    {
        // the JMS destination converts a subject based destination to a name based one
        progress.message.jimpl.Destination dest = ( progress.message.jimpl.Destination )JMSObjectFactory.createJMSDestination( m_destination );
        // A null from the factory yields a null topic name instead of an exception.
        if ( dest == null ) return null;
        return dest.getFullName();
    }
    
    public Destination getDestination()
    {
        return m_destination;
    }

    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        // Field order here must match readObject exactly, since no field names are written. The
        // version comes first so the reader can pick the layout.
        out.writeShort( m_version );
        out.writeUTF( m_clientID );
        out.writeUTF( m_subscriptionName );
        if ( m_version <= 0 )
        {
            // The version 0 layout carries only the derived topic name, so the subject bytes are
            // not preserved in that form.
            out.writeUTF( getTopicName() );
        }
        else
        {
            out.writeObject( m_destination );
        }
        out.writeUTF( m_user );
        out.writeBoolean( m_isConnectionConsumer );
        out.writeLong( m_messageCount );
        out.writeLong( m_messageSize );
        out.writeLong( m_lastConnectedTime );
        out.writeBoolean( m_selectorAtBroker );
        // The selector is optional, so a presence flag tells the reader whether a string follows.
        if ( m_selector != null )
        {
            out.writeBoolean( true );
            out.writeUTF( m_selector );
        }
        else
        {
            out.writeBoolean( false );
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // Reading mirrors writeObject field for field, so neither method's field order may change
        // without the other.
        m_version = in.readShort();
        m_clientID = in.readUTF();
        m_subscriptionName = in.readUTF();
        if ( m_version <= 0 )
        {
            // A version 0 stream yields a name-based Destination, which is itself at version 0 and
            // so is written back by name.
            m_destination = new Destination( in.readUTF() );
        }
        else
        {
            m_destination = ( Destination )in.readObject();
        }
        // The cached topic name is cleared; toString and toXMLFragment derive the topic through
        // getTopicName.
        m_topicName = null;
        m_user = in.readUTF();
        m_isConnectionConsumer = in.readBoolean();
        m_messageCount = in.readLong();
        m_messageSize = in.readLong();
        m_lastConnectedTime = in.readLong();
        m_selectorAtBroker = in.readBoolean();
        if ( in.readBoolean() )
        {
            m_selector = in.readUTF();
        }
        else
            m_selector = null;
    }    
}
