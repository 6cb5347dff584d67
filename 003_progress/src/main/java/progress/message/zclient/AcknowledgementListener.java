package progress.message.zclient;

import progress.message.msg.IMgram;

public class AcknowledgementListener
{
    /**
     * This implementation ignores every acknowledgement.
     */
    public void ackReceived(IMgram arg0)
    {
    }
}
