package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.IFlowControllableOutputQueue;

/**
 * Gives the outbound side its queue, a lock object, its ids and a way to send mgrams.
 */
public interface IOutboundContext
{
    IFlowControllableOutputQueue getFlowControllableOutputQueue();

    Object getSyncObj();

    String getUid();

    String getAppid();

    void sendThrough(IMgram arg0);

    void notifyPTPFlowControlRelease();

    void notifyPTPResumed(String arg0);

    /** @return the session version of the peer of this context */
    byte getPeerSessionVer();
}
