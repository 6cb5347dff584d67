package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;

/**
 * The payload of an XA transaction request (type 26, not a reply). Its fields live in the body
 * of a default payload:
<pre>
op             int     0 start, 1 end, 2 prepare, 3 commit, 4 join, 5 resume, 6 suspend, 7 abort
flags          short   bit 0 chained, bit 1 xonce
reply tracking int
tid            int
client id      long
xid            (XidImpl body)
</pre>
 * The body is rewritten from the fields on sync after any field changed.
 */
final class ExtendedTXNRequestPayload extends DefaultPayload implements IExtendedTXNRequestHandle
{
	/**
	 * Bits of m_flags. Other bits are carried through unchanged.
	 */
	private static final short MASK_CHAINED = 1;
	private static final short MASK_XONCE = 2;

	private static final String[] OP_NAMES =
		{ "start", "end", "prepare", "commit", "join", "resume", "suspend", "abort" };

	private int m_op;
	private short m_flags;
	private int m_replyTracking = 0;
	/**
	 * The value is -1 until it is set or read from the stream.
	 */
	private int m_tid = -1;
	private long m_clientId;
	private XidImpl m_xid;

	/** false when a field changed since the body was last written */
	private boolean m_syncd = false;

	ExtendedTXNRequestPayload(Mgram m)
	{
		super(m);
	}

	/**
	 * COPY CONSTRUCTOR
	 */
	private ExtendedTXNRequestPayload(ExtendedTXNRequestPayload p, Mgram m)
	{
		super(p, m);
		m_op = p.m_op;
		m_flags = p.m_flags;
		m_replyTracking = p.m_replyTracking;
		m_tid = p.m_tid;
		m_clientId = p.m_clientId;
		// The xid is shared with the copy, not duplicated.
		m_xid = p.m_xid;
		m_syncd = p.m_syncd;
	}

	/*
	 * The clones keep this class, so the copy still answers for its handle.
	 */

	public Object clone(Mgram m) throws CloneNotSupportedException
	{
		ExtendedTXNRequestPayload p = new ExtendedTXNRequestPayload(this, m);
		cloneInternalData(p);
		return p;
	}

	public Object shallowClone(Mgram m) throws CloneNotSupportedException
	{
		ExtendedTXNRequestPayload p = new ExtendedTXNRequestPayload(this, m);
		shallowCloneInternalData(p);
		return p;
	}

	public Object protectedClone(Mgram m) throws CloneNotSupportedException
	{
		protectAll();
		ExtendedTXNRequestPayload p = new ExtendedTXNRequestPayload(this, m);
		protectedCloneInternalData(p);
		return p;
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		super.initPayloadFromStream(is, sc);
		DataInput dis = getPayloadInputStreamHandle();
		// The read order must match syncPayload: op, flags, reply tracking, tid, client id, xid.
		m_op = dis.readInt();
		m_flags = dis.readShort();
		m_replyTracking = dis.readInt();
		m_tid = dis.readInt();
		m_clientId = dis.readLong();
		// A new xid is read into, so a copy still holding the previous xid is left untouched.
		m_xid = new XidImpl();
		m_xid.readbody(dis);
		m_syncd = true;
	}

	protected void syncPayload()
	{
		if (!m_syncd)
		{
			try
			{
				DataOutput os = getPayloadOutputStreamHandle();
				os.writeInt(m_op);
				os.writeShort(m_flags);
				os.writeInt(m_replyTracking);
				os.writeInt(m_tid);
				os.writeLong(m_clientId);
				m_xid.writebody(os);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			m_syncd = true;
		}
		// The body must be rewritten before the default payload's own sync, so that sync sees the
		// new bytes.
		super.syncPayload();
	}

	private void setFlag(short mask, boolean on)
	{
		// The cast is needed because | and & promote shorts to int. For example, flags 1 with
		// xonce set gives 3, and then clearing chained gives 2.
		m_flags = (short) (on ? (m_flags | mask) : (m_flags & ~mask));
		m_syncd = false;
	}

	public int getOp()
	{
		return m_op;
	}

	public void setOp(int op)
	{
		m_op = op;
		m_syncd = false;
	}

	public String opStr()
	{
		// An op outside 0 to 7 is shown by number, for example "??? 9 ???".
		return (m_op >= 0 && m_op < OP_NAMES.length) ? OP_NAMES[m_op] : "??? " + m_op + " ???";
	}

	public boolean isChained()
	{
		return (m_flags & MASK_CHAINED) != 0;
	}

	public void setChained(boolean chained)
	{
		setFlag(MASK_CHAINED, chained);
	}

	public boolean isXonce()
	{
		return (m_flags & MASK_XONCE) != 0;
	}

	public void setXonce(boolean xo)
	{
		setFlag(MASK_XONCE, xo);
	}

	public int getReplyTracking()
	{
		return m_replyTracking;
	}

	public void setReplyTracking(int replyTracking)
	{
		m_replyTracking = replyTracking;
		m_syncd = false;
	}

	public int getTID()
	{
		return m_tid;
	}

	public void setTID(int tid)
	{
		m_tid = tid;
		m_syncd = false;
	}

	public long getClientId()
	{
		return m_clientId;
	}

	public void setClientId(long clientId)
	{
		m_clientId = clientId;
		m_syncd = false;
	}

	public XidImpl getXid()
	{
		return m_xid;
	}

	public void setXid(XidImpl xid)
	{
		m_xid = xid;
		m_syncd = false;
	}

	public String summaryString()
	{
		return "tid=" + m_tid
			+ ",cid=" + m_clientId
			+ ",replyTracking=" + (m_replyTracking & 0xffffffffL)
			+ ",flags=" + m_flags
			+ "(" + opStr() + (isChained() ? ",chained" : "") + (isXonce() ? ",xo" : "") + ")";
	}

	IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
	{
		return this;
	}
}
