package com.zenvenix.imp;

import java.util.Enumeration;

/**
 * This is a basic hashtable data structure.  It is not synchronized.
 *
 * A hashtable which maps integer keys to objects.  The size of the
 * hashtable can be adjusted.
 * The collision resolution mechanism is bucketing.
 * @see     java.util.Hashtable
 */
public class SimpleHashtable {
    /**
     * The hash table data.
     */
    private HashtableEntry table[];

    /**
     * The total number of entries in the hash table.
     */
    private int count;

    /**
     * Rehashes the table when count reaches this threshold.
     */
    private int threshold;

    /**
     * The load factor of this hashtable.
     */
    private float loadFactor;

    /**
     * Constructor for the hash table with an given number of buckets
     * and an given load factor.  The table grows once the number of
     * entries reaches the number of buckets times the load factor.
     *
     * @exception   IllegalArgumentException if the number of buckets or
     *              the load factor is not positive.
     * @param           buckets                 the initial number of entries in the table.
     * @param           loadFactor              the initial loadFactor.
     */
    public SimpleHashtable(int buckets, float loadFactor) {
        // Tests on the float mean that a NaN load factor passes this check. A loadFactor small
        // enough to give a zero threshold makes the first put rehash.
        if ((buckets <= 0) || (loadFactor <= 0.0)) {
            throw new IllegalArgumentException();
        }
        this.loadFactor = loadFactor;
        table = new HashtableEntry[buckets];
        // The default of 11 buckets at 0.75 gives a threshold of 8, so the ninth new key triggers
        // growth.
        threshold = (int) (buckets * loadFactor);
    }

    /**
     * Constructor for the hash table with an given number of buckets.
     *
     * @exception   IllegalArgumentException if the number of buckets
     *              is not positive.
     * @param           buckets          the initial number of entries in the table.
     */
    public SimpleHashtable(int buckets) {
        this(buckets, (float) 0.75);
    }

    /**
     * Constructor for the hash table.
     */
    public SimpleHashtable() {
        this(101);
    }

    /**
     * Gets the number of entries in the hash table
     */
    public int size() {
        return count;
    }

    /**
     * Returns true when there are no entries in the hash table
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Returns an enumeration of the table's keys.
     * @see     Enumeration
     */
    public Enumeration keys() {
        // Enumerators are built over the current array. A rehash during iteration leaves them
        // walking the old table.
        return new SimpleHashtableEnumerator(table, true);
    }

    /**
     * Returns an enumeration of the table's elements.
     * @see     Enumeration
     */
    public Enumeration elements() {
        return new SimpleHashtableEnumerator(table, false);
    }

    /**
     * Gets the value referred to by a specific key.
     *
     * @param       key     the key being accessed
     * @return      a reference to an object being stored in the table
     */
    public Object get(int key) {
        HashtableEntry tab[] = table;
        // Masking off the sign bit keeps the index non-negative for negative keys. For example, -1
        // becomes 0x7FFFFFFF before the modulus.
        HashtableEntry e = tab[((key & 0x7FFFFFFF) % tab.length)];
        while (e != null) {
            // The key itself is stored in hash, so equality of ints is the full key test.
            if (e.hash == key) {
                return e.value;
            }
            e = e.next;
        }
        return null;
    }

    /**
     * Return true if the hashtable contains the given key.
     *
     * @param       key     the key being accessed
     */
    public boolean containsKey(int key) {
        HashtableEntry tab[] = table;
        HashtableEntry e = tab[((key & 0x7FFFFFFF) % tab.length)];
        while (e != null) {
            if (e.hash == key) {
                return true;
            }
            e = e.next;
        }
        return false;
    }

    /**
     * Inserts an key and reference to an object into the table.
     *
     * @param       key     the key specifying the object stored in the table
     * @param       value   the object being stored at the given index.
     * @return      if there was a previous entry with the same key, a
     *              reference to that object is returned.  Otherwise null is
     *              returned.
     */
    public Object put(int key, Object value) {
        HashtableEntry tab[] = table;
        int keyIndex = ((key & 0x7FFFFFFF) % tab.length);
        HashtableEntry e = tab[keyIndex];

        // Replacing a value for an existing key never grows the table or changes count.
        while (e != null) {
            if (e.hash == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
            e = e.next;
        }

        // Growth is checked before a new key is added. The retry recomputes the bucket for the
        // larger table, because tab and keyIndex belong to the old array.
        if (count >= threshold) {
        // Rehash the table if the threshold is reached
            rehash();
            return put(key, value);
        }

        // Create a new entry and link it into the appropriate bucket.
        e = new HashtableEntry();
        e.hash = key;
        e.value = value;
        // New entries go at the head of the bucket chain.
        e.next = tab[keyIndex];
        tab[keyIndex] = e;
        count++;
        return null;
    }

    /**
     * Removes the entry with the corresponding key
     */
    public Object remove(int key) {
        HashtableEntry tab[] = table;
        int index = ((key & 0x7FFFFFFF) % tab.length);
        HashtableEntry e = tab[index];
        HashtableEntry prev = null;
        while (e != null) {
            if (e.hash == key) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                return e.value;
            }
            prev = e;
            e = e.next;
        }
        return null;
    }

    /**
     * Clears (and resets the buckets) in the hashtable.
     */
    public void clear() {
        HashtableEntry tab[] = table;
        // Keeps the current capacity, so a table that grew stays large.
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;
        count = 0;
    }

    /**
     * Method which increases the number of buckets in the hashtable
     * and spreads out the entries among the new buckets.
     * Also recalculates the threshold.
     */
    protected void rehash() {
        int oldCapacity = table.length;
        HashtableEntry oldTable[] = table;
        // Capacity grows as 2n+1, which keeps it odd. For example, 11 becomes 23 and then 47.
        int newCapacity = oldCapacity * 2 + 1;
        HashtableEntry newTable[] = new HashtableEntry[newCapacity];
        threshold = (int) (newCapacity * loadFactor);
        table = newTable;
        for (int i = oldCapacity ; i-- > 0 ; ) {
            for (HashtableEntry old = oldTable[i] ; old != null ; ) {
                HashtableEntry e = old;
                old = old.next;
                // Each entry is placed again using the new modulus. Chain order within a bucket
                // may reverse.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }
}
