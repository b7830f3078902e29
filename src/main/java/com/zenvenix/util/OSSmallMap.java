package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.ObjectReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** OSSmallMap is a relatively space-efficient Hashtable-like Map
    implementation that keeps its keys and values in a single
    open-addressed array.  Null keys are not allowed.

    <p>Iterators of OSSmallMap's collection views do not provide the usual
    ConcurrentModificationException-detecting iteration behavior.
 * */
public class OSSmallMap 
implements Map, Serializable, IPersistent, IPersistentHooks, IPersistentCacheHooks
{
  static final long serialVersionUID = 3271815175239695142L;
  /** The types of iterations on OSSmallMap (keys, values, entries). */
  static final int KEYS = 0, VALUES = 1, ENTRIES = 2;

  /** The actual storage, as alternating key and value slots; a null key
    marks an unused slot.  This is null while the table is not yet
    allocated (nEntries is then the negative of the size to allocate). */
  protected Object[] kvPairs;

  /** number of entries in this map (>= 0) or negative of size table to
    be allocated (< 0).  */
  protected int nEntries;

  /** Version of the serialized format. */
  private static final byte versionNumber = 1;

  transient ObjectReference ref;
  transient byte objectState;
  private static final ClassInfo
  classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallMap"));

  /** Sets up the supplied GenericObject so that it has all the
   * relevant data members.
   * @param up The GenericObject which this method should set up.
   */
  public void initializeContents(GenericObject up)
  {
    kvPairs = (Object[])up.getArrayField(1, classInfo);
    nEntries = up.getIntField(2, classInfo);
    // The table is a separate persistent array and must be fetched before its slots are read.
    if (kvPairs != null)
      ObjectStore.fetch(kvPairs);
  }
  /** Saves the object's data  members in the supplied GenericObject.
   * @param up The GenericObject into which data members are stored.
   */
  public void flushContents(GenericObject up)
  {
    // The array is marked dirty here only when no write barrier is set. With a barrier in place,
    // the mutators already call dirty().
    if (kvPairs != null && !hasWriteBarrier())
      ObjectStore.dirty(kvPairs);
    up.setArrayField(1, kvPairs, classInfo);
    up.setIntField(2, nEntries, classInfo);
  }
  /** Resets all the object's data members.
   */
  public void clearContents()
  {
    kvPairs = null;
    nEntries = 0;
  }
  /** @hidden */
  public OSSmallMap(ClassInfo placeholderArg)
  {}

  public final ObjectReference ODIgetRef()
  {
    return ref;
  }
  public final void ODIsetRef(ObjectReference r)
  {
    ref = r;
  }
  public final byte ODIgetState()
  {
    return objectState;
  }
  public final void ODIsetState(byte state)
  {
    objectState = state;
  }
  private boolean hasReadBarrier()
  {
    // A negative state byte means the contents still need fetching.
    return objectState < 0;
  }
  private boolean hasWriteBarrier()
  {
    return (objectState & 2) != 0;
  }
  private void fetch()
  {
    if (hasReadBarrier())  ObjectStore.fetch(this);
  }
  private void dirty()
  {
    if (hasWriteBarrier())  ObjectStore.dirty(this);
  }

  /**
   * @hidden
   */
  public void preDestroyPersistent()
  {
    fetch();
    // A transient map owns no persistent array to destroy.
    if (kvPairs != null && ObjectStore.isPersistent(this))
      ObjectStore.destroy(kvPairs);
  }
  /**
   * @hidden
   */
  public void preFlushContents() {}
  /**
   * @hidden
   */
  public void preClearContents(){}
  /**
   * @hidden
   */
  public void postInitializeContents(){}

  /**
   * @hidden
   */
  public void preFlushContentsToCache() {}
  /**
   * @hidden
   */
  public void postInitializeContentsFromCache()
  {
    if (kvPairs != null)
      ObjectStore.fetch(kvPairs);
  }

  // Internal methods

  /** Determines whether the OSSmallMap needs to be resized.
   * @return true if needs to be resized, false otherwise. */
  protected boolean needsToGrow()
  {
    // The table grows once the entry count reaches three quarters of the slots, rounded up.
    // Example: 5 slots gives (15+1)/4 = 4, so the 5th put grows the table first.
    return nEntries >= (nSlots() * 3 + 1) / 4;
  }
  
  /** Roughly doubles the size of the OSSmallMap, rehashing all the entries. */
  protected void grow()
  {
    // An odd slot count stays odd after doubling minus one. Example: 5 becomes 9.
    reorg(nSlots() * 2 - 1);
  }

  /** This method is called to determine the nearest allowable recommended 
    number of slots given the capacity requested.
    This method return an ODD integer such that it returns *at least* 125% as many 
    slots as capacity.
   * @param desiredCapacity The number of objects to hold.
   * @return The recommended size. */
  protected int recommendedSize(int desiredCapacity)
  {
    // The result keeps at least a quarter of the slots spare and is forced odd. Example: capacity
    // 10 gives 41/3 = 13, which is odd; capacity 6 gives 25/3 = 8, so 9.
    int ans = desiredCapacity <= 4 ? 5 : (4 * desiredCapacity + 1) / 3;
    return (ans % 2) == 1 ? ans : ans + 1;
  }

  /** Allocates the lazy table for this OSSmallMap. Called on the first put. */
  protected void allocateLazyTable()
  {
    if (nEntries >= 0)
      throw new FatalInternalException("Corrupt OSSmallMap.nEntries");
    // A lazy map stores the slot count to allocate as the negative of nEntries.
    reorg(-nEntries);
    // The reorg call leaves nEntries at 0 because temp is null. This sets the count explicitly,
    // since the negative value only marked the lazy state.
    nEntries = 0;
  }
  
  /** The number of slots for the dense hash table */
  private int nSlots()
  {
    return kvPairs == null ? 0 : kvPairs.length / 2;
  }

  /** Returns the next slot in the probe sequence, wrapping around. */
  private int nextSlot(int slot)
  {
    return (slot + 2) % kvPairs.length;
  }

  private int findEntry(Object key)
  {
    return findEntry(key, false);
  }

  /** This method is called to find a particular object entry
   * in the OSSmallMap.
   * @param key The key of the object to find.
   * @param quiet If true, a key object that was not found while comparing is not reported.
   * @return The position of the object if found (positive int) or the place it should be (negative).
   * */
  private int findEntry(Object key, boolean quiet)
  {
    ObjectNotFoundException caught = null;
    // Key slots sit at even indexes, so the mask clears bit 0 as well as the sign bit, keeping the
    // start slot even and non-negative. Example: hashCode 7 with a length of 10 gives (7 &
    // 0x7ffffffe) % 10 = 6.
    int startSlot = (key.hashCode() & 0x7ffffffe) % kvPairs.length;
    Object elem;
    int j;
    // The loop ends only on an empty key slot; needsToGrow keeps at least one slot free, so a
    // probe cannot cycle forever.
    for (j = startSlot; (elem = kvPairs[j]) != null; j = nextSlot(j))
      {
        try
          {
            if (key.equals(elem))
              return j;  // return the result
          }
        catch (ObjectNotFoundException e)
          {
            // An equals call that faults on a missing object is noted and the probe goes on, since
            // a later slot may still match. The first fault is reported only when nothing matched.
            if (caught == null)  caught = e;
          }
      }
    if (caught != null && !quiet)
      throwReferencedObjectNotFound(caught, true);
    // A miss returns -j - 1, where j is the empty slot that ended the probe. Example: slot 4 gives
    // -5, and callers recover 4 with -slot - 1.
    return -j - 1;
  }

  private void removeFromSlot(int slot)
  {
    dirty();
    --nEntries;

    // Get rid of this entry...
    kvPairs[slot] = null;
    kvPairs[slot+1] = null;

    // Walk forward through the rest of the probe run.  Each entry whose
    // probe now stops at the hole is moved into it, and the hole moves
    // to where that entry was.
    int hole = slot;
    for (int j = nextSlot(hole); kvPairs[j] != null; j = nextSlot(j))
      {
        Object o = kvPairs[j];
        // The entry is looked up quietly from its own hash, with the hole now empty. If its probe
        // stops at the hole, it has to move into the hole; otherwise a later lookup would stop at
        // the hole and miss it.
        int q = findEntry(o, true);
        if (q < 0)
          {
            // Any other empty slot found before reaching the entry would mean the probe run was
            // already broken.
            if (-q - 1 != hole)
              throw new FatalInternalException("Corruption in OSSmallMap.remove");
            kvPairs[hole] = o;
            kvPairs[hole+1] = kvPairs[j+1];
            kvPairs[j] = null;
            kvPairs[j+1] = null;
            hole = j;
          }
      }
  }
  
  private void reorg(int newSize) {

    dirty();
    // Rebuild the entries into a fresh table.  The old table is only
    // destroyed once the rebuild succeeded; otherwise the finally
    // puts the old table and count back.
    Object[] temp = kvPairs;
    int tempEntries = nEntries;
    boolean reorgWorked = false;
    // Each slot takes two array cells, one for the key and one for the value.
    kvPairs = new Object[newSize * 2];
    nEntries = 0;

    if (temp != null)
      {
        try
          {
            for (int i = 0, n = temp.length-1; i < n; i += 2)
              {
                Object key = temp[i];
                if (key != null)
                  put(key, temp[i+1]);
              }
            if (ObjectStore.isPersistent(this))
              ObjectStore.destroy(temp);
            reorgWorked = true;
          }
        // report a key that could not be found
        catch (ObjectNotFoundException e) {
          throwReferencedObjectNotFound(e, true);
        }
        finally {
          // restore the old table if the rebuild failed
          if (!reorgWorked) {
            kvPairs = temp;
            nEntries = tempEntries;
          }
        }
      }
  }

  private static void checkNullKey(Object key, String opName)
  {
    if (key == null)
      throw new NullPointerException("The key argument to OSSmallMap." + opName + " is null.");
  }

  private static void throwReferencedObjectNotFound(ObjectNotFoundException e, boolean keyWasMissing)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(stream);
    e.printStackTrace(writer);
    writer.flush();
    String what = keyWasMissing ? "key" : "value";
    throw
      new ReferencedObjectNotFoundException
      ("A " + what + " object referenced by this OSSmallMap was " +
       "not found.  This object may have been destroyed by an " +
       "earlier operation.  You can use the clearDestroyed() method to " +
       "clear any entries from this OSSmallMap which reference " +
       "destroyed objects.\n" +
       "Stack trace at point of original failure:\n" +
       "*****************************************\n" +
       stream + 
       "*****************************************\n");
  }

  // Serialization

  private void writeObject(ObjectOutputStream stream)
    throws IOException
  {
    // Serializing needs the contents already fetched, because writeObject reads kvPairs directly
    // instead of going through fetch().
    if (hasReadBarrier())
      throw new ObjectStoreException("OSSmallMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
    stream.writeByte(versionNumber);
    // The slot array length is written, and readObject reads it back but does not use it.
    stream.writeInt(kvPairs == null ? 0 : kvPairs.length);
    stream.writeInt(nEntries);
    if (kvPairs == null)  return;
    int i, n;
    for (i = 0, n = 0; i < kvPairs.length - 1; i += 2)
      {
          if (kvPairs[i] != null)
            {
              ++n;
              stream.writeObject(kvPairs[i]);
              stream.writeObject(kvPairs[i+1]);
            }
      }
    // A map that was not fully fetched can hold a count that does not match its used slots. That
    // mismatch is reported as an error.
    if (n != nEntries)
      throw new ObjectStoreException("OSSmallMap.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count (" + nEntries + ") != computed count (" + n + ")");
  }

  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    int version = stream.readByte();
    if (version != versionNumber)
      throw new IOException("Wrong version of OSSmallMap found.");
    int newSlots = stream.readInt();
    int newEntries = stream.readInt();
    // The table starts lazy and grows as the entries are put back, so
    // its size follows the entries actually present in the stream.
    kvPairs = null;
    // The slot and entry counts read from the stream are not used for sizing. Each put after this
    // allocates or grows the table as needed.
    nEntries = -recommendedSize(3);
    for (int i = 0; i < newEntries; ++i)
      put(stream.readObject(), stream.readObject());
  }

  // Constructors

  /** This constructor creates a lazy SmallMap of the indicated
    capacity (without allocating any valid entries).
    @param initialCapacity The recommended initial capacity.
    @exception IllegalArgumentException If the initial capacity is asked to be negative.
    */
  public OSSmallMap(int initialCapacity)
  {
    if (initialCapacity < 0)
      throw new IllegalArgumentException("negative initialCapacity");
    nEntries = -recommendedSize(initialCapacity);
  }

  /** This constructor creates a lazy SmallMap with "small" default capacity
    (without allocating any valid entries).
    */
  public OSSmallMap()
  {
    this(3);
  }

  /** Creates a new OSSmallMap with elements of given map.
    @param in The map from which a copy is to be made.
    */
  public OSSmallMap(Map in)
  {
    this(in.size());
    putAll(in);
  }

  // Comparison and test methods
  /** Compares this OSSmallMap with another object. Returns true if
   * other is this, and false if other is not a Map.
   * @param other Comparison object. If another Map, both must have
   * the same size and the same key to value mappings.
   * @see java.util.Map#equals
   * */
  public boolean equals(Object other)
  {
    if (other == this)  return true;
    if (!(other instanceof Map))  return false;
    Map t = (Map) other;
    if (size() != t.size())  return false;
    // The sizes are equal and a null table means this map is empty, so the other map is empty too.
    if (kvPairs == null)
      return true;  // special case: both are empty (since same size)
    for (int i = 0; i + 1 < kvPairs.length; i += 2)
      {
        Object key = kvPairs[i];
        if (key == null)
          continue;  // empty slot
        Object value = kvPairs[i+1];
        if (value == null)
          {
            if (t.get(key) != null)
              return false;
          }
        else
          {
            try
              {
                if (!value.equals(t.get(key)))
                  return false;
              }
            catch (ObjectNotFoundException e)
              {
                // The message names a key or a value depending on whether the key object is the
                // one that was destroyed.
                throwReferencedObjectNotFound(e, ObjectStore.isDestroyed(key));
              }
          }
      }
    return true;
  }

  /** Returns the "deep hashCode" of the OSSmallMap
    */
  public int hashCode()
  {
    int result = 0;
    try {
      fetch();
      if (kvPairs == null)
        return 0;  // treat as empty map
      for (int i = 0; i + 1 < kvPairs.length; i += 2)
        {
          try
            {
              if (kvPairs[i] == null)
                continue;
              int valHash = (kvPairs[i+1] == null) ? 0 : kvPairs[i+1].hashCode();
              result += (kvPairs[i].hashCode() ^ valHash);
            }
          catch (ObjectNotFoundException e)
            {
              throwReferencedObjectNotFound(e, ObjectStore.isDestroyed(kvPairs[i]));
            }
        }
    } catch (NoSessionException e) {
      // Without a session, this system property makes hashCode return the partial sum instead of
      // rethrowing.
      if(!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
        throw e;
    }
    return result;
  }

  // Size-related methods from Map
  /** Returns the number of elements in the SmallMap. 
   * @see java.util.Map#size
   */
  public int size()
  {
    fetch();
    // A negative nEntries only records the lazy allocation size, so it reads as empty.
    return nEntries < 0 ? 0 : nEntries;
  }

  /** Returns isEmpty().
   * @see java.util.Map#isEmpty
   */
  public boolean isEmpty()
  {
    fetch();
    return nEntries <= 0;
  }

  /**
   * Returns containsValue().
   * @see java.util.Map#containsValue
   */
  public boolean containsValue(Object value)
  {
    fetch();
    if (kvPairs == null)  return false;
    
    boolean foundSome = false;
    ObjectNotFoundException caught = null;
    
    for (int i = 0, n = kvPairs.length - 1; i < n; i += 2) {
      try {
	if (kvPairs[i] == null)
	  continue;
	if (value == null) {
	  if (kvPairs[i+1] == null) 
	    foundSome = true;
	} else if (value.equals(kvPairs[i+1])) {
	  foundSome = true;
	  break;
	}
      }
      // keep searching; a value that could not be found is only
      // reported at the end if no match turned up
      catch (ObjectNotFoundException e) {
        if (caught == null)  caught = e;
      }
    }
    if (caught != null && !foundSome)
      throwReferencedObjectNotFound(caught, false);
    return foundSome;    
  }

  /** Returns true if every element of the collection is a value of this map.
   * @see java.util.Collection#containsAll
   */
  public boolean containsAll(Collection c)
  {
    // Elements of c are checked as values, not as keys or entries.
    for (Object e : c) {
      if (!containsValue(e))  return false;
    }
    return true;
  }

  // Query methods from Map
  /** @see java.util.Map#containsKey
   */
  public boolean containsKey(Object key)
  {
    checkNullKey(key, "containsKey");
    fetch();
    if (kvPairs == null)  return false;
    return findEntry(key) >= 0;
  }

  /** @see java.util.Map#get
   */
  public Object get(Object key)
  {
    checkNullKey(key, "get");
    fetch();
    if (kvPairs == null)  return null;
    int slot = findEntry(key);
    return slot >= 0 ? kvPairs[slot+1] : null;
  }

  /** Much like get(), but returns the key stored in this map that
    equals the given key, or null if there is none.
    @param key The Key to look up.
    @return The stored key equal to the given key.
    */
  public Object getKey(Object key)
  {
    checkNullKey(key, "getKey");
    fetch();
    if (kvPairs == null)  return null;
    int slot = findEntry(key);
    return slot >= 0 ? kvPairs[slot] : null;
  }

  // Update methods from Map
  /** @see java.util.Map#put
   */
  public Object put(Object key, Object value)
  {
    
    checkNullKey(key, "put");
    fetch();
    if (kvPairs == null)  allocateLazyTable();
    int slot = findEntry(key);
    if (slot >= 0)
      {
	Object result = kvPairs[slot+1];
        // Only a different value object dirties the map. Storing the same reference again writes
        // nothing.
        if (result != value) {
          dirty();
          kvPairs[slot+1] = value;
        }
        return result;
      }
    if (needsToGrow())  
      {
        grow();
        // Growing rehashes every slot, so the insert position found before the grow is stale and
        // must be looked up again.
        slot = findEntry(key);
        if (slot >= 0)
          throw new FatalInternalException("Unfound key mysteriously found after growing the OSSmallMap");
        else
          slot = -slot - 1;
      }
    else
      slot = -slot - 1;
    dirty();
    nEntries++;
    kvPairs[slot] = key;
    kvPairs[slot+1] = value;
    return null;
  }
  
  /** Remove, but don't blow up if not found.
    @see java.util.Map#remove
    */
  public Object remove(Object key)
  {
    checkNullKey(key, "remove");
    fetch();
    if (kvPairs == null)  return null;    
    int slot = findEntry(key);
    if (slot < 0)  return null;  // not found
    Object result = kvPairs[slot+1];
    removeFromSlot(slot);
    return result;
  }

  /** Clears out the OSSmallMap. Doesn't destroy it. */
  public void clear()
  {
    fetch();
    if (kvPairs == null)  return;
    dirty();
    if (ObjectStore.isPersistent(this))
      ObjectStore.destroy(kvPairs);
    kvPairs = null;
    // Clearing goes back to the lazy state at the default size instead of keeping an empty table.
    nEntries = -recommendedSize(3);
  }

  /** Removes all entries whose key or value has been destroyed, then
    rehashes the remaining entries.
   */
  public void clearDestroyed()
  {
    fetch();
    if (kvPairs == null)  return;
    boolean anyRemoved = false;
    for (int i = 0; i < kvPairs.length - 1; i += 2)
      {
          // Both the key and the value are checked for each slot. Slots removed here are not
          // back-filled, so the probe runs are broken until rehash() rebuilds the table.
          if (ObjectStore.isDestroyed(kvPairs[i])  ||
              ObjectStore.isDestroyed(kvPairs[i+1]))
            {
              anyRemoved = true;
              dirty();
              --nEntries;
              kvPairs[i] = null;
              kvPairs[i+1] = null;
            }
      }
    if (anyRemoved)
      rehash();
  }

  /** Rebuilds the table at the size recommended for the current
   * number of entries.
   */
  public void rehash()
  {
    fetch();
    reorg(recommendedSize(size()));
  }

  /** Set the bucket capacity to the given size (or better).
   * @param newSize The new bucket capacity.
   * @exception IllegalArgumentException if the newSize is < 0. 
  */
  public void resize(int newSize)
  {
    if (newSize < 0)
      throw new IllegalArgumentException("negative newCapicity");
    fetch();
    // The new size never drops below what the current entries need.
    newSize = recommendedSize(Math.max(newSize, size()));
    if (kvPairs == null)
      nEntries = -newSize;
    else
      {
        // We're generous about upper limit here. OK to be 50% oversized
        if (newSize < 2 * nSlots()/3 || newSize > 3 * nSlots()/2)
          reorg(newSize);
      }
  }

  /** Copies all of the mappings from specified Map to this OSSmallMap.
    @exception NullPointerException if any of the keys is null.
    */
  public void putAll(Map t)
  {
    for (Iterator i = t.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry e = (Map.Entry) i.next();
        put(e.getKey(), e.getValue());
      }
  }

  /** Compute a string representation of this OSSmallMap.
    @see java.util.Map#toString
    */
  public synchronized String toString()
  {
    fetch();
    StringBuffer result = new StringBuffer();
    Iterator i = entrySet().iterator();
    result.append("{");
    while (i.hasNext())
      {
        Map.Entry e = (Map.Entry) i.next();
        result.append(e.getKey().toString());
        result.append("=");
        Object value = e.getValue();
        // A map stored as its own value prints as "this", which prevents endless recursion.
        result.append(value == this ? "this" : String.valueOf(value));
        if (i.hasNext())
          result.append(", ");
      }
    result.append("}");
    return result.toString();
  }

  // Collection views

  /** Returns the set of keys in this OSSmallMap.
   * @see java.util.Map#keySet
   */
 public Set keySet()
  {
    return new SmallMapSetView(KEYS);
  }

  /** Returns a collection of the values in this OSSmallMap.
   * @see java.util.Map#values
   */
  public Collection values()
  {
    return new SmallMapCollectionView(VALUES);
  }

  /** Returns a Set of Map.Entry objects.
    @see java.util.Map#entrySet
  */
  public Set entrySet()
  { 
    return new SmallMapSetView(ENTRIES);
  }

  // Iterator classes for the Collection views.
  /** Iterates over the used slots of the table, returning keys, values
    or entries.  It does not check for concurrent modification.
  */
  protected class SmallMapIterator implements Iterator
  {
    protected int iterateWhat;

    // currSlot is the slot last returned by next() (-2 before the first).
    // nextSlot is the slot next() will return; it equals currSlot until
    // hasNext() moves it ahead.
    protected int currSlot = -2; 
    protected int nextSlot = currSlot;
    protected boolean currentRemoved = false;
    SmallMapEntry currentEntry = null;

  SmallMapIterator(int _iterateWhat)
    {
	iterateWhat = _iterateWhat;
    }

  /* Figure out whether another slot has been found.  Doesn't move the
       "current" ahead, so it's OK to call multiple times. 
       @see java.util.Iterator#hasNext
       */
  public boolean hasNext()
    {
	fetch();
        if (kvPairs == null)  return false;
        if (nextSlot == currSlot)
          {
            // Start with the slot after the current one, unless the current
            // entry was removed, since another entry may have moved into it.
            if (!currentRemoved)
              nextSlot += 2;
            // Skip empty slots.
            while (nextSlot < kvPairs.length-1  &&
                   kvPairs[nextSlot] == null)
              nextSlot += 2;
          }
	// The bound is length-1 because slots are even key indexes, each followed by its value cell.
	return nextSlot < kvPairs.length-1;
    }
  
  /** Move on to the next one.
    @see java.util.Iterator#next
    */
  public Object next()
    {
        Object retval = null;
        if (!hasNext())
          throw new NoSuchElementException("OSSmallMap.Iterator has no next");
        // currSlot and nextSlot become equal again, so the next hasNext() call searches forward.
        currSlot = nextSlot;
        currentRemoved = false;
        switch (iterateWhat) {
          case KEYS:
              retval = kvPairs[currSlot]; break;
          case VALUES:
              retval = kvPairs[currSlot+1]; break;
          case ENTRIES:
              retval = currentEntry = new SmallMapEntry(currSlot); break;
          default:
              throw new FatalInternalException("Corrupt OSSmallMap iterator");
        }
        return retval;
    }
  
  /** Remove current.
    @see java.util.Iterator#remove
    */
  public void remove()
    {
        fetch();
        Object current = currSlot < 0 ? null : kvPairs[currSlot];
	if (current == null || currentRemoved)
          throw new IllegalStateException("OSSmallMap.Iterator");
        removeFromSlot(currSlot);
        // A second remove() call without a next() in between throws, and the following hasNext()
        // call rechecks the same slot.
        currentRemoved = true;
        if (currentEntry != null) 
            currentEntry.wasRemoved();
	// We don't change currSlot here
	// since a hasNext() will set it right.
    }
  }

  /** A view of a collection of the current contents of this table.
   */
  protected class SmallMapCollectionView extends OSAbstractCollection
  {
    int viewWhat; // KEYS, VALUES or ENTRIES

  SmallMapCollectionView(int _viewWhat)
    {
	viewWhat = _viewWhat;
    }
  public int size()
    {
	return OSSmallMap.this.size();
    }
  public boolean contains(Object o)
    {
	switch (viewWhat) {
          case KEYS:
              return containsKey(o);
          case VALUES:
              return containsValue(o);
          case ENTRIES:
              if (!(o instanceof Map.Entry))  return false;
              Map.Entry e = (Map.Entry) o;
              Object k = e.getKey();
              Object v = get(k);  // key value or null
              Object v1 = e.getValue();
              // A missing key and a key mapped to null both give null from get. An entry with a
              // null value therefore matches even when its key is absent.
              return v == null ? v1 == null : v.equals(v1);
          default:
              throw new FatalInternalException("Corrupt OSSmallMap view");
        }
    }
    public Iterator iterator()
	{
	    return new SmallMapIterator(viewWhat);
	}
    public boolean remove(Object o) 
	{
	    switch (viewWhat) {
              case KEYS:
                  if (!containsKey(o))
                    return false;
                  OSSmallMap.this.remove(o);
                  return true;
              case VALUES: {
                  // Only the first matching value is removed, through the iterator so the table is
                  // back-filled.
                  for (Iterator iter = iterator(); iter.hasNext(); ) {
                    Object next = iter.next();
                    if (o == null ? next == null : o.equals(next)) {
                      iter.remove();
                      return true;
                    }
                  }
                  return false;
                }
              case ENTRIES:
                  if (!( o instanceof Map.Entry))  return false;
                  Map.Entry e = (Map.Entry) o;
                  if (!contains(e))  return false;
                  OSSmallMap.this.remove(e.getKey());
                  return true;
              default:
                  throw new FatalInternalException("Corrupt OSSmallMap view");
	    }
	}
    public void clear()
	{
	    OSSmallMap.this.clear();
	}
  public synchronized boolean equals(Object o)
    {
      if (this == o)  return true;
      if (!(o instanceof Collection))  return false;
      Collection t = (Collection) o;      
      return (t.size() == size() && containsAll(t));
    }
  public synchronized int hashCode()
    {
      int result = 0;
      try {
        for (Iterator i = iterator(); i.hasNext(); ) {
          Object next = i.next();
          if (next != null)
            result += next.hashCode();
        }
      } catch (NoSessionException e) {
        if(!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
          throw e;
      }
      return result;
    }
      
  }

  protected class SmallMapSetView extends SmallMapCollectionView
    implements Set
  {
    SmallMapSetView(int _viewWhat)
	{
	    super(_viewWhat);
	}
  }

  /** A map entry backed by a slot of the table.
   */
  protected class SmallMapEntry implements Map.Entry
    {
      /**
       * The entry reads its data live from the slot, so it shows whatever now occupies that slot.
       */
      int keySlot; // because value slot is next; -1 once the entry was removed

      SmallMapEntry(int _keySlot)
	{
	  keySlot = _keySlot;
	}
        void wasRemoved() {
          keySlot = -1;
        }
    protected void checkState() {
      fetch();
      if (keySlot < 0)
        throw new IllegalStateException("The current map entry was removed");
      // An empty slot means the map changed after this entry was handed out.
      if (kvPairs[keySlot] == null)
        throw new ConcurrentModificationException("On an OSSmallMap entry");
    }
  public Object getKey()
	{
          checkState();
	  return kvPairs[keySlot];
	}
    public Object getValue()
	{
          checkState();
	  return kvPairs[keySlot+1];
	}
    public Object setValue(Object value)
	{
          checkState();
	  Object old = kvPairs[keySlot+1];
          OSSmallMap.this.dirty();
	  kvPairs[keySlot+1] = value;
	  return old;
	}
    public boolean equals(Object o)
	{
          checkState();
	  if (!(o instanceof Map.Entry))
	    return false;
	  Map.Entry e = (Map.Entry) o;
          try {
            if (!kvPairs[keySlot].equals(e.getKey()))  return false;
            Object v = kvPairs[keySlot+1];
            Object v2 = e.getValue();
            return v == null ? v2 == null : v.equals(v2);
          } catch (ObjectNotFoundException fault) {
            throwReferencedObjectNotFound(fault, ObjectStore.isDestroyed(kvPairs[keySlot]));
            // This line is never reached, because throwReferencedObjectNotFound always throws. The
            // return is there only so the method compiles.
            return false;  // never reached
          }
	}
    public int hashCode()
	{
          checkState();
          try {
            int valHash = kvPairs[keySlot+1] == null ? 0 : kvPairs[keySlot+1].hashCode();
            return kvPairs[keySlot].hashCode() ^ valHash;
          } catch (ObjectNotFoundException fault) {
            throwReferencedObjectNotFound(fault, ObjectStore.isDestroyed(kvPairs[keySlot]));
            return 0;
          }
	}
  }
}
