package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IAcceptorData;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * Broker acceptor data container
 *
 */
public class AcceptorData implements IAcceptorData, Serializable {

    private static final long serialVersionUID = 0;
    
    /**
     * Written first by writeObject. readObject rejects any version other than 0.
     */
    private static final short CURRENT_VERSION = 0;
    
    private static final String ACCEPTOR_NAME = "ACCEPTOR_NAME";
    private static final String ACCEPTOR_PROTOCOL = "ACCEPTOR_PROTOCOL";
    private static final String ACCEPTOR_URL = "ACCEPTOR_URL";
    private static final String ACCEPTOR_PORT = "ACCEPTOR_PORT";
    private static final String ACCEPTOR_EXTERNAL_URL = "ACCEPTOR_EXTERNAL_URL";
    private static final String ACCEPTOR_STATE = "ACCEPTOR_STATE";
    private static final String ACCEPTOR_CONNECTION_COUNT = "ACCEPTOR_CONNECTION_COUNT";

    /**
     * All values are stored as strings in one Properties object, so serialization writes just this
     * object after the version. Null until the first setter runs or data is passed in.
     */
    private Properties m_acceptorData = null;
        
    /**
     * Constructor
     */    
    public AcceptorData() 
    {
    }

    /**
     * Constructor
     */    
    public AcceptorData(Properties acceptorData) 
    {
        // The given Properties is kept as is, not copied, so later changes by the caller show
        // through the getters.
        m_acceptorData = acceptorData;
    }

    /**
     * Constructor
     * 
     * 
     * @param   acceptorName - acceptor name
     * @param   protocol - acceptor protocol
     * @param   URL - acceptor url
     * @param   externalURL - external acceptor url
     * @param   port - acceptor port
     * @param   state - acceptor state 
     * @param   connectionCount - current number of connections for this acceptor
     */
    public AcceptorData(String acceptorName, String protocol, String URL, String externalURL, int port, int state, int connectionCount) 
    {
        setAcceptorName(acceptorName);
        setProtocol(protocol);
        setURL(URL);
        setExternalURL(externalURL);
        setPort(port);
        setAcceptorState(state);
        setConnectionCount(connectionCount);
    }

    //implementation of interface
    /**
     * Returns acceptor name
     * @return acceptor name
     */    
    @Override
    public String getAcceptorName()
    {
        return retrieveProperty(ACCEPTOR_NAME);
    }
        
    /**
     * Returns acceptor state
     * @return acceptor state (3 is reported as online), or 0 if no data is set
     */    
    @Override
    public int getAcceptorState()
    {
        // No data means 0, which toString reports as offline.
        if( m_acceptorData == null )
        {
            return 0;
        }
        // Throws NumberFormatException if the data exists but has no state entry, for example when
        // built from a Properties object that lacks it.
        return Integer.parseInt( m_acceptorData.getProperty(ACCEPTOR_STATE) );
    }    
        
    /**
     * Returns acceptor protocol
     * @return acceptor protocol
     */    
    @Override
    public String getProtocol()
    {
        return retrieveProperty(ACCEPTOR_PROTOCOL);
    }
    
    /**
     * Returns external acceptor url
     * @return acceptor url
     */    
    @Override
    public String getExternalURL()
    {
        return retrieveProperty(ACCEPTOR_EXTERNAL_URL);
    }
   
    /**
     * Returns acceptor url
     * @return acceptor url
     */    
    @Override
    public String getURL()
    {
        return retrieveProperty(ACCEPTOR_URL);
    }
    
    private String retrieveProperty(String propertyNamee)
    {        
        // Absent data and absent keys both give null.
        if( m_acceptorData == null )
            return null;
        return m_acceptorData.getProperty(propertyNamee);
    }
    
    /**
     * Returns acceptor port
     * @return acceptor port
     */    
    @Override
    public int getPort()
    {
        return parsePropertyInt( ACCEPTOR_PORT );
    }
    
