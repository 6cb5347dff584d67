package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Queued when this broker joins a collective: the neighbors learn the whole group.
 */
final class AddGroupEvent extends IBEvent
{
    private BrokerAddedEvent m_bae;

    AddGroupEvent(BrokerAddedEvent bae)
    {
        super();
        m_bae = bae;
    }

    String getCollective()
    {
        // All group data is read from the wrapped BrokerAddedEvent, so it always matches that
        // event.
        return m_bae.getCollective();
    }

    String[] getCollectiveMembers()
    {
        return m_bae.getCollectiveMembers();
    }

    FTPairPeerInfoHolder[] getMemberInfos()
    {
        return m_bae.getMemberInfos();
    }

    public void process(Interbroker ib)
    {
        // The neighbors handle the group, not the event itself.
        ib.getNeighbors().processAddGroup(this);
    }
}
