/*
 * Handles a request to remove global routes. It reads every route pair first, then removes each
 * one through the route forwarder, and replies true on success or false followed by the exception.
 * Envelopes that are not requests get no reply, and failures while replying are logged unless the
 * broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

//
// DEL DYNAMIC ROUTES
//
// This handler removes the global routes listed in the request. The
// request holds a count followed by a pair of strings for each route.
//
public final class DelDynamicRoutes
  implements IMessageHandler
{
  private AgentRegistrar m_reg;
  
  DelDynamicRoutes(AgentRegistrar reg)
    {
      m_reg = reg;
    }

  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      if (!env.isRequest()) return;
      Message rep = null;
      env.getMessage();
      
      rep = new Message();
      try
      {
        Message request = env.getMessage();
        //retrieve some objects we can use later
        RouterManager rm = m_reg.getRouterManager();
        RouteForwarder rf = rm.getRouteForwarder();

        // The leading int sizes the array, and each route is two UTF strings read in order before
        // any removal, so a malformed request fails before any route is removed. With a count of
        // 2, the loop reads four strings.
        String delRoutes[][] = new String[request.readInt()][];
        for (int i=0; i < delRoutes.length; i++) {
          delRoutes[i] = new String[]{
            request.readUTF(),
            request.readUTF() };
        }

        // Remove each route that was read.
        for (int i=0; i < delRoutes.length; i++) {
          rf.onRemoveGlobal(delRoutes[i][0],
                            delRoutes[i][1],
                            true);
        }
        rep.writeBoolean(true);

      }
      catch (Exception e)
      {
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        // A fresh message replaces the partly written reply, so the false flag is the first value
        // the requester reads.
        rep = new Message();
        rep.writeBoolean(false);
        rep.writeObject(e);
      }
      
      s.reply(rep, env);
    }
    catch (EGeneralException e) 
    {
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
