package progress.message.zclient.xonce;

import progress.message.broker.IDRMgramHandler;

public interface IIDRInboundSupport
{
    void setCompletionListener(Object arg0);
}
