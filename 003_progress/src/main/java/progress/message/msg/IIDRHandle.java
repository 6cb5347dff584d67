package progress.message.msg;

import java.util.List;

/**
 * The fields of an in-doubt resolution mgram (its lists of tracking numbers).
 */
public interface IIDRHandle
{
    void setDNRPTP(List l);
    void setDNRPubSub(List l);
    void setMore(boolean more);
    void setPREP(List l);
    void setPREQ(List l);
    void setResponseRequired(boolean responseRequired);
    void setSenderHasDoubt(boolean senderHasDoubt);
    void setSubType(byte subType);
    void setUGAPTP(List l);
    void setUGAPubSub(List l);
    String summaryString();
}
