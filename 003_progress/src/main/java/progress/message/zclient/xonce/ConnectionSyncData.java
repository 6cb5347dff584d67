package progress.message.zclient.xonce;

import progress.message.zclient.ClientSecurityContext;

public class ConnectionSyncData
{
    private byte m_ctorArg0;
    private int m_ctorArg1;
    private long m_ctorArg2;
    private int m_ctorArg3;
    private boolean m_ctorArg4;
    private Object m_ctorArg5;
    private short m_ctorArg6;

    public ConnectionSyncData(byte arg0, int arg1, long arg2, int arg3, boolean arg4, Object arg5, short arg6)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
    }

    public int getState()
    {
        return 0;
    }

    public ClientSecurityContext getClientSecurityContext()
    {
        return null;
    }

    public int getChannel()
    {
        return 0;
    }

    public Object getClientId()
    {
        return null;
    }

    public void getDeliveryStarted()
    {
    }

    public Object getAckMode()
    {
        return null;
    }
}
