/*
 * Keeps a running count and byte size of restorable messages for one client context, and
 * getMessageCountAndSize adds figures read from that context's out queue to them. The save,
 * proxy-save and delete hooks adjust the totals unless the tracking number falls in the window a
 * pending query will still report, or at or below the skip mark. updateQueryMsgs folds in query
 * results batch by batch, and setQueryPending opens and closes the window. After freeze, the hooks
 * and updateQueryMsgs throw ECounterFrozenException, while reset and recover still change the
 * totals.
 */
package progress.message.broker;

import progress.message.broker.durable.ECounterFrozenException;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class CCSizeTracker extends DebugObject implements ICCSizeTracker
{
    private IClientContext m_cc;
    private long m_messageRestorableCount;
    private long m_messageRestorableSize;
    private boolean m_queryPending;
    /**
     * Highest tracking number already folded in by updateQueryMsgs; while a query is pending,
     * numbers above it and up to m_maxMessageIdToQuery are ignored by the hooks so the query does
     * not count them twice.
     */
    private long m_maxQueriedMessageId = -1;
    private long m_maxMessageIdToQuery = -1;
    /**
     * Tracking numbers at or below this are never counted by the hooks; -1 means none are skipped
     * as long as tracking numbers are not negative.
     */
    private long m_maxMessageIdToSkip = -1;
    private boolean m_isRecovered = false;
    /**
     * Set once by freeze; nothing in this class clears it.
     */
    private boolean m_isFrozen = false;

    CCSizeTracker(IClientContext cc)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "CCSizeTracker " + cc : null);
        m_cc = cc;
        if (checkDebugFlags(64))
            debug("*****************Created");        
        
    }

    public IClientContext getCC()
    {
        return m_cc;
    }

    public void setCC(IClientContext cc)
    {
        m_cc = cc;
    }

    /**
     * These two hooks do nothing; in-memory messages are counted only when getMessageCountAndSize
     * reads the out queue.
     */
    public void messageAdded(int count, int size)
    {
    }

    public void messageRemoved(int count, int size)
    {
    }

    public synchronized void freeze()
    {
        m_isFrozen = true;
    }

    /**
     * Only newSize is added. Example: with a query pending, m_maxQueriedMessageId 100 and
     * m_maxMessageIdToQuery 250, tracking number 180 is ignored, while 90 and 300 are counted
     * unless they are at or below the skip mark.
     */
    public synchronized void messageSaved(int oldSize, int newSize, long trackingNumber) throws ECounterFrozenException
    {
        if (m_isFrozen)
        {
            throw new ECounterFrozenException();
        }        
        
        if (m_queryPending)
        {
            //query is in progress 
            if (trackingNumber > m_maxQueriedMessageId && trackingNumber <= m_maxMessageIdToQuery)
            {
                //the message has not been queried yet
                if (DEBUG)
                {
                    debug("Not accounting for TrkNum: " + trackingNumber + " with size: "+newSize);
                }
                return;
            }
        }
        
        if (trackingNumber <= m_maxMessageIdToSkip)
        {
            //skip this mgram, it persisted in the db, it was queried for during recovery.
            return;
        }

        m_messageRestorableCount++;
        m_messageRestorableSize += newSize;
        
        if (DEBUG)
        {
            debug("Message saved, DbCount:" + m_messageRestorableCount + ", DbSize:" + m_messageRestorableSize + ", TrkNum: " + trackingNumber);
        }
    }

    /**
     * Applies the same freeze, query-window and skip rules as messageSaved, without debug output.
     */
    public synchronized void messageProxySaved(int size, long trackingNumber) throws ECounterFrozenException
    {
        if (m_isFrozen)
        {
            throw new ECounterFrozenException();
        }
        if (m_queryPending)
        {
            //query is in progress
            if (trackingNumber > m_maxQueriedMessageId && trackingNumber <= m_maxMessageIdToQuery)
            {
                //the message has not been queried yet
                if (DEBUG)
                {
                    debug("Not accounting for TrkNum: " + trackingNumber + " with size: "+size);
                }
                return;
            }
        }

        if (trackingNumber <= m_maxMessageIdToSkip)
        {
            //skip this mgram, it persisted in the db, it was queried for during recovery.
            return;
        }

        m_messageRestorableCount++;
        m_messageRestorableSize += size;
    }

    /**
     * Reverses a save under the same rules; the count is not clamped at zero, and a negative value
     * is only logged when debug flag 64 is set.
     */
    public synchronized void messageDeleted(int size, long trackingNumber) throws ECounterFrozenException
    {
        if (m_isFrozen)
        {
            throw new ECounterFrozenException();
        }
        if (m_queryPending)
        {
            //query is in progress
            if (trackingNumber > m_maxQueriedMessageId && trackingNumber <= m_maxMessageIdToQuery)
            {
                //the message has not been queried yet
                if (DEBUG)
                {
                    debug("Not accounting for TrkNum: " + trackingNumber + " with size: "+size);
                }
                return;
            }
        }

        if (trackingNumber <= m_maxMessageIdToSkip)
        {
            //skip this mgram, it persisted in the db, it was queried for during recovery.
            return;
        }

        m_messageRestorableCount--;
        m_messageRestorableSize -= size;
        
        if (DEBUG)
        {
            debug("MessageDeleted, DbCount:" + m_messageRestorableCount + ", DbSize:" + m_messageRestorableSize + ", TrkNum: " + trackingNumber);
        }

        if (checkDebugFlags(64))
        {
        	if (m_messageRestorableCount < 0)
        	{
        	    debug("messageDeleted: *****Negative dbcount count "
        	    		+ " dbCount= "+ m_messageRestorableCount
        	    		+ " dbSize= "+ m_messageRestorableSize);

        	}
        }
    }
    
    public synchronized long getRestorableMessageCount()
    {
        return m_messageRestorableCount;
    }

    public synchronized long getRestorableMessageSize()
    {
        return m_messageRestorableSize;
    }
 	
    /**
     * Must be called between setQueryPending(true, ...) and setQueryPending(false, ...), otherwise
     * EAssertFailure is thrown; each batch adds its totals and raises the high-water mark, which
     * shrinks the ignored window.
     */
    public synchronized void updateQueryMsgs(long size, long count, long maxQueriedMessageId) throws ECounterFrozenException
    {
        if (m_isFrozen)
        {
            throw new ECounterFrozenException();
        }
        if (!m_queryPending)
        {
            throw new EAssertFailure("Attempt to update query count/size while not in query state!");
        }

        m_messageRestorableCount += count;
        m_messageRestorableSize += size;
        m_maxQueriedMessageId = maxQueriedMessageId;
        
        if (DEBUG)
        {
            debug("Message query update, Count:" + m_messageRestorableCount +
                ", Size:" + m_messageRestorableSize +
                ", Max queried message id: " + m_maxQueriedMessageId +
                ", Max message id: " + m_maxMessageIdToQuery);
        }

    }

    /**
     * m_maxQueriedMessageId is not changed here, so the window starts from whatever mark the last
     * query left.
     */
    public synchronized void setQueryPending(boolean value, long maxMessageId)
    {
        m_queryPending = value;
        m_maxMessageIdToQuery = maxMessageId;
    }

    public synchronized boolean isQueryPending()
    {
       return m_queryPending;
    }
    
    /**
     * Each of these two getters runs a full computation; use getMessageCountAndSize when both
     * values must come from the same snapshot.
     */
    public long getMessageCount()
    {
        long result[] = getMessageCountAndSize();
        return result[0];
    }

    public long getMessageSize()
    {
        long result[] = getMessageCountAndSize();
        return result[1];
    }

    public long[] getMessageCountAndSize()
    {
        /*
         * result[0] = count, result[1] = size
         */

        long ct = 0;
        long size = 0;
        long result[] = new long[2];
        
        synchronized (this)
        {
            // While a query is pending the totals are incomplete, so -1 is returned for both count
            // and size.
            if (m_queryPending)
            {
                result[0] = -1L;
                result[1] = -1L;
                
                return result;
            }
        }

        // Lock order is the context's sync object first and this tracker second; code that takes
        // both must follow the same order.
        synchronized (m_cc.getSyncObj())
        {
		    ClientContextMgramQueue ccmq = m_cc.getOutQueue();
            long dat1[] = ccmq.getCountSizePendingQMsgs();
		    long dat2[] = ccmq.getCountSizePendingGuars(m_cc.hasMsgsInDb(), true);
	        long dat3[] = ccmq.getCountSizeOutgoingMsgs(true, true);
            long dat4[] = ccmq.getCountSizePendingReconnectGuars(m_cc.hasMsgsInDb(), true);
            
            ct = dat1[0] + dat2[0] + dat3[0] + dat4[0];
	        size = dat1[1] + dat2[1] + dat3[1] + dat4[1];
	     
	        synchronized (this)
	        {
	            result[0] = m_messageRestorableCount + ct;
	            result[1] = m_messageRestorableSize + size;
			 }	
        }

        if (checkDebugFlags(64))
            debug("getMessageCountAndSize: totCt = " + result[0] + " totSize= " + result[1] + " ccCount= " + ct + " ccSize= " + size + " dbCount= " + m_messageRestorableCount + " dbSize= " + m_messageRestorableSize);
        
        return result;
    }

    /**
     * Clears the totals and the skip mark but keeps the query state, frozen flag and recovered
     * flag.
     */
    public synchronized void reset()
    {
        if (checkDebugFlags(64))
            debug("**reset: oldValues are: "
                + " dbCount= " + m_messageRestorableCount 
                + " dbSize= " + m_messageRestorableSize);

        m_messageRestorableCount = 0;
        m_messageRestorableSize = 0;
        m_maxMessageIdToSkip = -1;
    }

    /**
     * Example: reset(500) makes the hooks ignore tracking numbers up to 500 from then on.
     */
    public synchronized void reset(long maxIdToSkip)
    {
        if (checkDebugFlags(64))
            debug("**reset w. id: oldValues are: "
                + " dbCount= " + m_messageRestorableCount 
                + " dbSize= " + m_messageRestorableSize);

        m_messageRestorableCount = 0;
        m_messageRestorableSize = 0;
        m_maxMessageIdToSkip = maxIdToSkip;
    }

    /**
     * Adds to the totals without checking the frozen flag or query state, and marks the tracker as
     * recovered.
     */
    public synchronized void recover(long count, long size)
    {
        m_messageRestorableCount += count;
        m_messageRestorableSize += size;
        m_isRecovered = true;
    }

    public synchronized boolean isRecovered()
    {
        return m_isRecovered;
    }
}
