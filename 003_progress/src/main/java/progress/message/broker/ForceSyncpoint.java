package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Admin request forceSyncpoint: takes a syncpoint of the recovery log now and replies
 * when it is complete.
 */
public final class ForceSyncpoint implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    ForceSyncpoint(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            try
            {
                m_reg.forceSyncpoint(true, true);
            }
            catch (InterruptedException e)
            {
                // Restore the interrupt flag. No reply is sent in this case.
                Thread.currentThread().interrupt();
                return;
            }
            Message rep = new Message();
            // The reply is only a short 0, sent once the syncpoint has completed.
            rep.writeShort(0);
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // Failures during broker shutdown are expected and are not logged.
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
