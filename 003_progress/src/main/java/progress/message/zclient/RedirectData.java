package progress.message.zclient;

public class RedirectData
{
    private String m_ctorArg0;

    public RedirectData(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void getNewBrokerURL()
    {
    }
}
