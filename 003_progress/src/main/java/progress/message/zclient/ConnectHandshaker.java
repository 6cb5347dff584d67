package progress.message.zclient;

public class ConnectHandshaker extends DebugObject
{
    private BaseConnection m_ctorArg0;

    public ConnectHandshaker(BaseConnection arg0)
    {
        m_ctorArg0 = arg0;
    }
}
