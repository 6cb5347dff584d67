package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import progress.message.util.StreamUtil;

/**
 * Records, for each durable subscriber, the count and total size of its messages that can be
 * restored from the store, so that after a restart these figures need not be counted again.
 */
public class DurableStatsEvent extends LogEvent
{
    /** The statistics of one durable subscriber. */
    public static class DurableStat
    {
        public final long m_clientId;
        public final long m_count;
        public final long m_size;

        DurableStat(long clientId, long count, long size)
        {
            m_clientId = clientId;
            m_count = count;
            m_size = size;
        }
    }

    private final ArrayList m_stats = new ArrayList();

    public DurableStatsEvent()
    {
    }

    /**
     * clientId is unboxed here, so a null Long throws NullPointerException before anything is
     * added.
     */
    public void addStat(Long clientId, long count, long size)
    {
        m_stats.add(new DurableStat(clientId.longValue(), count, size));
    }

    public ArrayList getStats()
    {
        // Returns the live list, not a copy, so changes made through it are what writeBody later
        // logs.
        return m_stats;
    }

    public short type()
    {
        return DURABLE_STATS_TYPE;
    }

    protected int memSizeBody()
    {
        // 4 bytes for the entry count plus 24 per entry (three longs). For example, 10 entries
        // take 4 + 240 = 244 bytes. This must match what writeBody writes.
        return 4 + m_stats.size() * 24;
    }

    protected int serializedSizeBody()
    {
        return memSizeBody();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The whole body must fit in the room left. Otherwise the caller gets ELogEventTooLong and
        // nothing is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody(os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        // Layout is an int count, then clientId, count and size as longs for each entry.
        // readBodyFromStream reads them in the same order.
        StreamUtil.writeInt(m_stats.size(), os);
        for (int i = 0; i < m_stats.size(); i++)
        {
            DurableStat s = (DurableStat)m_stats.get(i);
            StreamUtil.writeLong(s.m_clientId, os);
            StreamUtil.writeLong(s.m_count, os);
            StreamUtil.writeLong(s.m_size, os);
        }
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // Cleared first, so reading into a reused event does not keep earlier entries.
        m_stats.clear();
        int n = StreamUtil.readInt(in);
        for (int i = 0; i < n; i++)
        {
            long cid = StreamUtil.readLong(in);
            long count = StreamUtil.readLong(in);
            long size = StreamUtil.readLong(in);
            m_stats.add(new DurableStat(cid, count, size));
        }
    }

    public void redo(RecoveryMgr rm)
    {
        rm.getEventProcessor().redoDurableStats(m_stats);
    }

    public String toString()
    {
        return super.toString() + " stats: " + m_stats.size();
    }
}
