package progress.message.zclient;

import progress.message.msg.IMgram;

public interface IPTPFlowControlHandler
{
    /**
     * The INackable returned carries what the handler needs to queue the refused mgram again.
     */
    INackable handleNack(IMgram arg0);

    void handlePTPFlowControlMgram(IMgram arg0);

    boolean hasBlocked();

    String[] getBlockedDestinations();

    boolean isDestinationBlocked(String arg0, ISubject arg1, boolean arg2);

    void releaseAll();

    /**
     * Holds back a message for a blocked destination.
     *
     * @return true if the message is not to be sent now (held, or dropped
     *         if it is discardable)
     */
    boolean interceptBlocked(INackable nackable);
}
