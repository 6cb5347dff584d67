package progress.message.msg;

import progress.message.zclient.ISubject;

/**
 * A point-to-point flow control mgram: which destination (subject, routing, domain) is
 * blocked or released, by subtype.
 */
public interface IPTPFlowControlHandle
{
    byte getSubType();

    /**
     * The subtype decides whether the destination is blocked or released.
     */
    void setSubType(byte subType);

    ISubject getFlowSubject();

    String getRouting();

    boolean isPubSub();
}
