package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.xa.XidImpl;

/**
 * This class abstracts a prepared global transaction.
 * It adds the xa xid to the local prepare event.
 */
class GlobalTxnPrepareEvt extends TxnPrepareEvt
{
    /**
     * xid associated with the prepare event
     */
    private XidImpl m_xid;
    //~ Constructors ...........................................................................
    
    /**
     * Constructs an instance with the supplied parameters.
     * 
     * @param tid
     *                the transaction id.
     * @param userxid
     *                the user-specified xa transaction id
     * @param xid
     *                the xa transaction xid
     * @param timestamp
     *                the time of the transation.
     */
    GlobalTxnPrepareEvt(int tid, String userxid, Object xid, long timestamp, TxnAckPool txnAckPool,
                        byte persistenceType,long requestId)
    {
    	super(tid,userxid,timestamp,txnAckPool,persistenceType,requestId);
    	// A non-XidImpl xid leaves m_xid null, so the size, write and toString methods below would
    	// throw on it.
    	if(xid instanceof XidImpl)
    		m_xid = (XidImpl)xid;
    	else
    		System.out.println("[GlobalTxnPrepareEvt]unknow xid type");
    }

	/**
	 * Constructs an instance with the supplied parameters. This constructor is called when reading from stream or log.
	 * 
	 * 
	 */
	GlobalTxnPrepareEvt(short type)
	{
		super(type);
		// Starts empty so readBodyFromStream has an instance to fill in place.
		m_xid = new XidImpl();
	}

	//~ Methods ................................................................................

	/**
	 * Gets xa xid embedded in the event
	 * 
	 * @return xa xid for current prepared local transaction.
	 */
	XidImpl getXid()
	{
		return m_xid;
	}

	/**
	 * Returns the type of log event.
	 * 
	 * @return the type of log event.
	 */
	public short type()
	{
		// Event code used to pick this class when reading; it must stay distinct from the
		// precommit, resume and suspend codes.
		return GLB_TXN_PREPARE_TYPE_V6_0;
	}

	/**
	 * Calculates and returns the amount of memory this object uses, in bytes.
	 * 
	 * @return the amount of memory this object uses, in bytes.
	 */
	protected int memSizeBody()
	{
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
		// Body size is the superclass body plus the xid's memory size, which is taken as its
		// serialized length.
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
