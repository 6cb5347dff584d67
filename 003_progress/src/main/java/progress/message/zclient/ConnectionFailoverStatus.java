package progress.message.zclient;

public class ConnectionFailoverStatus
{
    public int getLocalState()
    {
        return 0;
    }

    public Object getStandbyURLs()
    {
        return null;
    }

    public boolean getState()
    {
        return false;
    }

    public Object getLocalURLs()
    {
        return null;
    }
}
