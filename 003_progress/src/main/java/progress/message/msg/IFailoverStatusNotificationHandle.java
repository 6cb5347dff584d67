package progress.message.msg;

/**
 * The fields of a fault-tolerance status notification mgram.
 */
public interface IFailoverStatusNotificationHandle
{
    void setLocalURLs(String[] urls);
    void setRedundantURLs(String[] urls);
    void setStandbyURLs(String[] urls);
    void setState(int state);
    String summaryString();
}
