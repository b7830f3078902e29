package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys (as Integer) or the values of a SimpleHashtable's bucket array.
 */
class SimpleHashtableEnumerator implements Enumeration {
    private final HashtableEntry[] table;
    private final boolean keys;
    private int index;
    private HashtableEntry entry;

    SimpleHashtableEnumerator(HashtableEntry[] table, boolean keys) {
        this.table = table;
        this.keys = keys;
        // Buckets are walked from last to first, each along its chain.
        this.index = table.length;
    }

    public boolean hasMoreElements() {
        // Advances only when the current chain is used up, so repeated calls do not skip entries.
        while (entry == null && index > 0) {
            entry = table[--index];
        }
        return entry != null;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException("SimpleHashtableEnumerator");
        }
        HashtableEntry e = entry;
        entry = e.next;
        // For keys, the entry's hash is returned, boxed as an Integer.
        return keys ? (Object) Integer.valueOf(e.hash) : e.value;
    }
}
