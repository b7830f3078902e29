package progress.message.util;

/**
 * A list in insertion order whose elements are also found by a long key (a tracking number).
 */
public class IndexedList<V> extends LinkedList<V>
{
    /**
     * Long keys and String keys have separate indexes, so an element added under one kind of key
     * is found only by that kind.
     */
    private final LongHashTable<ListNode<V>> m_index = new LongHashTable<ListNode<V>>();
    /** the index of the elements kept under a String key */
    private final java.util.HashMap<String, ListNode<V>> m_strIndex = new java.util.HashMap<String, ListNode<V>>();

    /**
     * Adds obj at the end under key.
     * @throws EDuplicateKey if key is already in the list; the list is unchanged
     */
    public ListNode<V> append(long key, V obj) throws EDuplicateKey
    {
        // Checked before appending, so a duplicate leaves both the list and the index unchanged.
        if (m_index.containsKey(key))
            throw new EDuplicateKey(Long.toString(key));
        ListNode<V> n = append(obj);
        m_index.put(key, n);
        return n;
    }

    /**
     * Adds obj at the front under key.
     * @throws EDuplicateKey if key is already in the list; the list is unchanged
     */
    public ListNode<V> prepend(long key, V obj) throws EDuplicateKey
    {
        if (m_index.containsKey(key))
            throw new EDuplicateKey(Long.toString(key));
        ListNode<V> n = prepend(obj);
        m_index.put(key, n);
        return n;
    }

    /**
     * Adds obj at the end under key unless key is already there.
     * @return true if it was added
     */
    public boolean appendNoDup(long key, V obj)
    {
        if (m_index.containsKey(key))
            return false;
        // The index holds the node append returns, which lets remove(key) unlink it in constant
        // time.
        m_index.put(key, append(obj));
        return true;
    }

    /** The object stored under key, or null. */
    public V get(long key)
    {
        ListNode<V> n = m_index.get(key);
        return n == null ? null : n.obj;
    }

    /** Removes the element stored under key and returns its node, or null. */
    public ListNode<V> remove(long key)
    {
        // Taken out of the index first; a key that is not there leaves the list untouched.
        ListNode<V> n = m_index.remove(key);
        if (n != null)
            remove(n);
        return n;
    }

    /** Adds obj at the end under the String key unless the key is already there; true if it was added. */
    public boolean appendNoDup(String key, V obj)
    {
        if (m_strIndex.containsKey(key))
            return false;
        m_strIndex.put(key, append(obj));
        return true;
    }

    /** The object stored under the String key, or null. */
    public V get(String key)
    {
        ListNode<V> n = m_strIndex.get(key);
        return n == null ? null : n.obj;
    }

    /** Removes the element stored under the String key and returns its node, or null. */
    public ListNode<V> remove(String key)
    {
        ListNode<V> n = m_strIndex.remove(key);
        if (n != null)
            remove(n);
        return n;
    }

    public void clearList()
    {
        // Both indexes are emptied along with the nodes, so no key still maps to an unlinked node.
        m_index.clear();
        m_strIndex.clear();
        clear();
    }
}
