package progress.message.client;

public class Credentials
{
    private String m_ctorArg0;
    private String m_ctorArg1;
    private Object m_ctorArg2;

    public Credentials(String arg0, String arg1, Object arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public Credentials(String arg0, String arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public void getName()
    {
    }

    public Object getPassword()
    {
        return null;
    }
}
