/*
 * Handles an admin message that sets a client connection's LG setting. It reads an instrumented
 * flag and a downstream node type from the body. It then finds the sending client from the uid and
 * appid in the admin subject and passes both values to that client's connection. No reply is sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

class ClientLGSettingHandler
  extends DebugObject
  implements IMessageHandler
{
  private AgentRegistrar m_reg;

  ClientLGSettingHandler(AgentRegistrar reg)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ClientLGSettingHandler" : null);
    m_reg = reg;
  }

  public void handleMessage(Session session, Envelope env)
  {
    try
    {
      Message msg = env.getMessage();
      // The body holds a boolean then an int; both are read before the lookup, so a body too short
      // for them ends in the IOException handler.
      boolean isInstrumented = msg.readBoolean();
      int downStreamNodeType = msg.readInt();

      String uid = null;
      String appid = null;
      IClientContext client = null;
      try
      {
        ISubject subject = msg.getSubject();
        uid = SessionConfig.getUidFromAdminSubject(subject);
        appid = SessionConfig.getAppidFromAdminSubject(subject);
        client =
          m_reg.getClient(AddrUtil.stringToClientId(uid, appid));
      }
      catch (EClientNotRegistered cnr)
      {
      }

      // client stays null when the subject's client is not registered; that client, or one without
      // a connection, is ignored.
      if (client != null)
      {
        AgentConnection connection = client.getConnection();
        if (connection != null)
        {
          connection.setLGSetting(isInstrumented, downStreamNodeType);

          if (DEBUG)
          {
            debug("LG setting for connection (" + uid + "," + appid +
              ") : isInstrumented = " + isInstrumented +
              ", downStreamNodeType = " + downStreamNodeType);
          }
        }
      }
    }
    catch (IOException e)
    {
      // Read failures are only logged.
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }
}
