package progress.message.zclient;

public class ConnectionContext
{
    private long m_socketId;

    public ClientSender getClientSender()
    {
        return null;
    }

    public ClientListener getClientListener()
    {
        return null;
    }

    public Object setConnectInProgress()
    {
        return null;
    }

    public void close()
    {
    }

    public void clearConnectInProgress()
    {
    }

    public Object getSocket()
    {
        return null;
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    public void setSocketId(long arg0)
    {
        m_socketId = arg0;
    }

    public void newChannel(Connection arg0, int arg1)
    {
    }
}
