/*
 * Announces an update for one broker and carries an FTPairPeerInfoHolder along with the source
 * bean, start time, vtime and broker name that IBConfigEvent takes. The cache applies the event
 * through processUpdateBrokerEvent, and nothing is written to the database for it.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;

/**
 * Interbroker Broker Update Event
 *
 */

public final class UpdateBrokerEvent
extends IBConfigEvent
{
    private FTPairPeerInfoHolder m_info;

    public UpdateBrokerEvent(IBConfigBean source,
                             long         starttime,
                             int          vtime,
                             String       broker,
                             FTPairPeerInfoHolder info)
    {
        // The fifth base-class argument is passed as null; the peer information is kept only in
        // m_info.
        super(source, starttime, vtime, broker, null);

        m_info = info;
    }

    public FTPairPeerInfoHolder getInfo() {
        return m_info;
    }

    @Override
    void callProcessMethod(IBConfigBeanCache cache) {
        // Routes the event to the cache method for this event type.
        cache.processUpdateBrokerEvent(this);
    }

    @Override
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException {
        // nothing is written to the database for this event
    }

    @Override
    public String toString()
    {
        // m_info is printed under the label "host=", using its own toString.
        return "UpdateBrokerEvent: " +
            "broker= " + m_broker + " " +
            "host= " + m_info;
    }
}
