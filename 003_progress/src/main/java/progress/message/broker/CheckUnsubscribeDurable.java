/*
 * Answers an admin request asking whether a durable subscription may be unsubscribed. It reads the
 * subscription name and client id, finds the durable client's context and replies with one int
 * status. The status is 0 only when the client is found, is not connected and holds a durable
 * broker subscription. Each handled failure replies with an error id or a fixed code instead. The
 * lookup key puts a hash of the durable appid in the high 32 bits and the sender's uid in the low
 * 32 bits.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

final class CheckUnsubscribeDurable implements IMessageHandler
{
  private AgentRegistrar m_reg;

  CheckUnsubscribeDurable(AgentRegistrar reg)
  {
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      Message req = env.getMessage();
      // The mask keeps only the low 32 bits so the uid cannot spill into the appid half of the id
      // in getClient; e.g. a uid of -1 becomes 4294967295 (0xFFFFFFFF).
      long uid = AddrUtil.getUidFromAdmin(req.getSubject()) & 0xFFFFFFFFL;
      // The body must carry two UTF strings, subscription name first and client id second.
      String name = req.readUTF();
      String clientId = req.readUTF();

      IClientContext cc = findDurableClient(uid, clientId, name);
      // A connected durable client is rejected before its subscription is checked.
      if (cc.isConnected()) throw new EUserAlreadyConnected(clientId);
      if (cc.getDurableBrokerSubscription() == null)
        throw new EClientNotRegistered(cc.getId());
      
      sendReply(env, 0);
    }
    catch (EInvalidApplicationId e)
    {
      sendReply(env, e.getErrorId());
    }
    catch (EClientNotRegistered ecnr)
    {
      // This case replies with the fixed code 157, not the exception's own error id.
      sendReply(env, 157);
    }
    catch (EUserAlreadyConnected euac)
    {
      sendReply(env, euac.getErrorId());
    }
    catch (EInvalidAdminAddress eiaa)
    {
      sendReply(env, eiaa.getErrorId());
    }
    catch (EGeneralException e)
    {
      sendReply(env, e.getErrorId());

      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
    catch (IOException e)
    {
      // Failures while reading the request body reply with the fixed code -40 and are logged.
      sendReply(env, -40);

      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }

  /**
   * Tries the appid built with false first, and retries with true only if no client is registered
   * under it; a failure of the second lookup reaches the caller.
   */
  final static IClientContext findDurableClient(
    long uid, String clientId, String name)
    throws EClientNotRegistered
  {
    SessionConfig.createDurableAppid(clientId, name, false);
    try
    {
      return getClient(uid, SessionConfig.createDurableAppid(clientId, name, false));
    }
    catch (EClientNotRegistered ecnr)
    {
      return getClient(uid, SessionConfig.createDurableAppid(clientId, name, true));
    }
  }

  private final static IClientContext getClient(long uid, String appid)
    throws EClientNotRegistered
  {
    long aid = SubjectUtil.computeSCode(appid, 0, appid.length());
    // For example, an appid hash of 0x5 and a uid of 0x2A give the id 0x000000050000002A.
    long id = (aid << 32) | uid;
    return AgentRegistrar.getAgentRegistrar().getClient(id);
  }

  /**
   * Sends the status as the only body of a new message, replying to the request envelope through
   * the admin session; a failed send is logged unless the broker is shutting down, and is never
   * rethrown.
   */
  static void sendReply(Envelope req, int response)
  {
    try
    {
      Message rep = new Message();
      rep.write(response);
      AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, req, false);
    }
    catch (java.io.IOException e)
    {
      if (!Broker.isInShutdown())
      {
        BrokerComponent.getComponentContext().logMessage(
          prAccessor.getString("STR271")+e.getMessage(), e, Config.WARNING);
      }
    }
  }
}
