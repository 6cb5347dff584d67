package progress.message.zclient;

public class QueueLimiter
{
    private int m_ctorArg0;

    public int m_size;

    public QueueLimiter(int arg0)
    {
        m_ctorArg0 = arg0;
    }

    public boolean hasRoom(int arg0)
    {
        return false;
    }

    public void add(int arg0)
    {
    }

    public void reset()
    {
    }
}
