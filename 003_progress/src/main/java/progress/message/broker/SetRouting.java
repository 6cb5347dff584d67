/*
 * Answers a request carrying a serialized routing connection and a password flag. A node name with
 * no connection yet stores the received one; otherwise its settings are copied onto the existing
 * one. The reply is true, or false followed by the exception.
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

/**
 * Handles requests to create or update a routing connection.
 */
public final class SetRouting extends DebugObject implements IMessageHandler
{
    private AgentRegistrar m_reg;

    SetRouting(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "SetRouting" : null);

        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        if (DEBUG) debug("Entered SetRouting");
        try
        {
            Message msg = env.getMessage();

            Message rep = new Message();

            try
            {
                RoutingConnectionInfo r = new RoutingConnectionInfo();
                // The message is read in order: the connection fields, then the boolean that says
                // whether to replace the password.
                r.unserialize(msg);

                boolean setPassword = msg.readBoolean();

                // An existing connection is found by routing node name alone.
                RoutingConnectionInfo old_r = m_reg.getRoutingConfig().getRoutingConnection(r.getRoutingNodeName());

                boolean newRouting;

                if (old_r == null)
                {
                    newRouting = true;
                    // A new connection is stored as received, including its password whatever
                    // setPassword says.
                    m_reg.getRoutingConfig().setRoutingConnection(r);
                }
                else
                {
                    newRouting = false;

                    // Settings are copied onto the existing object rather than replacing it, so
                    // anything that holds that object sees the new values.
                    old_r.setConnectionURLs(r.getConnectionURLs());

                    old_r.setUserName(r.getUserName());

                    old_r.setLoadBalance(r.isLoadBalance());

                    old_r.setSequentialLoadBalancing(r.isSequentialLoadBalancing());

                    old_r.setTimeout(r.getTimeout());

                    old_r.setForwardRoutings(r.isForwardRoutings());

                    old_r.setStaticRouting(r.isStaticRouting());

                    old_r.setOutboundBrokerName(r.getOutboundBrokerName());

                    old_r.setRoutingAcceptor(r.getRoutingAcceptor());

                    // Without the flag the stored password is kept, so an update need not resend
                    // it.
                    if (setPassword)
                    {
                        old_r.setPassword(r.getPassword());
                    }
                    m_reg.getRoutingConfig().setRoutingConnection(old_r);
                }
                rep.writeBoolean(true);
            }
            catch (Exception e)
            {
                // The failure reply is a fresh message holding false and then the exception
                // object.
                rep = new Message();
                rep.writeBoolean(false);
                rep.writeObject(e);
            }

            // The reply goes out on both paths; only a failure to build or send it reaches the
            // handlers below.
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // Logged only when the broker is not shutting down; no reply is sent.
            if ( !Broker.isInShutdown() )
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (IOException e)
        {
            if ( !Broker.isInShutdown() )
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }
}
