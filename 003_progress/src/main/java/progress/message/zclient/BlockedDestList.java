package progress.message.zclient;

public class BlockedDestList
{
    private boolean m_resuming;
    private String m_ctorArg0;

    public BlockedDestList(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void addUnsent(INackable arg0)
    {
    }

    public boolean isResuming()
    {
        return m_resuming;
    }

    public void addNacked(INackable arg0)
    {
    }

    public void setResuming(boolean arg0)
    {
        m_resuming = arg0;
    }

    public Object buildOrderedNackStack()
    {
        return null;
    }

    public Object buildOrderedUnsentStack()
    {
        return null;
    }

    public void emptyBlockedList()
    {
    }

    public Object buildOrderedStack()
    {
        return null;
    }
}
