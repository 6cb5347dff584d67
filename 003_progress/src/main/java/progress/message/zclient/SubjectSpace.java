package progress.message.zclient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * A space of subjects (patterns that may hold the wildcards '*' and '#')
 * with the objects put under them. A search for a subject finds every
 * pattern that matches it: the local objects of those patterns are added to
 * the results whole, the global ones (ISubjectMatchObject that are not of
 * local effect) add themselves through prefixMatch, for the subjects under
 * their pattern as well, the more specific last. Results of single
 * subjects are cached (least recently used first out) until the space
 * changes.
 */
public class SubjectSpace extends DebugObject
{
    protected final SubjectSpaceTable m_subjectTable = new SubjectSpaceTable();

    private final int m_maxCache;
    private final LinkedHashMap m_cache;
    private long m_cacheVersion = 0;

    /**
     * @param initialCache  initial size of the result cache
     * @param maxCache      most results kept in the cache (0 keeps none)
     */
    public SubjectSpace(int initialCache, int maxCache)
    {
        m_maxCache = maxCache;
        // Access order (true) makes this map least recently used first out. Each get moves its
        // entry to the end, and removeEldestEntry drops the head once size passes m_maxCache. With
        // 0, every entry is dropped as soon as it is put.
        m_cache = new LinkedHashMap(Math.max(16, initialCache), 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > m_maxCache;
            }
        };
    }

    /** Drops every cached result. */
    public synchronized void resetCache()
    {
        m_cache.clear();
        // The version is bumped as well, so a search that started before the clear cannot cache
        // its result afterwards.
        m_cacheVersion++;
    }

    /** Makes every cached result stale. */
    public synchronized void incrementCacheVersion()
    {
        // Old entries stay in the map but are no longer served, since searchSingle compares each
        // entry's version with the current one.
        m_cacheVersion++;
    }

    public synchronized long getCacheVersion()
    {
        return m_cacheVersion;
    }

    /** Called when the objects of the space change; subclasses may keep batch flags. */
    public void batchFlagsDirty()
    {
    }

    /** Called when an object is put under a multi subject. */
    protected void onAddMultiSubjectObject(ISubjectMatchObject o)
    {
    }

    /** Called when an object is removed from under a multi subject. */
    protected void onRemoveMultiSubjectObject(ISubjectMatchObject o)
    {
    }

    /**
     * Puts an object under a subject (under each of its subjects for a
     * multi subject).
     */
    public synchronized void put(ISubject subject, Object o) throws EInvalidSubjectSyntax
    {
        if (subject.isMultiSubject())
        {
            Iterator i = subject.getMultiSubjects();
            while (i.hasNext())
                put((ISubject) i.next(), o);
            // The hook runs once per multi subject, after every single subject holds the object.
            if (o instanceof ISubjectMatchObject)
                onAddMultiSubjectObject((ISubjectMatchObject) o);
            return;
        }
        try
        {
            // This call only checks the syntax; the vector itself is discarded. Any runtime
            // failure of the parse, such as '#' in a middle level, is reported as
            // EInvalidSubjectSyntax.
            SubjectUtil.computeMatchVector(subject.getSubjectString(), true);
        }
        catch (RuntimeException e)
        {
            throw new EInvalidSubjectSyntax(subject.getSubjectString());
        }
        m_subjectTable.getLevel(subject, true).add(o);
        // Every change bumps the version, so no result cached before the change is served again.
        incrementCacheVersion();
        batchFlagsDirty();
        if (DEBUG)
            debug("put " + o + " under " + subject);
    }

    /** Puts an object under the subject named by the string. */
    public void put(String subject, Object o) throws EInvalidSubjectSyntax
    {
        put(new Subject(subject), o);
    }

    /**
     * Removes an object from under the subject named by the string.
     *
     * @return true if it was there
     */
    public boolean removeSubjectObject(String subject, Object o)
    {
        return removeSubjectObject(new Subject(subject), o);
    }

    /**
     * Removes an object from under a subject.
     *
     * @return true if it was there
     */
    public synchronized boolean removeSubjectObject(ISubject subject, Object o)
    {
        if (subject.isMultiSubject())
        {
            boolean removed = false;
            Iterator i = subject.getMultiSubjects();
            while (i.hasNext())
                removed |= removeSubjectObject((ISubject) i.next(), o);
            if (o instanceof ISubjectMatchObject)
                onRemoveMultiSubjectObject((ISubjectMatchObject) o);
            return removed;
        }
        SubjectLevel level = m_subjectTable.getLevel(subject, false);
        if (level == null)
            return false;
        boolean removed = level.remove(o);
        // An emptied level is dropped from the table, so searches no longer scan it.
        if (level.isEmpty())
            m_subjectTable.removeSubject(subject);
        incrementCacheVersion();
        batchFlagsDirty();
        return removed;
    }

    /**
     * Searches the space for a subject and puts what matches into results.
     */
    public void get(ISubject subject, SearchResults results)
    {
        long version;
        synchronized (this)
        {
            // The version is read before the search. Results are tagged with it, and it decides
            // below whether a fresh result may enter the cache.
            version = m_cacheVersion;
        }
        if (subject.isMultiSubject())
        {
            // For a multi subject, each single subject is searched, and cached, on its own, then
            // merged into the caller's results.
            results.setSubject(subject);
            Iterator i = subject.getMultiSubjects();
            while (i.hasNext())
            {
                ISubject s = (ISubject) i.next();
                SearchResults r = results.newResults();
                r.setSubject(s);
                searchSingle(s, r, version);
                r.copyInto(s, results, false);
            }
        }
        else
        {
            results.setSubject(subject);
            searchSingle(subject, results, version);
        }
        results.traversalComplete(version);
    }

    private void searchSingle(ISubject subject, SearchResults results, long version)
    {
        String key = subject.getLookupName();
        SearchResults cached = null;
        synchronized (this)
        {
            CacheEntry e = (CacheEntry) m_cache.get(key);
            // An entry written under an older version is ignored and rebuilt.
            if (e != null && e.m_version == m_cacheVersion)
                cached = e.m_results;
        }
        if (cached != null)
        {
            cached.copyInto(subject, results, true);
            return;
        }

        // The result is built into separate results, so the object put in the cache is never the
        // caller's own.
        SearchResults fresh = results.newResults();
        fresh.setSubject(subject);
        Vector levels = m_subjectTable.getMatchingLevels(subject);
        for (int i = 0; i < levels.size(); i++)
        {
            SubjectLevel level = (SubjectLevel) levels.elementAt(i);
            Vector local = level.getLocalValues();
            if (local != null && !local.isEmpty())
                fresh.addLocalObjects(level.getSubject(), local);
        }
        // the global values hold for the subjects under their pattern too; the more specific
        // come later, so that theirs is the last word
        levels = m_subjectTable.getPrefixMatchingLevels(subject);
        for (int i = 0; i < levels.size(); i++)
        {
            SubjectLevel level = (SubjectLevel) levels.elementAt(i);
            Vector global = level.getGlobalValues();
            if (global != null)
            {
                Object[] g;
                // The snapshot is taken under the vector's own lock, so prefixMatch runs without
                // holding it, and a concurrent add or remove does not disturb the loop.
                synchronized (global)
                {
                    g = global.toArray();
                }
                for (int j = 0; j < g.length; j++)
                    ((ISubjectMatchObject) g[j]).prefixMatch(subject, fresh);
            }
        }
        fresh.traversalComplete(version);
        synchronized (this)
        {
            // A result is cached only if the space did not change during the search; otherwise it
            // could lack objects put meanwhile or hold removed ones.
            if (m_maxCache > 0 && version == m_cacheVersion)
                m_cache.put(key, new CacheEntry(fresh, version));
        }
        fresh.copyInto(subject, results, false);
    }

    private static final class CacheEntry
    {
        final SearchResults m_results;
        final long m_version;

        CacheEntry(SearchResults r, long version)
        {
            m_results = r;
            m_version = version;
        }
    }
}
