package progress.message.zclient;

/**
 * A message that the broker may refuse (nack) for flow control: what the
 * flow control handler needs to queue it again.
 */
public interface INackable
{
    ISubject getSubject();

    boolean isPubSub();

    String getRouting();

    long getGuarenteedTrackingNum();

    /**
     * While its destination is blocked, a discardable message is dropped rather than held.
     */
    boolean isDiscardable();

    byte getPriority();

    int getLimiterSize();
}
