package progress.message.dbq;

import progress.message.db.EDatabaseException;

/**
 * implementers of this interface need to
 * execute the expireMessagesBatchTx and cleanupMessagesBatchTx in 
 * DBLib as a single transaction and have all the side effects as well. Basically
 * these are the updates and deletes happen. The calling object does not
 * make any updates to the DB as a result of the return value except for
 * commiting the TX
 *
 */
public interface IDbBatchMessageCleaner
{
    /**
     * executes the expireMessagesBatchTx and cleanupMessagesBatchTx in 
     * DBLib as a single transaction and performs all the updates and deletes
     * @param minId min id for trim query
     * @param maxOffNotTrimmedOrInUse max id for trim query for offloaded messages
     * @param batchSize batch size for query
     * @param currTimeMillis current time in ms
     * @param undelCallback to be invoked for undeleverable message deleted
     * @param delMessageCallback to be invoked for body message deleted
     * @return number of messages trimmed in batchSize, number of update locks taken and number
     * of  offloaded messages trimmed in batchsize
     * @throws EDatabaseException
     */
    public long[] expireAndCleanMsgsBatchTx(long minId, long maxOffNotTrimmedOrInUse,
                                      int batchSize, long currTimeMillis, 
                                      IDbUndelMsgDeleteListener undelCallback,
                                      IDbMsgDeleteListener delMessageCallback
    ) throws EDatabaseException;

   
}
