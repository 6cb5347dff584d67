/*
 * Package-private hook handling an undelivered message with an int reason code and a paused flag.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

interface IUndeliveredMessageProcessor
{
    public void processUndelivered(IMgram m, int reason, boolean tteIsPaused)
        throws InterruptedException;
}
