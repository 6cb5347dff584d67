package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;

/**
 * The payload of a batch mgram (type 27). The mgrams of the batch are its contained mgrams (the
 * operation list of the default payload, which travel after the batch on the wire); the batch
 * itself keeps, in the body of its default payload:
<pre>
type     byte     the mgram type of the batched mgrams (2 pub/sub, 12 PTP)
atomic   boolean  the mgrams are delivered all together or not at all
tid      int      the transaction the batch was published in, -1 if none
</pre>
 * The body is rewritten from the fields on sync after any field changed.
 */
final class BatchPayload extends DefaultPayload implements IBatchHandle
{
	/**
	 * -1 marks a batch published outside any transaction; hasTid tests against it.
	 */
	private static final int NO_TID = -1;

	private byte m_type;
	/**
	 * A new batch is atomic by default.
	 */
	private boolean m_isAtomic = true;
	private int m_tid = NO_TID;

	/** false when a field changed since the body was last written */
	private boolean m_syncd = false;

	/**
	 * Starts unsynced, so the first sync writes the default fields into the body.
	 */
	BatchPayload(Mgram m)
	{
		super(m);
	}

	/**
	 * COPY CONSTRUCTOR
	 */
	private BatchPayload(BatchPayload p, Mgram m)
	{
		super(p, m);
		m_type = p.m_type;
		m_isAtomic = p.m_isAtomic;
		m_tid = p.m_tid;
		// The sync flag is copied too, so the copy rewrites its body only if the original had
		// unwritten changes.
		m_syncd = p.m_syncd;
	}

	/*
	 * The clones keep this class, so the copy still answers for its handle.
	 */

	public Object clone(Mgram m) throws CloneNotSupportedException
	{
		BatchPayload p = new BatchPayload(this, m);
		cloneInternalData(p);
		return p;
	}

	public Object shallowClone(Mgram m) throws CloneNotSupportedException
	{
		BatchPayload p = new BatchPayload(this, m);
		shallowCloneInternalData(p);
		return p;
	}

	public Object protectedClone(Mgram m) throws CloneNotSupportedException
	{
		protectAll();
		BatchPayload p = new BatchPayload(this, m);
		protectedCloneInternalData(p);
		return p;
	}

	/**
	 * A batch carries its mgrams as contained mgrams.
	 */
	boolean supportsOperationHandle()
	{
		return true;
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		// The default payload must be read first, because the batch fields are read from its body
		// in the order type, atomic, tid.
		super.initPayloadFromStream(is, sc);
		DataInput dis = getPayloadInputStreamHandle();
		m_type = dis.readByte();
		m_isAtomic = dis.readBoolean();
		m_tid = dis.readInt();
		// The fields now match the body, so no rewrite is needed until a setter runs.
		m_syncd = true;
	}

