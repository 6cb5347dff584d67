package progress.message.zclient;

/**
 * The quality of protection set for a subject. Put into a subject space,
 * it makes searches for the subjects under it report its protection.
 */
public class QOP implements IQop, ISubjectMatchObject
{
    private final byte m_protection;

    public QOP(int protection)
    {
        // The value is cut to a byte, so values outside -128..127 wrap, e.g. 200 is stored as -56.
        m_protection = (byte) protection;
    }

    public byte getProtection()
    {
        return m_protection;
    }

    public void prefixMatch(ISubject subject, SearchResults results)
    {
        results.setQOP(subject, this);
    }

    public boolean localEffect()
    {
        return false;
    }

    public boolean isBatchable()
    {
        return true;
    }

    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
    {
        return true;
    }

    public boolean equals(Object o)
    {
        // QOPs are equal by protection alone, and hashCode matches this.
        return (o instanceof QOP) && ((QOP) o).m_protection == m_protection;
    }

    public int hashCode()
    {
        return m_protection;
    }

    public String toString()
    {
        return "QOP[" + m_protection + "]";
    }
}
