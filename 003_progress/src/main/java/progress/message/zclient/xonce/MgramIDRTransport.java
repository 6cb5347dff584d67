package progress.message.zclient.xonce;

import progress.message.zclient.IDirectSender;

public class MgramIDRTransport
{
    private IDirectSender m_sender;
    private boolean m_ctorArg0;
    private int m_ctorArg1;
    private String m_ctorArg2;
    private IDirectSender m_ctorArg3;
    private IIDROutboundSupport m_ctorArg4;
    private IIDRInboundSupport m_ctorArg5;

    public MgramIDRTransport(boolean arg0, int arg1, String arg2, IDirectSender arg3, IIDROutboundSupport arg4, IIDRInboundSupport arg5)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
    }

    public void setSender(IDirectSender arg0)
    {
        m_sender = arg0;
    }
}
