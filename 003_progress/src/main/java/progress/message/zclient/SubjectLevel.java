package progress.message.zclient;

import java.util.Vector;

/**
 * One subject (pattern) of a subject space with the objects put under it:
 * the local values (subscriptions and handlers, collected whole into the
 * search results) and the global values (objects whose prefixMatch adds
 * them to the results: QOPs, ACL entries, routing nodes).
 */
public class SubjectLevel
{
    private final ISubject m_subject;
    private final int[] m_matchVector;
    private Vector m_localValues;
    private Vector m_globalValues;

    public SubjectLevel(ISubject subject)
    {
        m_subject = subject;
        // The match vector is computed once here; matches, matchesPrefix and getNamedLevels all
        // reuse it on every search.
        m_matchVector = subject.getMatchVector();
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    /** @return true if every subject matched by s is matched by this level's pattern */
    public boolean matches(ISubject s)
    {
        return SubjectUtil.isSubset(s.getMatchVector(), m_matchVector);
    }

    /**
     * @return true if the pattern matches the subject or one of its prefixes: the reach of the
     *         global values, which hold for the subjects under their pattern too
     */
    public boolean matchesPrefix(ISubject s)
    {
        int[] mv = s.getMatchVector();
        // Tries the whole subject first, then ever shorter prefixes: for a.b.c it tests a.b.c,
        // then a.b, then a. A subject with no levels never matches.
        for (int k = mv.length; k > 0; k--)
            if (SubjectUtil.isSubset(java.util.Arrays.copyOf(mv, k), m_matchVector))
                return true;
        return false;
    }

    /** @return the number of levels the pattern names (not wildcards): the more, the more specific */
    int getNamedLevels()
    {
        int n = 0;
        for (int i = 0; i < m_matchVector.length; i++)
            if (m_matchVector[i] != SubjectUtil.SCODE_WILDCARD && m_matchVector[i] != SubjectUtil.SCODE_MULTI_WILDCARD)
                n++;
        return n;
    }

    /** @return the local values (null if none was ever added) */
    public Vector getLocalValues()
    {
        return m_localValues;
    }

    /** @return the global values (null if none was ever added) */
    public Vector getGlobalValues()
    {
        return m_globalValues;
    }

    void add(Object o)
    {
        // isGlobal puts each object in exactly one of the two lists, so remove can stop at the
        // first list that held it. Adding the same object twice keeps one copy.
        if (isGlobal(o))
        {
            if (m_globalValues == null)
                m_globalValues = new Vector(2);
            if (!m_globalValues.contains(o))
                m_globalValues.addElement(o);
        }
        else
        {
            if (m_localValues == null)
                m_localValues = new Vector(2);
            if (!m_localValues.contains(o))
                m_localValues.addElement(o);
        }
    }

    boolean remove(Object o)
    {
        boolean removed = false;
        if (m_localValues != null)
            removed = m_localValues.removeElement(o);
        if (!removed && m_globalValues != null)
            removed = m_globalValues.removeElement(o);
        return removed;
    }

    boolean isEmpty()
    {
        // A list emptied by remove stays non-null, so both the null case and the empty case count
        // as empty.
        return (m_localValues == null || m_localValues.isEmpty())
            && (m_globalValues == null || m_globalValues.isEmpty());
    }

    static boolean isGlobal(Object o)
    {
        // Match objects of local effect go with the local values and are never asked to
        // prefixMatch.
        return (o instanceof ISubjectMatchObject) && !((ISubjectMatchObject) o).localEffect();
    }

    public String toString()
    {
        return "SubjectLevel[" + m_subject + ", local=" + m_localValues + ", global=" + m_globalValues + "]";
    }
}
