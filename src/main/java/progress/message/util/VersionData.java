package progress.message.util;

/**
 * A product's name and release (major.minor.point) with its build number, as the two ends of a
 * connection tell each other. Versions compare by major, minor, point, then build.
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

    public String getName()
    {
        return m_name;
    }

    /** "major.minor.point", e.g. "8.5.1". */
    public String getReleaseString()
    {
        return m_major + "." + m_minor + "." + m_point;
    }

    public int getBuildNumber()
    {
        return m_build;
    }

    /**
     * A later field matters only when all earlier ones are equal: 8.5.1 build 10 is greater than
     * 8.4.9 build 900.
     */
    private int compareTo(VersionData o)
    {
        // Integer.compare cannot overflow the way subtracting two ints can.
        if (m_major != o.m_major) return Integer.compare(m_major, o.m_major);
        if (m_minor != o.m_minor) return Integer.compare(m_minor, o.m_minor);
        if (m_point != o.m_point) return Integer.compare(m_point, o.m_point);
        return Integer.compare(m_build, o.m_build);
    }

    public boolean isLT(VersionData o)
    {
        return compareTo(o) < 0;
    }

    public boolean isGT(VersionData o)
    {
        return compareTo(o) > 0;
    }

    /** Same release and build; the name is not compared. */
    public boolean equals(Object o)
    {
        // A different name with the same numbers still counts as equal.
        return (o instanceof VersionData) && compareTo((VersionData)o) == 0;
    }

    public int hashCode()
    {
        // This hash uses the same four fields as equals and leaves the name out, so equal versions
        // hash alike.
        return ((m_major * 31 + m_minor) * 31 + m_point) * 31 + m_build;
    }

    /**
     * "Release 8.5.1 Build Number 548" for v, or ifNull when v is null (a peer too old to send
     * its version).
     */
    public static String getReleaseAndBuildString(VersionData v, String ifNull)
    {
        if (v == null)
            return ifNull;
        return "Release " + v.getReleaseString() + " Build Number " + v.getBuildNumber();
    }

    public String toString()
    {
        // this is never null, so ifNull is unused. The result looks like "name Release 8.5.1 Build
        // Number 548".
        return m_name + " " + getReleaseAndBuildString(this, "");
    }
}
