package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;

/**
 * A broker was added to a collective. It carries the collective's members after the add (the new
 * broker last) with their peer infos.
 */
public final class BrokerAddedEvent extends IBConfigEvent
{
    private FTPairPeerInfoHolder m_info;
    private String[] m_members;
    private FTPairPeerInfoHolder[] m_memberInfos;

    public BrokerAddedEvent(IBConfigBean source, long starttime, int vtime,
                            String broker, FTPairPeerInfoHolder info, String collective,
                            String[] members, FTPairPeerInfoHolder[] memberInfos)
    {
        // The base event keeps the broker and collective that toString prints.
        super(source, starttime, vtime, broker, collective);
        m_info = info;
        m_members = members;
        // The arrays are stored as passed, not copied. The getters hand out these same arrays, so
        // a change to one is seen by every holder.
        m_memberInfos = memberInfos;
    }

    public FTPairPeerInfoHolder getInfo()
    {
        return m_info;
    }

    public String[] getCollectiveMembers()
    {
        return m_members;
    }

    public FTPairPeerInfoHolder[] getMemberInfos()
    {
        return m_memberInfos;
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processBrokerAddedEvent(this);
    }

    /**
     * Adding a broker writes nothing to the database here.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }

    @Override
    public String toString()
    {
        return "BrokerAddedEvent: broker= " + m_broker + " host= " + m_info + " collective= " + m_collective;
    }
}
