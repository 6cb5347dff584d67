package progress.message.zclient.xonce;

import progress.message.msg.IMgram;

public interface IIDRTransport
{
    void handleIDR(IMgram arg0);
}
