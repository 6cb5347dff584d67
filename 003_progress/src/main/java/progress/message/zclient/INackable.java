package progress.message.zclient;

public interface INackable
{
    ISubject getSubject();

    boolean isPubSub();

    Object getRouting();

    Object getGuarenteedTrackingNum();

    boolean isDiscardable();

    Object getPriority();

    Object getLimiterSize();
}
