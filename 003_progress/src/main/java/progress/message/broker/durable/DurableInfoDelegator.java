package progress.message.broker.durable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Holds the Durable Header Information and originating broker name for a
 * Durable Search Operation reply, and serializes them.
 */
public abstract class DurableInfoDelegator
{
    /**
     * The header information for the durable search operation.
     */
    private DurableHeaderInfo m_info;
    
    /*
     * The field containing the brokerName that the operation came from.
     */
    private String m_brokerName;
    
    /*
     * Indicates whether this delegator has info in it
     */
    private boolean m_hasInfo;
    
    /**
     * Create a Durable Info Delegator Class
     */
    public DurableInfoDelegator()
    {
    }

    /**
     * Sets this objects fields based upon values parsed from the
     * given Mgram.
     * @param m The mgram which contains the JMS header values
     * @param clientId The clientId
     */
    public final void setReplyInformation( IMgram m, long clientId )
    {
	// The same header object is reused on later calls; each call overwrites the fields it sets.
	if ( m_info == null )
	    m_info = new DurableHeaderInfo();
	m_info.setReplyInformation( m, clientId );
	m_hasInfo = true;
    }
    
    /**
     * Returns null until setReplyInformation runs, or until unserializeInfo reads a true info
     * flag.
     */
    public final IDurableHeaderInfo getReplyInformation()
    {
	if ( m_hasInfo )
	{
	    // The broker name belongs to the delegator and is not serialized by DurableHeaderInfo, so
	    // it is copied in before every hand-out.
	    m_info.setBrokerName( getOriginationBroker() );
	    return ( IDurableHeaderInfo )m_info;
	}
	else
	    return null;
    }

    public final void setBrokerName(String brokerName)
    {
	m_brokerName = brokerName;
    }

    public final String getOriginationBroker()
    {
	return m_brokerName;
    }

    /**
     * Layout: broker name, info flag, then the header only when the flag is true. unserializeInfo
     * reads the same order.
     */
    public final void serializeInfo( DataOutput doutput )
	throws IOException
    {
	doutput.writeUTF( m_brokerName );
	doutput.writeBoolean( m_hasInfo );
	if ( m_hasInfo )
	    m_info.serialize( doutput );
    }
    
    public final void unserializeInfo( DataInput dinput )
	throws IOException
    {
	m_brokerName = dinput.readUTF();
	m_hasInfo = dinput.readBoolean();
	if ( m_hasInfo )
	{
	    m_info = new DurableHeaderInfo();
	    m_info.unserialize( dinput );
	}
    }

    protected boolean hasInfo()
    {
	return m_hasInfo;
    }
}
