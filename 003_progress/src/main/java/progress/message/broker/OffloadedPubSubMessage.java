package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * A pub/sub message a subscriber could not take in memory, so it was
 * handed to the message saver ("flowed to disk"). Only what is needed to get
 * it back is kept in memory: its id in the store, the save operation that
 * writes it, its priority and its publisher.
 */
public class OffloadedPubSubMessage
{
    /** memory taken by one offloaded entry, counted against the flow-to-disk memory limit */
    static final int MEMORY_LENGTH = 100;

    /**
     * m_messageId is the guaranteed tracking number for guaranteed messages and the broker
     * handle's store tracking number for all others.
     */
    private final long m_messageId;
    private final long m_msgSaverOpIndx;
    private final int m_priority;
    private final long m_senderId;

    OffloadedPubSubMessage(IMgram m, long msgSaverOpIndx)
    {
        // The message itself is not referenced after construction, so only these four values
        // remain once it is offloaded.
        m_messageId = m.isGuarenteed() ? m.getGuarenteedTrackingNum()
                                       : m.getBrokerHandle().getDbTracking();
        m_msgSaverOpIndx = msgSaverOpIndx;
        m_priority = m.getPriority();
        m_senderId = m.getBrokerHandle().getSenderID();
    }

    /** @return the id of the message in the store */
    public long getMessageId()
    {
        return m_messageId;
    }

    /** @return the index of the message saver's operation that saves the message */
    public long getMsgSaverOpIndx()
    {
        return m_msgSaverOpIndx;
    }

    public int getPriority()
    {
        return m_priority;
    }

    /** @return the id of the publishing client */
    public long getSenderId()
    {
        return m_senderId;
    }

    /**
     * Each entry counts as MEMORY_LENGTH (100) whatever the size of the message, since the message
     * body is not held here.
     */
    public int getMemoryLength()
    {
        return MEMORY_LENGTH;
    }

    public String toString()
    {
        return "OffloadedPubSubMessage[msgId= " + m_messageId + " op= " + m_msgSaverOpIndx
            + " prio= " + m_priority + " sender= " + m_senderId + "]";
    }
}
