package progress.message.zclient.xonce;

import progress.message.broker.IDRMgramHandler;

public interface IIDROutboundSupport
{
    void setCompletionListener(Object arg0);
}
