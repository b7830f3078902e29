/*
 * Holds one key/value pair as a read-only Map.Entry whose setValue always throws
 * UnsupportedOperationException.
 */
package com.zenvenix.util;

import java.util.Map;

/** 
    Read-only Map.Entry holding a key and its value.
*/
class OSHashMapEntry implements Map.Entry {

    Object theKey;
    Object theValue;

    OSHashMapEntry(Object key, Object value) { theKey = key; theValue = value; }
    public Object getKey() { return theKey; }
    public Object getValue() { return theValue; }
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("Map.Entry.setValue");
    }
    public boolean equals(Object obj) {
        if (! (obj instanceof Map.Entry)) return false;
        Map.Entry other = (Map.Entry) obj;
        // A null key or value matches only a null on the other entry, and any Map.Entry
        // implementation can be equal to this one.
        return (((theKey == null) ? (other.getKey() == null) : theKey.equals(other.getKey())) &&
                ((theValue == null) ? (other.getValue() == null) : theValue.equals(other.getValue())));
    }
    /**
     * XORs both hashes with null counting as 0, so equal entries hash alike.
     */
    public int hashCode() { return ((theKey == null ? 0 : theKey.hashCode()) ^ ((theValue == null ? 0 : theValue.hashCode()))); }
}