    /**
     * Returns acceptor connection count
     * @return acceptor connection count
     */    
    @Override
    public int getConnectionCount()
    {
        return parsePropertyInt( ACCEPTOR_CONNECTION_COUNT );
    }    
    
    private int parsePropertyInt(String propertyName)
    {
        // No data gives -1. If the data exists but the key is missing or not numeric, parseInt
        // throws NumberFormatException.
        if( m_acceptorData == null )
            return -1;
        return Integer.parseInt( m_acceptorData.getProperty(propertyName) );
    }


    // setters for the Acceptor Data's properties
    /**
     * Sets acceptor name
     * 
     * @param   acceptorName - acceptor name
     */    
    public final void setAcceptorName(String acceptorName)
    {        
        initAcceptorData();        
        // Properties rejects a null value with NullPointerException, so this setter, and the
        // constructor that calls it, fail on a null argument.
        m_acceptorData.setProperty(ACCEPTOR_NAME,acceptorName);    
    }    

    /**
     * Sets acceptor state
     * 
     * @param   state - acceptor state
     */    
    public final void setAcceptorState(int state)
    {        
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_STATE,String.valueOf(state));    
    }       
       
    /**
     * Sets acceptor protocol
     * 
     * @param protocol - acceptor protocol
     */    
    public final void setProtocol(String protocol)
    {
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_PROTOCOL,protocol);    
    }
  
    /**
     * Sets external acceptor url
     * 
     * @param   externalURL - acceptor url
     */    
    public final void setExternalURL(String externalURL)
    {
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_EXTERNAL_URL,externalURL);    
    }
    
    /**
     * Sets acceptor url
     * 
     * @param   URL - acceptor url
     */    
    public final void setURL(String URL)
    {
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_URL,URL);    
    }
    
    /**
     * Sets acceptor port
     * 
     * @param   port - acceptor port
     */    
    public final void setPort(int port)
    {
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_PORT,String.valueOf(port));    
    }
    
    /**
     * Sets acceptor connection count
     * 
     * @param  count - acceptor connection count
     */    
    public final void setConnectionCount(int count)
    {
        initAcceptorData();        
        m_acceptorData.setProperty(ACCEPTOR_CONNECTION_COUNT,String.valueOf(count));    
    }    
    
    /**
     * This lazy creation lets each setter work on an instance made with the no-argument
     * constructor.
     */
    private void initAcceptorData()
    {
        if( m_acceptorData == null )
            m_acceptorData = new Properties();        
    }

    /**
     * Generate object's textual representantion ([name1=value1][name2=value2]...)
     * @return object's textual representation
     */ 
    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[name=").append(getAcceptorName()).append(']');
        sb.append("[protocol=").append(getProtocol()).append(']');
        sb.append("[url=").append(getURL()).append(']');
        sb.append("[port=").append(getPort()).append(']');
        sb.append("[external url=").append(getExternalURL()).append(']');
        // Only state 3 prints as online. Every other value, including the 0 used for no data,
        // prints as offline.
        sb.append("[state=").append( getAcceptorState() == 3 ? "online" : "offline" ).append(']');
        sb.append("[connection count=").append(getConnectionCount()).append(']');
        return sb.toString();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException 
    {
        // The version goes before the data so readObject can choose the format. A format change
        // needs a new version and a matching case.
        stream.writeShort(CURRENT_VERSION); //version
        stream.writeObject(m_acceptorData);
    }

    /**
     * Customized deserialization
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
    {
        short version = stream.readShort();
        switch (version) 
        {
            // Must read exactly what writeObject wrote for this version, in the same order.
            case 0 :
            {
          //ver 0: intial version
                m_acceptorData = (Properties)stream.readObject();
            }
            break;                
            default: 
                throw new InvalidObjectException("Unsupported Sonic management version - class: " + getClass().getName() 
                                                                    + ", version: " + version);
        }
    }
}
