package progress.message.broker.durable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.WrappedDataInputStream;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The Durable Header Information Class. This class contains Message Header
 * information that will be used for a Durable Search Operation.
 */
final class DurableHeaderInfo implements IDurableHeaderInfo
{
    /**
     * Is the message persistent for JMS purposes?
     */
    private boolean m_isJMSPersistent;

    /**
     * Is the message non persistent and replicated
     */
    private boolean m_isNonPersistentReplicated;

    /**
     * Is the message discardable
     */
    private boolean m_isDiscardable;

    /**
     * The messages subject 
     */
    private ISubject m_subject;

    /**
     * The time at which the message will expire
     */
    private long m_expiration;

    /**
     * The JMS Message ID
     */
    private String m_jmsMessageID;

    /**
     * The messages priority
     */
    private int m_priority;

    /**
     * Is this message being redelivered
     */
    private boolean m_redelivered;

    /**
     * The messages Routing
     */
    private String m_routing;

    /**
     * Each hop in the messages Routing
     */
    private Vector m_allRouting;

    /**
     * The id of the client
     */
    private long m_clientId;
    
    /*
     * Sideband/JMS data that was in the reply msg
     */
    private ISidebandData m_data =
	MgramFactory.getMgramFactory().buildSidebandData();
    
    /*
     * The broker that created this info
     */
    private String m_brokerName;

    /**
     * Create a Durable Header Information Class
     */
    public DurableHeaderInfo()
    {
    }

    /**
     * Sets this objects fields based upon values parsed from the
     * given Mgram.
     * @param mg The mgram which contains the JMS header values
     * @param clientId The clientId
     */
    public void setReplyInformation( IMgram mg, long clientId )
    {
	// The reply's sideband data is replaced with an empty one when absent, so the getters that
	// read m_data never dereference null.
	m_data = mg.getSidebandData();
	if ( m_data == null )
	    m_data = MgramFactory.getMgramFactory().buildSidebandData();
	
        // Routing values are not part of the serialized form, so an instance built by unserialize
        // returns null from getRouting and getAllRouting.
        m_routing = mg.getRoutingHandle().getRouting();
        m_allRouting = mg.getRoutingHandle().getAllRouting();
        m_isJMSPersistent = mg.isJMSPersistent();
        m_isNonPersistentReplicated = mg.isNonPersistentReplicated();
        m_isDiscardable = mg.isDiscardable();
        m_subject = mg.getSubject();
        m_expiration = mg.getTTE();
        m_jmsMessageID = Envelope.getMessageID( mg );
        m_priority = mg.getPriority();
        // The JMS redelivered flag is taken from the mgram's successor flag.
        m_redelivered = mg.isSuccessor();
        m_clientId = clientId;
    }

    /**
     * Get the Sideband body
     */
    public ISidebandData getSidebandData()
    {
	// Never null: the field initializer, setReplyInformation and unserialize all leave a sideband
	// object here.
	return m_data;
    }

    /*
     * Get the clientId
     */
    public long getClientId()
    {
        return m_clientId;
    }

    /**
     * Get a hashtable with the property names/values.
     *
     * @return a <code>Hashtable</code> of the user property names/values
     */
    public Hashtable getUserProperties()
    {
	return m_data.getProperties();
    }

    /**
     * Get the JMS persistent flag of the message
     *
     * @return The JMS persistent flag of the message
     */
    public boolean isJMSPersistent()
    {
        return m_isJMSPersistent;
    }

    /**
     * Get the non persistent replication flag of the message
     *
     * @return The non persistent replicatiom flag of the message
     */
    public boolean isNonPersistentReplicated()
    {
        return m_isNonPersistentReplicated;
    }

    /**
     * Get the discardable flag of the message
     *
     * @return The discardable flag of the message
     */
    public boolean isDiscardable()
    {
        return m_isDiscardable;
    }
    
    /**
     * Get the JMS subject of the message
     *
     * @return The JMS subject of the message
     */
    public ISubject getSubject()
    {
        return m_subject;
    }

    /**
     * Get the JMS reply to subject of the message
     *
     * @return The JMS reply to subject of the message
     */
    public String getReplyToSubject()
    {
	return m_data.getReplyTo();
    }

    /**
     * Get the JMS expiration time of the message
     *
     * @return The JMS expiration time of the message
     */
    public long getJMSExpiration()
    {
        return m_expiration;
    }

    /**
     * Get the JMS message ID of the message
     *
     * @return The JMS message ID of the message
     */
    public String getJMSMessageID()
    {
        return m_jmsMessageID;
    }

    /**
     * Get the JMS priority of the message
     *
     * @return The JMS priority of the message
     */
    public int getJMSPriority()
    {
        return m_priority;
    }

