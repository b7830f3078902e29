/*
 * Presents one OSTreeMap as a Collection of its keys, values or entries, chosen by the view kind
 * fixed at construction. The view holds no elements itself: every query and removal is forwarded
 * to the map, and iteration is delegated to OSTreeMapIterator over the same map and view kind.
 * Changes made through the map show up here, and removals made here change the map. Additions are
 * rejected.
 */
package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** A collection view of an OSTreeMap
 * */

class OSTreeMapCollectionView implements  Collection {
    /**
     * Holds OSTreeMap.KEYS, VALUES or ENTRIES; any other value makes contains and remove answer
     * false.
     */
    private int viewWhat; // see OSTreeMap.KEYS etc
    private OSTreeMap map;

    OSTreeMapCollectionView( OSTreeMap map, int viewWhat) {
        this.map = map;
        this.viewWhat = viewWhat;
    }
    public int size() {
        return map.size();
    }
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Keys and values are looked up through the map; value lookup is a linear scan using equals.
     */
    public boolean contains(Object object) {
        switch (viewWhat) {
            case OSTreeMap.KEYS:
                return map.containsKey(object);
            case OSTreeMap.VALUES:
                return map.contains(object);

            case OSTreeMap.ENTRIES:
                 if (!(object instanceof Map.Entry)) return false;
                Map.Entry entry = (Map.Entry)object;
                // containsKey is checked first because get also returns null for an unbound key,
                // so a null value alone cannot tell a missing key from a key bound to null.
                return map.containsKey(entry.getKey()) && (entry.getValue() == null ? map.get(entry.getKey()) == null : entry.getValue().equals(map.get(entry.getKey())));
            default:
                return false; // unknown
        }
    }

    public Iterator iterator() {
        return new OSTreeMapIterator(map, viewWhat);
    }

    public Object[] toArray() {
        Object[] result = new Object[size()];
        Iterator iterator = iterator();
        for (int i =0; iterator.hasNext(); i++) {
                result[i] = iterator.next();
        }
        return result;
    }

    /**
     * When the given array is too short, a new one of the same component type is made. When it is
     * longer, the slot just past the last element is set to null, e.g. size 3 with a.length 5 sets
     * a[3].
     */
    public Object[] toArray(Object a[]) {
        int size = size();
        if (a.length < size) {
            a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
        }
        Iterator it = iterator();
        for (int i=0; i<size; i++)
             a[i] = it.next();
        if (a.length > size)
            a[size] = null;
        return a;
    }

    public boolean remove(Object object) {
        switch (viewWhat) {
            case OSTreeMap.KEYS:
                if (map.containsKey(object)) {
                    map.remove(object);
                    return true;
                }
                else return false;

            // Values are matched with == here, unlike contains, and only the first matching
            // mapping found by the iterator is removed.
            case OSTreeMap.VALUES:
                // cannot use containsValue, because value could occur multiple times
                // first value match removed !
                Iterator iterator = iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == object) {
                        iterator.remove();
                        return true;
                    }
                }
                return false;

            case OSTreeMap.ENTRIES:
                 if (!(object instanceof Map.Entry)) return false;
                Map.Entry entry = (Map.Entry)object;
                // Removal happens only when the entry's key is bound to an equal value.
                if (!contains(entry)) return false;
                map.remove(entry.getKey());
                return true;
            default:
                return false;
        }
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("Collection.addAll not supported by Map views");
    }
    public boolean containsAll(Collection c) {
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
                if (!contains(iterator.next())) return false;
        }
        return true;
    }
    public boolean removeAll(Collection c) {
        boolean modified = false;
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
                // Each element is removed independently, so the result is true if any single
                // removal changed the map.
                modified |= remove(iterator.next());
        }
        return modified;
    }
    public boolean retainAll(Collection argC) {
        boolean modified = false;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!argC.contains(iterator.next())) {
                modified = true;
                // Removing through the iterator deletes the mapping from the map while the scan
                // continues.
                iterator.remove();
            }
        }
        return modified;
    }

    public boolean add(Object o){
        throw new UnsupportedOperationException("Collection.add not supported by Map views");
    }
    public void clear() {
        // Empties the whole map, whatever the view kind.
        map.clear();
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Collection))
            return false;

        Collection collection = (Collection) o;
        // The sizes must match and every element of the other collection must be contained here.
        return collection.size() == map.size() && containsAll(collection);
    }

    public int hashCode() {
        int h = 0;
        try {
            for (Iterator i = iterator(); i.hasNext();)
                h += i.next().hashCode();
        }
        catch (NoSessionException exnoSession) {
            // Without a session the partial sum is returned only when the debugHashCodes system
            // property is true; otherwise the exception propagates.
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw exnoSession;
        }
        return h;
    }
}
