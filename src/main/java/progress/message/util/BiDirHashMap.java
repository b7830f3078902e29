package progress.message.util;

import java.util.HashMap;

/**
 * A BiDirMap on two hash maps. Synchronized.
 */
public class BiDirHashMap implements BiDirMap
{
    private final HashMap<Object, Object> m_byKey = new HashMap<Object, Object>();
    private final HashMap<Object, Object> m_byValue = new HashMap<Object, Object>();

    public synchronized void put(Object key, Object value)
    {
        // Both old pairings are dropped first so the maps stay inverse. With a->1 and b->2, put(a,
        // 2) leaves only a<->2.
        Object oldValue = m_byKey.remove(key);
        if (oldValue != null)
            m_byValue.remove(oldValue);
        Object oldKey = m_byValue.remove(value);
        if (oldKey != null)
            m_byKey.remove(oldKey);
        m_byKey.put(key, value);
        m_byValue.put(value, key);
    }

    public synchronized Object getValue(Object key)
    {
        return m_byKey.get(key);
    }

    public synchronized Object getKey(Object value)
    {
        return m_byValue.get(value);
    }

    public synchronized Object removeKey(Object key)
    {
        Object value = m_byKey.remove(key);
        if (value != null)
            m_byValue.remove(value);
        return value;
    }
}
