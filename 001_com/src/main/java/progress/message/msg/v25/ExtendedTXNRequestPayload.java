/*
 * Carries an extended transaction request in a payload body: an operation code, flag bits, a reply
 * tracking id, a transaction id, a client id and an Xid. Parsing from a stream first lets the base
 * payload load the body, then decodes these fields from it in a fixed order. sync writes the
 * fields back through the output handle in that same order before calling the base sync. Setters
 * change only the in-memory fields; the body receives them when sync runs.
 */
package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;

final class ExtendedTXNRequestPayload extends DefaultPayload
									  implements IExtendedTXNRequestHandle
{
 	/**
 	 * Bit masks inside m_flags: chained is bit 0 (value 1) and xonce is bit 1 (value 2), so flags
 	 * 3 sets both.
 	 */
 	private static short EXTENDED_TX_REQUEST_MASK_CHAINED = 0x0001;
	private static short EXTENDED_TX_REQUEST_MASK_XONCE   = 0x0002;

	public ExtendedTXNRequestPayload(Mgram m)
	{
		super(m);
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter suc)
	throws IOException, EMgramFormatError
	{
		super.initPayloadFromStream(is, suc);
		
		// The fields are read after the base body load, in a fixed order of 22 bytes (int, short,
		// int, int, long) followed by the Xid body; sync must write the same order.
		DataInput di = getPayloadInputStreamHandle();
		m_op = di.readInt();
		m_flags = di.readShort();
		m_replyTracking = di.readInt();
		m_tid = di.readInt();
		m_clientId = di.readLong();

		m_xid = new XidImpl();
		m_xid.readbody(di);
	}

    /*
    ** the following fields are written into the payload body on sync.
    **/
	boolean m_syncd = false;
	
	private short m_flags;
	private int m_op;
	private XidImpl m_xid;
	
	
	protected void sync()
	{
		// Writes the fields only once per instance; later calls return without touching the body
		// or calling the base sync.
		if (m_syncd)
			return;
		try {
			DataOutput dob = getPayloadOutputStreamHandle();
			dob.writeInt(m_op);
			dob.writeShort(m_flags);
			dob.writeInt(m_replyTracking);
			dob.writeInt(m_tid);
			dob.writeLong(m_clientId);
			m_xid.writebody(dob);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		// Set before the base sync so that a repeated call cannot append the fields again.
		m_syncd = true;
		super.sync();
	}
	
	private int m_replyTracking = 0;
	/**
	 * Holds -1 until it is set or read from a stream.
	 */
	private int m_tid = -1;
	private long m_clientId;

	
	public int getOp()
	{
		return m_op;
	}

	public void setOp(int op)
	{
		m_op = op;
	}

	public boolean isChained()
	{
		return (m_flags & EXTENDED_TX_REQUEST_MASK_CHAINED) == EXTENDED_TX_REQUEST_MASK_CHAINED;
	}

	public void setChained(boolean chained)
	{
		if (chained)
			m_flags |= EXTENDED_TX_REQUEST_MASK_CHAINED;
		else
			m_flags &= ~ EXTENDED_TX_REQUEST_MASK_CHAINED;
	}

	public String opStr()
	{
		switch (m_op) {
		case 0: return "start";
		case 1: return "end";
		case 2: return "prepare";
		case 3:  return "commit";
		case 4: 		return "join";
		case 5:   return "resume";
		case 6:  return "suspend";
		case 7:    return "abort";
		}
		// Codes outside 0 to 7 print as, for op 9, "??? 9 ???".
		return "??? " + m_op + " ???"; 
	}

	public boolean isXonce()
	{
		return (m_flags & EXTENDED_TX_REQUEST_MASK_XONCE) == EXTENDED_TX_REQUEST_MASK_XONCE;
	}

	public void setXonce(boolean xonce)
	{
		if (xonce) 
			m_flags |= EXTENDED_TX_REQUEST_MASK_XONCE;
		else
			m_flags &= ~ EXTENDED_TX_REQUEST_MASK_XONCE;
	}

	public int getReplyTracking()
	{
		return m_replyTracking;
	}

	public int getTID()
	{
		return m_tid;
	}

	public long getClientId()
	{
		return m_clientId;
	}

	public XidImpl getXid()
	{
		return m_xid;
	}

	public void setReplyTracking(int repID)
	{
		m_replyTracking = repID;
	}

	public void setTID(int tid)
	{
		m_tid = tid;
	}

	public void setClientId(long cid)
	{
		m_clientId = cid;
	}

	public void setXid(XidImpl xid)
	{
		m_xid = xid;
	}

	public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() 
	{
		return this;
	}

	public String summaryString()
	{
		String chainedText = ",chained";
		if (!isChained())
			chainedText = "";
		String xonceText = ",xo";
		if (!isXonce())
			xonceText = "";
		// replyTracking is masked to an unsigned value, so -1 prints as 4294967295.
		return "tid=" + m_tid + ",cid=" + m_clientId + ",replyTracking=" + (m_replyTracking & 0xffffffffL) + ",flags=" + m_flags + "(" + opStr() + chainedText + xonceText + ")";
	}

}
