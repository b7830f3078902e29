package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/** 
    An OSHashBag is a "bag" shaped object. You can stash things in it and
    poke through the bag's stuff to see what you've "stashed", but you can't
    put them in order.
*/
public class OSHashBag implements IPersistent, IPersistentHooks, Cloneable, Collection, FastContains, Serializable {
/**
 * Changing this value makes previously serialized bags unreadable by this class.
 */
static final long serialVersionUID = 10023393468598342L;

/**
 * Persistent field numbering starts here; initializeContents and flushContents must use the same
 * index for each field, in the same order.
 */
private static final int OSIFIELDS = 1;
private static final ClassInfo OSHBI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashBag"));
private int OSITheHashCode;
private OSDictionary dict;
private int modificationTick;
private int cardinality;

/**
 * Used by the persistence layer before initializeContents fills the fields, so it sets nothing
 * itself.
 */
public OSHashBag(ClassInfo classInfo) {}

public void preDestroyPersistent() {
    // The bag must be fetched before dict is read, otherwise dict may still be null.
    ObjectStore.fetch(this);
    ObjectStore.destroy(dict);
}

/** 
    Clear all destroyed elements in the hashtable and recompute the cardinality
    from the remaining duplicate counts.
*/
public void clearDestroyed() {
    // Every element with a destroyed key is dropped, so cardinality can no longer be trusted; it
    // is rebuilt below as the sum of the stored duplicate counts.
    ObjectStore.dirty(this);
    dict.clearDestroyed();
    modificationTick++;
    cardinality = 0;
    Iterator i = dict.elements();
    while (i.hasNext()) cardinality += ((Integer)i.next()).intValue();
}

public void initializeContents(GenericObject gob) {
    // Field indexes 1 to 4 must match flushContents exactly, or persistent state is read back into
    // the wrong fields.
    OSITheHashCode = gob.getIntField(OSIFIELDS, OSHBI);
    dict           = (OSDictionary) gob.getClassField(OSIFIELDS + 1, OSHBI);
    modificationTick = gob.getIntField(OSIFIELDS + 2, OSHBI);
    cardinality      = gob.getIntField(OSIFIELDS + 3, OSHBI);
}
public void flushContents(GenericObject gob) { 
    gob.setIntField(OSIFIELDS, OSITheHashCode, OSHBI);
    gob.setClassField(OSIFIELDS + 1, dict, OSHBI);
    gob.setIntField(OSIFIELDS + 2, modificationTick, OSHBI);
    gob.setIntField(OSIFIELDS + 3, cardinality, OSHBI);
}
public void clearContents() { OSITheHashCode = 0; dict = null; modificationTick = 0; cardinality = 0; }
public void postInitializeContents() {}
public void preFlushContents() {}
public void preClearContents() {}

private transient ObjectReference ref;
transient public byte objectState;
public final ObjectReference ODIgetRef() { return ref; }
public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }
public final byte ODIgetState() { return objectState; }
public final void ODIsetState(byte objectState) { this.objectState = objectState; }


/** Makes an empty bag */
public OSHashBag() { OSITheHashCode = super.hashCode(); dict = new OSHashtable(); modificationTick = 0; cardinality = 0; }

/** 
    Makes a bag with enough space at the get go to hold
    "initialCapacity" elements.
*/
public OSHashBag(int initialCapacity) { OSITheHashCode = super.hashCode(); dict = new OSHashtable(initialCapacity); modificationTick = 0; cardinality = 0; }


//
// Collection implementation
//

/** Return the count of how many times "o" occurs in the bag */
public int duplicateCount(Object o) {
    ObjectStore.fetch(this);
    // The dictionary maps each distinct element to an Integer count, so an element that was added
    // twice reads back as 2.
    Object i = dict.get(o);
    if (i == null) {
        return 0;
    }
    return ((Integer)i).intValue();
}

/** Return the cardinality of the bag */
public int size() { ObjectStore.fetch(this); return cardinality; }

/** Returns true if the bag is empty */
public boolean isEmpty() { ObjectStore.fetch(this); return cardinality == 0; }

/** Return true if the bag contains the element "o", false otherwise */
public boolean contains(Object elem) { ObjectStore.fetch(this); return dict.containsKey(elem); }

/** Returns an iterator over the elements of the bag */
public Iterator iterator() { 
    // The iterator fetches the bag itself when it reads the tick and keys.
    return new OSHashBagIterator(this);
}

/**
    This method copies the contents of a *persistent* hash
    bag into a java array of Objects. Duplicates are preserved.
*/
public Object[] toArray() {
    // size() counts duplicates, so the array has one slot per occurrence.
    Object[] objs = new Object[size()];
    Iterator i = this.iterator();
    int ind = 0;
    while (i.hasNext()) objs[ind++]  = i.next();
    return objs;
}

