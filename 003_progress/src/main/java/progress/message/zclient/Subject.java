package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A subject. A single subject is known by its string, by the writeUTF form
 * of its string, or only by its match vector (as read from an AF_VAR
 * address); each form is computed from the string when it is needed. A
 * multi subject holds single subjects, each with its own tracking number;
 * its string is the strings of its subjects joined by ','. A subject may
 * carry the name of its subscription group.
 * <p>
 * Serialized form (writeToStream): a flags byte (1 multi, 2 tracking,
 * 4 group), the group name (writeUTF) if any, then for a multi subject a
 * short count and each subject string (writeUTF) with its short tracking
 * number, else the subject string (writeUTF) and its int tracking number.
 */
public class Subject implements ISubject, Cloneable
{
    /** separator of the subjects in the string of a multi subject */
    static final char MULTI_SEPARATOR = ',';

    private static final String QUEUE_PREFIX = "$Q.";
    /** names of temporary destinations start with this (after the queue prefix) */
    private static final String TEMPORARY_PREFIX = "$TMP$";
    /** prefix of the broker's own destinations */
    private static final String BROKER_DEST_PREFIX = "SonicMQ.";

    private static final int FLAG_MULTI = 1;
    private static final int FLAG_TRACKING = 2;
    private static final int FLAG_GROUP = 4;

    private String m_subject;
    private byte[] m_utf;
    private int[] m_matchVector;

    private boolean m_hasTracking;
    private int m_tracking;

    private String m_group;

    /** the single subjects of a multi subject; null for a single subject */
    private List<Subject> m_subjects;

    /** An empty subject; it becomes a multi subject when subjects are added to it. */
    public Subject()
    {
    }

    public Subject(String subject)
    {
        m_subject = subject;
    }

    /**
     * @param subject     the subject string
     * @param parseMulti  if true the string may name a group ("[[group]]...")
     *                    and several subjects separated by ','
     */
    public Subject(String subject, boolean parseMulti)
    {
        if (!parseMulti)
        {
            m_subject = subject;
            return;
        }
        m_group = SubjectUtil.getSubjectGroup(subject);
        String rest = SubjectUtil.stripSubjectGroup(subject);
        // Without a ',' the result is a single subject, even when parsing multi subjects.
        if (rest.indexOf(MULTI_SEPARATOR) < 0)
        {
            m_subject = rest;
            return;
        }
        m_subjects = new ArrayList<Subject>();
        int start = 0;
        // The <= also visits the piece after a trailing ','; empty pieces are skipped, so "a, ,b,"
        // gives a and b.
        while (start <= rest.length())
        {
            int end = rest.indexOf(MULTI_SEPARATOR, start);
            if (end < 0)
                end = rest.length();
            String s = rest.substring(start, end).trim();
            if (s.length() > 0)
                m_subjects.add(new Subject(s));
            start = end + 1;
        }
    }

    /** A multi subject made of the single subjects of the given subjects. */
    public Subject(ISubject[] subjects)
    {
        for (int i = 0; i < subjects.length; i++)
            addSubject(subjects[i]);
    }

    //------------------------------------------------------------------
    // initialisation from the wire

    public void initSubjectUTF(byte[] utf)
    {
        m_utf = utf;
        // The string and match vector are cleared so both are computed again from the new bytes.
        m_subject = null;
        m_matchVector = null;
    }

    public void initMatchVector(int[] matchVector)
    {
        m_matchVector = matchVector;
    }

    public void initSubjectTracking(int tracking)
    {
        m_tracking = tracking;
        m_hasTracking = true;
    }

    /** Adds the single subjects of s to this multi subject. */
    public void addSubject(ISubject s)
    {
        if (m_subjects == null)
        {
            m_subjects = new ArrayList<Subject>();
            // A single subject turning into a multi one moves its string, bytes, match vector and
            // tracking into a first element and clears them here, so the list is the only content.
            if (m_subject != null || m_utf != null || m_matchVector != null)
            {
                Subject first = new Subject();
                first.m_subject = m_subject;
                first.m_utf = m_utf;
                first.m_matchVector = m_matchVector;
                first.m_hasTracking = m_hasTracking;
                first.m_tracking = m_tracking;
                m_subjects.add(first);
                m_subject = null;
                m_utf = null;
                m_matchVector = null;
                m_hasTracking = false;
            }
        }
        if (m_group == null && s.hasGroup())
            m_group = s.getGroupName();
        for (Iterator it = s.getSingleSubjects(); it.hasNext(); )
        {
            Subject single = toSubject((ISubject) it.next());
            // Duplicates are dropped by equals, which compares string and group but not tracking.
            if (!m_subjects.contains(single))
                m_subjects.add(single);
        }
    }

