package progress.message.util;

/**
 * A mutable int count, for counts kept in tables.
 */
public class Counter
{
    private int m_value;

    public Counter(int value)
    {
        m_value = value;
    }

    public int getIntValue()
    {
        return m_value;
    }

    /**
     * Returns the count after the change, as decrement does. There is no locking, so shared use
     * needs outside locking.
     */
    public int increment()
    {
        return ++m_value;
    }

    public int decrement()
    {
        return --m_value;
    }

    public String toString()
    {
        return Integer.toString(m_value);
    }
}