/**
    This method copies the contents of a *persistent* hash           
    bag into a Java array. Duplicates are preserved.
*/
public Object[] toArray(Object[] copyto) {
    int mysize = this.size();
    Object[] objs;
    if (copyto.length < mysize) { 
        // Allocates a new array of the caller's component type when copyto is too short.
        objs = (Object[])Array.newInstance(copyto.getClass().getComponentType(), mysize);
    } else objs = copyto;
    Iterator i = this.iterator();
    for (int ind = 0; ind < mysize; ind++)
        objs[ind] = i.next();
    // Follows the Collection contract: the slot after the last element is set to null when the
    // array has room to spare.
    if (objs.length > mysize) objs[mysize] = null;
    return objs;
}

/** 
    Add o to the bag, duplicates ARE allowed, null elements are illegal.
    Return true as the Collection interface specs this return true.
*/
public boolean add(Object o) {
    // The bag is dirtied before the null check, so a null argument still marks it dirty.
    ObjectStore.dirty(this);
    if (o == null) { Utilities.throwNullArgumentException("OSHashBag", "add", "o"); }
    Object i = dict.get(o);
    // A first occurrence stores a count of 1; each later add stores the count plus one.
    if (i == null) dict.put(o, new Integer(1));
    else dict.put(o, new Integer(((Integer)i).intValue() + 1));
    cardinality++;
    modificationTick++;
    return true;
}

/** 
    Remove an occurence of the object o from the bag.
    Return true if the remove succeeds, false if there are no
    more o's in the bag.    
*/
public boolean remove(Object o) {
    ObjectStore.fetch(this);
    Object n = dict.get(o);
    // Returns early without dirtying the bag when o is absent.
    if (n == null) return false;
    ObjectStore.dirty(this);
    int times = ((Integer)n).intValue();
    // The key is removed when its last occurrence goes, so no key is ever left with a count of 0.
    if (times == 1) dict.remove(o);
    else dict.put(o, new Integer(times - 1));
    cardinality--;
    modificationTick++;
    return true;
}

/** 
    Returns true if the Collection contains all the elements in c. Duplicates don't matter.
    Returns false otherwise.
*/
public boolean containsAll(Collection c) {
    Iterator i = c.iterator();
    while (i.hasNext()) { 
        if (!contains(i.next())) { return false; }
    }
    return true;
}

/** 
    Adds the elements of the collection c that are not yet in the bag.
    All the elements of c will be in the Bag.
*/
public boolean addAll(Collection c) {
    // Elements already present, or repeated within c, are not added again; the result is the
    // return of the last add, or false if nothing was added.
    if (!c.isEmpty()) {
        boolean ans = false;
        Iterator e = c.iterator();
        while (e.hasNext()) {
            Object el = e.next();
            if (!contains(el)) ans = add(el);
        }
        return ans;
    }
    return false;
}

/**
    Removes all occurrences of the elements of the collection from the bag.
    The return status is whether the bag has changed.
*/
public boolean removeAll(Collection c) {
    if (!c.isEmpty()) {
        ObjectStore.fetch(this);
        Object found = null;
        boolean ans = false;
        Iterator e = c.iterator();
        while (e.hasNext()) {
            found = e.next();
            // Removing the key drops every duplicate at once, so cardinality falls by the whole
            // stored count.
            Object a = dict.remove(found);
            if (a != null) { 
                cardinality -= ((Integer)a).intValue();
                ans = true; 
            }
        }
        // modificationTick is not advanced here, so iterators already open do not see this change.
        if (ans) ObjectStore.dirty(this);
        return ans;
    }
    return false;
}

/**
 * Removal goes through the iterator, which takes away one occurrence per step and resyncs its own
 * tick.
 */
public boolean retainAll(Collection c) {
    ObjectStore.fetch(this);
    boolean status = false;
    Iterator bi = iterator();
    while (bi.hasNext()) {
        if (!c.contains(bi.next())) { status = true; bi.remove(); }
    }
    return status;
}
/**
    Remove all the elements of this hash bag
  */
public void clear() { ObjectStore.dirty(this); dict.clear(); cardinality = 0; modificationTick++; }

// The hashCode() is calculated once, at construction, and stashed for later use.
public int hashCode() {
    // The fetch loads the stashed code; the NoSessionException handling below governs what happens
    // without a session.
    try {
        ObjectStore.fetch(this);
    } catch (NoSessionException e) {
        // Without a session the stashed hash code is only returned
        // when com.zenvenix.debugHashCodes is set.
        if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
            throw e;
        }
    }
    return OSITheHashCode;
}

/**
 * Iterators compare this value against the tick they stored to detect outside modification.
 */
int getTick() {
    ObjectStore.fetch(this);
    return modificationTick;
}

/**
    Internal iterator used by OSHashBagIterator.
*/
Iterator keyIterator() { ObjectStore.fetch(this); return dict.keys(); }

} // class OSHashBag