	protected void syncPayload()
	{
		// The body is written only after a field has changed; the base sync below always runs.
		if (!m_syncd)
		{
			try
			{
				DataOutput os = getPayloadOutputStreamHandle();
				os.writeByte(m_type);
				os.writeBoolean(m_isAtomic);
				os.writeInt(m_tid);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			m_syncd = true;
		}
		super.syncPayload();
	}

	/**
	 * Makes the mgram the first of the batch; the batch takes over its type and the attributes
	 * that decide how the batch is queued: channel, priority, discardable and persistence.
	 */
	void setFirstMgram(IMgram first)
	{
		addMgram(first);
		// Only the first mgram decides the type, channel, priority, discardable flag and
		// persistence; mgrams added later are not checked against it.
		setType(first.getType());
		m_mgram.setChannel(first.getChannel());
		m_mgram.setPriority(first.getPriority());
		m_mgram.setDiscardable(first.isDiscardable());
		m_mgram.setJMSPersistent(first.isJMSPersistent());
	}

	/**
	 * The batch keeps type 27 in its header; the type of its mgrams is kept here.
	 */
	void setType(byte type)
	{
		m_type = type;
		m_syncd = false;
	}

	public boolean isPubSub()
	{
		// 2 is pub/sub and 12 is PTP; any other type is neither.
		return m_type == 2;
	}

	public boolean isPTP()
	{
		return m_type == 12;
	}

	void setTid(int tid)
	{
		m_tid = tid;
		m_syncd = false;
	}

	public boolean hasTid()
	{
		return m_tid != NO_TID;
	}

	public int getTid()
	{
		return m_tid;
	}

	public boolean isAtomic()
	{
		return m_isAtomic;
	}

	public void setAtomic(boolean atomic)
	{
		m_isAtomic = atomic;
		m_syncd = false;
	}

	private LinkedList batch()
	{
		LinkedList l = getMgramListInternal();
		// A shared empty list is used when there are no contained mgrams, so the loops need no
		// null check. It must never be modified, because every batch shares it.
		return (l != null) ? l : EMPTY;
	}

	private static final LinkedList EMPTY = new LinkedList();

	/**
	 * The iterator may remove mgrams from the batch.
	 */
	public Iterator getBatchIterator()
	{
		LinkedList l = getMgramListInternal();
		// Iterates the live list, so remove() takes the mgram out of the batch.
		return (l != null) ? l.iterator() : Collections.EMPTY_LIST.iterator();
	}

	public int getBatchSize()
	{
		return batch().size();
	}

	/**
	 * A durable subscriber's copy is saved mgram by mgram, so the batch takes what its mgrams
	 * take.
	 */
	public int getDurableBatchSerializedLength()
	{
		int size = 0;
		// The sum of each mgram's tracked size; 0 for an empty batch.
		for (Iterator it = batch().iterator(); it.hasNext(); )
			size += ((IMgram) it.next()).getBrokerHandle().getTrackedSize();
		return size;
	}

	public boolean hasAnyTTE()
	{
		for (Iterator it = batch().iterator(); it.hasNext(); )
			if (((IMgram) it.next()).isTTE())
				return true;
		return false;
	}

	/**
	 * Writes pending changes of the batch's mgrams (made after they were batched) into their
	 * stored form, and the batch's own fields into its body.
	 */
	public void syncBatch()
	{
		// Each mgram is synced before the batch's own body.
		for (Iterator it = batch().iterator(); it.hasNext(); )
			((IMgram) it.next()).sync();
		syncPayload();
	}

	/**
	 * The batch's mgrams take the batch's security: secure with its protection and its
	 * attributes, or non-secure.
	 */
	public void syncBatchSecurity()
	{
		// The batch's security replaces each mgram's; a non-secure batch clears it on all of them.
		boolean secure = m_mgram.isSecure();
		for (Iterator it = batch().iterator(); it.hasNext(); )
		{
			IMgram m = (IMgram) it.next();
			if (secure)
			{
				m.setMgramSecure(m_mgram.getMessageProtection());
				m.setSecurityAttribute(m_mgram.getSecurity());
			}
			else
				m.setMgramNonSecure();
		}
	}

	/**
	 * The batch's mgrams that ask for per-message encryption are protected with the message
	 * protection and the per-message encryption attributes.
	 */
	public void syncPerMsgEnc(ClientSecurityContext csc, IMessageProtection mp)
	{
		for (Iterator it = batch().iterator(); it.hasNext(); )
		{
			IMgram m = (IMgram) it.next();
			// Mgrams that do not ask for per-message encryption keep their current security.
			if (!m.getJMSClientHandle().isPerMsgEncrypted())
				continue;
			m.setMgramSecure(mp);
			try
			{
				// The attributes are fixed values, so a rejection here is treated as an assertion
				// failure.
				m.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte) 1, (byte) 2));
			}
			catch (ESecurityInvalidLogistics il)
			{
				throw new EAssertFailure(il.getMessage(), il);
			}
		}
	}

	/**
	 * Signs the headers of the batch's mgrams that ask for a header MAC with the message key.
	 */
	public void secureHeader(IMessageProtection mp) throws ESecurityGeneralException
	{
		for (Iterator it = batch().iterator(); it.hasNext(); )
		{
			IMgram m = (IMgram) it.next();
			if (m.isSecure() && SecurityLogic.isMKeyMacHeader(m.getSecurity()))
				m.getBrokerHandle().macHeaderWithMessageKey(mp);
		}
	}

	IBatchHandle getBatchHandle()
	{
		return this;
	}
}
