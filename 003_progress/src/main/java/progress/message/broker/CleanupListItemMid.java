package progress.message.broker;

import progress.message.msg.IMgram;

// Represents a spooled msg needing to be deleted
class CleanupListItemMid extends CleanupListItem
{
  String m_qName;
  long m_mid;

  CleanupListItemMid(String qname, long mid, int reason)
  {
    // No mgram is held yet; getMgram loads it lazily from the queue store by queue name and mid.
    super(null, reason, false);
    m_qName = qname;
    m_mid = mid;
  }

  // NOTE: uses cached mgram if it has already been retrieved
  IMgram getMgram()
  {
    // The first call loads from the store; later calls return the cached copy, or retry when the
    // load found nothing.
    if (m_mgram == null)
    {
      m_mgram = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(m_qName, m_mid);
      if (m_mgram != null)
      {
        // this will allow mgram retrieved from DB to be discarded
        // and the spooled item to be deleted
        m_mgram.getBrokerHandle().setFromDB(true);
      }
    }
    return m_mgram;
  }

  public String toString()
  {
    return new String("CleanupListItemMid qname=" + m_qName + ", mid= " + m_mid + ", reason=" + m_reason);
  }

}
