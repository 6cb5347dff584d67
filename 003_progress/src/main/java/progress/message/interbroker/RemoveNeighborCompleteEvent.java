/*
 * Queued by Neighbors once a neighbor's agents are terminated. On the event loop it drops the
 * neighbor's lookup entries, lowers the pending-removal count and may finish a waiting group
 * removal.
 */
package progress.message.interbroker;

final class RemoveNeighborCompleteEvent extends IBEvent
{
    private String m_broker;
    private String m_collective;
    RemoveNeighborCompleteEvent(String collective, String broker)
    {
        super();
        m_collective = collective;
        m_broker = broker;
    }

    String getCollective()
    {
        return m_collective;
    }
    
    String getBroker()
    {
        return m_broker;
    }

    public void process(Interbroker ib)
    {
        ib.getNeighbors().processRemoveNeighborComplete(this);
    }
}
