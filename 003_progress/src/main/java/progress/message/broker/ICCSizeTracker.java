package progress.message.broker;

import progress.message.broker.durable.ECounterFrozenException;

/** 
 * Interface to size and remaining saved message count information for a
 * client context, along with information about the context stored in 
 * the registrar's hashtable of tracked queries for this 
 * <code>IClientContext</code>.
 */
public interface ICCSizeTracker
{
    public IClientContext getCC();
    /**
     * messageAdded and messageRemoved change the running count and size by the given deltas. Their
     * totals are read back through getMessageCount and getMessageSize.
     */
    public void messageAdded(int count, int size);
    public void messageRemoved(int count, int size);
    /**
     * The message size is passed as two int halves, so a size wider than 32 bits can be reported.
     */
    public void messageSaved(
        int msgSizeHighBytes, 
        int msgSizeLowBytes, 
        long msgId) throws ECounterFrozenException;
    public void messageProxySaved(int msgCountDelta, long msgId)
        throws ECounterFrozenException;
    public void messageDeleted(int msgSize, long msgId)
        throws ECounterFrozenException;
    public long getMessageCount();
    public long getMessageSize();
    /**
     * Returns count and size together in one call, as a two-element array.
     */
    public long[] getMessageCountAndSize();
    public long getRestorableMessageCount();
    public long getRestorableMessageSize();
    public void setQueryPending(boolean pending, long msgId);
    public void updateQueryMsgs(
        long remRestCount, 
        long remRestSize,
        long msgId) throws ECounterFrozenException;
    public void reset();
    public void reset(long msgId);
    public void recover(long msgCount, long msgSize);
    public boolean isRecovered();
}
