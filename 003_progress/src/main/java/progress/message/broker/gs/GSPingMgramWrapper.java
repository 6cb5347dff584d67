/*
 * Wraps an already built ping mgram as a queued remote request for one node. createMgram returns
 * that same instance on every call. The unique key depends only on the topic, so a newer ping for
 * a topic replaces an older one still waiting in the node's queue.
 */
package progress.message.broker.gs;

import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

public class GSPingMgramWrapper implements IGSRemoteRequest
{
  private String m_remoteNodeName = null;
  private IMgram  m_mgram;
  private String  m_topic;

  public GSPingMgramWrapper(IMgram mgram, String remoteNodeName, String topic)
  {
    m_mgram = mgram;
    m_remoteNodeName = remoteNodeName;
    m_topic = topic;
  }
  
  public String getRemoteNodeName() {
    return m_remoteNodeName;
  }
  public String getUniqueKey() { 
	  return "$ISYS.GSA.globalPingSubscriptions:"+m_topic;
  }
  public IMgram createMgram() throws IOException {
	  return m_mgram; 
  }

  public String opStr() { 
    return "ping"; 
  }

  public boolean preNodeQueueInsertionInterceptor(IndexedList list) {
	//If there are older Pings, remove it, so that the new one will be inserted
	if (list.get(getUniqueKey()) != null)
	 list.remove(getUniqueKey());

	return true;
  }
}
