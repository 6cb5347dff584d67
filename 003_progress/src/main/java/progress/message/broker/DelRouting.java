/*
 * Handles a request that names a routing node and deletes its routing connection, replying true
 * when the delete succeeds. A false result from the delete is turned into an exception, so it
 * takes the same path as read errors and the reply becomes false followed by the exception. Errors
 * while sending the reply are logged only when the broker is not shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

//
// DEL ROUTING
//
// This handler deletes the Routing Connection for the routing node
// named in the request and replies with the result.
//
public final class DelRouting extends DebugObject
  implements IMessageHandler
{
  //misc
  private AgentRegistrar m_reg;

  DelRouting(AgentRegistrar reg)
  {
    // The debug name is passed only when global debugging is on.
    super(DebugState.GLOBAL_DEBUG_ON ? "DelRouting" : null);
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env)
  {
    if (DEBUG) 
      debug("Entered DelRouting");

    try
    {
      Message msg = env.getMessage();
      Message rep = new Message();

      try {
        String routingNodeName = msg.readUTF();
        if (DEBUG) 
          debug("routing node: " + routingNodeName);

	// delete routing node
	
	if (!m_reg.getRoutingConfig().deleteRoutingConnection(routingNodeName)) {
	   // failed to delete the routing connection

          EGeneralException e = new EGeneralException(
              1, 
	      prAccessor.getString("STR336")); 
          
          throw e;
	}

	rep.writeBoolean(true);
      }
      catch (Exception e)
      {
        // Rebuilding the reply drops any value already written, so the requester always reads the
        // false flag first.
        rep = new Message();
        rep.writeBoolean(false);
        rep.writeObject(e);
      }
      
      s.reply(rep, env);
    }
    catch (EGeneralException e) 
    {
       logNotShutdown(e);
    } 
    catch (IOException e) 
    {
      logNotShutdown(e);
    }
  }

  private <E extends IOException> void logNotShutdown(E e) {
    if (!Broker.isInShutdown())
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
  }
}
