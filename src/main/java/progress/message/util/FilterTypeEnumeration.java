package progress.message.util;

/**
 * The kinds of data a remote debug filter can test: whether the connection is an administrative
 * client, the user id and the connection id. A filter is written name=value with one of the
 * names below (case is ignored).
 */
public enum FilterTypeEnumeration
{
    /**
     * Only this type has a default value; USERID and CONNID install no filter by default.
     */
    ADMINCLIENT("adminclient", Type.BOOLEAN, "false"),
    USERID("userid", Type.STRING, null),
    CONNID("connid", Type.STRING, null);

    /** How the filter's value is compared. */
    public enum Type { BOOLEAN, STRING }

    private final String m_name;
    private final Type m_type;
    private final String m_defaultValue;

    FilterTypeEnumeration(String name, Type type, String defaultValue)
    {
        m_name = name;
        m_type = type;
        m_defaultValue = defaultValue;
    }

    public String getName()
    {
        return m_name;
    }

    public Type getType()
    {
        return m_type;
    }

    /** The value of the filter installed by default, or null for none. */
    public String getDefaultValue()
    {
        return m_defaultValue;
    }

    /** The type named name, ignoring case, or null. */
    public static FilterTypeEnumeration fromString(String name)
    {
        // The name is trimmed as well as compared without case, so " AdminClient " matches; null
        // and unknown names give null.
        if (name != null)
            for (FilterTypeEnumeration t : values())
                if (t.m_name.equalsIgnoreCase(name.trim()))
                    return t;
        return null;
    }
}
