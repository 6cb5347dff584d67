package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

//
// Handle a request to delete durable subscriptions and reply
// with the result.
//
public final class DelDurableSubscriptions
  implements IMessageHandler
{
  private AgentRegistrar m_reg;
  
  DelDurableSubscriptions(AgentRegistrar reg)
  {
    m_reg = reg;
  }
  
  /**
   * Replies with the broker's result. If anything fails, it replies with false followed by the
   * exception.
   */
  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      Message req = env.getMessage();
      Message rep = m_reg.delDurableSubscriptions(req);
      s.reply(rep, env);
    }
    catch (Exception e)
    {
      // If the broker throws an exception during processing, send back a
      // message that contains it.
      Message rep = new Message();

      try {
        // The failure reply is laid out as false, then the exception object.
        rep.writeBoolean(false);
        rep.writeObject(e);
        s.reply(rep, env);
      } catch (EGeneralException ege) {
        // Not much we can do, other than log it.
	if (!Broker.isInShutdown())
          BrokerComponent.getComponentContext().logMessage(ege, Config.WARNING);
      } catch (Exception ee) {
        // Not much we can do, other than log it.
        BrokerComponent.getComponentContext().logMessage(ee, Config.WARNING);
      }
    }
  }
}
