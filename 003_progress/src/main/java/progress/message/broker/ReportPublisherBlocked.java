package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handle the report publisher blocked internal event. The message
 * includes the client id and the minimum send priority on which
 * it is blocked.
 */
class ReportPublisherBlocked
extends DebugObject
implements IMessageHandler
{
private AgentRegistrar m_reg;


ReportPublisherBlocked(AgentRegistrar reg)
{
    super(DebugState.GLOBAL_DEBUG_ON ? "ReportPublisherBlocked" : null);
    m_reg = reg;
}


public void
handleMessage(Session context, Envelope env)
{
    try
    {
        Message msg = env.getMessage();

        // The message layout is a long client id followed by an int priority. Fields are read in
        // that order, and the priority is only read once the client is found.
        long cid = msg.readLong();

        // An unregistered client raises EClientNotRegistered, and the event is dropped without
        // logging.
        IClientContext c = m_reg.getClient(cid);

        int minSendPrio = msg.readInt();

        if(DEBUG)
            debug("Processing event from "+cid+" on priority "+minSendPrio);

        c.getPublishLimiter().generateBlockedEvent(minSendPrio);
    }
    catch (EClientNotRegistered e)
    {
        // the client is not registered: ignore the event
    }
    catch(IOException e)
    {
        BrokerComponent.getComponentContext().logMessage(e,
                Config.WARNING);
    }
}
}
