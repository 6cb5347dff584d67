package progress.message.msg;

import java.util.List;

/**
 * The fields of an in-doubt resolution mgram (its lists of tracking numbers).
 */
public interface IIDRHandle
{
    /**
     * Every list set here holds Long tracking numbers, as the matching getters return them.
     */
    void setDNRPTP(List l);
    void setDNRPubSub(List l);
    void setMore(boolean more);
    void setPREP(List l);
    void setPREQ(List l);
    void setResponseRequired(boolean responseRequired);
    void setSenderHasDoubt(boolean senderHasDoubt);
    /**
     * The subtype is 1 for a request, 2 for a reply and 3 for an acknowledgement.
     */
    void setSubType(byte subType);
    void setUGAPTP(List l);
    void setUGAPubSub(List l);
    String summaryString();

    /** @return the kind of IDR mgram (1 request, 2 reply, 3 acknowledgement) */
    byte getSubType();

    /** @return the pub/sub tracking numbers sent but not acknowledged (List of Long) */
    List getUGAPubSub();

    /** @return the PTP tracking numbers sent but not acknowledged (List of Long) */
    List getUGAPTP();

    /** @return the pub/sub tracking numbers not received, to send again (List of Long) */
    List getDNRPubSub();

    /** @return the PTP tracking numbers not received, to send again (List of Long) */
    List getDNRPTP();

    /** @return the requests still waiting for their reply (List of Long) */
    List getPREQ();

    /** @return the requests whose reply is still to come (List of Long) */
    List getPREP();
}
