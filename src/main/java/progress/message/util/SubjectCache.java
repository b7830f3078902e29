package progress.message.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache keyed by subject: when it holds maxSize entries, adding one drops the entry
 * used least recently. Synchronized.
 */
public class SubjectCache
{
    private final LinkedHashMap<Object, Object> m_map;

    public SubjectCache(int initialSize, final int maxSize)
    {
        // The true argument orders entries by access, so get also moves an entry. That is why get
        // is synchronized too. After each put, the eldest entry is dropped once size exceeds
        // maxSize.
        m_map = new LinkedHashMap<Object, Object>(Math.max(initialSize, 1), 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
            {
                return size() > maxSize;
            }
        };
    }

    public synchronized Object put(Object subject, Object value)
    {
        return m_map.put(subject, value);
    }

    /** The value for subject, or null; a hit makes the entry the most recently used. */
    public synchronized Object get(Object subject)
    {
        return m_map.get(subject);
    }

    public synchronized int size()
    {
        return m_map.size();
    }
}
