package progress.message.util;

import java.util.Hashtable;

/**
 * The data a debug object or thread offers to the remote debug filters (see
 * DebugFilterManager), keyed by filter name, with the cached result of the last evaluation and
 * the filter generation it was computed under.
 */
public class DebugFilterData
{
    /** The cached filter result. */
    public enum State { UNKNOWN, FILTERED_IN, FILTERED_OUT }

    private final Hashtable<String, String> m_data = new Hashtable<String, String>();
    private volatile String m_className;
    private volatile State m_state = State.UNKNOWN;
    private volatile int m_filterGeneration;

    public DebugFilterData(String className)
    {
        m_className = className;
    }

    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
        m_state = State.UNKNOWN;
    }

    /** Sets the value for a filter type; a null value removes it. */
    public void add(FilterTypeEnumeration type, String value)
    {
        if (value == null)
            m_data.remove(type.getName());
        else
            m_data.put(type.getName(), value);
        m_state = State.UNKNOWN;
    }

    /** Sets the value of a boolean filter type. */
    public void add(FilterTypeEnumeration type, boolean value)
    {
        add(type, String.valueOf(value));
    }

    /** The value for the filter named name (case ignored), or null. */
    public String get(String name)
    {
        FilterTypeEnumeration t = FilterTypeEnumeration.fromString(name);
        return t == null ? null : m_data.get(t.getName());
    }

    public State getState()
    {
        return m_state;
    }

    public void setState(State state)
    {
        m_state = state;
    }

    /** The filter generation (see DebugFilterManager) the cached state was computed under. */
    public int getFilterGeneration()
    {
        return m_filterGeneration;
    }

    public void setFilterGeneration(int generation)
    {
        m_filterGeneration = generation;
    }
}
