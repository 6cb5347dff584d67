package progress.message.zclient;

import java.util.Iterator;

/**
 * Subject codes and match vectors.
 * <p>
 * The subject code (scode) of a level is a 32 bit polynomial hash of its
 * characters (h = 31 * h + c, started from SCODE_SEED). The seed makes the
 * code of the reply operation "reply" come out as the value the mgram
 * reader tests for reply tracking. The match vector of a subject holds the
 * scode of each of its levels; '*' matches one level and '#' any number of
 * levels.
 * <p>
 * The AF_VAR address form of a match vector is a two byte header giving
 * the byte count of the vector ((b0 << 10) | (b1 << 2)) followed by the
 * codes as big endian ints.
 */
public final class SubjectUtil
{
    private SubjectUtil() { }

    /**
     * Every scode depends on this seed, including the wildcard codes and the codes inside stored
     * or sent match vectors.
     */
    private static final int SCODE_SEED = 0xd27a600a;

    /** subject level separator */
    static final char SEPARATOR = '.';

    /** scode of the single level wildcard "*" */
    static final int SCODE_WILDCARD = computeSCode("*", 0, 1);

    /** scode of the multi level wildcard "#" */
    static final int SCODE_MULTI_WILDCARD = computeSCode("#", 0, 1);

    private static final String GROUP_PREFIX = "[[";
    private static final String GROUP_SUFFIX = "]]";

    /** @return the subject code of s[off, off + len) */
    public static int computeSCode(String s, int off, int len)
    {
        int h = SCODE_SEED;
        for (int i = off; i < off + len; i++)
            h = 31 * h + s.charAt(i);
        return h;
    }

    /** @return the match vector of a subject string */
    public static int[] computeMatchVector(String subject)
    {
        return computeMatchVector(subject, true);
    }

    /**
     * @param subject            the subject string
     * @param wildcardsAllowed   if false a level made of a wildcard is refused
     * @return the match vector of a subject string
     * @throws IllegalArgumentException if a wildcard is not allowed or '#' is
     *         neither the first nor the last level
     */
    public static int[] computeMatchVector(String subject, boolean wildcardsAllowed)
    {
        // There is one level per separator plus one. "a.b.c" gives 3 levels; "a..b" gives 3 with
        // an empty middle level; "a." gives 2.
        int n = 1;
        for (int i = 0; i < subject.length(); i++)
            if (subject.charAt(i) == SEPARATOR)
                n++;
        int[] mv = new int[n];
        int start = 0;
        for (int level = 0; level < n; level++)
        {
            int end = subject.indexOf(SEPARATOR, start);
            if (end < 0)
                end = subject.length();
            mv[level] = computeSCode(subject, start, end - start);
            // Only a level that is exactly "*" or "#" is a wildcard; "a*" is hashed as a name.
            boolean wild = (end - start == 1) && (subject.charAt(start) == '*' || subject.charAt(start) == '#');
            if (wild && !wildcardsAllowed)
                throw new IllegalArgumentException(prAccessor.getString("STR175") + ": " + subject);
            // '#' is allowed only as the first or last level: "#.a" and "a.#" pass, "a.#.b" is
            // refused.
            if (wild && subject.charAt(start) == '#' && level != 0 && level != n - 1)
                throw new IllegalArgumentException(prAccessor.getString("STR175") + ": " + subject);
            start = end + 1;
        }
        return mv;
    }

    /** @return true if the subject vector s is matched by the pattern vector p */
    static boolean matches(int[] s, int[] p)
    {
        return matches(s, 0, p, 0);
    }

    private static boolean matches(int[] s, int si, int[] p, int pi)
    {
        while (pi < p.length)
        {
            int code = p[pi];
            if (code == SCODE_MULTI_WILDCARD)
            {
                // A trailing '#' matches the rest, zero levels included: a.# matches a and a.b.c.
                if (pi == p.length - 1)
                    return true;
                // Every split point is tried, with k up to s.length, so this '#' may also match no
                // levels.
                for (int k = si; k <= s.length; k++)
                    if (matches(s, k, p, pi + 1))
                        return true;
                return false;
            }
            if (si >= s.length)
                return false;
            if (code != SCODE_WILDCARD && code != s[si])
                return false;
            pi++;
            si++;
        }
        // All pattern codes are used up, so the subject must have no levels left.
        return si == s.length;
    }

