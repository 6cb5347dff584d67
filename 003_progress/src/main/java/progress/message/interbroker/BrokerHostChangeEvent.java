package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Queued when a broker's peer (host) info changes.
 */
final class BrokerHostChangeEvent extends IBEvent
{
    private UpdateBrokerEvent m_ube;

    BrokerHostChangeEvent(UpdateBrokerEvent ube)
    {
        super();
        m_ube = ube;
    }

    String getBroker()
    {
        return m_ube.getBroker();
    }

    FTPairPeerInfoHolder getPeerInfo()
    {
        // The peer info is the wrapped UpdateBrokerEvent's info.
        return m_ube.getInfo();
    }

    public void process(Interbroker ib)
    {
        // The neighbors apply the host change.
        ib.getNeighbors().processBrokerHostChange(this);
    }
}