    private static Subject toSubject(ISubject s)
    {
        // Another ISubject is rebuilt from its string and tracking only; its group and match
        // vector are not carried over.
        if (s instanceof Subject)
            return (Subject) ((Subject) s).protectedClone();
        Subject copy = new Subject(s.getSubjectString());
        if (s.hasSubjectTracking())
            copy.initSubjectTracking(s.getSubjectTracking());
        return copy;
    }

    /** @return the single subject of a multi subject of one, else this */
    ISubject simplify()
    {
        // A subject with a group is kept as it is, since its single subject would lose the group.
        if (m_subjects != null && m_subjects.size() == 1 && m_group == null)
            return m_subjects.get(0);
        return this;
    }

    /** Reads a subject written by writeToStream. */
    public static Subject createFromStream(InputStream is) throws IOException
    {
        Subject s = new Subject();
        s.initFromStream(is);
        return s;
    }

    /**
     * Reads this subject as writeToStream wrote it.
     *
     * @return the number of bytes read
     */
    public int initFromStream(InputStream is) throws IOException
    {
        DataInputStream in = (is instanceof DataInputStream) ? (DataInputStream) is : new DataInputStream(is);
        int flags = in.readUnsignedByte();
        // Fields are reset so a reused subject keeps nothing from its previous content; m_tracking
        // is overwritten only when the tracking flag is set.
        m_group = null;
        m_subjects = null;
        m_utf = null;
        m_matchVector = null;
        m_hasTracking = false;
        if ((flags & FLAG_GROUP) != 0)
            m_group = in.readUTF();
        if ((flags & FLAG_MULTI) != 0)
        {
            int n = in.readShort();
            m_subjects = new ArrayList<Subject>(n);
            for (int i = 0; i < n; i++)
            {
                Subject single = new Subject(in.readUTF());
                if ((flags & FLAG_TRACKING) != 0)
                    single.initSubjectTracking(in.readShort());
                m_subjects.add(single);
            }
            m_subject = null;
        }
        else
        {
            m_subject = in.readUTF();
            if ((flags & FLAG_TRACKING) != 0)
                initSubjectTracking(in.readInt());
        }
        // The count is found by serializing again, not by counting the bytes read.
        return getSerializedLength();
    }

    //------------------------------------------------------------------
    // strings

