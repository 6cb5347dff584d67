package progress.message.msg;

/**
 * The fields of a local transaction request mgram.
 */
public interface ITXNRequestHandle
{
    String getChannelID();
    int getChannelState();
    long getClientId();
    long getLifespan();
    /**
     * The reply tracking number and TID are kept as ints, unlike the long client id.
     */
    int getReplyTracking();
    int getTID();
    String getTransactionId();
    /**
     * MgramConstants lists the subtypes a transaction request can carry.
     */
    int getType();
    boolean isChained();
    boolean isXonce();
    String opStr();
    void setChained(boolean chained);
    void setChannelID(String channelID);
    void setChannelState(int channelState);
    void setClientId(long clientId);
    void setLifespan(long lifespan);
    void setReplyTracking(int replyTracking);
    void setTID(int tid);
    void setTransactionId(String transactionId);
    void setType(int typ);
    void setXonce(boolean xo);
    String summaryString();
}
