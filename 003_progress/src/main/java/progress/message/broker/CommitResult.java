/*
 * Carries the outcome of a channel commit: a status that is meant to be one of the three
 * constants, and a timestamp read alongside the active status; both default to zero, which equals
 * TXN_SUCCESS.
 */
package progress.message.broker;

public final class CommitResult {
    public static final int TXN_SUCCESS   = 0;
	public static final int TXN_ACTIVE    = 13;
	public static final int TXN_COMPLETE  = 14;

	private int m_status 	= 0;
	private long m_timeStamp = 0;

    public CommitResult() 
    {
    }

    public int getResult()
    {
        return m_status;
    }

    public void setResult(int result)
    {
    	m_status = result;
    }
    
    public void setTimeStamp(long timestamp)
    {
    	m_timeStamp = timestamp;
    }

    public long getTimeStamp()
    {
    	return m_timeStamp;
    }
}
