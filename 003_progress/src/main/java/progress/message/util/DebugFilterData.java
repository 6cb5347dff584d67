package progress.message.util;

import java.util.Hashtable;

/**
 * The values the debug filters test for one traced object (its user, connection id ...),
 * with the result of the last filtering kept until the filters change.
 */
public class DebugFilterData
{
    /**
     * The result of the last filtering.
     */
    public enum State
    {
        NOT_EVALUATED, FILTERED_IN, FILTERED_OUT
    }

    private final String m_className;
    private final Hashtable<String, String> m_values = new Hashtable<String, String>();
    /**
     * Volatile so a state one thread sets is seen by the others without locking.
     */
    private volatile State m_state = State.NOT_EVALUATED;

    /**
     * @param className the class whose filters apply
     */
    public DebugFilterData(String className)
    {
        m_className = className;
    }

    public String getClassName()
    {
        return m_className;
    }

    /** sets the value of a filter type; the object must be filtered again */
    public void add(FilterTypeEnumeration type, String value)
    {
        // A null value removes the filter's entry, since a Hashtable cannot hold null.
        if (value == null)
            m_values.remove(type.getName());
        else
            m_values.put(type.getName(), value);
        // Any change resets the state so the result of the last filtering is not reused.
        m_state = State.NOT_EVALUATED;
    }

    public void add(FilterTypeEnumeration type, boolean value)
    {
        add(type, String.valueOf(value));
    }

    /** the value kept under the filter name, or null */
    public String get(String name)
    {
        return m_values.get(name);
    }

    public State getState()
    {
        return m_state;
    }

    public void setState(State state)
    {
        m_state = state;
    }
}
