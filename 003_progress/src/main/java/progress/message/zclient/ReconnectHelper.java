package progress.message.zclient;

public class ReconnectHelper
{
    private Connection m_ctorArg0;

    public ReconnectHelper(Connection arg0)
    {
        m_ctorArg0 = arg0;
    }

    public Object getStandbyBrokerURLs()
    {
        return null;
    }

    public Object getLocalBrokerURLs()
    {
        return null;
    }

    public static boolean connectAndChaseSingleFailoverRedirect(Connection arg0, String arg1, boolean arg2)
    {
        return false;
    }

    public void notifyInitialChoices(String[] arg0, int arg1)
    {
    }

    public boolean connect(boolean arg0)
    {
        return false;
    }

    public void preemptFTReconnect()
    {
    }

    public void notifyRedundancyAssociation(String[] arg0, String[] arg1)
    {
    }

    public void reloadConnectTable()
    {
    }
}
