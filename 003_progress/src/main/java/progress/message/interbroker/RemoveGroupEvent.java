/*
 * Queued when the local broker leaves a collective; the Interbroker event loop then calls
 * Neighbors.processRemoveGroup, which removes every member before the group.
 */
package progress.message.interbroker;

final class RemoveGroupEvent extends IBEvent
{
    private BrokerRemovedEvent m_bre;
    RemoveGroupEvent(BrokerRemovedEvent bre)
    {
        super();
        m_bre = bre;
    }

    String getCollective()
    {
        return m_bre.getCollective();
    }

    public void process(Interbroker ib)
    {
        ib.getNeighbors().processRemoveGroup(this);
    }
}
