/*
 * One cleanup entry: either a message with a reason code or a node name, each with a wake-up flag.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

class CleanupListItem
{
  int m_reason;
  IMgram m_mgram;
  boolean m_wakeUp = false;
  String m_node;

  CleanupListItem(IMgram mgram, int reason)
  {
    this(mgram, reason, false);
  }
  CleanupListItem(IMgram mgram, int reason, boolean wakeUp)
  {
    m_mgram = mgram;
    m_reason = reason;
    m_wakeUp = wakeUp;
  }
  /**
   * The node form leaves the mgram null and the reason at 0; toString uses the null mgram to tell
   * the two forms apart.
   */
  CleanupListItem(String node, boolean wakeUp)
  {
    m_node = node;
    m_wakeUp = wakeUp;
  }

  IMgram getMgram()
  {
    return m_mgram;
  }

  String getNode()
  {
    return m_node;
  }

  int getReason()
  {
    return m_reason;
  }

  boolean includesWakeUp()
  {
    return m_wakeUp;
  }

  public String toString()
  {
    if (m_mgram != null)
      return new String("CleanupListItem mgram=" +
        m_mgram.getGuarenteedTrackingNum() +
        ", reason=" + m_reason);
    else
      return new String("CleanupListItem node=" + m_node);
  }
}