    /** @return true if some subject is matched both by a and by b (either may hold wildcards) */
    static boolean intersects(int[] a, int[] b)
    {
        return intersects(a, 0, b, 0);
    }

    private static boolean intersects(int[] a, int ai, int[] b, int bi)
    {
        if (ai == a.length && bi == b.length)
            return true;
        // A '#' on either side either matches no level (step past it) or swallows one level of the
        // other side and stays in place.
        if (ai < a.length && a[ai] == SCODE_MULTI_WILDCARD)
            return intersects(a, ai + 1, b, bi) || (bi < b.length && intersects(a, ai, b, bi + 1));
        if (bi < b.length && b[bi] == SCODE_MULTI_WILDCARD)
            return intersects(a, ai, b, bi + 1) || (ai < a.length && intersects(a, ai + 1, b, bi));
        if (ai == a.length || bi == b.length)
            return false;
        if (a[ai] == b[bi] || a[ai] == SCODE_WILDCARD || b[bi] == SCODE_WILDCARD)
            return intersects(a, ai + 1, b, bi + 1);
        return false;
    }

    /**
     * @return true if every subject matched by the topic vector t is also
     *         matched by the pattern vector p
     */
    public static boolean isSubset(int[] t, int[] p)
    {
        return isSubset(t, 0, p, 0);
    }

    private static boolean isSubset(int[] t, int ti, int[] p, int pi)
    {
        // t may hold wildcards too and is a subset only if every level it can take is covered.
        // Example: a.b is a subset of a.*, and a.* of a.#, but a.* is not a subset of a.b.
        if (pi == p.length)
            return ti == t.length;
        if (p[pi] == SCODE_MULTI_WILDCARD)
        {
            for (int k = ti; k <= t.length; k++)
                if (isSubset(t, k, p, pi + 1))
                    return true;
            return false;
        }
        if (ti == t.length)
            return false;
        // A '#' in t can only be covered by a '#' in p, which the branch above handles.
        if (t[ti] == SCODE_MULTI_WILDCARD)
            return false;
        if (p[pi] == SCODE_WILDCARD || p[pi] == t[ti])
            return isSubset(t, ti + 1, p, pi + 1);
        return false;
    }

    /** @return the AF_VAR address of a match vector */
    public static byte[] convertMatchVectorToVarFmt(int[] mv)
    {
        // Example: a 3 level vector is 12 bytes, so the header is 0x00 0x03 (12 >> 10, 12 >> 2),
        // followed by 12 code bytes, 14 bytes in all. The header holds byte counts that are
        // multiples of 4 below 2^18.
        int len = mv.length * 4;
        byte[] address = new byte[len + 2];
        address[0] = (byte) ((len >> 10) & 0xff);
        address[1] = (byte) ((len >> 2) & 0xff);
        for (int i = 0; i < mv.length; i++)
        {
            int off = 2 + 4 * i;
            address[off]     = (byte) (mv[i] >>> 24);
            address[off + 1] = (byte) (mv[i] >>> 16);
            address[off + 2] = (byte) (mv[i] >>> 8);
            address[off + 3] = (byte) mv[i];
        }
        return address;
    }

    /**
     * @param address      the address bytes
     * @param format       1 AF_STRING (writeUTF form), 2 AF_FIXED (one int), 3 AF_VAR
     * @param useTracking  for AF_VAR, drop a trailing reply tracking int the
     *                     header counts beyond the vector of a reply subject
     * @return the match vector of an address
     */
    public static int[] convertAddressToMatchVector(byte[] address, int format, boolean useTracking)
    {
        switch (format)
        {
            case 1:
            {
                // The layout is a two byte big endian length followed by the modified UTF-8 bytes,
                // as written by DataOutputStream.writeUTF.
                int utflen = ((address[0] & 0xff) << 8) | (address[1] & 0xff);
                return computeMatchVector(utfToString(address, 2, utflen));
            }
            case 2:
                // AF_FIXED holds one scode in its first four bytes: a one level vector.
                return new int[] { readInt(address, 0) };
            case 3:
            {
                int len = ((address[0] & 0xff) << 10) | ((address[1] & 0xff) << 2);
                // The count is clipped to the bytes present, so a header longer than the address
                // gives fewer codes rather than an index error. A byte count that is not a
                // multiple of 4 is rounded down.
                int n = Math.min(len, address.length - 2) >> 2;
                int[] mv = new int[n];
                for (int i = 0; i < n; i++)
                    mv[i] = readInt(address, 2 + 4 * i);
                // Only vectors of more than three codes that start with the ISYS_SCODE,
                // USERS_SCODE and "reply" codes lose their last int.
                if (useTracking && n > 3 && mv[0] == SessionConfig.ISYS_SCODE
                    && mv[1] == SessionConfig.USERS_SCODE && mv[2] == computeSCode("reply", 0, 5))
                {
                    int[] shorter = new int[n - 1];
                    System.arraycopy(mv, 0, shorter, 0, n - 1);
                    mv = shorter;
                }
                return mv;
            }
            default:
                throw new IllegalArgumentException(prAccessor.getString("STR080") + format);
        }
    }

