package progress.message.zclient;

import progress.message.msg.IMgram;

public interface IPTPFlowControlHandler
{
    INackable handleNack(IMgram arg0);

    void handlePTPFlowControlMgram(IMgram arg0);

    boolean hasBlocked();

    Object[] getBlockedDestinations();

    boolean isDestinationBlocked(String arg0, ISubject arg1, boolean arg2);

    void releaseAll();
}
