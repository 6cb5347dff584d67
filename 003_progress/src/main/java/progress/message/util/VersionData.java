package progress.message.util;

/**
 * The product name and release (major.minor.point, build) of a peer or of this process;
 * versions compare by major, minor, point and then build number.
 */
public class VersionData
{
    private final String m_name;
    private final int m_major;
    private final int m_minor;
    private final int m_point;
    private final int m_build;

    public VersionData(String name, int major, int minor, int point, int build)
    {
        m_name = name;
        m_major = major;
        m_minor = minor;
        m_point = point;
        m_build = build;
    }

    public String getName() { return m_name; }

    public int getMajorVersion() { return m_major; }

    public int getMinorVersion() { return m_minor; }

    public int getPointVersion() { return m_point; }

    public int getBuildNumber() { return m_build; }

    /** major.minor.point */
    public String getReleaseString()
    {
        return m_major + "." + m_minor + "." + m_point;
    }

    /**
     * "major.minor.point build n" of the version, or the text given if the version is null.
     */
    public static String getReleaseAndBuildString(VersionData v, String unknown)
    {
        if (v == null)
            return unknown;
        return v.getReleaseString() + " build " + v.getBuildNumber();
    }

    private int compareTo(VersionData o)
    {
        // The first field that differs decides: 8.5.0 build 100 is newer than 8.4.9 build 900. The
        // other version must not be null.
        if (m_major != o.m_major) return Integer.compare(m_major, o.m_major);
        if (m_minor != o.m_minor) return Integer.compare(m_minor, o.m_minor);
        if (m_point != o.m_point) return Integer.compare(m_point, o.m_point);
        return Integer.compare(m_build, o.m_build);
    }

    /** true if this version is older than the other */
    public boolean isLT(VersionData o)
    {
        return compareTo(o) < 0;
    }

    /** true if this version is newer than the other */
    public boolean isGT(VersionData o)
    {
        return compareTo(o) > 0;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof VersionData))
            return false;
        VersionData v = (VersionData) o;
        // Equality also needs the same name, while isLT and isGT ignore it, so two versions of
        // different names can be neither older, newer nor equal.
        return compareTo(v) == 0 && (m_name == null ? v.m_name == null : m_name.equals(v.m_name));
    }

    public int hashCode()
    {
        // The name is left out of the hash; equal versions still hash equal, since equality needs
        // the same numbers.
        return ((m_major * 31 + m_minor) * 31 + m_point) * 31 + m_build;
    }

    public String toString()
    {
        // A null name prints as "null".
        return m_name + " " + getReleaseAndBuildString(this, "");
    }
}
