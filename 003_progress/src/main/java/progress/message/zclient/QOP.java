package progress.message.zclient;

public class QOP
{
    private short m_ctorArg0;

    public QOP(int arg0)
    {
        m_ctorArg0 = arg0;
    }

    public Object getProtection()
    {
        return null;
    }
}
