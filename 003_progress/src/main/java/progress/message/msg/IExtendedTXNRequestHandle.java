package progress.message.msg;

import progress.message.xa.XidImpl;

/**
 * The fields of an XA transaction request mgram.
 */
public interface IExtendedTXNRequestHandle
{
    long getClientId();
    /**
     * The operation is an int; opStr gives its readable name.
     */
    int getOp();
    int getReplyTracking();
    int getTID();
    /**
     * The XA transaction identifier that this request's operation applies to.
     */
    XidImpl getXid();
    boolean isChained();
    boolean isXonce();
    String opStr();
    void setChained(boolean chained);
    void setClientId(long clientId);
    void setOp(int op);
    void setReplyTracking(int replyTracking);
    void setTID(int tid);
    void setXid(XidImpl xid);
    void setXonce(boolean xo);
    String summaryString();
}
