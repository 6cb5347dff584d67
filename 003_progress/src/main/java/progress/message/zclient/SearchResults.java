package progress.message.zclient;

import java.util.Vector;

/**
 * The result of searching a subject space for a subject: the local objects
 * of every matching subject (subscriptions, handlers), the strongest QOP
 * found and the routing node found. Subclasses (the broker's) keep more.
 */
public class SearchResults
{
    private ISubject m_subject;
    /** Vectors of local objects, one per matching subject */
    private Vector m_localVectors;
    private QOP m_qopFound;
    private Object m_routingNodeFound;
    private SearchResults m_searchParent;
    /**
     * -1 lets the first traversalComplete run for any version from 0 up.
     */
    private long m_version = -1;
    /** the objects collected by traversalComplete, each once */
    private Vector m_objects;

    public SearchResults()
    {
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    /** @return an empty results object of the same kind */
    public SearchResults newResults()
    {
        // Only the subject is carried over. A subclass that keeps more must override this to
        // return its own kind.
        SearchResults r = new SearchResults();
        r.m_subject = m_subject;
        return r;
    }

    /**
     * Adds the local objects found under a matching subject.
     */
    public void addLocalObjects(ISubject s, Vector objects)
    {
        if (m_localVectors == null)
            m_localVectors = new Vector();
        // The caller's vector is kept, not copied. traversalComplete reads it later under that
        // vector's own lock.
        m_localVectors.addElement(objects);
    }

    /**
     * Copies the results into dest (a multi subject's results gather the
     * results of each of its subjects).
     */
    public void copyInto(ISubject subject, SearchResults dest, boolean fromCache)
    {
        // dest always ends up with a list, even when this results object has none.
        if (dest.m_localVectors == null)
            dest.m_localVectors = new Vector();
        if (m_localVectors != null)
            dest.m_localVectors.addAll(m_localVectors);
        if (m_objects != null)
        {
            if (dest.m_objects == null)
                dest.m_objects = new Vector();
            // Merged without duplicates. contains is a linear scan, so the cost grows with both
            // list sizes.
            for (int i = 0; i < m_objects.size(); i++)
                if (!dest.m_objects.contains(m_objects.elementAt(i)))
                    dest.m_objects.addElement(m_objects.elementAt(i));
        }
        if (m_qopFound != null)
            dest.setQOP(subject, m_qopFound);
        if (m_routingNodeFound != null)
            dest.m_routingNodeFound = m_routingNodeFound;
        // A multi subject's results gather several subjects, so one part's version must not stand
        // for the whole.
        if (!(dest.m_subject != null && dest.m_subject.isMultiSubject()))
            dest.m_version = m_version;
    }

    /** Keeps the strongest QOP (a temporary subject takes the one given). */
    public void setQOP(ISubject subject, QOP q)
    {
        // The strongest protection wins. Protection 1 then 2 keeps 2, and 2 then 1 also keeps 2. A
        // temporary subject takes q even when it is weaker.
        if (m_qopFound == null || m_qopFound.getProtection() < q.getProtection()
            || (subject != null && subject.hasTemporary()))
            m_qopFound = q;
    }

    public QOP getQOP()
    {
        return m_qopFound;
    }

    /**
     * Called when the subject space has been searched: gathers the local
     * objects into one list, each once.
     */
    public void traversalComplete(long version)
    {
        // Skips only when objects were already gathered at this version or a newer one. The first
        // call always runs.
        if (version <= m_version && m_objects != null)
            return;
        m_version = version;
        // Adds to the existing list, so objects from an earlier traversal stay in it.
        Vector all = (m_objects == null) ? new Vector() : m_objects;
        if (m_localVectors != null)
        {
            for (int i = 0; i < m_localVectors.size(); i++)
            {
                Vector v = (Vector) m_localVectors.elementAt(i);
                // The vectors are the live lists of their owners, so each is locked while it is
                // read.
                synchronized (v)
                {
                    for (int j = 0; j < v.size(); j++)
                    {
                        Object o = v.elementAt(j);
                        if (!all.contains(o))
                            all.addElement(o);
                    }
                }
            }
        }
        // The vectors are dropped once gathered. A later call with a newer version only adds
        // vectors added since.
        m_localVectors = null;
        m_objects = all;
    }

    /** @return the local objects found (after traversalComplete), never null */
    public Vector getObjects()
    {
        // Before traversalComplete a new empty Vector is returned each time, and changes to it are
        // lost.
        return (m_objects == null) ? new Vector() : m_objects;
    }

    public void setSearchParent(SearchResults sr)
    {
        m_searchParent = sr;
    }

    public SearchResults getSearchParent()
    {
        return m_searchParent;
    }

    public void addRoutingNode(Object rn)
    {
        m_routingNodeFound = rn;
    }

    public Object getRoutingNodeFound()
    {
        return m_routingNodeFound;
    }

    public String toString()
    {
        return "SearchResults[" + m_subject + ": " + getObjects() + "]";
    }
}
