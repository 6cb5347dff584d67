package progress.message.util;

/**
 * The data a debug filter can test, each with the kind of value it holds and the filter it
 * gets by default (none).
 */
public enum FilterTypeEnumeration
{
    /** whether the connection is the broker's own administrative (pipe) connection */
    ADMINCLIENT("adminclient", Type.BOOLEAN, null),
    /** the user name of the connection */
    USERID("userid", Type.STRING, null),
    /** the connection id (application id) */
    CONNID("connid", Type.STRING, null);

    /**
     * The kind of value a filter tests.
     */
    public enum Type
    {
        /**
         * Names the kind of value the filter compares with.
         */
        STRING, BOOLEAN
    }

    private final String m_name;
    private final Type m_type;
    private final String m_defaultValue;

    FilterTypeEnumeration(String name, Type type, String defaultValue)
    {
        m_name = name;
        m_type = type;
        m_defaultValue = defaultValue;
    }

    /** the name used in a filter setting */
    public String getName()
    {
        return m_name;
    }

    public Type getType()
    {
        return m_type;
    }

    /** the value of the filter it gets by default, or null for none */
    public String getDefaultValue()
    {
        // Null for every constant here, so no filter applies unless one is set.
        return m_defaultValue;
    }

    /** the filter type of the name (any letter case), or null */
    public static FilterTypeEnumeration fromString(String name)
    {
        if (name == null)
            return null;
        for (FilterTypeEnumeration t : values())
            if (t.m_name.equalsIgnoreCase(name.trim()))
                return t;
        return null;
    }
}
