package progress.message.msg;

/**
 * The fields of a window acknowledgment.
 */
public interface IWindowAckHandle
{
    short getErr();
    /**
     * Receipt and storage are tracked with separate numbers.
     */
    long getReceiptTrackingNumber();
    long getStorageTrackingNumber();
    int getTxnId();
    String windowAckSummaryString();
}
