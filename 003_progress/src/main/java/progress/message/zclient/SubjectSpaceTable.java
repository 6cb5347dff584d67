package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The subjects of a subject space: lookup name to SubjectLevel.
 */
public class SubjectSpaceTable
{
    /** lookup name (String) -> SubjectLevel */
    public final Hashtable m_expressions = new Hashtable();

    /**
     * Lookup and creation happen under one lock, so two puts of the same subject share one level.
     */
    public synchronized SubjectLevel getLevel(ISubject subject, boolean create)
    {
        String key = subject.getLookupName();
        SubjectLevel level = (SubjectLevel) m_expressions.get(key);
        if (level == null && create)
        {
            level = new SubjectLevel(subject);
            m_expressions.put(key, level);
        }
        return level;
    }

    public synchronized void removeSubject(ISubject subject)
    {
        m_expressions.remove(subject.getLookupName());
    }

    /** @return the levels whose pattern matches the subject */
    public synchronized Vector getMatchingLevels(ISubject subject)
    {
        // This scans every subject, so its cost grows with the size of the table; SubjectSpace
        // caches the results of single subjects.
        Vector v = new Vector();
        Enumeration e = m_expressions.elements();
        while (e.hasMoreElements())
        {
            SubjectLevel level = (SubjectLevel) e.nextElement();
            if (level.matches(subject))
                v.addElement(level);
        }
        return v;
    }

    /**
     * @return the levels with global values whose pattern matches the subject or a prefix of it,
     *         the more general first
     */
    public synchronized Vector getPrefixMatchingLevels(ISubject subject)
    {
        Vector v = new Vector();
        Enumeration e = m_expressions.elements();
        while (e.hasMoreElements())
        {
            SubjectLevel level = (SubjectLevel) e.nextElement();
            // Once created, a global vector is kept even when emptied, so such a level still
            // passes here and adds nothing.
            if (level.getGlobalValues() != null && level.matchesPrefix(subject))
                v.addElement(level);
        }
        // The sort is ascending by named levels, so the more specific come last. The sort is
        // stable: levels with equal counts keep the Hashtable's enumeration order, which is not
        // fixed. The subtraction cannot overflow, since both counts are non-negative.
        v.sort((a, b) -> ((SubjectLevel) a).getNamedLevels() - ((SubjectLevel) b).getNamedLevels());
        return v;
    }

    /** @return every local object of every subject, each once */
    public synchronized Enumeration getLocalObjects()
    {
        Vector all = new Vector();
        Enumeration e = m_expressions.elements();
        while (e.hasMoreElements())
        {
            Vector local = ((SubjectLevel) e.nextElement()).getLocalValues();
            if (local == null)
                continue;
            for (int i = 0; i < local.size(); i++)
            {
                Object o = local.elementAt(i);
                // An object put under several subjects is returned once.
                if (!all.contains(o))
                    all.addElement(o);
            }
        }
        return all.elements();
    }

    public synchronized int size()
    {
        return m_expressions.size();
    }
}
