/*
 * Recycles PoolElement buffers in power-of-two size classes: get pops an element from the free
 * list of the rounded-up class, or has the factory create one, and ret pushes it onto the list of
 * the rounded-down class of its recorded size. get, ret, resize and clear all lock the pool, and
 * resize calls get and ret again while it holds that lock. The in-use object and byte counters
 * feed the soft limits that let get return null.
 */
package com.zenvenix.imp;

public 
class Pool {
  // constants 
  private static final int defaultPoolSizeLimit = 4096; 
  private static final int defaultPoolObjectsLimit = 1024;

  private static int log2(int i)
  {
    int n = 0;
    while ((i >>>= 1) != 0) {
      n++;
    }
    return n;
  }

  /**
   * Smallest s with 2^s >= size, so 100 gives 7 and 64 gives 6.
   */
  private static int roundUpLogSize(int size) {
    int s = log2(size);
    if ((1 << s) == size) return s;
    return s + 1;
  }

  private static int roundDownLogSize(int size) {
    int s = log2(size);
    if ((1 << s) == size) return s;
    return s - 1;
  }

  private PoolElement table[];
  private int allocObjects;
  private int inuseObjects;
  int inuseBytes;
  int limit = Integer.getInteger("com.zenvenix.Pool.limit",defaultPoolSizeLimit).intValue(); // bytes
  static int objectsLimit = Integer.getInteger("com.zenvenix.Pool.objectsLimit",defaultPoolObjectsLimit).intValue();
  boolean disableSoftAllocation = Boolean.getBoolean("com.zenvenix.Pool.disableSoftAllocation");

  private int objects;
  private int resize;
 
  private PoolElementFactory peFactory;

  public Pool(PoolElementFactory peFactory)
  {
    this.peFactory = peFactory;
    // One free list per size class, indexed by log size.
    this.table = new PoolElement[31]; 
    this.allocObjects = 0;
    this.inuseObjects = 0;
    this.inuseBytes = 0;
    this.objects = 0;
    this.resize = 0;
  }

  public Pool(PoolElementFactory peFactory, int limit, boolean disableSoftAlloc)
  {   
    this.peFactory = peFactory;
    this.table = new PoolElement[31]; 
    this.allocObjects = 0;
    this.inuseObjects = 0;
    this.inuseBytes = 0;
    this.objects = 0;
    this.limit = limit;
    this.disableSoftAllocation = disableSoftAlloc;
    this.resize = 0;
  }

  public synchronized PoolElement get(Object aux, int size, boolean soft)
  {
    // A soft request gets null when soft allocation is disabled or when in-use objects have
    // reached the static objectsLimit. It also gets null, but only if a new element must be
    // created, when inuseBytes plus size would exceed limit. Non-soft requests skip these checks.
    if (soft && disableSoftAllocation) {
      return null;
    }
    int s = roundUpLogSize(size); 
    PoolElement pe = table[s];
    if (soft && inuseObjects >= objectsLimit) { 
      return null;
    }
    if (pe == null) { 
      
      if (soft && (inuseBytes + size) > limit) { 
        return null;
      }
      pe = peFactory.createObject(aux);
      objects += 1;
      pe.initialize(1 << s);  
    } else {
      table[s] = pe.getNext();
      pe.setAuxData(aux);
    }
    pe.setNext(null);
    pe.setSize(size);
    inuseBytes += pe.getSize();
    inuseObjects += 1;
    allocObjects += 1;
    return pe;
  }

  public synchronized void ret(PoolElement pe)
  {
      inuseObjects -= 1;
      inuseBytes -= pe.getSize();
      // Rounding down files an element recorded at 100 bytes under class 6, so a later get for up
      // to 64 bytes may reuse it.
      int size = roundDownLogSize(pe.getSize());
      pe.setNext(table[size]);
      table[size] = pe;
  }  

  synchronized void resize(PoolElement pe, int newSize)
  {
    resize += 1;
    // Swaps buffers with a fresh element of newSize and returns the old buffer to the pool.
    // inuseBytes changes by newSize minus the old size, while inuseObjects ends unchanged.
    PoolElement other = get(pe.getAuxData(), newSize, false);
    byte buffer[] = other.getData();
    other.setData(pe.getData());
    other.setSize(pe.getSize());
    ret(other);
    pe.setData(buffer);
    pe.setSize(newSize);
  }

  public synchronized void clear()
  {
    inuseObjects = 0;
    inuseBytes = 0;
    for (int i = 0; i < table.length; i++) {
      table[i] = null;
    }
  }
}
