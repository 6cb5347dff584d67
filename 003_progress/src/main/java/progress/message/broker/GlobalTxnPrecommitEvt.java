package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.xa.XidImpl;

/**
 * This class abstracts a precommitted global transaction.
 * It adds the xa xid to the local precommit event.
 */
class GlobalTxnPrecommitEvt extends TxnPrecommitEvt
{	
    /**
     * xid associated with the precommit event
     */
    private XidImpl m_xid;
    //~ Constructors ...........................................................................
    
    /**
     * Constructs an instance with the supplied parameters.
     * 
     * @param tid
     *                the transaction id.
     * @param xid
     *                the xa transaction xid
     */
    GlobalTxnPrecommitEvt(int tid, Object xid, TxnAckPool txnAckPool,byte persistenceType,long requestId)
    {
    	super(tid,txnAckPool,persistenceType,requestId,false);
    	// A non-XidImpl xid leaves m_xid null, so the size, write and toString methods below would
    	// throw on it.
    	if(xid instanceof XidImpl)
    		m_xid = (XidImpl)xid;
    	else
    		System.out.println("[GlobalTxnPrecommitEvt]unknow xid type");
    }

	/**
	 * Constructs an instance with the supplied parameters. This constructor is called when reading from stream or log.
	 * 
	 * 
	 */
	GlobalTxnPrecommitEvt(short type)
	{
		super(type);
		// Starts empty so readBodyFromStream has an instance to fill in place.
		m_xid = new XidImpl();
	}

	//~ Methods ................................................................................

	/**
	 * Gets xa xid embedded in the event
	 * 
	 * @return xa xid for current precommitted local transaction.
	 */
	XidImpl getXid()
	{
		return m_xid;
	}

	/**
	 * Identifies the type of event this is.
	 * 
	 * @return the event type.
	 */
	public short type()
	{
		// Each subclass returns a distinct code that identifies the event on read; changing it
		// breaks reading older logs.
		return GLB_TXN_PRECOMMIT_TYPE_V6_0;
	}

	/**
	 * Calculates and returns the amount of memory this object uses, in bytes.
	 * 
	 * @return the amount of memory this object uses, in bytes.
	 */
	protected int memSizeBody()
	{
		// The xid's memory size is also used as its stream and serialized size below, so the three
		// stay equal.
		return super.memSizeBody() + m_xid.getMemorySize();
	}

	/**
	 * Returns the size needed to stream the contents of this object.
	 * 
	 * @return the size needed to stream the contents of this object.
	 */
	public int streamSizeBody()
	{
		return super.streamSizeBody() + m_xid.getMemorySize();
	}

	/**
	 * Returns the amount of bytes needed to serialize the contents of this object.
	 * 
	 * @return the amount of bytes needed to serialize the contents of this object.
	 */
	public int serializedSizeBody()
	{
		return super.serializedSizeBody() + m_xid.getMemorySize();
	}

	/**
	 * Writes the body of the log entry for this log to the stream. This includes the body data of the
	 * super class followed by the xid.
	 * 
	 * @param out
	 *                stream to write to.
	 * @param maxbytes
	 *                the maximum number of bytes that can be written.
	 */
	protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
	{
		// Checked against the full body, xid included, before anything is written so no partial
		// entry reaches the log.
		if (maxbytes < serializedSizeBody())
			throw new ELogEventTooLong(this);
		super.writeBodyToLog(out, maxbytes);
		// The xid always follows the superclass body; readBodyFromStream must consume the fields
		// in the same order.
		m_xid.writebody(out);
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
	{
		super.writeBodyToStream(os, tteTTLConvert);
		
		// Same layout as the log body: superclass fields, then the xid.
		m_xid.writebody(os);
	}

	/**
	 * Reads the body from the stream. This will read the log sub-class(es) data as well.
	 * 
	 * @param in
	 *                stream to read from.
	 */
	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
	{
		super.readBodyFromStream(in, tteTTLConvert);
		// Reads in write order: superclass fields first, then the xid.
		m_xid.readbody(in);
	}

	/**
	 * Returns the message string for this event.
	 * 
	 * @return the message string for this event.
	 */
	public String toString()
	{
		return super.toString() + "[" + m_xid.toString() + "]";
	}
}
