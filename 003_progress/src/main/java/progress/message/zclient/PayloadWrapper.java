package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * A message sent on a connection together with what the connection keeps
 * about it until the broker acknowledges it: its guaranteed tracking
 * number, expiration time, routing and subject, and whether it was sent
 * for asynchronous delivery. It stands for the message in the pending
 * list and, when flow control holds it back or the broker refuses it, in
 * the output queue.
 */
public class PayloadWrapper implements INackable
{
    /** the message */
    public IMgram m_payload;

    /** its guaranteed tracking number */
    public long m_trackingNum;

    /**
     * These are fixed when the wrapper is made.
     */
    private final long m_expirationTime;
    private final String m_routing;
    private final ISubject m_subject;
    private final boolean m_asyncDelivery;

    /**
     * @param payload         the message
     * @param trackingNum     its guaranteed tracking number
     * @param expirationTime  when it expires (0: never)
     * @param routing         the routing it was sent with (null: the message's own)
     * @param subject         the subject it was sent to (null: the message's own)
     * @param asyncDelivery   true if it was sent for asynchronous delivery
     */
    public PayloadWrapper(IMgram payload, long trackingNum, long expirationTime, String routing,
                          ISubject subject, boolean asyncDelivery)
    {
        m_payload = payload;
        m_trackingNum = trackingNum;
        m_expirationTime = expirationTime;
        m_routing = routing;
        m_subject = subject;
        m_asyncDelivery = asyncDelivery;
    }

    public IMgram getPayload()
    {
        return m_payload;
    }

    /**
     * This returns m_trackingNum, a public field that may be changed after construction.
     */
    public long getGuarenteedTrackingNum()
    {
        return m_trackingNum;
    }

    public long getExpirationTime()
    {
        return m_expirationTime;
    }

    public boolean isAsyncDelivery()
    {
        return m_asyncDelivery;
    }

    /** @return the mgram type of the message */
    public int getType()
    {
        return m_payload.getType();
    }

    public boolean isQueueMessage()
    {
        return m_payload.isQueueMessage();
    }

    public boolean isTransacted()
    {
        return m_payload.hasTxn();
    }

    public boolean isPersistent()
    {
        return m_payload.isJMSPersistent();
    }

    // INackable

    public ISubject getSubject()
    {
        // A subject given at send time overrides the message's own.
        return (m_subject != null) ? m_subject : m_payload.getSubject();
    }

    public String getRouting()
    {
        // A routing given at send time overrides the message's own.
        return (m_routing != null) ? m_routing : m_payload.getRouting();
    }

    public boolean isPubSub()
    {
        return m_payload.isPubSub();
    }

    public boolean isDiscardable()
    {
        return m_payload.isDiscardable();
    }

    /**
     * This is read from the message on each call, not stored in the wrapper.
     */
    public byte getPriority()
    {
        return m_payload.getPriority();
    }

    public int getLimiterSize()
    {
        return m_payload.getLimiterSize();
    }

    public String toString()
    {
        // This shows the subject and routing in force, with the send-time values taking
        // precedence.
        return "PayloadWrapper[trk=" + m_trackingNum + ", subject=" + getSubject() + ", routing=" + getRouting() + "]";
    }
}
