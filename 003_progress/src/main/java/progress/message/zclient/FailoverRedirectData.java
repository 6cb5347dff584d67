package progress.message.zclient;

public class FailoverRedirectData
{
    private String m_ctorArg0;

    public FailoverRedirectData(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void getNewBrokerURL()
    {
    }
}
