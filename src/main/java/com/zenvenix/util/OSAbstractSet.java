/*
 * Gives a Set skeleton over size, iterator, contains, add and remove, which subclasses supply. It
 * also holds the persistent reference and state that the ODI accessors read and write. The static
 * block registers this class's info by name when the class loads. The persistence hooks do nothing
 * here. equals and hashCode follow the usual Set rules, while toString reads no elements.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This abstract class provides a skeletal implementation of the Set interface,
 * to minimize the effort required to implement this interface.
 **/
public abstract class OSAbstractSet implements IPersistent, IPersistentHooks, Set {
  /**
   * These two fields are transient, so Java serialization leaves them out; the ODI accessors below
   * are their only gateway.
   */
  private transient ObjectReference ODIRef;
  public transient byte ODIObjectState;

    public final ObjectReference ODIgetRef() {
        return this.ODIRef;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ODIRef = ref;
    }

    public final byte ODIgetState() {
        return this.ODIObjectState;
    }

    public final void ODIsetState(byte state) {
        this.ODIObjectState = state;
    }
    /**
     * The hook methods below are empty, so by default no fields are read or written at these
     * points.
     */
    public void initializeContents(GenericObject fields) {
    }

    public void postInitializeContents() {
    }

    public void flushContents(GenericObject fields) {
    }

    public void preFlushContents() {
    }

    public void clearContents() {
    }

    public void preClearContents() {
    }

    public void preDestroyPersistent() {
    }

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSAbstractSet"));
    }


    public Object[] toArray() {
        Object[] result = new Object[size()];
        Iterator i = iterator();
        int j = 0;

        while(i.hasNext()) {
            result[j++] = i.next();
        }

        return result;
    }

    /**
     * Same filling rules as a collection's toArray: a too-short array is swapped for a new one of
     * the same component type, and one spare slot gets a null marker.
     */
    public Object[] toArray(Object[] a) {
        int size = size();

        if(a.length < size) {
            Class cl = a.getClass().getComponentType();
            a = (Object[])Array.newInstance(cl, size);
        }

        Iterator i = iterator();
        for(int j = 0; j < size; j++) {
            a[j] = i.next();
        }
        if(a.length > size) {
            a[size] = null;
        }
        return a;
    }

    public boolean containsAll(Collection c) {
        Iterator i = c.iterator();
        while(i.hasNext())
            if(!contains(i.next())) {
                return false;
            }

        return true;
    }

    public boolean addAll(Collection c) {
        if(!c.isEmpty()) {
            boolean result = false;
            Iterator i = c.iterator();
            // add is called before the OR, so short-circuiting never skips an element. Once any
            // add returns true, the result stays true.
            while(i.hasNext())
                result = add(i.next()) || result;

            return result;
        } else {
            return false;
        }
    }

    public boolean removeAll(Collection c) {
        if(!c.isEmpty()) {
            boolean result = false;
            Iterator i = c.iterator();
            while(i.hasNext()) {
                Object o = i.next();
                // The remove call comes first for the same reason, so every element of c is
                // removed even after an earlier remove succeeded.
                result = remove(o) || result;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Returns true if at least one element was dropped, and relies on this set's iterator
     * supporting remove.
     */
    public boolean retainAll(Collection c) {
        boolean result = false;
        Iterator i = iterator();
        while(i.hasNext()) {
            if(!c.contains(i.next())) {
                result = true;
                i.remove();
            }
        }

        return result;
    }

    /**
     * Two sets of equal size where this set contains every element of the other are equal,
     * whatever their class or iteration order; {a,b} equals {b,a}.
     */
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }

        if(!(object instanceof Set)) {
            return false;
        }

        Set set = (Set)object;

        return set.size() == size() && containsAll(set);
    }

    /**
     * Sums the element hash codes and lets the int wrap on overflow; null elements add nothing.
     * Equal sets thus hash alike.
     */
    public int hashCode() {
        int hashCode = 0;

        try {
            Iterator i = iterator();
            while(i.hasNext()) {
                Object object = i.next();
                if(object != null) {
                    hashCode += object.hashCode();
                }
            }
        } catch(NoSessionException e) {
            // Without a session this rethrows, unless the com.zenvenix.debugHashCodes system property
            // is true, which yields the partial sum.
            if(!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
                throw e;
            }
        }

        return hashCode;
    }

    public String toString() {
        // Built from the class name and identity hash, so no elements are fetched.
        return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this));
    }
}
