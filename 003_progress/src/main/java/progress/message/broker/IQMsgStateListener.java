/*
 * Callback told that a queue message was acknowledged, identified by a long value.
 */
package progress.message.broker;

public interface IQMsgStateListener
{
    public void onMsgAcknowledged(long fctx);
}
