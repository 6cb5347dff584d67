package progress.message.client;

public class Username
{
    private String m_ctorArg0;

    public Username(String arg0)
    {
        m_ctorArg0 = arg0;
    }
}
