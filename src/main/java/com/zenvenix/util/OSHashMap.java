package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
    This class loosely follows the Java spec for java.util.HashMap. Loosely in
    the sense that it does not implement the semantics of the Collections-related
    views properly for active views. It implements java.util.Map.
*/
public class OSHashMap extends OSHashtable implements Map {
static final long serialVersionUID = 5213330779784873681L;

private static final ClassInfo classinfo = 
    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashMap"));

public OSHashMap(ClassInfo clinfo) { super(clinfo); }

// Incremented on every modification of the map.
int modificationTick;
public void initializeContents(GenericObject gob) {
    super.initializeContents(gob);
    // This class's field 1 sits in its own ClassInfo numbering, separate from the OSHashtable
    // fields.
    modificationTick = gob.getIntField(1, classinfo);
}
public void flushContents(GenericObject gob) {
    super.flushContents(gob);
    gob.setIntField(1, modificationTick, classinfo);
}
public void clearContents() {
    super.clearContents();
    modificationTick = 0;
}

/**
    Makes an empty hashtable with the specified size.
*/
public OSHashMap(int initialCapacity) { super(initialCapacity); modificationTick = 0; }


/**
    Make an empty hashtable with default size.
*/
public OSHashMap() { super(); modificationTick = 0; }


//
// Map implementation.
//

public synchronized Object put(Object key, Object value) {
    Object retval = super.put(key,value);
    // The tick is raised even when key was already mapped and only the value changed.
    ObjectStore.dirty(this);
    modificationTick++;
    return retval;
}

public synchronized Object remove(Object key) {
    Object ret = super.remove(key); 
    // Removing a missing key leaves the map clean and the tick unchanged.
    if (ret != null) {
        ObjectStore.dirty(this);
        modificationTick++;
    }
    return ret;
}


/** Linear search through all the values. Remove all values that match. */
public synchronized boolean removeValue(Object value) { 
    if (super.removeValue(value)) {
        // Only a fetch is done here, not a dirty, so the tick increment itself is not marked for
        // flushing.
        ObjectStore.fetch(this);
        modificationTick++;
        return true;
    } else {
        return false;
    }
}


/**
 * The tick is raised before super.clear(), so it changes even if the map is already empty.
 */
public synchronized void clear() { modificationTick++; super.clear(); }

public boolean equals(Object obj) {
    if (obj == this) return true;
    if (! (obj instanceof Map)) return false;
    Map other = (Map) obj;
    Set mine = keySet();
    Set theirs = other.keySet();
    if (!mine.equals(theirs)) return false;
    Iterator i = mine.iterator();
    while (i.hasNext()) {
        Object o = i.next();
        // Assumes every value in this map is non-null; the key sets are already equal, so only the
        // values are compared.
        if (!get(o).equals(other.get(o))) return false;
    }

    return true;
}

public int hashCode() {
    // Sums the entry hashes, so the result does not depend on iteration order, as Map.hashCode
    // specifies.
    int sum = 0;
    try {
        Iterator i = entrySet().iterator();
        while (i.hasNext()) { 
            Object o = i.next();
            sum += o.hashCode();
            
        }
    } catch (NoSessionException e) {
        // See OSHashBag.hashCode()
        if (! Boolean.getBoolean("com.zenvenix.debugHashCodes") ) {
            throw e;
        }
    }
    return sum;
}


//
// Thus ends the Map implementation.
//

int getTick() {
    ObjectStore.fetch(this);
    return modificationTick;
}

} // class OSHashMap