    public String getSubjectString()
    {
        if (m_subjects != null)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m_subjects.size(); i++)
            {
                if (i > 0)
                    sb.append(MULTI_SEPARATOR);
                sb.append(m_subjects.get(i).getSubjectString());
            }
            return sb.toString();
        }
        if (m_subject == null && m_utf != null)
            m_subject = SubjectUtil.utfToString(m_utf, 2, m_utf.length - 2);
        return m_subject;
    }

    public String getJMSName()
    {
        if (m_subjects != null)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m_subjects.size(); i++)
            {
                if (i > 0)
                    sb.append(MULTI_SEPARATOR);
                sb.append(m_subjects.get(i).getJMSName());
            }
            return sb.toString();
        }
        String s = getSubjectString();
        // The JMS name drops the queue prefix "$Q.".
        if (s != null && s.startsWith(QUEUE_PREFIX))
            return s.substring(QUEUE_PREFIX.length());
        return s;
    }

    public String getLookupName()
    {
        String s = getSubjectString();
        return (m_group == null) ? s : SubjectUtil.wrapSubjectGroupPrefix(m_group) + s;
    }

    public String extractSubjectLevel(int level)
    {
        String s = getSubjectString();
        int start = 0;
        for (int i = 0; i < level; i++)
        {
            // indexOf gives -1 when no separator is left, so start becomes 0 and the level does
            // not exist. Level 0 is the text before the first separator.
            start = s.indexOf(SubjectUtil.SEPARATOR, start) + 1;
            if (start == 0)
                return null;
        }
        int end = s.indexOf(SubjectUtil.SEPARATOR, start);
        return s.substring(start, (end < 0) ? s.length() : end);
    }

    public boolean isSubjectSet()
    {
        // A match vector alone does not count as set, nor does a multi subject with no subjects.
        return m_subject != null || m_utf != null || (m_subjects != null && !m_subjects.isEmpty());
    }

    public byte[] getSubjectUTF()
    {
        if (m_utf == null)
        {
            // an unset subject is written as the empty string
            String s = isSubjectSet() ? getSubjectString() : "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length() + 2);
            try
            {
                new DataOutputStream(bos).writeUTF(s);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException(e.toString());
            }
            // A multi subject's bytes are not kept, because its string changes as subjects are
            // added. Setting m_utf would also make it look like a single subject to addSubject.
            if (m_subjects != null)
                return bos.toByteArray();
            m_utf = bos.toByteArray();
        }
        return m_utf;
    }

    public int getSubjectUTFLength()
    {
        return getSubjectUTF().length;
    }

    public int[] getMatchVector()
    {
        // A multi subject matches by its first subject's vector; an empty one gives an empty
        // array.
        if (m_subjects != null)
            return m_subjects.isEmpty() ? new int[0] : m_subjects.get(0).getMatchVector();
        // Computed only from a set subject; one known only by its match vector returns what
        // initMatchVector gave.
        if (m_matchVector == null && isSubjectSet())
            m_matchVector = SubjectUtil.computeMatchVector(getSubjectString());
        return m_matchVector;
    }

    //------------------------------------------------------------------
    // multi subjects

    public boolean isMultiSubject()
    {
        return m_subjects != null;
    }

    public int getMultiSubjectCount()
    {
        return (m_subjects == null) ? 1 : m_subjects.size();
    }

    public Iterator getMultiSubjects()
    {
        // The iterator runs over a copy of the list, so later additions do not affect it.
        return (m_subjects == null) ? Collections.emptyIterator() : new ArrayList<ISubject>(m_subjects).iterator();
    }

    public Iterator getSingleSubjects()
    {
        if (m_subjects != null)
            return new ArrayList<ISubject>(m_subjects).iterator();
        return Collections.singletonList((ISubject) this).iterator();
    }

    //------------------------------------------------------------------
    // kinds

    public boolean isQueue()
    {
        String s = getSubjectString();
        return s != null && s.startsWith(QUEUE_PREFIX);
    }

    public boolean isTemporary()
    {
        if (m_subjects != null)
            return false;
        // Tested on the JMS name, so a temporary queue ("$Q.$TMP$...") counts too. A multi subject
        // is never temporary; hasTemporary checks its parts.
        String name = getJMSName();
        return name != null && name.startsWith(TEMPORARY_PREFIX);
    }

    public boolean hasTemporary()
    {
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
            if (((ISubject) it.next()).isTemporary())
                return true;
        return false;
    }

    public boolean isSystem()
    {
        String s = getSubjectString();
        return s != null && s.startsWith("$SYS");
    }

    /**
     * @return true for any subject of the system: broker administration
     *         ("$SYS"), internal ("$ISYS") and the queue notices the broker
     *         sends a receiver ("$QSYS")
     */
    public boolean isAnySystem()
    {
        String s = getSubjectString();
        return s != null && (s.startsWith("$SYS") || s.startsWith("$ISYS") || s.startsWith("$QSYS"));
    }

    public boolean isSonicMQSubject()
    {
        String name = getJMSName();
        return name != null && name.startsWith(BROKER_DEST_PREFIX);
    }

    public boolean isReply()
    {
        // A multi subject is never a reply; a single one needs a string, bytes or a match vector.
        // It is a reply when its first three levels have the codes of $ISYS, users and reply.
        if (m_subjects != null || !isSubjectSet() && m_matchVector == null)
            return false;
        int[] mv = getMatchVector();
        return mv != null && mv.length > 2 && mv[0] == SessionConfig.ISYS_SCODE
            && mv[1] == SessionConfig.USERS_SCODE && mv[2] == REPLY_SCODE;
    }

    private static final int REPLY_SCODE = SubjectUtil.computeSCode("reply", 0, 5);

    public boolean hasGroup()
    {
        return m_group != null;
    }

    public String getGroupName()
    {
        return m_group;
    }

    //------------------------------------------------------------------
    // tracking

    public boolean hasSubjectTracking()
    {
        // A multi subject's tracking is that of its first subject; writeToStream uses this to
        // decide the tracking flag for every subject.
        if (m_subjects != null)
            return !m_subjects.isEmpty() && m_subjects.get(0).m_hasTracking;
        return m_hasTracking;
    }

    public int getSubjectTracking()
    {
        if (m_subjects != null)
            return m_subjects.isEmpty() ? 0 : m_subjects.get(0).m_tracking;
        return m_tracking;
    }

    public ISubject clearSubjectTracking()
    {
        Subject copy = (Subject) protectedClone();
        copy.m_hasTracking = false;
        copy.m_tracking = 0;
        if (copy.m_subjects != null)
            for (Subject s : copy.m_subjects)
            {
                s.m_hasTracking = false;
                s.m_tracking = 0;
            }
        return copy;
    }

    public ISubject assignTrackingNumbers(long trk, byte format)
    {
        Subject copy = (Subject) protectedClone();
        if (copy.m_subjects == null)
            copy.initSubjectTracking((int) trk);
        else
            for (int i = 0; i < copy.m_subjects.size(); i++)
                copy.m_subjects.get(i).initSubjectTracking((short) (trk + i));
        return copy;
    }

    //------------------------------------------------------------------
    // set operations

    /** @return a copy of this subject (as protectedClone) */
    public Object clone()
    {
        return protectedClone();
    }

    public ISubject protectedClone()
    {
        Subject copy;
        try
        {
            copy = (Subject) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.toString());
        }
        // The list and its subjects are copied, so tracking changes on the copy never reach this
        // subject. The byte and match vector arrays are shared; the shown code only replaces them,
        // never writes into them.
        if (m_subjects != null)
        {
            copy.m_subjects = new ArrayList<Subject>(m_subjects.size());
            for (Subject s : m_subjects)
                copy.m_subjects.add((Subject) s.protectedClone());
        }
        return copy;
    }

    public boolean hasIntersect(ISubject other)
    {
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
        {
            int[] mv = ((ISubject) it.next()).getMatchVector();
            for (Iterator ot = other.getSingleSubjects(); ot.hasNext(); )
                if (SubjectUtil.intersects(mv, ((ISubject) ot.next()).getMatchVector()))
                    return true;
        }
        return false;
    }

    private boolean containsSingle(ISubject single, ISubject other, boolean byMatch)
    {
        for (Iterator ot = other.getSingleSubjects(); ot.hasNext(); )
        {
            ISubject o = (ISubject) ot.next();
            if (byMatch ? SubjectUtil.matches(single.getMatchVector(), o.getMatchVector())
                        : single.getSubjectString().equals(o.getSubjectString()))
                return true;
        }
        return false;
    }

    private ISubject select(ISubject other, boolean byMatch, boolean keep)
    {
        Subject result = new Subject();
        result.m_subjects = new ArrayList<Subject>();
        result.m_group = m_group;
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
        {
            ISubject s = (ISubject) it.next();
            // keep true keeps the subjects found in other, false those not found. byMatch compares
            // match vectors, otherwise exact strings.
            if (containsSingle(s, other, byMatch) == keep)
                result.m_subjects.add(toSubject(s));
        }
        if (result.m_subjects.isEmpty())
            return null;
        // Nothing kept gives null. A single receiver gets back a single subject, a multi receiver
        // always a multi one.
        return (m_subjects == null) ? result.simplify() : result;
    }

    public ISubject intersect(ISubject other, boolean byMatch)
    {
        return select(other, byMatch, true);
    }

    public ISubject complement(ISubject other, boolean byMatch)
    {
        return select(other, byMatch, false);
    }

    public ISubject direct(String swizzle)
    {
        // The new subject keeps the tracking number but not the group.
        Subject s = new Subject(swizzle + SubjectUtil.SEPARATOR + getSubjectString());
        if (hasSubjectTracking())
            s.initSubjectTracking(getSubjectTracking());
        return s;
    }

    public ISubject filterBySubject(HashSet<ISubject> validSubjects)
    {
        Subject result = new Subject();
        result.m_subjects = new ArrayList<Subject>();
        result.m_group = m_group;
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
        {
            ISubject s = (ISubject) it.next();
            if (validSubjects.contains(s))
                result.m_subjects.add(toSubject(s));
        }
        // Unlike intersect, the result is a multi subject even for a single receiver; null when
        // nothing is valid.
        return result.m_subjects.isEmpty() ? null : result;
    }

    public Collection filteredTrackingNums(HashSet<ISubject> validSubjects)
    {
        HashSet<Short> nums = new HashSet<Short>();
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
        {
            ISubject s = (ISubject) it.next();
            if (validSubjects.contains(s))
                nums.add(Short.valueOf((short) s.getSubjectTracking()));
        }
        return nums;
    }

    public ISubject filterBySubjectTracking(HashSet validTrackingNums)
    {
        Subject result = new Subject();
        result.m_subjects = new ArrayList<Subject>();
        result.m_group = m_group;
        for (Iterator it = getSingleSubjects(); it.hasNext(); )
        {
            ISubject s = (ISubject) it.next();
            if (validTrackingNums.contains(Short.valueOf((short) s.getSubjectTracking())))
                result.m_subjects.add(toSubject(s));
        }
        return result.m_subjects.isEmpty() ? null : result;
    }

    public boolean strictlyEquals(ISubject other)
    {
        // Beyond equals, the tracking flag and each subject's string and number must agree, in
        // order and in count.
        if (other == null || !equals(other) || hasSubjectTracking() != other.hasSubjectTracking())
            return false;
        Iterator a = getSingleSubjects();
        Iterator b = other.getSingleSubjects();
        while (a.hasNext() && b.hasNext())
        {
            ISubject x = (ISubject) a.next();
            ISubject y = (ISubject) b.next();
            if (!x.getSubjectString().equals(y.getSubjectString()) || x.getSubjectTracking() != y.getSubjectTracking())
                return false;
        }
        return !a.hasNext() && !b.hasNext();
    }

    //------------------------------------------------------------------
    // memory and streams

    public void saveMemory()
    {
        // A subject's string is kept and its bytes dropped; with only bytes, the bytes are kept. A
        // subject known only by its match vector keeps the vector, since nothing else can rebuild
        // it.
        if (m_subject != null)
            m_utf = null;
        if (m_subject != null || m_utf != null)
            m_matchVector = null;
        if (m_subjects != null)
            for (Subject s : m_subjects)
                s.saveMemory();
    }

    public int memoryLength()
    {
        // An estimate of the heap size; string characters are counted at two bytes each.
        int len = 32;
        if (m_subject != null)
            len += 40 + 2 * m_subject.length();
        if (m_utf != null)
            len += 16 + m_utf.length;
        if (m_matchVector != null)
            len += 16 + 4 * m_matchVector.length;
        if (m_group != null)
            len += 40 + 2 * m_group.length();
        if (m_subjects != null)
            for (Subject s : m_subjects)
                len += 8 + s.memoryLength();
        return len;
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            writeToStream(bos);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
        return bos.toByteArray();
    }

    public int getSerializedLength()
    {
        return toByteArray().length;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        boolean tracking = hasSubjectTracking();
        int flags = (m_subjects != null ? FLAG_MULTI : 0) | (tracking ? FLAG_TRACKING : 0) | (m_group != null ? FLAG_GROUP : 0);
        out.writeByte(flags);
        if (m_group != null)
            out.writeUTF(m_group);
        if (m_subjects != null)
        {
            out.writeShort(m_subjects.size());
            for (Subject s : m_subjects)
            {
                out.writeUTF(s.getSubjectString());
                if (tracking)
                    out.writeShort(s.m_tracking);
            }
        }
        else
        {
            // An unset subject is written as the empty string, as getSubjectUTF does.
            out.writeUTF(isSubjectSet() ? getSubjectString() : "");
            if (tracking)
                out.writeInt(m_tracking);
        }
        out.flush();
    }

    //------------------------------------------------------------------
    // Object

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof ISubject))
            return false;
        ISubject other = (ISubject) o;
        String a = getSubjectString();
        String b = other.getSubjectString();
        // When either string is null, both must be null and the match vectors equal; groups are
        // not compared then. Tracking never takes part in equality.
        if (a == null || b == null)
            return a == b && java.util.Arrays.equals(getMatchVector(), other.getMatchVector());
        String ga = m_group;
        String gb = other.getGroupName();
        return a.equals(b) && (ga == null ? gb == null : ga.equals(gb));
    }

    public int hashCode()
    {
        String s = getSubjectString();
        // As in equals, a subject without a string hashes by its match vector; the group is left
        // out, which keeps equal subjects equal in hash.
        if (s == null)
            return java.util.Arrays.hashCode(getMatchVector());
        return s.hashCode();
    }

    public String toString()
    {
        String s = getSubjectString();
        if (s == null && m_matchVector != null)
            s = java.util.Arrays.toString(m_matchVector);
        if (m_group != null)
            s = SubjectUtil.wrapSubjectGroupPrefix(m_group) + s;
        return hasSubjectTracking() ? (s + "#" + getSubjectTracking()) : s;
    }
}
