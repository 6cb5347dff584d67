package progress.message.msg;

import progress.message.zclient.Connection;
import progress.message.zclient.RejectionTracker;

/**
 * What the JMS client keeps with an mgram it received.
 */
public interface IJMSClientHandle
{
    /**
     * The connection the mgram was received on, and client-side flags kept alongside it.
     */
    Connection getConnection();
    RejectionTracker getRejectionTracker();
    boolean isJMSAsynchronous();
    boolean isPerMsgEncrypted();
    void setConnection(Connection c);
    void setJMSAsynchronous(boolean value);
    void setPerMsgEncrypted(boolean value);
    void setRejectionTracker(RejectionTracker tracker);
}
