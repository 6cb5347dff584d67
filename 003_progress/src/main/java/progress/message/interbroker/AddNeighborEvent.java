package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Queued when another broker joins a collective of this broker.
 */
final class AddNeighborEvent extends IBEvent
{
    private BrokerAddedEvent m_bae;

    AddNeighborEvent(BrokerAddedEvent bae)
    {
        super();
        m_bae = bae;
    }

    String getCollective()
    {
        // Collective, broker and peer info all come from the wrapped BrokerAddedEvent.
        return m_bae.getCollective();
    }

    String getBroker()
    {
        return m_bae.getBroker();
    }

    FTPairPeerInfoHolder getInfo()
    {
        return m_bae.getInfo();
    }

    public void process(Interbroker ib)
    {
        // The neighbors handle the new broker.
        ib.getNeighbors().processAddNeighbor(this);
    }
}
