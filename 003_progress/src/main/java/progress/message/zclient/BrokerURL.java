package progress.message.zclient;

public class BrokerURL
{
    private String m_ctorArg0;
    private boolean m_ctorArg1;
    private String m_ctorArg2;

    public BrokerURL(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public BrokerURL(String arg0, boolean arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public BrokerURL(String arg0, int arg1, String arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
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
