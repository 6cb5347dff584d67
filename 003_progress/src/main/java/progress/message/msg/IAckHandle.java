package progress.message.msg;

/**
 * The fields of an acknowledgment (or negative acknowledgment) mgram.
 */
public interface IAckHandle
{
    /**
     * The client id and tracking number are longs; the error and subject tracking are shorts. Each
     * has a matching setter below.
     */
    long getClientID();
    short getErr();
    short getSubjectTracking();
    long getTrackingNumber();
    boolean isSubjectAck();
    void setClientID(long clientID);
    void setErr(short err);
    void setSubjectTracking(short subjectTracking);
    void setTrackingNumber(long trackingNumber);
}
