package progress.message.util;

import java.util.Enumeration;

/**
 * A hash table keyed by primitive longs, chained per bucket. It grows by doubling when it holds
 * more entries than 3/4 of its buckets. Not synchronized.
 */
public class LongHashTable<V> implements Cloneable
{
    ListItem<V>[] HTab;
    int m_capacity;
    private int m_size;

    public LongHashTable()
    {
        this(16);
    }

    public LongHashTable(int capacity)
    {
        // A capacity below 1 becomes 1, which keeps the modulus in index from dividing by zero.
        m_capacity = capacity < 1 ? 1 : capacity;
        HTab = newTable(m_capacity);
    }

    @SuppressWarnings("unchecked")
    private static <V> ListItem<V>[] newTable(int n)
    {
        return (ListItem<V>[]) new ListItem[n];
    }

    private int index(long key)
    {
        // Folds the high half into the low one so keys differing only above bit 32 still spread
        // across buckets.
        int h = (int)(key ^ (key >>> 32));
        h ^= (h >>> 16);
        // Clearing the sign bit keeps the result in 0..capacity-1; key 21 with 16 buckets lands in
        // bucket 5.
        return (h & 0x7fffffff) % m_capacity;
    }

    public final int size()
    {
        return m_size;
    }

    public final boolean isEmpty()
    {
        return m_size == 0;
    }

    public final V get(long key)
    {
        for (ListItem<V> i = HTab[index(key)]; i != null; i = i.next)
            if (i.key == key)
                return i.data;
        return null;
    }

    public final boolean containsKey(long key)
    {
        for (ListItem<V> i = HTab[index(key)]; i != null; i = i.next)
            if (i.key == key)
                return true;
        return false;
    }

    /**
     * Stores value under key and returns the value it replaces, or null.
     */
    public final V put(long key, V value)
    {
        int b = index(key);
        for (ListItem<V> i = HTab[b]; i != null; i = i.next)
        {
            if (i.key == key)
            {
                V old = i.data;
                i.data = value;
                return old;
            }
        }
        HTab[b] = new ListItem<V>(key, value, HTab[b]);
        // Grows once size exceeds three quarters of capacity: with 16 buckets the 13th key doubles
        // it to 32.
        if (++m_size > (m_capacity * 3) / 4)
            rehash(m_capacity * 2);
        return null;
    }

    /**
     * Removes key and returns its value, or null if it was not there.
     */
    public final V remove(long key)
    {
        int b = index(key);
        ListItem<V> prev = null;
        // prev follows the walk so that a match in mid-chain is unlinked from its predecessor.
        for (ListItem<V> i = HTab[b]; i != null; prev = i, i = i.next)
        {
            if (i.key == key)
            {
                if (prev == null)
                    HTab[b] = i.next;
                else
                    prev.next = i.next;
                m_size--;
                return i.data;
            }
        }
        return null;
    }

    public final void clear()
    {
        // Keeps the grown capacity; the table never shrinks.
        HTab = newTable(m_capacity);
        m_size = 0;
    }

    private void rehash(int capacity)
    {
        ListItem<V>[] old = HTab;
        m_capacity = capacity;
        HTab = newTable(capacity);
        for (ListItem<V> head : old)
        {
            for (ListItem<V> i = head; i != null; )
            {
                ListItem<V> n = i.next;
                int b = index(i.key);
                // Each item is relinked, not copied, into the bucket its key hashes to at the new
                // capacity.
                i.next = HTab[b];
                HTab[b] = i;
                i = n;
            }
        }
    }

    /** The values. */
    public final ISizedEnumeration<V> elements()
    {
        return new EnumList<V, V>(this, false);
    }

    /** The keys, as Long. */
    public final ISizedEnumeration<Long> keys()
    {
        return new EnumList<V, Long>(this, true);
    }

    /** The keys, as Long, the same as keys(). */
    public final ISizedEnumeration<Long> keyList()
    {
        return keys();
    }

    /** The values, the same as elements(). */
    public final ISizedEnumeration<V> elementList()
    {
        return elements();
    }

    /**
     * A table with the same entries; the values themselves are shared.
     */
    public Object clone()
    {
        // Same capacity as this table, whose size is already within three quarters of it, so the
        // copy never rehashes.
        LongHashTable<V> c = new LongHashTable<V>(m_capacity);
        for (ListItem<V> head : HTab)
            for (ListItem<V> i = head; i != null; i = i.next)
                c.put(i.key, i.data);
        return c;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (ListItem<V> head : HTab)
            for (ListItem<V> i = head; i != null; i = i.next)
                sb.append(sb.length() > 1 ? ", " : "").append(i.key).append('=').append(i.data);
        return sb.append('}').toString();
    }
}
