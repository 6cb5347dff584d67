package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;

/**
 * A subscription of a connection to a subject. Subscribing the same
 * subject again counts up; the broker is told to unsubscribe when the count
 * falls to zero. Status: 3 new, 1 subscribed at the broker, 0 cancelled.
 */
public class Subscription extends Job
{
    public static final int NEW = 3;
    public static final int SUBSCRIBED = 1;
    public static final int CANCELLED = 0;

    private final Connection m_connection;
    private final ISubject m_subject;
    /**
     * The count starts at 1 because creating the subscription counts as its first use.
     */
    private int m_count = 1;
    private int m_status = NEW;
    private Label m_deliveryLabel;
    private String m_messageSelector;
    private boolean m_selectorAtBroker;
    private String m_subscriptionName;
    private boolean m_durableStrictMessageOrder;
    private int m_flowToDisk;
    private boolean m_jmsDurable;

    public Subscription(Connection connection, ISubject subject)
    {
        m_connection = connection;
        m_subject = subject;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public synchronized int getStatus()
    {
        return m_status;
    }

    public synchronized void setStatus(int status)
    {
        m_status = status;
    }

    public synchronized void incrementCount()
    {
        m_count++;
    }

    /** @return the count left */
    public synchronized int decrementCount()
    {
        return --m_count;
    }

    /** Sets the label the broker reported, without subscribing. */
    public void setDeliveryLabelInternal(Label label)
    {
        m_deliveryLabel = label;
    }

    /** Sets the delivery label and subscribes at the broker with it. */
    public void setDeliveryLabel(Label label) throws EGeneralException
    {
        m_deliveryLabel = label;
        // When not connected, a subscription that is already subscribed keeps the new label for
        // start after a reconnect; only a NEW one fails.
        if (m_connection.hierarchicallyConnected())
            subscribeAtBroker();
        else if (getStatus() == NEW)
            throw new ENotConnected();
    }

    public Label getDeliveryLabel()
    {
        return m_deliveryLabel;
    }

    /** Subscribes at the broker again (after a reconnect). */
    public void start() throws EGeneralException
    {
        // A cancelled subscription is never sent to the broker again.
        if (getStatus() != CANCELLED)
            subscribeAtBroker();
    }

    private void subscribeAtBroker() throws EGeneralException
    {
        Session session = m_connection.getInternalSession();
        // With no label reported yet, a fresh Label is sent, and m_deliveryLabel stays null.
        Label label = (m_deliveryLabel == null) ? new Label() : m_deliveryLabel;
        Message req = session.buildSubscribeRequest(m_subject, label, m_messageSelector,
            m_selectorAtBroker, m_durableStrictMessageOrder, m_flowToDisk, m_jmsDurable);
        Message rep = session.requestAdmin(req, -1, m_connection);
        int code;
        try
        {
            // The reply starts with an int. A negative value is an error code, turned into the
            // matching exception; any other value is success.
            code = rep.readInt();
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(177, SessionConfig.SUB_REQ_ERROR + ": " + e, e);
        }
        if (code < 0)
            throw Publication.buildException(code, m_subject, null);
        // Status becomes SUBSCRIBED only after the broker has accepted.
        setStatus(SUBSCRIBED);
    }

    /**
     * Drops one use of the subscription; the last one unsubscribes at the
     * broker.
     *
     * @return true if the broker was told to unsubscribe
     */
    public boolean cancel() throws EGeneralException
    {
        return cancel(false);
    }

    /**
     * @param force  unsubscribe whatever the count
     * @return true if the broker was told to unsubscribe
     */
    public boolean cancel(boolean force) throws EGeneralException
    {
        // Lock order is the connection's subscription mutex first, then this. Taking them in the
        // other order elsewhere could deadlock.
        synchronized (m_connection.getSubscriptionMutex())
        {
            synchronized (this)
            {
                // A second cancel after the last use returns false, so the broker is told to
                // unsubscribe only once.
                if (m_status == CANCELLED)
                    return false;
                // Without force, only the call that takes the count to zero goes on. For example,
                // after two subscribes the first cancel leaves 1 and returns false.
                if (!force && --m_count > 0)
                    return false;
                m_count = 0;
                m_status = CANCELLED;
            }
            // The local state is already cancelled and the table entry removed before the
            // connection check. A caller catching ENotConnected therefore finds the subscription
            // gone locally.
            m_connection.getLocalSubscriptionTable().remove(m_subject);
            if (!m_connection.hierarchicallyConnected())
                throw new ENotConnected();
            Session session = m_connection.getInternalSession();
            session.requestAdmin(session.buildUnsubscribeRequest(m_subject), -1, m_connection);
            return true;
        }
    }

    public void setMessageSelector(String selector) { m_messageSelector = selector; }
    public String getMessageSelector() { return m_messageSelector; }

    public void setSelectorAtBroker(boolean atBroker) { m_selectorAtBroker = atBroker; }
    public boolean isSelectorAtBroker() { return m_selectorAtBroker; }

    public void setSubscriptionName(String name) { m_subscriptionName = name; }
    public String getSubscriptionName() { return m_subscriptionName; }

    public void setDurableStrictMessageOrder(boolean strict) { m_durableStrictMessageOrder = strict; }
    public boolean getDurableStrictMessageOrder() { return m_durableStrictMessageOrder; }

    public void setFlowToDisk(int flowToDisk) { m_flowToDisk = flowToDisk; }
    public int getFlowToDisk() { return m_flowToDisk; }

    public void setJMSDurable(boolean durable) { m_jmsDurable = durable; }
    public boolean isJMSDurable() { return m_jmsDurable; }

    public String toString()
    {
        return "Subscription[" + m_subject + ", status=" + m_status + ", count=" + m_count + "]";
    }
}
