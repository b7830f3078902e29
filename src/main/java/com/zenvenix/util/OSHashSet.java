package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

public class OSHashSet extends OSAbstractSet implements IPersistent, Cloneable, Set, FastContains, Serializable
{
static final long serialVersionUID = -8988962094197480448L;

/**
 * Persistent field numbering starts here; initializeContents and flushContents must use the same
 * index for each field.
 */
private static final int OSIFIELDS = 1;
private static final ClassInfo OSHSI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashSet"));
private OSDictionary dict; 
private int modificationTick;   // Incremented on every modification of the set.

public void preDestroyPersistent() {
	ObjectStore.fetch(this);
	ObjectStore.destroy(dict);
}
public void initializeContents(GenericObject gob) { 
    dict = (OSDictionary) gob.getClassField(OSIFIELDS, OSHSI); 
    modificationTick = gob.getIntField(OSIFIELDS + 1, OSHSI);
}
public void flushContents(GenericObject gob) { 
    gob.setClassField(OSIFIELDS, dict, OSHSI); 
    gob.setIntField(OSIFIELDS + 1, modificationTick, OSHSI);
}
public void clearContents() { dict = null; modificationTick = 0; }


/**
 * Used by the persistence layer before initializeContents fills the fields, so it sets nothing
 * itself.
 */
public OSHashSet(ClassInfo classinfo) { }

/**
    Clear all destroyed elements in the hashtable.
  */
public void clearDestroyed() {
    // Unlike the bag there is no separate count to rebuild, because size() reads dict directly.
    ObjectStore.dirty(this);
    dict.clearDestroyed();
    modificationTick++;
}

/**
    Make an empty hashtable with default size.
  */
public OSHashSet() { dict = new OSHashtable(); modificationTick = 0; }


/**
    Makes an empty hashtable with the specified size.
  */
public OSHashSet(int initialCapacity) { dict = new OSHashtable(initialCapacity); modificationTick = 0; }


/**
    Returns the number of keys contained in the hashtable.
  */
public int size()
{
    ObjectStore.fetch(this);
    return dict.size();
}


/**
    Tests if the hash table is empty.
  */
public boolean isEmpty() {
    ObjectStore.fetch(this);
    return dict.isEmpty();
}


/**
    Returns true if the hashtable contains the element element
   "elem".
*/

public boolean contains(Object elem) { 
    // Null is never stored, so it is rejected before fetching.
    if (elem == null) return false;
    ObjectStore.fetch(this);
    return dict.containsKey(elem);
}


public Iterator iterator() { return new OSHashSetIterator(this); }

/**
    This method copies the contents of a *persistent* hashtable  
    into a Java array.                                           
*/
public Object[] toArray() {
    Object[] objs = new Object[size()];
    Iterator i = this.iterator();
    int ind = 0;
    while (i.hasNext()) objs[ind++]  = i.next();
    return objs;
}


/**
    Adds obj to the set; null elements are illegal.
    Returns true if the set did not already contain obj.
*/
public boolean add(Object obj) {
    ObjectStore.fetch(this);
    if (obj == null) { Utilities.throwNullArgumentException("OSHashSet", "add", "o"); }
    // Each element is stored as its own value, so a null from put means the key was new; a
    // duplicate leaves the set unchanged and returns false.
    boolean added = (dict.put(obj, obj) == null);
    if (added) {
    	// Only a real insertion dirties the set and advances the tick.
    	ObjectStore.dirty(this);
    	modificationTick++;
    }
    return added;
}


public boolean remove(Object elem) {
    ObjectStore.fetch(this);
    // A missing element leaves the set clean and the tick unchanged.
    boolean ret = (dict.remove(elem) != null);
    if (ret) {
        ObjectStore.dirty(this);
        modificationTick++;
    }
    return ret;
}


/**
    Remove all the elements of this hash table
*/
public void clear() { ObjectStore.dirty(this); dict.clear(); modificationTick++; }

int getTick() {
    ObjectStore.fetch(this);
    return modificationTick;
}

/**
    Used by the OSHashSetIterator -- returns the internal keys() iterator.
  */
Iterator keyIterator() { ObjectStore.fetch(this); return dict.keys(); }

} // class OSHashSet