    /**
     * Get the JMS redelivered flag of the message
     *
     * @return The JMS redelivered flag of the message
     */
    public boolean getJMSRedelivered()
    {
        return m_redelivered;
    }

    /**
     * Get the JMS timestamp of the message.
     *
     * @return the JMS timestamp for the message, in standard Java long format.
     */
    public long getJMSTimeStamp()
    {
	return m_data.getTimestamp();
    }

    /**
     * Get the JMS type of this message
     *
     * @return The JMS type of the message
     */
    public String getJMSType()
    {
        return m_data.getType();
    }

    /**
     * Get the correlation ID of this message
     *
     * @return The correlation ID of the message
     */
    public String getCorrelationID()
    {
	return m_data.getCorrelationID();
    }

    /**
     * Get the broker name where the message came from
     *
     * @return The broker name where the message came from
     */
    public String getOriginationBroker()
    {
	return m_brokerName;
    }
    
    /**
     * Called by DurableInfoDelegator.getReplyInformation each time this info is handed out. The
     * broker name is not written by serialize.
     */
    public void setBrokerName(String brokerName)
    {
	m_brokerName = brokerName;
    }

    /**
     * Get the Routing of the message
     *
     * @return The Routing of the message
     */
    public String getRouting()
    {
        return m_routing;
    }

    /**
     * Get the all Routing of the message
     *
     * @return The allRouting value of the message, or null.
     */
    public Vector getAllRouting()
    {
        return m_allRouting;
    }
    
    /**
     * UnSerialize the data in this class 
     *
     * @param dinput The data to unserialize
     */
    protected final void unserialize( DataInput dinput ) throws IOException
    {
	// The read order must match serialize exactly: a length-prefixed sideband block, three flags,
	// subject, expiration, message ID, priority, redelivered flag, client id.
	int length = dinput.readInt();
	// readBytes throws IOException on a negative length. A length of zero yields an empty array.
	byte[] buffer = readBytes( dinput, length );
	m_data = MgramFactory.getMgramFactory().buildSidebandData();
	m_data.fromByteArray( buffer, 0 );
        m_isJMSPersistent = dinput.readBoolean();
        m_isNonPersistentReplicated = dinput.readBoolean();
        m_isDiscardable = dinput.readBoolean();
        // createFromStream takes the wrapper type. The reads after it go back to dinput directly.
        WrappedDataInputStream dos = new WrappedDataInputStream( dinput );
        m_subject = Subject.createFromStream( dos );
        m_expiration = dinput.readLong();
        m_jmsMessageID = dinput.readUTF();
        m_priority = dinput.readInt();
        m_redelivered = dinput.readBoolean();
        m_clientId = dinput.readLong();
    }

    /**
     * Read the given number of bytes, growing the buffer only as data
     * actually arrives.
     */
    private static byte[] readBytes( DataInput dinput, int length ) throws IOException
    {
	if ( length < 0 )
	    throw new IOException( "Invalid sideband data length: " + length );
	// Allocation is capped at 8192 bytes per chunk, so a large declared length that the stream
	// cannot supply fails in readFully before the whole length is allocated. For example, 20000 is
	// read as 8192, 8192 and 3616 bytes.
	int chunkSize = Math.min( length, 8192 );
	ByteArrayOutputStream out = new ByteArrayOutputStream( chunkSize );
	byte[] chunk = new byte[ chunkSize ];
	int remaining = length;
	while ( remaining > 0 )
	{
	    int n = Math.min( remaining, chunk.length );
	    // readFully blocks until n bytes arrive, or throws EOFException if the stream ends first.
	    dinput.readFully( chunk, 0, n );
	    out.write( chunk, 0, n );
	    remaining -= n;
	}
	return out.toByteArray();
    }

    /**
     * Serialize the data in this class 
     *
     * @param doutput The serialized data
     */
    protected final void serialize( DataOutput doutput ) throws IOException
    {
	// The byte count is written first so unserialize knows how many bytes to hand to
	// fromByteArray.
	byte[] buffer = m_data.getNewByteArray();
	doutput.writeInt( buffer.length );
	doutput.write( buffer );
        doutput.writeBoolean( m_isJMSPersistent );
        doutput.writeBoolean( m_isNonPersistentReplicated );
        doutput.writeBoolean( m_isDiscardable );
        WrappedDataOutputStream dos = new WrappedDataOutputStream( doutput );
        // m_subject is dereferenced here, so serialize needs setReplyInformation or unserialize to
        // have run first. The default constructor leaves it null.
        m_subject.writeToStream( dos );
        doutput.writeLong( m_expiration );
        doutput.writeUTF( m_jmsMessageID );
        doutput.writeInt( m_priority );
        doutput.writeBoolean( m_redelivered );
        doutput.writeLong( m_clientId );
    }
}
