/*
 * Wraps a broker IMgram as a JMS message context, layering locally set attributes over the
 * message's read-only sideband data. Lookups check the SimpleContext map first and fall back to
 * the sideband, so a local value shadows a sideband value of the same name. The broker, endpoint,
 * producer and consumer accessors are fixed-key properties kept in the local map.
 */
package com.bradetec.interceptor;

import com.bradetec.interceptor.pointcuts.JMSPointCut;

import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

public class AgentMessageContext extends SimpleContext implements JMSPointCut.IJMSMessageContext
{
    private IMgram  m_msg = null;
    private ISidebandData m_sideband = null;
    
    public AgentMessageContext(IMgram msg)
    {
        m_msg = msg;
        // The sideband is fetched once here and may be null; every sideband-based method then acts
        // as if the property were absent.
        m_sideband =  msg.getSidebandDataReadOnly();
    }

    public Object getMessage()
    {
        return m_msg;
    }

    /**
     * Returns the sideband's connection-and-local ID as a decimal string, so 42 becomes "42";
     * returns null when there is no sideband data.
     */
    public String getMessageID()
    {
        if(m_sideband == null)
            return null;
        else
           return Long.toString(m_sideband.getConnectionAndLocalID());
    }

    public String getDestination()
    {
        return m_msg.getSubject().getJMSName();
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
        
        // A key stored locally with a null value also falls through to the sideband, because a
        // null from the map counts as missing.
        if(ret==null && m_sideband != null)
            ret = m_sideband.getProperty(name);
        
        return ret;
    }

    public boolean containsProperty(String name)
    {
        boolean ret = super.containsProperty(name);
        
        // True if the key is in the local map, even with a null value, or if the sideband holds a
        // non-null value for it.
        if (!ret && m_sideband != null)
        {
            Object obj = m_sideband.getProperty(name);
            if ( obj != null )
            {
                ret = true;
            }
        }
        
        return ret;
    }

     
}
