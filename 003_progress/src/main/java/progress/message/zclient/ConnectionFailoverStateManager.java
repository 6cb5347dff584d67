package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;

public class ConnectionFailoverStateManager
{
    private Connection m_ctorArg0;

    public ConnectionFailoverStateManager(Connection arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void update(IFailoverStatusNotificationHandle arg0)
    {
    }

    public ConnectionFailoverStatus getConnectionFailoverStatus()
    {
        return null;
    }
}
