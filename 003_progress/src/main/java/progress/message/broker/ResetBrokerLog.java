package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * message handler for resetting broker log
 *
 */
public final class ResetBrokerLog implements IMessageHandler
{
  private AgentRegistrar m_reg;
  
  /** 
   * create a new handler for resetting the log
   */
  ResetBrokerLog(AgentRegistrar reg)
  {
    m_reg = reg;
  }
  
  /**
   * handle a request to reset the broker log
   * @param s the broker session
   * @param env the message envelope
   */
  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      // The empty reply follows a successful truncate; if either step throws, no reply is sent.
      Redirector.redirector.truncate();
      // empty messages indicate that request successfully executed
      s.reply(new Message(), env);
    }
    catch (EGeneralException e)
    {
      // Errors are not logged once the broker is shutting down.
      if (!Broker.isInShutdown())
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
    catch (IOException e)
    {
      if (!Broker.isInShutdown())
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }
}
