/*
 * Pairs a routing node name with a global queue name, renders them as text or an XML fragment, and
 * serializes them by hand under a version number.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GlobalQueueRouteData implements IGlobalQueueRouteData, IXMLFragment, Serializable
{
    private static final long serialVersionUID = 0;
    private static final short CURRENT_VERSION = 0;
    
    private String                  m_routingNode;
    private String                  m_globalQueueName;
    
    public GlobalQueueRouteData()
    {
    }
    
    public GlobalQueueRouteData(String routingNode, String globalQueueName)
    {
        m_routingNode = routingNode;
        m_globalQueueName = globalQueueName;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[node=").append(m_routingNode).append(']');
        buffer.append("globalQueue=").append(m_globalQueueName);	
        return buffer.toString();
    }
    
    public String toXMLFragment() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<globalQueueRouteData>");
        // Names are appended without change, so a null name shows as the text null.
        buffer.append("<node>").append(m_routingNode).append("</node>");
        buffer.append("<globalQueue>").append(m_globalQueueName).append("</globalQueue>");
        buffer.append( "</globalQueueRouteData>" );
        return buffer.toString();
    }
    
    public String getRoutingNode()
 	{
 	    return m_routingNode;
 	}

 	public String getGlobalQueueName()
 	{
 	    return m_globalQueueName;
 	}
    
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
		// The version short comes first so readObject can choose how to read the two strings that
		// follow.
		out.writeShort( CURRENT_VERSION );
		out.writeUTF(m_routingNode);
		out.writeUTF(m_globalQueueName);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		short version = in.readShort();
		
		// Version 0 reads the two names in the order writeObject wrote them; other versions read
		// nothing further, leaving both names null.
		switch ( version )
		{
			case 0:
				m_routingNode = in.readUTF();
				m_globalQueueName = in.readUTF();
				break;
			default:
		}
	}
}
