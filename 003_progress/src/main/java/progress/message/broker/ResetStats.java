package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * message handler for resetting broker statistics
 *
 */
public final class ResetStats implements IMessageHandler
{
  private StatsManager m_stat;
  
  /** 
   * create a new handler for resetting statistics
   */
  ResetStats(StatsManager stat)
  {
    m_stat = stat;
  }
  
  /**
   * handle a request to reset all connection statistics
   * @param s the broker session
   * @param env the message envelope
   */
  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      // The empty reply is sent only after the reset; on failure no reply is sent, and the error
      // is logged unless the broker is shutting down.
      m_stat.resetStats();
      // empty messages indicate that request successfully executed
      s.reply(new Message(), env);
    }
    catch (EGeneralException e)
    {
      if (!Broker.isInShutdown())
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }
}
