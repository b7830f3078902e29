package progress.message.util;

/**
 * A one-to-one map that can be looked up from either side.
 */
public interface BiDirMap
{
    /** Maps key to value, dropping any earlier pairing of either. */
    void put(Object key, Object value);

    /**
     * The value paired with key, or null.
     */
    Object getValue(Object key);

    /**
     * The key paired with value, or null.
     */
    Object getKey(Object value);

    /** Removes key and its value; returns the value, or null. */
    Object removeKey(Object key);
}
