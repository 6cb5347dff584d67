package progress.message.zclient.xonce;

import progress.message.msg.IMgram;

public interface IConnectionSyncHandler
{
    void handleConnectionSync(IMgram arg0);
}
