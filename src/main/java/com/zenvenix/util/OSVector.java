/*
 * Implements a growable, persistable list that keeps its elements in two levels: an array of
 * OSVectorEntry buckets, each holding a slot array of entryTableSize, so element i lives in bucket
 * i / entryTableSize at slot i % entryTableSize. Reads call fetch() and, when the vector has an
 * ObjectReference, fetch the bucket array, entry and slot array through ObjectStore before
 * touching slots; writes call dirty() and dirtyBucket so changed slot arrays are marked. A vector
 * can start lazy: the bucket array stays null and elementCount holds the negated bucket count
 * until addElement, insertElementAt or setSize allocates. Growth adds whole buckets and keeps
 * entryTableSize once buckets exist, while insert and remove shift elements across bucket
 * boundaries. The Collection and List-style methods delegate to the Vector-style ones.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class OSVector implements Collection, IPersistent, IPersistentHooks, Cloneable, Serializable {

    /**
     * Hash fixed at construction (or reset by clone) from the identity hash and persisted as field
     * 1, so hashCode never depends on the contents and survives a store and reload.
     */
    private int ODITheHashCode;
    private transient ObjectReference ref;
    /**
     * A negative value makes fetch() load the contents, and bit 0x2 makes dirty() report writes;
     * clone resets it to 0.
     */
    public transient byte objectState;
    
    static final long serialVersionUID = 2271938799889113703L;
    
    /**
     * Null while the vector is lazy; each entry holds a slot array of entryTableSize.
     */
    private OSVectorEntry[] elementEntryData;
    /**
     * Element count, or while lazy the negated number of buckets to allocate, so -2 means two
     * buckets are pending and size() reports 0.
     */
    protected int elementCount;
    /**
     * Buckets added per growth step, taken from the capacity increment rounded up to whole
     * buckets; ensureCapacity adds more when a request needs it.
     */
    int bucketIncrement;
    /**
     * Slots per bucket, one of 8, 32, 64 or 128; all index arithmetic divides by it, so it changes
     * only while no buckets are allocated.
     */
    int entryTableSize;
    /**
     * Read by the two-argument constructor, so a change affects only vectors built afterwards.
     */
    private static boolean lazyAllocationDefault = false;
    
    static final int TINY_ENTRY_TABLE_SIZE = 8;
    static final int SMALL_ENTRY_TABLE_SIZE = 32;
    static final int MEDIUM_ENTRY_TABLE_SIZE = 64;
    static final int LARGE_ENTRY_TABLE_SIZE = 128;
    
    private static final ClassInfo OSVI;

    static {
      OSVI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector"));
    }
    
    /**
     * Reads fields in the same numbering that flushContents writes (1 hash, 2 bucket array, 3
     * count, 4 increment, 5 table size); the two methods must stay in step.
     */
    public void initializeContents(GenericObject go) {
      this.ODITheHashCode = go.getIntField(1, OSVI);
      this.elementEntryData = (OSVectorEntry[])(go.getArrayField(2, OSVI));
      this.elementCount = go.getIntField(3, OSVI);
      this.bucketIncrement = go.getIntField(4, OSVI);
      this.entryTableSize = go.getIntField(5, OSVI);
    }

    public void flushContents(GenericObject go) {
      go.setIntField(1, this.ODITheHashCode, OSVI);
      go.setArrayField(2, this.elementEntryData, OSVI);
      go.setIntField(3, this.elementCount, OSVI);
      go.setIntField(4, this.bucketIncrement, OSVI);
      go.setIntField(5, this.entryTableSize, OSVI);
    }

    public void clearContents() {
      this.elementEntryData = null;
      this.ODITheHashCode = 0;
      this.elementCount = 0;
      this.bucketIncrement = 0;
      this.entryTableSize = 0;
    }
    
    public void postInitializeContents() { }
    public void preFlushContents() { }
    public void preClearContents() { }
    
    public final ObjectReference ODIgetRef() {
      return this.ref;
    }
    
    public final void ODIsetRef(ObjectReference r) {
      this.ref = r;
    }
    
    public final byte ODIgetState() {
      return this.objectState;
    }
    
    public final void ODIsetState(byte b) {
      this.objectState = b;
    }

    /**
     * Loads the persistent contents only when the state byte is negative; accessors call this
     * before reading any field.
     */
    private void fetch() {
      if (this.objectState < 0)
        ObjectManager.fetch(this);
    }

    /**
     * Reports a pending write to the ObjectManager only when bit 0x2 of the state is set; mutators
     * call it before changing fields.
     */
    private void dirty() {
      if ((this.objectState & 0x2) != 0)
        ObjectManager.dirty(this);
    }
    
    public OSVector(int capacity, int capacityIncrement) {
      this(capacity, capacityIncrement, lazyAllocationDefault);
    }
    
    /**
     * Picks the bucket size from a requested capacity: 5 gives 8, 20 gives 32, 50 gives 64, and
     * anything above 64, such as 1000, gives 128.
     */
    private int computeEntryTableSize(int size) {
      if (size <= TINY_ENTRY_TABLE_SIZE)
        return TINY_ENTRY_TABLE_SIZE;
      if (size <= SMALL_ENTRY_TABLE_SIZE)        
        return SMALL_ENTRY_TABLE_SIZE;
      if (size <= MEDIUM_ENTRY_TABLE_SIZE)        
        return MEDIUM_ENTRY_TABLE_SIZE;
      return LARGE_ENTRY_TABLE_SIZE;
    }
    
    /**
     * The table size comes from the raw capacity before it is clamped to 1, then capacity and
     * increment are rounded up to whole buckets. Example: capacity 10 and increment 10 give table
     * size 32, one bucket and a bucket increment of 1; capacity 0 gives table size 8 and still one
     * bucket.
     */
    public OSVector(int capacity, int capacityIncrement, boolean lazy) {
      this.ODITheHashCode = super.hashCode();
      this.entryTableSize = computeEntryTableSize(capacity);
      if (capacity < 1)
          capacity = 1;
      
      int numberOfBuckets = (capacity - 1) / this.entryTableSize + 1;
      this.bucketIncrement = (capacityIncrement - 1) / this.entryTableSize + 1;
       
      // While lazy, elementCount holds the negated number of buckets to allocate later.
      if (lazy)
        this.elementCount = - numberOfBuckets;
      else
        allocateBuckets(numberOfBuckets);
    }
    
    /**
     * Creates empty buckets of the current table size and sets elementCount to 0, which ends the
     * lazy state; callers pass -elementCount because that is where the pending bucket count is
     * kept.
     */
    private void allocateBuckets(int numberOfBuckets) {
      this.elementEntryData = new OSVectorEntry[numberOfBuckets];
      for (int i = 0; i < numberOfBuckets; i++) {
        this.elementEntryData[i] = new OSVectorEntry(this.entryTableSize);
      }
      this.elementCount = 0;
    }
    
    public OSVector(int capacity) {
        this(capacity, capacity);
    }
    
    public OSVector() {
        this(10);
    }
    
    /**
     * Leaves every field at its Java default: no buckets, count 0 and table size 0.
     */
    public OSVector(ClassInfo ci) {}
    protected OSVector(char dummy) {}
    
    /**
     * With table size 32, element 70 is in bucket 2.
     */
    final int GetElementEntryIndex(int elementIndex) {
        return elementIndex / this.entryTableSize;
    }
    
    /**
     * With table size 32, element 70 sits at slot 6.
     */
    final int GetElementDataIndex(int elementIndex) {
        return elementIndex % this.entryTableSize;
    }
    
    /**
     * When the vector has a reference, fetches the bucket array, the entry and its slot array in
     * that order, since each is reached through the one before.
     */
    private Object[] fetchTableAndBucket(int tableIndex) {
       if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
          ObjectStore.fetch(this.elementEntryData[tableIndex]);
          ObjectStore.fetch(this.elementEntryData[tableIndex].elementData);
       }
       return this.elementEntryData[tableIndex].elementData;       
    }

    /**
     * Like fetchTableAndBucket but without fetching the bucket array; callers fetch
     * elementEntryData themselves before looping over buckets.
     */
    private Object[] fetchBucket(int tableIndex) {
       if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData[tableIndex]);
          ObjectStore.fetch(this.elementEntryData[tableIndex].elementData);
       }
       return this.elementEntryData[tableIndex].elementData;       
    }
    
    /**
     * Marks the slot array dirty rather than the OSVectorEntry, because element writes change only
     * the slot array.
     */
    private Object[] dirtyBucket(int tableIndex) {
       Object[] bucket = fetchTableAndBucket(tableIndex);
       if (this.ref != null) {
          ObjectStore.dirty(bucket);
       }
       return bucket;
     }
    
    public synchronized void destroy() {
      ObjectStore.destroy(this);
    }
    
    /**
     * Destroys each bucket entry (its slot array and itself) and then the bucket array; the stored
     * elements are not destroyed. Vectors without a reference and lazy vectors skip this.
     */
    public void preDestroyPersistent() {
      if (this.ref == null) 
        return;
      fetch();
      if (this.elementEntryData == null) 
        return;
      ObjectStore.fetch(this.elementEntryData);
      for (int i = 0; i < this.elementEntryData.length; i++) {
        this.elementEntryData[i].destroy();
      }
      ObjectStore.destroy(this.elementEntryData);
    }
    
    /**
     * Appends at position elementCount; a lazy vector allocates its pending buckets, otherwise
     * ensureCapacity adds buckets once the current ones are full. Example: table size 32 and 40
     * elements put the new one in bucket 1, slot 8.
     */
    public synchronized void addElement(Object obj) {
      dirty();
      if (this.elementEntryData == null)
        allocateBuckets(- this.elementCount);
      else
        ensureCapacity(this.elementCount + 1);
      
      int tableIndex = GetElementEntryIndex(this.elementCount);
      int elementIndex = GetElementDataIndex(this.elementCount);
      Object[] bucket = dirtyBucket(tableIndex);
      bucket[elementIndex] = obj;
      this.elementCount++;
    }
    
    /**
     * Counts slots in allocated or pending buckets: a lazy vector with elementCount -1 and table
     * size 32 reports 32.
     */
    public final synchronized int capacity() {
      fetch();
      return this.elementEntryData == null ? 
                - this.elementCount * this.entryTableSize : 
                this.elementEntryData.length * this.entryTableSize;
    }
    
    public final boolean contains(Object obj) {
        return indexOf(obj, 0) >= 0;
    }
    
    /**
     * Copies in order bucket by bucket, the inner loop stopping at the bucket end or at
     * elementCount. A lazy vector copies nothing; the array must hold at least size() entries.
     */
    public final synchronized void copyInto(Object[] anArray) {
      fetch();
      if (this.elementEntryData == null)
        return;
      if (anArray == null && (elementCount > 0))
        throw new NullPointerException("The anArray argument to OSVector.copyInto is null.");
      if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
      }
      ObjectStore.dirty(anArray);
      for (int elementIndex = 0; elementIndex < this.elementCount;) {
        Object[] bucket = fetchBucket(elementIndex / this.entryTableSize);
        int bucketIndex = 0;
        for (; bucketIndex < this.entryTableSize && elementIndex < this.elementCount; 
            bucketIndex++, elementIndex++)
          anArray[elementIndex] = bucket[bucketIndex];
      }
    }
    
    /**
     * Index must lie in 0..elementCount-1; a lazy vector rejects every index.
     */
    public final synchronized Object elementAt(int index) {
      fetch();
      if (this.elementEntryData == null || index >= this.elementCount || index < 0)
        throw new ArrayIndexOutOfBoundsException("elementAt(" + index + ")");            
      return fetchTableAndBucket(GetElementEntryIndex(index))[GetElementDataIndex(index)];
    }
    
    /**
     * A lazy vector has a negative elementCount, so it throws here as well.
     */
    public final synchronized Object firstElement() {
      fetch();
      if (this.elementCount <= 0)
        throw new NoSuchElementException();
      return fetchTableAndBucket(0)[0];
    }
    
    /**
     * A lazy vector only recomputes its table size and pending bucket count. Otherwise the new
     * bucket count is the larger of current count plus bucketIncrement and the count needed.
     * Example: one bucket of 32, increment 1 and minCapacity 100 need 4 buckets, so 4 are
     * allocated rather than 2.
     */
    public final synchronized void ensureCapacity(int minCapacity) {
      if (minCapacity > capacity()) {
        dirty();
        if (this.elementEntryData == null) {
          this.entryTableSize = computeEntryTableSize(minCapacity);
          this.elementCount = - ((minCapacity - 1) / this.entryTableSize + 1);
          return;
        }
        int numberOfBuckets = (minCapacity - 1) / this.entryTableSize + 1;
        if (this.ref != null)
          ObjectStore.fetch(this.elementEntryData);
        OSVectorEntry[] oldBuckets = this.elementEntryData;
        int newLength;
        if ((newLength = this.elementEntryData.length + this.bucketIncrement) < numberOfBuckets)
          newLength = numberOfBuckets;
        this.elementEntryData = new OSVectorEntry[newLength];
        System.arraycopy(oldBuckets, 0, this.elementEntryData, 0, oldBuckets.length);        
        int i = oldBuckets.length;
        while (i < newLength) {
          this.elementEntryData[i] = new OSVectorEntry(this.entryTableSize);
          i++;
        }
        // Existing entries were moved into the new array, so only the old array object is
        // destroyed, not its entries.
        ObjectStore.destroy(oldBuckets);
      }
    }
        
    public final int indexOf(Object obj) {
        return indexOf(obj, 0);
    }
    
    /**
     * Searches forward from index, which may equal elementCount and then returns -1 at once; a
     * lazy vector accepts only index 0. Null matches a null slot, otherwise equals is used after
     * fetching the slot's element. Example: table size 8, 20 elements, index 5 scans bucket 0 from
     * slot 5, bucket 1 whole, and bucket 2 slots 0 to 3.
     */
    public final synchronized int indexOf(Object obj, int index) {
      fetch();      
      if (this.elementEntryData == null) {
        if (index != 0)
          throw new IndexOutOfBoundsException("indexOf(" + index + ")");          
        return -1;
      }
      if (index >= 0 && index <= this.elementCount) {
        if (index == this.elementCount)
          return -1;
        if (obj != null)
          ObjectStore.fetch(obj);
        int firstBucket = GetElementEntryIndex(index);
        int firstIndex = GetElementDataIndex(index);
        int lastBucket = GetElementEntryIndex(this.elementCount - 1);
        if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
        }
        // Full buckets are scanned to the end and only the last bucket is cut after the final
        // element; firstIndex applies to the first bucket only.
        int lastIndex = this.entryTableSize;
        for (int tableIndex = firstBucket; tableIndex <= lastBucket; tableIndex++) {
          Object[] bucket = fetchBucket(tableIndex);
          if (tableIndex == lastBucket)
            lastIndex = GetElementDataIndex(this.elementCount - 1) + 1;
          for (int bucketIndex = firstIndex; bucketIndex < lastIndex; bucketIndex++) {
            if (bucket[bucketIndex] != null) 
              ObjectStore.fetch(bucket[bucketIndex]);
            if (obj == null && bucket[bucketIndex] == null || obj != null && obj.equals(bucket[bucketIndex])) {
                return bucketIndex + tableIndex * this.entryTableSize;
            }
          }
          firstIndex = 0;
        }
        return -1;
      }
      throw new IndexOutOfBoundsException("indexOf(" + index + ")");          
    }
    
    /**
     * Starts the backward search just past the last element; a lazy vector passes 0 so the
     * overload returns -1.
     */
    public final int lastIndexOf(Object obj) {
        fetch();
        return lastIndexOf(obj, this.elementEntryData == null ? 0 : 
                                  this.elementCount);
    }
    
    /**
     * Searches backward over positions below index (index itself excluded) with the same match
     * rule as indexOf; index 0 returns -1 without scanning. Example: table size 8 and index 20
     * start at element 19, bucket 2 slot 3, then scan buckets 1 and 0 from slot 7 down.
     */
    public final synchronized int lastIndexOf(Object obj, int index) {
        fetch();
        if (this.elementEntryData == null) {
            if (index != 0)
                throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");
            return -1;
          }
        if (index >= 0 && index <= this.elementCount) {          
          if (obj != null) 
              ObjectStore.fetch(obj);
          index--;
          int tableIndex = GetElementEntryIndex(index);          
          int bucketIndex = GetElementDataIndex(index);          
          if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData);
          }
          while (index >= 0) {
           Object[] bucket = fetchBucket(tableIndex);
           for (int i = bucketIndex; i >= 0; i--) {
             if (bucket[i] != null) 
               ObjectStore.fetch(bucket[i]);
             if (obj == null && bucket[i] == null || obj != null && obj.equals(bucket[i])) {
                 return i + tableIndex * this.entryTableSize;
             }
            }
            // Subtracts the positions just scanned so the loop ends once position 0 is passed;
            // earlier buckets are then scanned from their last slot.
            index -= bucketIndex + 1;
            bucketIndex = this.entryTableSize - 1;
            tableIndex--;
          }
          return - 1;
        }
        else 
          throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");        
    }
    
    public final synchronized Object lastElement() {
      fetch();
      if (this.elementEntryData == null || this.elementCount == 0) 
        throw new NoSuchElementException();
      return(fetchTableAndBucket(GetElementEntryIndex(this.elementCount - 1))
                [GetElementDataIndex(this.elementCount - 1)]);
    }
    
    /**
     * Grows through ensureCapacity, or on shrink nulls every slot from newSize to the end of the
     * last used bucket so dropped references are not kept; a lazy vector allocates first. Example:
     * table size 8, 20 elements and newSize 5 clear bucket 0 from slot 5 and buckets 1 and 2
     * whole.
     */
    public synchronized void setSize(int newSize) {
      dirty();
      if (this.elementEntryData == null)
        allocateBuckets(- this.elementCount);
      if (newSize > this.elementCount) {
        ensureCapacity(newSize);
      } else {
        int firstBucket = GetElementEntryIndex(newSize);
        int firstIndex = GetElementDataIndex(newSize);
        int lastBucket = GetElementEntryIndex(this.elementCount - 1);
        if (this.ref != null) 
         ObjectStore.fetch(this.elementEntryData);
        for (int tableIndex = firstBucket; tableIndex <= lastBucket; tableIndex++) {
         Object[] bucket = dirtyBucket(tableIndex);
         for (int bucketIndex = firstIndex; bucketIndex < this.entryTableSize; bucketIndex++)
           bucket[bucketIndex] = null;
         firstIndex = 0;
        }
      }
      this.elementCount = newSize;
    }
    
    /**
     * A lazy vector reports 0 because elementCount then holds its negated bucket count.
     */
    public final int size() {
        fetch();
        return this.elementEntryData == null ? 0 : this.elementCount;
    }
    
    /**
     * Also true while lazy, since elementCount is then negative.
     */
    public final boolean isEmpty() {
        fetch();
        return this.elementCount <= 0;
    }
    
    /**
     * Drops buckets beyond those holding elements, keeping one for an empty vector. Example: table
     * size 32, 40 elements and 5 buckets keep 2 and destroy the other 3 entries and the old array.
     * A lazy vector resets to one pending bucket of table size 8.
     */
    public final synchronized void trimToSize() {
      int numberOfBuckets = (this.size() - 1) / this.entryTableSize + 1;
      if (this.elementEntryData == null) {
        this.elementCount = -1;
        this.entryTableSize = computeEntryTableSize(0);
      } else if (numberOfBuckets < this.elementEntryData.length) {
        dirty();
        OSVectorEntry[] newBuckets = new OSVectorEntry[numberOfBuckets];
        if (this.ref != null) 
          ObjectStore.fetch(this.elementEntryData);
        System.arraycopy(this.elementEntryData, 0, newBuckets, 0, numberOfBuckets);
        for (int i = numberOfBuckets; i < this.elementEntryData.length; i++) {
          this.elementEntryData[i].destroy();
        }
        ObjectStore.destroy(this.elementEntryData);
        this.elementEntryData = newBuckets;
      }
    }

    public final synchronized Enumeration elements() {
      return new OSVectorIterator(this);
    }

    /**
     * Replaces an existing element only; index must be below elementCount.
     */
    public synchronized void setElementAt(Object obj, int index) {
      fetch();
      if (this.elementEntryData == null || index >= this.elementCount || index < 0)
        throw new IndexOutOfBoundsException("setElementAt(" + index + ")");
      if (this.ref != null) {
      ObjectStore.fetch(this.elementEntryData);
      }
      dirtyBucket(GetElementEntryIndex(index))[GetElementDataIndex(index)] = obj;
    }        
    
    /**
     * Shifts every later element left by one: each following bucket hands its slot 0 to the
     * previous bucket's last slot, then shifts its own slots down, and the vacated last slot is
     * nulled. Here lastBucket is one past the last used bucket. Example: table size 8, 10
     * elements, removing 3 shifts bucket 0 slots 4..7 down, moves bucket 1 slot 0 into bucket 0
     * slot 7, then shifts bucket 1 and nulls its slot 7.
     */
    public synchronized void removeElementAt(int index) {
      fetch();
      if (this.elementEntryData == null || index >= this.elementCount || index < 0)
        throw new IndexOutOfBoundsException("removeElementAt(" + index + ")");
      dirty();
      int dataIndex = GetElementDataIndex(index);
      int lastBucket = GetElementEntryIndex(this.elementCount - 1) + 1;
      if (this.ref != null) ObjectStore.fetch(this.elementEntryData);
      int tableIndex = GetElementEntryIndex(index);
      for (; tableIndex < lastBucket; tableIndex++) {
        Object[] bucket = dirtyBucket(tableIndex);
        // The carry has to come before this bucket's shift, while slot 0 still holds its original
        // element.
        if (tableIndex != GetElementEntryIndex(index))
          this.elementEntryData[tableIndex - 1].elementData[this.entryTableSize - 1] = bucket[0];
        int leftInBucket = this.entryTableSize - dataIndex - 1;
        if (leftInBucket > 0)
          System.arraycopy(bucket, dataIndex + 1, bucket, dataIndex, leftInBucket);
        dataIndex = 0;
      }
      this.elementEntryData[lastBucket - 1].elementData[this.entryTableSize - 1] = null;
      this.elementCount--;
    }
    
    /**
     * Opens a gap at index by walking from the bucket that will hold the new last element back to
     * the target bucket; index may equal elementCount. Example: table size 8, 10 elements, insert
     * at 3: bucket 1 moves slots 0..1 to 1..2, bucket 0 slot 7 goes to bucket 1 slot 0, bucket 0
     * moves slots 3..6 to 4..7, and obj lands in bucket 0 slot 3.
     */
    public synchronized void insertElementAt(Object obj, int index) {
      fetch();
      if (this.elementEntryData == null) {
        dirty();
        allocateBuckets(- this.elementCount);
      }
      if (index > this.elementCount || index < 0)
        throw new IndexOutOfBoundsException("insertElementAt(" + index + ")");
      dirty();
      int firstBucket = GetElementEntryIndex(index);
      int firstIndex = GetElementDataIndex(index);
      // Slot of the current end; it bounds the shift in the last bucket.
      int lastIndex = GetElementDataIndex(this.elementCount);
      ensureCapacity(this.elementCount + 1);
      if (this.ref != null) ObjectStore.fetch(this.elementEntryData);
      int lastBucket = GetElementEntryIndex(this.elementCount);
      int count = 0;
      for (int tableIndex = lastBucket; tableIndex >= firstBucket; tableIndex--) {
        Object[] bucket = dirtyBucket(tableIndex);
        // Carries this bucket's last element into the next bucket's slot 0 before the shift
        // overwrites it.
        if (tableIndex != lastBucket)
          this.elementEntryData[tableIndex + 1].elementData[0] = bucket[this.entryTableSize - 1];
        count = (tableIndex == firstBucket) ? (lastIndex - firstIndex) : lastIndex;
        if (count > 0) {
          System.arraycopy(bucket, (tableIndex == firstBucket) ? firstIndex : 0, 
                           bucket, (tableIndex == firstBucket) ? firstIndex + 1 : 1,
                           count);
        }
        // Every earlier bucket is full, so it shifts entryTableSize - 1 slots.
        lastIndex = this.entryTableSize - 1;
      }
      this.elementEntryData[firstBucket].elementData[firstIndex] = obj;
      this.elementCount++;
    }
    
    /**
     * Removes only the first occurrence.
     */
    public final synchronized boolean removeElement(Object obj) {
        int index = indexOf(obj);
        if (index >= 0) {
            removeElementAt(index);
            return true;
        }        
        return false;
    }

    /**
     * Nulls every slot of the used buckets (bucket 0 when empty) and keeps the buckets allocated;
     * a lazy vector is left as it is.
     */
    public synchronized void removeAllElements() {
      dirty();
      if (this.elementEntryData == null)
        return;
      if (this.ref != null)
        ObjectStore.fetch(this.elementEntryData);
      int lastBucket = GetElementEntryIndex(this.elementCount - 1);
      for (int tableIndex = 0; tableIndex <= lastBucket; tableIndex++) {
        Object[] bucket = dirtyBucket(tableIndex);
        for (int bucketIndex = 0; bucketIndex < this.entryTableSize; bucketIndex++) {
           bucket[bucketIndex] = null;
        }
      }
      this.elementCount = 0;
    }
    
    /**
     * Returns the cached hash set at construction, not one derived from the elements, after
     * loading the contents.
     */
    public int hashCode() {
      try {
        fetch();
      }
      catch (NoSessionException e) {
        // With no session, the cached hash is returned only if the system property
        // com.zenvenix.debugHashCodes is true. Otherwise the exception propagates.
        if (Boolean.getBoolean("com.zenvenix.debugHashCodes"))
          return this.ODITheHashCode;
        else
          throw e;
      }
      return this.ODITheHashCode;
    }

    /**
     * Produces a vector with no reference, state 0 and a fresh hash; each bucket entry is cloned
     * so slot arrays are separate while element objects are shared. A lazy vector's clone keeps
     * the same pending bucket count.
     */
    public synchronized Object clone() {
      fetch();
      try {
        OSVector result = (OSVector)super.clone();
        result.recomputeHashCode();
        result.ODIsetRef( (com.zenvenix.imp.ObjectReference) null);
        result.ODIsetState((byte) (0x0 & 0));
        if (this.elementEntryData == null)
          return result;
        if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
        }
        result.elementEntryData = new OSVectorEntry[this.elementEntryData.length];

        for (int i=0; i<this.elementEntryData.length; i++) {
          result.elementEntryData[i] = (OSVectorEntry)this.elementEntryData[i].clone();
        }
        return result;
      } catch (CloneNotSupportedException exception) {
        throw new FatalInternalException("Attempt to clone OSVector failed");

      }

    }

    /**
     * Formats as [a, b, (null)], fetching each non-null element before calling its toString.
     */
    public final synchronized String toString() {
      StringBuffer result = new StringBuffer();
      fetch();
      result.append("[");
      for (int i = 0; i < this.elementCount; i++) {
        if (i > 0)
          result.append(", ");
        Object elem = elementAt(i);
        if (elem == null) {
          result.append("(null)");
        } else {
          ObjectStore.fetch(elem);
          result.append(elem.toString());
        }
      }
      result.append("]");
      return result.toString();
    }

    private void recomputeHashCode() {
      // Compute a hashCode from scratch:
      this.ODITheHashCode = super.hashCode();
    }


    /**
     * Sets the default OSVector lazy allocation setting for all OSVector objects created after the call.
     * If the lazy allocation setting is set to true, then all OSVector objects will be created in the 'lazy' state.
     * This means that the buckets needed to hold the vector entries will not be allocated when the vector is created.
     * Instead, they will be allocated when the first object is added.<p>
     * Lazy allocation allows for the creation of new OSVector objects in a very compact manner without allocating unnecessary
     * headers, allows the extent to contain compact representations of a large number of OSVector objects.
     * @param onOrOff Set to true in order to set the default lazy allocation behavior to 'true'.
     * @see #setLazyAllocationDefault
     * @see #getLazyAllocationDefault
     */
    public static void setLazyAllocationDefault(boolean onOrOff) {
      lazyAllocationDefault = onOrOff;
    }


    /**
     * Returns the current value of the default OSVector lazy allocation setting.
     * @return The value of the current lazy allocation default setting.
     * @see #setLazyAllocationDefault
     * @see #getLazyAllocationDefault
     */
    public static boolean getLazyAllocationDefault() {
       return lazyAllocationDefault;
    }


    /**
     * Returns 'true' if this vector is currently lazy, and 'false' otherwise.
     * Lazy OSVector objects are objects that have been created without
     * allocating a set of buckets to hold elements.
     * Lazy objects are created when the default lazy allocation setting is set to 'true'.
     * @return 'true' if this vector was created lazily and no buckets have yet been allocated, 
     * 'false' otherwise.
     */
    public boolean isLazy() {
       return (this.elementEntryData == null);
    }

    public synchronized Iterator iterator() {
      return new OSVectorIterator(this);
    }

    /**
     * The new array has exactly size() entries.
     */
    public synchronized Object[] toArray() {
      Object[] aDestination = new Object[this.size()];
      copyInto(aDestination);
      return aDestination;
    }

    /**
     * A short array is replaced by a new one of the same component type and length size(); a
     * longer one gets null right after the last element.
     */
    public Object[] toArray(Object[] aDestination) {
      int size = this.size();
      if (aDestination.length < size) {
        Class componentType = aDestination.getClass().getComponentType();
        aDestination = (Object[])Array.newInstance(componentType, size);
      }
      
      Iterator iter = this.iterator();
      for (int i=0; i<size; i++) {
        aDestination[i] = iter.next();
      }

      if ( aDestination.length > size ) {
        aDestination[size] = null;
      }
      
      return aDestination;
    }      
    
    public boolean add(Object obj) {
      addElement(obj);
      return true;
    }    
        
    public boolean remove(Object obj) {
      return removeElement(obj);
    }
    
    public synchronized boolean containsAll(Collection c) {
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        if (!this.contains(iter.next())) return false;
      }
      return true;
    }
    
    /**
     * False for an empty collection, otherwise true, since add always reports true.
     */
    public synchronized boolean addAll(Collection c) {
      boolean changed = false;
      if (c.size() == 0) return false;
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        changed = this.add(iter.next());
      }
      return changed;
    }      

    public synchronized boolean removeAll(Collection c) {
      boolean changed = false;
      Iterator iter = c.iterator();      
      while (iter.hasNext()) {
        // Each element of c removes every occurrence, starting from the last one.
        Object obj = iter.next();
        int index;
        while ((index = this.lastIndexOf(obj)) != -1) {
          changed = true;
          this.removeElementAt(index);
        }
      }      
      return changed;
    }

    /**
     * Walks this vector and uses the iterator's remove to delete elements that c does not contain.
     */
    public synchronized boolean retainAll(Collection c) {
      boolean changed = false;
      Iterator iter = this.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        if (!c.contains(obj)) {
          changed = true;
          iter.remove();
        }
      }
      return changed;
    }
       
    public void clear() {
      this.removeAllElements();
    }
    
    public Object get(int index) {
      return this.elementAt(index);
    }

    /**
     * elementAt checks the index and yields the previous element before anything is written.
     */
    public synchronized Object set(int index, Object elem) {
      Object result = this.elementAt(index);
      this.setElementAt(elem, index);
      return result;
    }
    
    public void add(int index, Object element) {
      insertElementAt(element, index);
    }
    
    public synchronized Object remove(int index) {
      Object result = this.elementAt(index);
      this.removeElementAt(index);
      return result;
    }    
    
    /**
     * Removes at fromIndex toIndex - fromIndex times, since each removal shifts the next element
     * into that position. fromIndex must be below size(), so an empty range at the end also
     * throws.
     */
    public synchronized void removeRange(int fromIndex, int toIndex) {
      if (fromIndex >= 0 && fromIndex < this.size() && toIndex <= this.size() && toIndex >= fromIndex) {
        for (int i=fromIndex; i<toIndex; i++) {
          this.removeElementAt(fromIndex);
        }
      } else throw new IndexOutOfBoundsException("removeRange(" + fromIndex + "," + toIndex + ")");
    }
    
    /**
     * Inserts at successive positions to keep c's iteration order: adding [x, y] at 2 puts x at 2
     * and y at 3.
     */
    public synchronized boolean addAll(int index, Collection c) {
      boolean changed = false;
      if (index < 0 || index > this.size()) {
        throw new IndexOutOfBoundsException("addAll(" + index + ",...)");
      }
      if (c.size() == 0) return false;
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
         insertElementAt(iter.next(), index++);
         changed = true;
      }
      return changed;
    }
            
    public List subList(int fromIndex, int toIndex) {      
      return new SubList(this, fromIndex, toIndex);      
    }
    
    public synchronized ListIterator listIterator() {
      return new OSVectorIterator(this);
    }
        
    /**
     * Index may equal size(), the position after the last element.
     */
    public synchronized ListIterator listIterator(int index) {
      if (index < 0 || index > this.size())
        throw new IndexOutOfBoundsException("listIterator(" + index + ")");
      return new OSVectorIterator(this, index);
    }    
    
}
