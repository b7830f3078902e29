package progress.message.util.server;

/**
 * A mutable long, for values updated in place inside collections.
 */
public class LongHolder
{
    /**
     * There is no synchronization: callers sharing a holder across threads must lock around it.
     */
    private long m_value;

    public LongHolder(long value)
    {
        m_value = value;
    }

    public long get()
    {
        return m_value;
    }

    public void set(long value)
    {
        m_value = value;
    }

    public String toString()
    {
        return Long.toString(m_value);
    }
}
