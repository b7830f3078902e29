/*
 * Base for persistent dictionary collections: it declares the map-like operations that subclasses
 * implement and keeps one persisted hash code. initializeContents reads that hash from field 1 of
 * OSDI, flushContents writes it back, and clearContents zeroes it. fetch() and dirty() use bits of
 * objectState to decide when to call the ObjectManager.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * An abstract class that keeps the common code of persistent
 * dictionary-like collections.
 **/
public abstract class OSDictionary implements IPersistent, Serializable {

  static final long serialVersionUID = -6087464228406583095L;

  transient ObjectReference ref;

  /**
   *  Reads the persistent hash code field.
   **/
  public void initializeContents(GenericObject obj) {
    ODITheHashCode = obj.getIntField(1, OSDI);
  }

  /**
   *  Writes the persistent hash code field.
   **/
  public void flushContents(GenericObject obj) {
    obj.setIntField(1, ODITheHashCode, OSDI);
  }

  /**
   *  Resets the persistent hash code field.
   **/
  public void clearContents() {
    ODITheHashCode = 0;
  }

  public transient byte objectState;    // byte is signed value 0x80-0x7F

  public final ObjectReference ODIgetRef() {
    return ref;
  }

  public final void ODIsetRef(ObjectReference oPtr) {
    ref = oPtr;
  }

  public final byte ODIgetState() {
    return objectState;
  }

  public final void ODIsetState(byte state){
    objectState = state;
  }

  // before any access to the persistent fields
  final void fetch() {
    if (objectState < 0) {        // high bit set: contents not yet fetched
      ObjectManager.fetch(this);
    }
  }

  // after all dirty functions!
  final void dirty() {
    if ((objectState & 2) != 0) {
      ObjectManager.dirty(this);
    }
  }

  /**
   * This constructor leaves the hash at 0 until initializeContents fills it from the stored field.
   */
  protected OSDictionary(ClassInfo effectiveClass) {
  }
  
  protected OSDictionary() {
    // Captures Object's identity hash once, so hashCode keeps returning the stored value instead
    // of a fresh identity hash.
    ODITheHashCode = super.hashCode();
  }

  private static final ClassInfo OSDI =
    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSDictionary"));
  private int ODITheHashCode;

  /**
   * Fetches first so that the stored hash is loaded before it is returned.
   */
  public int hashCode() {
    try {
      ObjectStore.fetch(this);
    } catch(NoSessionException e) {
      if(!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {throw e;}
    }
    return ODITheHashCode;
  }
  
  /**
   * Fetches first so that the copy gets loaded contents. A null ref and a state of 0 detach the
   * copy, and since 0 has no high bit, fetch() will not load it. A fresh identity hash is then
   * stored so the clone hashes apart from the original.
   */
  public synchronized Object clone() throws CloneNotSupportedException {
    fetch();
    OSDictionary c = (OSDictionary)super.clone();
    c.ODIsetRef(null);
    c.ODIsetState((byte) 0);
    c.recomputeHashCode();
    return c;
  }

  private void recomputeHashCode() {
    ODITheHashCode = super.hashCode();
  }

  public abstract int size();
  
  public abstract boolean isEmpty();
  
  public abstract IndexIterator keys();
  
  public abstract IndexIterator elements();
  
  public abstract boolean contains(Object value);
  
  public abstract boolean containsKey(Object key);
  
  public abstract Object get(Object key);
  
  public abstract Object getKey(Object key);
  
  public abstract Object put(Object key, Object value);

  public abstract Object remove(Object key);
  
  public abstract void clear();

  public abstract void clearDestroyed();
  
  public abstract Set keySet();
  
  public abstract Collection values();
  
  public abstract Set entrySet();
  
  public abstract boolean removeValue(Object value);
  
}
