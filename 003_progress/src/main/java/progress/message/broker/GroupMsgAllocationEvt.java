/*
 * Log event recording that a message tracked for a group subscription was allocated to one
 * recipient. The live constructor keeps the recipient, group context and message, and when the
 * event is flushed it releases the group send to that recipient. The no-argument constructor is
 * filled by readBodyFromStream, which restores only the flag byte, the two tracking numbers and
 * the two ids. getGroupMessageAllocation and recovery replay work from those stored numbers, so
 * they behave the same for events built live and events read back.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Class to contain log data for group event.
 *
 */
public class GroupMsgAllocationEvt extends LogEvent
{
	private static final short m_eventType = GROUP_MSG_ALLOCATE_EVT;

	/**
	 * Bit in m_flags that persists the replicate-only state, so it can be restored through
	 * setReplicateOnly when the event is read back.
	 */
	private static final byte REPLICATE_ONLY_FLAG = 1;

	private byte m_flags;

	private long m_msgTracking;
	private long m_recipientTracking;
	private long m_recipientId;
	private long m_groupId;

	private IMgram m_msg;
	private GroupSubscriptionClientContext m_groupcc;
	private IClientContext m_recip;

	/**
	 * Set only by the live constructor; events rebuilt from a stream keep it false, so onFlush
	 * does nothing with their null recipient.
	 */
	private boolean m_deliverOnFlush = false;

	/**
	 * For subscriptions.     
	 */
	public GroupMsgAllocationEvt(IClientContext recipient,
	                             GroupSubscriptionClientContext groupcc, 
	                             long tracking,
	                             IMgram msg)
	{
		m_recip = recipient;
		
		m_recipientId = recipient.getId();
		m_groupcc = groupcc;
		m_groupId = groupcc.getId();
		m_msgTracking = tracking;
		// The recipient tracking number comes from the message itself, while m_msgTracking is the
		// tracking value passed in by the caller.
		m_recipientTracking = msg.getGuarenteedTrackingNum();
		m_msg = msg;
		
		m_deliverOnFlush = true;

		if (msg.isNonPersistentReplicated())
		{
			m_flags |= REPLICATE_ONLY_FLAG;
			setReplicateOnly(msg.isNonPersistentReplicated());
		}
		
		if (DEBUG) { debug("Constructor; tracking= " + tracking); }
	}
	
	public GroupMsgAllocationEvt() { }

	public IMgram getMessage()
	{
		return m_msg;
	}

	
	public GroupSubscriptionClientContext getGroupCC()
	{
		return m_groupcc;
	}
	
	long getGroupId(){
	    	return m_groupId;
    	}

	IClientContext getRecipient()
	{
		return m_recip;
	}
	
	long getRecipientId()
	{
		return m_recipientId;
	}
	
	long getRecipientTracking()
	{
		return m_recipientTracking;
	}
	
	long getMessageTracking()
	{
		return m_msgTracking;
	}
	
	public GroupXOnceMsgAllocationTracker.GroupMsgAllocation getGroupMessageAllocation()
	{
		return new GroupXOnceMsgAllocationTracker.GroupMsgAllocation(isReplicateOnly(),m_recipientId,m_msgTracking,m_recipientTracking);
	}

	/**
	 * Releases the group send to the recipient once the event is flushed.
	 */
	protected void onFlush()
	{
		if (DEBUG) { debug("onFlush starting "); }

		// Only events built for a live recipient deliver on flush.
		if (m_deliverOnFlush)
		{
			m_recip.xOnceGroupSendRelease(this);
		}
	}

	public void redo(RecoveryMgr rm)
	{
		rm.redoGroupAllocation(this);
	}
	/**
	 *   byte      m_flags;
	 *   long      m_msgTracking;
	 *   long      m_recipientTracking;
	 *   long      m_recipientId;
	 *   long      m_groupId;
	 */
	protected int serializedSizeBody()
	{
		// Flag byte plus four longs: 1 + 4 * 8 = 33 bytes, matching what writeBody emits.
		return 1 + 8 +      8 +           8 +             8;
	}
	
	private void writeBody(OutputStream os) throws IOException
	{
		StreamUtil.writeByte(m_flags, os);
		StreamUtil.writeLong(m_msgTracking, os);
		StreamUtil.writeLong(m_recipientTracking, os);
		StreamUtil.writeLong(m_recipientId, os);
		StreamUtil.writeLong(m_groupId, os);
	}

	protected void readBodyFromStream(
			InputStream in, boolean tteTTLConvert
	) throws IOException, EMgramFormatError
	{
		// Fields are read in the same order writeBody wrote them; changing either order alone
		// corrupts every logged event.
		m_flags = StreamUtil.readByte(in);
		setReplicateOnly((m_flags & REPLICATE_ONLY_FLAG) != 0);
		m_msgTracking = StreamUtil.readLong(in);
		m_recipientTracking = StreamUtil.readLong(in);
		m_recipientId = StreamUtil.readLong(in);
		m_groupId = StreamUtil.readLong(in);
	}

	protected int memSizeBody()
	{
		return streamSizeBody();
	}

	protected int streamSizeBody()
	{
		return serializedSizeBody();
	}

	public short type(){
		return m_eventType;
	}

	protected void writeBodyToLog(OutputStream os, long maxbytes) 
	throws IOException, ELogEventTooLong
	{
		// Checking the size before writing means nothing is written when the 33-byte body does not
		// fit.
		if (maxbytes < serializedSizeBody())
			throw new ELogEventTooLong(this);
		writeBody(os);
	}

	protected void writeBodyToStream(
			OutputStream os, boolean tteTTLConvert
	) throws IOException
	{
		writeBody(os);
	}
}
