/*
 * Adapts a javax.jms Message to the JMS point-cut context, combining local SimpleContext
 * attributes with the message's own properties. Reads consult the local map first and then the
 * Message. Every JMSException from the Message is swallowed, so the accessors return null or false
 * instead of throwing. The fixed-key setters for broker, endpoint, producer and consumer write
 * only to the local map and never to the Message.
 */
package com.bradetec.interceptor;

import com.bradetec.interceptor.pointcuts.JMSPointCut;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class JMSMessageContext extends SimpleContext implements JMSPointCut.IJMSMessageContext
{
    private Message m_msg = null;

    public JMSMessageContext(Message msg)
    {
        m_msg = msg;
    }

    public Object getMessage()
    {
        return m_msg;
    }

    public String getMessageID()
    {
        String id = null;
        
        try
        {
            // A JMSException leaves id null, so a caller cannot tell a failed read from an unset
            // ID.
            id = m_msg.getJMSMessageID();
        }
        catch (JMSException e)
        {
           // ignore
        }
        return id;
    }

    public String getDestination()
    {
        Destination dest = null;
        
        try
        {
            dest = m_msg.getJMSDestination();
        }
        catch (JMSException e)
        {
           // ignore
        }
        // Renders the destination with toString; the result is null when the destination is unset
        // or could not be read.
        return dest==null ? null : dest.toString();
    }

    public void setBrokerName(String broker)
    {
        setProperty("BROKER_NAME_ATTR", broker);
    }

    public String getBrokerName()
    {
        return (String) getProperty("BROKER_NAME_ATTR");
    }

    public void setEndpointURL(String endpoint)
    {
        setProperty("ENDPOINT_URL_ATTR", endpoint);
    }

    public String getEndpointURL()
    {
        return (String) getProperty("ENDPOINT_URL_ATTR");
    }

    public String getMessageProducer()
    {
        return (String) getProperty("MESSAGE_PRODUCER_ATTR"); 
    }

    public void setMessageProducer(String producer)
    {
        setProperty("MESSAGE_PRODUCER_ATTR", producer);
    }

    public String getMessageConsumer()
    {
       return (String) getProperty("MESSAGE_CONSUMER_ATTR");
    }

    public void setMessageConsumer(String consumer)
    {
        setProperty("MESSAGE_CONSUMER_ATTR", consumer);
    }

    public Object getProperty(String name)
    {
        Object ret = super.getProperty(name);
        
        // Only a null local result reaches the Message, so a local value shadows a message
        // property with the same name.
        if(ret==null)
        {
            try
            {
                ret = m_msg.getObjectProperty(name);
            }
            catch(JMSException e)
            {
                // ignore
            }
        }
        return ret;
    }

    public boolean containsProperty(String name)
    {
        boolean ret = super.containsProperty(name);
        
        // A message property counts only when getObjectProperty returns non-null; a read failure
        // counts as absent.
        if (!ret)
        {
            try
            {
                Object obj = m_msg.getObjectProperty(name);
                if ( obj != null )
                {
                    ret = true;
                }
            }
            catch(JMSException e)
            {
                // ignore
            }
        }
        
        return ret;
    }
    
}
