package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;

/**
 * Implemented by ClientMgramTraceHelper, which answers these from the client connection.
 */
public interface IMgramTraceHelper
{
    String getSocketId(BaseConnection arg0);

    String getApplicationId(BaseConnection arg0, IMgram arg1);

    String getUserFromClientId(long arg0);

    String getUserId(BaseConnection arg0, IMgram arg1);

    String getLBSInfo(IMgram arg0);
}
