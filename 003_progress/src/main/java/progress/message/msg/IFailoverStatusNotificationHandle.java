package progress.message.msg;

/**
 * The fields of a fault-tolerance status notification mgram.
 */
public interface IFailoverStatusNotificationHandle
{
    /**
     * A URL list that is never set is not sent, and its getter then returns null.
     */
    void setLocalURLs(String[] urls);
    void setRedundantURLs(String[] urls);
    void setStandbyURLs(String[] urls);
    /**
     * The state is a BrokerStatus value, the same as getState returns.
     */
    void setState(int state);
    String summaryString();

    /** @return the fault tolerance state of the broker (a BrokerStatus value) */
    int getState();

    /** @return the URLs of the broker's own acceptors; null if not sent */
    String[] getLocalURLs();

    /** @return the URLs of the standby partner's acceptors; null if not sent */
    String[] getStandbyURLs();
}
