/*
 * Enumerates the entries of a LongHashTable, yielding each entry's long key boxed as a Long or its
 * data, depending on the constructor flag. It walks the chain of the current bucket until an item
 * reports isEnd, then scans HTab for the next non-null bucket. The end of the walk is decided by
 * the entry count taken at construction.
 */
package progress.message.util;

import java.util.Enumeration;

public class EnumList<V, T> implements Enumeration<T>, ISizedEnumeration<T> {
    private LongHashTable<V> hashTable;

    private ListItem<V> ptr = null;

    private int count;

    private int size;

    private int index;

    private boolean keys;

    public EnumList(LongHashTable<V> ht, boolean returnKeys) {
        hashTable = ht;
        size = hashTable.size();
        keys = returnKeys;
        count = index = 0;
        if (hashTable.HTab != null) {
            ptr = hashTable.HTab[index];
            // Bucket 0 may be empty, so the cursor moves to the first non-null bucket before any
            // element is read.
            if (ptr == null) ptr = advance(ptr);
        }
    }

    public int size() {
    	return size;
    }
    public boolean hasMoreElements() {
        return count < size;
    }

    public T nextElement() {
        ListItem<V> ret = ptr;
        ptr = (!ptr.isEnd()) ? ptr.next : advance(ptr);
        count++;
        return (T) ((keys == true) ? Long.valueOf(ret.key) : ret.data);
    }

    private ListItem<V> advance(ListItem<V> p) {
        while (index + 1 < hashTable.m_capacity) {
            index++;
            if ((p = hashTable.HTab[index]) != null) {
                return p;
            }
        }
        return null;
    }
}
