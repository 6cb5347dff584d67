package progress.message.zclient;

public class DirectedMsgHandler
{
    private boolean m_ctorArg0;

    public DirectedMsgHandler(boolean arg0)
    {
        m_ctorArg0 = arg0;
    }
}
