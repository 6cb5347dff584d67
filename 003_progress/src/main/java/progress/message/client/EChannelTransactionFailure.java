package progress.message.client;

/**
 * A transaction failed on one channel of a connection; carries the time at
 * which the failure was seen.
 */
public class EChannelTransactionFailure extends ETransactionFailure
{
    /**
     * Stays 0 until setTime is called; the constructor never sets it.
     */
    private long m_time;

    public EChannelTransactionFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public long getTime()
    {
        return m_time;
    }

    public void setTime(long time)
    {
        m_time = time;
    }
}
