package progress.message.db.pse.util;

import java.util.Properties;

/**
 * One storage counter of a database session, by its name among the session's counters; its value
 * is the change since the previous reading.
 */
public class DbCounter
{
    private final String m_nameInDb;
    private final String m_name;
    private long m_last;
    private long m_value;

    public DbCounter(String nameInDb, String name)
    {
        m_nameInDb = nameInDb;
        m_name = name;
    }

    /** Reads the counter from the session's counters; a counter not there reads as unchanged. */
    public void calcNextValue(Properties counters)
    {
        // A missing or unreadable value reports a change of 0 and keeps the last reading.
        String s = counters.getProperty(m_nameInDb);
        if (s == null) {
            m_value = 0;
            return;
        }
        long now;
        try {
            now = Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            m_value = 0;
            return;
        }
        // Readings of 100 and then 130 give 30. Because m_last starts at 0, the first reading
        // reports the whole value.
        m_value = now - m_last;
        m_last = now;
    }

    public long getValue()
    {
        return m_value;
    }

    public String getName()
    {
        return m_name;
    }
}
