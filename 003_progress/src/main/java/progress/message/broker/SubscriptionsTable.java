package progress.message.broker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;

import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

/**
 * SubscriptionsTable is a Hashtable, with the difference that it also keeps
 * track of User Subscription (non-administrative subscriptions).  Many broker
 * methods need to quickly tell if a user subscription exists or need to find
 * the user subscription so the class and these methods are provide for easily
 * accomplishing this.  Using SubscriptionsTable has the added advantage of not
 * being tempted to clear the table without also cleanly disposing the
 * subject/subscription pairs. (For example when removing a client.)
 */
public class SubscriptionsTable extends Hashtable<ISubject, BrokerSubscription>
{

    private static final long serialVersionUID = 1L;
    private BrokerSubscription m_userSubscription;

    @Override
    public BrokerSubscription put(ISubject subject, BrokerSubscription subscription)
    {
        if (subject instanceof ISubject && subscription instanceof BrokerSubscription)  // no entry for CSM super subscription 
        {
            // Only user subjects are tracked: non-system subjects, plus temporary subjects even
            // when they are system subjects.
            if (!SessionConfig.isSystemSubject(subject) || subject.isTemporary())
            {
                synchronized (this)
                {
                    // The latest put wins; an earlier user subscription is no longer tracked,
                    // though it stays in the table.
                    m_userSubscription = subscription;
                }
            }
        }
        return super.put(subject, subscription);
    }

    /**
     * Remove the subject from the table.
     *
     * @param subject The subject to remove from the table.
     */
    public BrokerSubscription remove(ISubject subject)
    {
        // This overloads rather than overrides Hashtable.remove(Object), so calls through a Map or
        // Object-typed reference skip the tracking.
        BrokerSubscription s = super.remove(subject);
        synchronized (this)
        {
            // Identity comparison; once it matches, getUserSubscription returns null even if
            // another user subscription remains.
            if (s == m_userSubscription)
            {
                m_userSubscription = null;
            }
        }
        return s;
    }

    @Override
    public void clear()
    {
        synchronized (this)
        {
            m_userSubscription = null;
        }
        super.clear();
    }

    /**
     * Returns the most recently added user (non-administrative) subscription,
     * or null if there is none.
     */
    public synchronized BrokerSubscription getUserSubscription()
    {
        return m_userSubscription;
    }

    @Override
    public void putAll(Map m)
    {
        // Bulk insert is refused so every entry goes through put and stays tracked.
        throw new UnsupportedOperationException();
    }
    
    /* do not support serialization of this class */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Serialization is refused in both directions.
        throw new UnsupportedOperationException();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException();
    }
}