    /** @return a readable form of an AF_VAR address starting at off */
    public static String crackDestAddr(byte[] address, int off)
    {
        if (address == null || address.length < off + 2)
            return "<no address>";
        // This is the same header as in convertAddressToMatchVector. The loop also stops at the
        // end of the array, so a short address prints only the codes it holds.
        int len = ((address[off] & 0xff) << 10) | ((address[off + 1] & 0xff) << 2);
        StringBuilder sb = new StringBuilder("[");
        for (int i = off + 2; i + 4 <= address.length && i < off + 2 + len; i += 4)
        {
            if (i > off + 2)
                sb.append('.');
            sb.append(readInt(address, i));
        }
        return sb.append(']').toString();
    }

    private static int readInt(byte[] b, int off)
    {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static String utfToString(byte[] b, int off, int len)
    {
        try
        {
            // readUTF needs the two byte length in front, so it is rebuilt around the copied
            // bytes. len must fit in 16 bits. Any IOException from decoding becomes an
            // IllegalArgumentException.
            byte[] whole = new byte[len + 2];
            whole[0] = (byte) (len >> 8);
            whole[1] = (byte) len;
            System.arraycopy(b, off, whole, 2, len);
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(whole)).readUTF();
        }
        catch (java.io.IOException e)
        {
            throw new IllegalArgumentException(prAccessor.getString("STR002"));
        }
    }

    /** @return the key under which the subscriptions of a group are kept */
    public static String wrapSubjectGroupPrefix(String groupName)
    {
        // Example: "g" gives "[[g]]".
        return GROUP_PREFIX + groupName + GROUP_SUFFIX;
    }

    /**
     * @return the group name of a name that carries a group prefix
     *         ("[[group]]rest"), or null
     */
    public static String getSubjectGroup(String name)
    {
        if (name == null || !name.startsWith(GROUP_PREFIX))
            return null;
        // Example: "[[g]]a.b" gives "g"; "[[g" with no closing "]]" gives null.
        int end = name.indexOf(GROUP_SUFFIX, GROUP_PREFIX.length());
        return (end < 0) ? null : name.substring(GROUP_PREFIX.length(), end);
    }

    /** @return the part of a name after its group prefix (the name itself if it has none) */
    static String stripSubjectGroup(String name)
    {
        String group = getSubjectGroup(name);
        // Example: "[[g]]a.b" gives "a.b".
        return (group == null) ? name : name.substring(GROUP_PREFIX.length() + group.length() + GROUP_SUFFIX.length());
    }

    /**
     * @return the single subjects of subject that the topic pattern matches,
     *         or null if there are none
     */
    public static ISubject computeIntersectSubject(String topic, ISubject subject)
    {
        int[] pattern = computeMatchVector(topic, true);
        Subject result = new Subject();
        for (Iterator it = subject.getSingleSubjects(); it.hasNext(); )
        {
            ISubject s = (ISubject) it.next();
            // This uses intersects, not matches: a single subject is kept if it and the topic
            // match at least one common subject, with wildcards allowed on both sides.
            if (intersects(s.getMatchVector(), pattern))
                result.addSubject(s);
        }
        // When no single subject intersects, the result is null rather than an empty subject.
        return result.isSubjectSet() ? result.simplify() : null;
    }
}
