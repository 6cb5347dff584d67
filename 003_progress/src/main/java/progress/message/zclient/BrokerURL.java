package progress.message.zclient;

public class BrokerURL
{
    private String m_ctorArg0;
    private boolean m_ctorArg1;

    public BrokerURL(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public BrokerURL(String arg0, boolean arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public BrokerURL(String protocol, int port, String host)
    {
        m_ctorArg0 = protocol + "://" + host + ":" + port;
    }

    public String getBrokerProtocol()
    {
        return null;
    }

    public Object getBrokerHostName()
    {
        return null;
    }

    public Object getBrokerPort()
    {
        return null;
    }

    public Object getBrokerURL()
    {
        return null;
    }
}
