package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * The position a restore of saved pub/sub messages has reached for a client:
 * the message id and the sequence number of the last message restored (or
 * passed over). A negative value means "no position", so a query from a reset
 * position starts at the first saved message.
 */
public class MsgRestorePos
{
    private long m_messageId = -1;
    private long m_seqno = -1;

    public MsgRestorePos()
    {
    }

    /** Puts the position back to "no position". */
    public synchronized void reset()
    {
        m_messageId = -1;
        m_seqno = -1;
    }

    public synchronized void update(long messageId, long seqno)
    {
        m_messageId = messageId;
        m_seqno = seqno;
    }

    /** Copies the other position into this one. */
    public void update(MsgRestorePos pos)
    {
        long messageId;
        long seqno;
        // The other position is read under its own lock and this one is written under this lock.
        // The two locks are never held together, so copies made in opposite directions cannot
        // deadlock.
        synchronized (pos)
        {
            messageId = pos.m_messageId;
            seqno = pos.m_seqno;
        }
        update(messageId, seqno);
    }

    /** Moves the position to the given restored message. */
    public void update(IMgram m)
    {
        // The message id is the message's guaranteed tracking number.
        update(m.getGuarenteedTrackingNum(), m.getBrokerHandle().getSequenceNumber());
    }

    public synchronized long getMessageId()
    {
        return m_messageId;
    }

    public synchronized long getSeqno()
    {
        return m_seqno;
    }

    public synchronized String toString()
    {
        return "[msgId= " + m_messageId + " seqno= " + m_seqno + "]";
    }
}
