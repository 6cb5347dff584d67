/*
 * Event pairing a Neighbor with a long token; processing it passes the event to
 * Interbroker.processConnect, which can read both back through the getters.
 */
package progress.message.interbroker;

final class ConnectEvent extends IBEvent
{
  ConnectEvent(Neighbor n, long t)
    {
      m_neighbor = n;
      m_token = t;
    }

  public void process(Interbroker ib)
  {
    ib.processConnect(this);
  }
  
  Neighbor getNeighbor()
    {
      return m_neighbor;
    }
  
  long getToken()
    {
      return m_token;
    }
  
  /**
   * Needs a non-null neighbor.
   */
  public String toString()
    {
      return "ConnectEvent: broker= " + m_neighbor.getBrokerName() +
							" host= " + m_neighbor.getHostPort() + 
                                                        " collective=" + m_neighbor.getCollectiveName();
    }

  private Neighbor m_neighbor;
  private long m_token;
}
