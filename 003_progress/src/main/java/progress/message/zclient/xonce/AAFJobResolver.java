package progress.message.zclient.xonce;

import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;

public class AAFJobResolver
{
    private Envelope m_ctorArg0;
    private Connection m_ctorArg1;

    public AAFJobResolver(Envelope arg0, Connection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }
}
