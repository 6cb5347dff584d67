package progress.message.zclient;

import progress.message.broker.AgentConnection;
import progress.message.broker.stomp.StompBrokerConnection;

public class Listener extends DebugThread
{
    private String m_ctorArg0;
    private Connection m_ctorArg1;

    public Listener(String arg0, Connection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public Listener(String arg0, AgentConnection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public Listener(String arg0, StompBrokerConnection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public boolean startIfNotStartedOrShutdown()
    {
        return false;
    }
}
