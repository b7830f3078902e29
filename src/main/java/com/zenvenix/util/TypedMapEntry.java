package com.zenvenix.util;

import java.util.Map;

/**
 * A key-value pair returned by the entry iterator of a TypedMap. Changing the value is not
 * supported.
 */
class TypedMapEntry implements Map.Entry {
    private final Object key;
    private final Object value;

    TypedMapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The entry keeps the value it was made with and has no link back to the map.
     */
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("TypedMapEntry.setValue");
    }

    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry e = (Map.Entry) o;
        // equals and hashCode follow the Map.Entry contract, so these entries compare equal to
        // entries of other maps with the same key and value.
        return (key == null ? e.getKey() == null : key.equals(e.getKey()))
                && (value == null ? e.getValue() == null : value.equals(e.getValue()));
    }

    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return key + "=" + value;
    }
}
