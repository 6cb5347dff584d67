package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Callback that takes the mgram that was just enqueued to send.
 */
public interface IMgramEnqueuedToSendListener
{
    void enqueuedToSend(IMgram arg0);
}
