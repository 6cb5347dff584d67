package progress.message.zclient;

public class ClientData
{
    private String m_ctorArg0;
    private int m_ctorArg1;
    private String m_ctorArg2;
    private String m_ctorArg3;

    public ClientData(String arg0, int arg1, String arg2, String arg3)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
    }

    public Object getClientPreferences()
    {
        return null;
    }

    public Object getClientID()
    {
        return null;
    }
}
