/*
 * Keeps the tracking numbers of all queue messages held in the broker database, loaded once at
 * construction, so log recovery can check, remove and list them; keys are looked up as Long
 * values.
 */
package progress.message.broker;

import java.util.Iterator;
import java.util.Map;

import progress.message.db.EDatabaseException;

public class LogRecoveryDBQMsgs implements IDBQMsgs
{
  private Map  m_dbQMsgs;

  public LogRecoveryDBQMsgs(BrokerDatabase db) throws EDatabaseException
  {
    m_dbQMsgs = db.getIPtpDBQ().getAllQMessageIds();
  }

  public boolean deleteStatus(long trackingNum)
  {
    return false;
  }

  /**
   * Returns 0 if the tracking number is present and 1 if not; inform is not used.
   */
  public short status(long trackingNum,boolean inform)
  {
    if (m_dbQMsgs.containsKey(new Long(trackingNum)))
    {
      return 0;
    }

    return 1;
  }

  public void remove(long trackingNum)
  {
    m_dbQMsgs.remove(new Long(trackingNum));
  }

  public int size()
  {
    return m_dbQMsgs.size();
  }

  public void cancelInfo(long tracking)
  {
  }

  public Iterator getAllIds()
  {
    return m_dbQMsgs.keySet().iterator();
  }

  public void resetDbQMsgs()
  {
    m_dbQMsgs.clear();
    m_dbQMsgs = null;
  }
  
}
