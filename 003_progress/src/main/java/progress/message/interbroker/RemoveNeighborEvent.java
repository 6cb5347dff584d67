/*
 * Queued for a remote broker leaving a collective, after Neighbors has raised its pending-removal
 * count. Processing calls processRemoveNeighbor on the Interbroker event loop.
 */
package progress.message.interbroker;

final class RemoveNeighborEvent extends IBEvent
{
    private BrokerRemovedEvent m_bre;
    RemoveNeighborEvent(BrokerRemovedEvent bre)
    {
        super();
        m_bre = bre;
    }

    String getCollective()
    {
        return m_bre.getCollective();
    }
    
    String getBroker()
    {
        return m_bre.getBroker();
    }

    public void process(Interbroker ib)
    {
        ib.getNeighbors().processRemoveNeighbor(this);
    }
}
