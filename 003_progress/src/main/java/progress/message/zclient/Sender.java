package progress.message.zclient;

import progress.message.broker.AgentConnection;
import progress.message.broker.stomp.StompBrokerConnection;
import progress.message.msg.IMgram;

public class Sender extends DebugThread
{
    private String m_ctorArg0;
    private Connection m_ctorArg1;

    public Sender(String arg0, Connection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public Sender(String arg0, AgentConnection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public Sender(String arg0, StompBrokerConnection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public void setMinSendPriority(byte arg0, int arg1)
    {
    }

    public Object send(IMgram arg0)
    {
        return null;
    }
}
