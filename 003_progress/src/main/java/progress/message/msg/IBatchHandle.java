package progress.message.msg;

import java.util.Iterator;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;

/**
 * A batch mgram (type 27): the mgrams it carries, whether they are delivered all together
 * (atomic), and the transaction they were published in.
 */
public interface IBatchHandle
{
    /** the mgrams of the batch (IMgram), in order */
    Iterator getBatchIterator();

    /** the number of mgrams in the batch */
    int getBatchSize();

    /** the bytes the batch takes when a durable subscriber's copy is saved */
    int getDurableBatchSerializedLength();

    boolean isAtomic();

    /**
     * Atomic means the mgrams of the batch are delivered all together.
     */
    void setAtomic(boolean atomic);

    /** true if any mgram of the batch has a time-to-expire */
    boolean hasAnyTTE();

    /** true if the batch was published in a transaction */
    boolean hasTid();

    /**
     * Check hasTid first; a batch not published in a transaction has no transaction to give the
     * tid of.
     */
    int getTid();

    /** writes the batch's mgrams into its payload */
    void syncBatch();

    /** gives the batch's mgrams the batch's security attribute */
    void syncBatchSecurity();

    /** encrypts the mgrams of the batch that ask for per-message encryption */
    void syncPerMsgEnc(ClientSecurityContext csc, IMessageProtection mp);

    /** protects the headers of the batch's mgrams */
    void secureHeader(IMessageProtection mp) throws ESecurityGeneralException;
}
