package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;

public class UndelJobResolver
{
    private IMgram m_ctorArg0;
    private Connection m_ctorArg1;

    public UndelJobResolver(IMgram arg0, Connection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }
}
