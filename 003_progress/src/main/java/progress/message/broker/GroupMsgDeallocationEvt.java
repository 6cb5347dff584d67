/*
 * Log event recording that a group-subscription message allocation was released. There are two
 * live constructors: one takes a recipient and group context, the other an in-doubt group send.
 * Each captures the tracking number, group id, recipient, group context and message, then arms
 * onFlush to hand the deallocation to the group context once the event is flushed. Only the flag
 * byte, tracking number and group id are persisted, and recovery replays them through the recovery
 * manager.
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
public class GroupMsgDeallocationEvt extends LogEvent
{
    private static final short m_eventType = GROUP_MSG_DEALLOCATE_EVT;

    /**
     * Bit in m_flags carrying the replicate-only state into the log so readBodyFromStream can
     * restore it.
     */
    private static final byte REPLICATE_ONLY_FLAG = 1;

    private byte m_flags;

    private long m_msgTracking;
    private long m_groupId;

    private IMgram m_msg;
    private IClientContext m_recipient;
    private GroupSubscriptionClientContext m_groupcc;
    /**
     * Turned on by both live constructors via reallocateAndDebug; stays false for events built by
     * the no-argument constructor and read from a stream, whose group context is null.
     */
    private boolean reallocateOnFlush = false;

    /**
     * For subscriptions.
     */
    public GroupMsgDeallocationEvt(IClientContext recipient, GroupSubscriptionClientContext groupcc, long msgTracking,
            IMgram msg)
    {
        m_msgTracking = msgTracking;
        m_msg = MsgSaver.removeLBSWrapper(msg);
        m_groupId = groupcc.getId();

        if (msg.isNonPersistentReplicated())
        {
            m_flags |= REPLICATE_ONLY_FLAG;
            setReplicateOnly(true);
        }
        m_recipient = recipient;
        m_groupcc = groupcc;
        reallocateAndDebug(msgTracking);
    }

    /**
     * Here the tracking number and the replicate-only state come from the in-doubt send's recorded
     * allocation instead of from the message.
     */
    public GroupMsgDeallocationEvt(ClientContextMgramQueue.InDoubtXOGroupSend idgs, IClientContext recipient, IMgram m)
    {
        m_msgTracking = idgs.gma.msgTracking;
        m_groupcc = idgs.groupcc;
        m_groupId = m_groupcc.getId();
        m_msg = MsgSaver.removeLBSWrapper(m);
        m_recipient = recipient;

        if (idgs.gma.replOnly)
        {
            m_flags |= REPLICATE_ONLY_FLAG;
            setReplicateOnly(true);
        }
        reallocateAndDebug(m_msgTracking);

    }

    private void reallocateAndDebug(long m_msgTracking)
    {
        reallocateOnFlush = true;

        if (DEBUG)
        {
            debug("Constructor; tracking= " + m_msgTracking);
        }
    }

    public GroupMsgDeallocationEvt()
    {}

    long getMsgTracking()
    {
        return m_msgTracking;
    }

    long getGroupId()
    {
        return m_groupId;
    }

    public void onFlush()
    {
        if (reallocateOnFlush)
        {
            m_groupcc.processXOnceGroupDeallocation(m_msg, m_recipient, false, true);
        }
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoGroupDeallocation(this);
    }

    /**
     * byte m_flags; long m_msgTracking; long m_groupId;
     */
    protected int serializedSizeBody()
    {
        // Flag byte plus two longs: 1 + 8 + 8 = 17 bytes.
        return 1 + 8 + 8;
    }

    private void writeBody(OutputStream os) throws IOException
    {
        StreamUtil.writeByte(m_flags, os);
        StreamUtil.writeLong(m_msgTracking, os);
        StreamUtil.writeLong(m_groupId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
    {
        // Read order must mirror writeBody: flag, tracking number, group id.
        m_flags = StreamUtil.readByte(in);
        setReplicateOnly((m_flags & REPLICATE_ONLY_FLAG) != 0);
        m_msgTracking = StreamUtil.readLong(in);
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

    public short type()
    {
        return m_eventType;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // Rejecting a body larger than maxbytes before any write keeps a partial 17-byte body out
        // of the log.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }
        writeBody(os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

}
