package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Admin request disconnectNoSave: the requesting client disconnects and its subscriptions
 * are removed.
 */
public final class DisconnectNoSave implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    DisconnectNoSave(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            // The client id comes from the admin subject, so only the requesting client is
            // disconnected.
            long id = AddrUtil.getIdFromAdmin(env.getSubject());
            m_reg.prepareDisconnect(id);
            // true removes the client's subscriptions. prepareDisconnect must run first.
            m_reg.disconnect(id, true);
        }
        catch (EGeneralException e)
        {
            // During shutdown, failures are expected and are not logged.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (java.io.IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }
}
