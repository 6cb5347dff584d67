package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IConnectionData;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

/**
 * Broker connection data container
 *
 */
public class ConnectionData implements IConnectionData, IXMLFragment, Serializable {

    private static final long serialVersionUID = 0;

    private static final short CURRENT_VERSION = 0;
    
    private String m_user;
    private String[] m_id;
    private String m_host;
    private int m_connectionTypeMask;
    /**
     * This stays null after the no-argument constructor or after reading a stream without this
     * field. Callers get the Long as is.
     */
    private Long m_connectionMemberRef = null;  //getters do not check for null values! 
    
    /**
     * These are bit flags. One mask can set several of them, and toString and toXMLFragment then
     * emit one entry per set bit.
     */
    public static final int APPLICATION_TYPE = 1;
    public static final int CLUSTER_TYPE = 2;
    public static final int ROUTING_TYPE = 4;

    /**
     * Constructor
     */    
    public ConnectionData() 
    {
    }

    /**
     * Constructor
     */    
    public ConnectionData(String user, String[] id, String host, int connectionTypeMask, long connectionMemberRef) 
    {
        m_user = user;
        m_id = id;
        m_host = host;
        m_connectionTypeMask = connectionTypeMask;
        m_connectionMemberRef = new Long( connectionMemberRef );
    }    
    
    /**
     * Generate object's textual representantion
     * @return object's textual representation
     */ 
    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[user=").append(m_user).append(']');
        sb.append("connectionType=");
        if( isApplicationConnection() )  
        {
            // For application and cluster connections, m_id[0] is the ID. For routing, m_id[0] is
            // the node and m_id[1] the broker. An empty or short array throws
            // ArrayIndexOutOfBoundsException.
            sb.append("application,connectID=").append( m_id[0] );
        }
        if( isClusterConnection() ) 
        {
            sb.append("cluster,broker=").append( m_id[0] );
        }
        if (isRoutingConnection()) 
        {
            sb.append("routing,node=").append( m_id[0] ).append(",broker=").append( m_id[1] );
        }
        sb.append(",host=" + m_host);
        if( m_connectionMemberRef != null )
            sb.append(",connectionMemberRef=" + m_connectionMemberRef );
        return sb.toString();
    }
         
    /**
    * Returns an XML fragment representation of this object
    */
    public String toXMLFragment() {

      StringBuffer sb = new StringBuffer();
      sb.append("<connectionData>");
      // Values are escaped so markup characters in names cannot break the fragment. A null value
      // is appended as the text "null".
      sb.append("<user>").append(escapeXML(m_user)).append("</user>");
      if( isApplicationConnection() )  {
          sb.append("<connectionType>application</connectionType><connectID>" + escapeXML(m_id[0]) + "</connectID>");
      }
      if( isClusterConnection() ) {
          sb.append("<connectionType>cluster</connectionType><broker>"+ escapeXML(m_id[0]) +"</broker>");
      }
      if( isRoutingConnection() ) {
          sb.append("<connectionType>routing</connectionType><node>"+ escapeXML(m_id[0]) +"</node><broker>" + escapeXML(m_id[1]) + "</broker>");
      }
      sb.append("<host>" + escapeXML(this.m_host) + "</host>");
      sb.append("</connectionData>");
      return sb.toString();
    }             

    // escapes XML markup characters; null is passed through
    private static String escapeXML(String value)
    {
        if( value == null )
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
    }

    //implementation of interface
    /**
     * Returns connection user
     * @return connection user
     */    
    @Override
    public String getUser()
    {
        return m_user;
    }
        
    /**
     * Returns connectID
     * @return connectID
     */    
    @Override
    public String getConnectID()
    {
        return isApplicationConnection() ? m_id[0] : null;
    }    
    
    /**
     * Returns node
     * @return node
     */    
    @Override
    public String getNode()
    {
        return isRoutingConnection() ? m_id[0] : null;
    }    
    
    /**
     * Returns broker
     * @return broker
     */    
    @Override
    public String getBroker()
    {
        // The cluster bit is checked first, so a mask with both cluster and routing bits returns
        // m_id[0].
        return isClusterConnection() ? m_id[0] : isRoutingConnection() ? m_id[1] : null;
    }    

    /**
     * Returns host
     * @return host
     */    
    @Override
    public String getHost()
    {
        return m_host;
    }    
    
    /**
     * Returns connectionMemberRef 
     * @return connectionMemberRef
     */    
    @Override
    public Long getConnectionMemberRef()
    {
        return m_connectionMemberRef;
    }
    
    /**
     * Returns true if this connection represents an application
     * @return true if this connection represents an application
     */ 
    @Override
    public boolean isApplicationConnection()
    {
        // The checks use > 0 rather than != 0. With these positive single-bit flags the result is
        // the same.
        return (m_connectionTypeMask & APPLICATION_TYPE) > 0;
    }    
    
    /**
     * Returns true if this connection represents a cluster
     * @return true if this connection represents a cluster
     */    
    @Override
    public boolean isClusterConnection()
    {
        return (m_connectionTypeMask & CLUSTER_TYPE) > 0;
    }    

    /**
     * Returns true if this connection represents a participant in routing mesh
     * @return true if this connection represents a participant in routing mesh
     */    
    @Override
    public boolean isRoutingConnection()
    {
        return (m_connectionTypeMask & ROUTING_TYPE) > 0;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException 
    {
        stream.writeShort(CURRENT_VERSION); //version
        // writeUTF throws NullPointerException on null, so the user and host must be set before
        // serialization.
        stream.writeUTF(m_user);
        stream.writeObject(m_id);
        stream.writeUTF(m_host);
        // Only the low 16 bits of the mask are written, which is enough for the defined flags.
        stream.writeShort(m_connectionTypeMask);
        // This is written last so that a stream lacking it can still be read. See the eof handling
        // in readObject.
        stream.writeObject(m_connectionMemberRef);
    }

    /**
     * Customized deserialization
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
    {
        short version = stream.readShort();
        switch (version) 
        {
            case 0 :
            {
                //ver 0: intial version
                m_user = stream.readUTF();
                m_id = (String[])stream.readObject();
                m_host = stream.readUTF();
                // Sign-extended on read. Masks within 0 through 32767 round-trip unchanged.
                m_connectionTypeMask = stream.readShort();
                try
                {
                    m_connectionMemberRef = (Long)stream.readObject(); 
                }
                catch(OptionalDataException e)
                {
                    // The end of the data is taken as an absent member reference, which is left
                    // null. Any other unexpected primitive data is rethrown.
                    if( !e.eof ) //'eof' true is thrown if there is no mor data in the stream (connection member ref may not have been serialized)
                        throw e;
                }
            }
            break;                
            default: 
                throw new InvalidObjectException("Unsupported Sonic management version - class: " + getClass().getName() 
                                                                    + ", version: " + version);
        }

    }    


}
