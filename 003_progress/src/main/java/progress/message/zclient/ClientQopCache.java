package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import progress.message.msg.IMgram;
import progress.message.util.WrappedDataInputStream;

/**
 * The client's cache of the QOP of subjects, filled from the broker's QOP
 * updates (operation mgram 26: a short count, then for each subject its
 * QOP byte and the serialized subject). The least recently used subjects
 * leave first when the cache is full.
 */
public class ClientQopCache
{
    private final int m_maxSize;
    private final LinkedHashMap m_table;

    /** the size of a cache made without one (a connection's default) */
    private static final int DEFAULT_SIZE = 128;

    public ClientQopCache()
    {
        this(DEFAULT_SIZE);
    }

    public ClientQopCache(int maxSize)
    {
        m_maxSize = maxSize;
        // Access order: every get in find counts as a use, so recently looked-up subjects are
        // kept. After a put grows the map beyond m_maxSize, the least recently used entry goes. A
        // maxSize of 0 or less keeps the cache empty.
        m_table = new LinkedHashMap(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > m_maxSize;
            }
        };
    }

    /**
     * @return the QOP of the subject (the strongest of its subjects for a
     *         multi subject); null if the QOP of a subject is not known
     */
    public synchronized IQop find(ISubject subject)
    {
        if (!subject.isMultiSubject())
            return (IQop) m_table.get(subject.getLookupName());
        // One unknown part makes the whole multi subject unknown. An empty multi subject also
        // gives null.
        IQop strongest = null;
        Iterator i = subject.getMultiSubjects();
        while (i.hasNext())
        {
            IQop q = (IQop) m_table.get(((ISubject) i.next()).getLookupName());
            if (q == null)
                return null;
            if (strongest == null || q.getProtection() > strongest.getProtection())
                strongest = q;
        }
        return strongest;
    }

    public synchronized void put(ISubject subject, IQop qop)
    {
        m_table.put(subject.getLookupName(), qop);
    }

    /** Takes a QOP update from the broker. */
    public void handleUpdate(IMgram m)
    {
        try
        {
            ObjectInput in = m.getPayloadInputStreamHandle();
            WrappedDataInputStream is = new WrappedDataInputStream(in);
            // A signed short: a negative count reads nothing.
            int count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                byte protection = in.readByte();
                Subject s = Subject.createFromStream(is);
                // Each put locks on its own, so a find during an update can see part of it. On a
                // read error, the entries read so far stay and the error is only logged.
                put(s, new QOP(protection));
            }
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    public synchronized int size()
    {
        return m_table.size();
    }
}
