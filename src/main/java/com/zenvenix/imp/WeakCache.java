package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

//---------------------------------------------------------------------------------------------------------------------
// A WeakCache provides a mapping from keys to elements. Subclasses decide how keys and elements are stored in the
// buckets.
//---------------------------------------------------------------------------------------------------------------------
public abstract class WeakCache
{
    private   ObjectManager    om;
    protected HashBucket       table[];
    /**
     * After a reorg, the entry limit averages this many buckets per slot, e.g. 17 slots allow 119
     * entries.
     */
    private   final int        entriesPerSlot = 7;
    private   int              nEntries;
    /**
     * nScavengedBuckets, nScannedBuckets and bucketScavenges are statistics only, and
     * updateCounters can reset them.
     */
    int                        nScavengedBuckets = 0;
    int                        nScannedBuckets = 0;
    protected int              reorgThreshold;
    /**
     * Counts calls to maybeScavengeBuckets. The scavenger runs on every 1001st call.
     */
    private   int              nOperations = 0;
    private   Runtime          runTime = Runtime.getRuntime();
    private   long             lastTotalMemory;
    /**
     * Memory figures from the previous GCEvent call, used to spot a collection since then.
     */
    private   long             lastFreeMemory;
    private   int              currentBucket = 0;
    /**
     * The scavenger's current slot and the slot where its sweep stops. When the two are equal, no
     * sweep is pending.
     */
    private   int              goalBucket = 0;
    int                        bucketScavenges = 0;
    
    // Heads of the chained lists of writable and readable buckets.
    private HashBucket        writeableList;
    /**
     * The list heads are dummy buckets with no contents. The first real bucket is
     * head.getNextInChain().
     */
    private HashBucket        readableList;

    // Head and tail of the chained list of cached buckets. Buckets are added at the tail, so the oldest ones are
    // found just after the head.
    private HashBucket        cachedList;
    private HashBucket        cachedListTail;
    
    public  static Constructor bucketConstructor = null;
    
    boolean                   runBucketScavenger = false;
    
    // gcSentinel allows detection of one or more gc events that have occured since the last checking point.
    // Its element is only weakly held, so it becomes null once a gc has been done since the last checking point.
    HashBucket               gcSentinel = null;
    
    /**
     * Strong reference to the object found by the last findBucket, so it cannot be collected while
     * this field holds it.
     */
    Object lastFindBucketObject = null;
    
    //-----------------------------------------------------------------------------------------------------------------
    public WeakCache(ObjectManager objman, int size)
    {
        // Verify that the initial size of the hash table is positive.
        if (size <= 0)
            throw new IllegalArgumentException();
            
        om = objman;
        // Dummy list heads. The cached list gets both a head and a tail, linked to each other, so
        // an empty cached list has head.next equal to the tail.
        writeableList = (HashBucket)objman.objRefFactory.create(null, null, 0L, 0, 0);
        readableList = (HashBucket)objman.objRefFactory.create(null, null, 0L, 0, 0);
        cachedList = (HashBucket)objman.objRefFactory.create(null, null, 0L, 0, 0);
        cachedListTail = (HashBucket)objman.objRefFactory.create(null, null, 0L, 0, 0);
        cachedList.setNextInChain(cachedListTail);
        cachedListTail.setPrevInChain(cachedList);
        // Without weak reference support, elements are never cleared, and the scavenger never
        // runs.
        runBucketScavenger = objman.objRefFactory.supportsWeakReference();
        // The sentinel's element is a fresh Object referenced nowhere else. It is cleared only by
        // a collection.
        gcSentinel = (HashBucket)objman.objRefFactory.create(new Object(), null, 0L, 0, 0);
        // Records the baseline memory figures. The result is ignored.
        GCEvent();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Compute the index into the table for a specified hash code.
    //-----------------------------------------------------------------------------------------------------------------
    protected final int slotIndex(int hashcode)
    {
        // Masking the sign bit keeps the index non-negative, whereas % on a negative hash would
        // give a negative index. For example, -5 masks to 2147483643, and 2147483643 % 11 = 8.
        return (hashcode & 0x7FFFFFFF) % table.length;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Grows the hashtable.  The growth is 1.5 times the previous capacity.
    //-----------------------------------------------------------------------------------------------------------------
    private void grow()
    {
        // Integer division: 11 slots suggest 3*11/2 = 16, which is passed to Primes.nextPrime.
        reorg(3*table.length/2);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Reorganize the table to handle a new number of buckets.
    //-----------------------------------------------------------------------------------------------------------------
    private void reorg(int suggestedSize)
    {
        // Allocate a new table and update the reorganization threshold to be proportionate to the new size.
        HashBucket newTable[] = new HashBucket[Primes.nextPrime(suggestedSize)];
        // The threshold is scaled to the new table, e.g. 17 slots give 17*7 = 119 entries before
        // the next grow.
        reorgThreshold = newTable.length*entriesPerSlot;
        
        // Loop through all buckets in the current table. Re-hash them into the new table. At the same time check their
        // emptiness and drop them from the table if so.
        for (int i = 0; i < table.length; i++)
        {
            HashBucket bucket = table[i];
            
            while (bucket != null)
            {
                HashBucket next = getNext(bucket);
                
                // A null key or element means it was collected. These buckets are dropped here,
                // and nEntries is kept exact.
                if (getKey(bucket) == null || getElement(bucket) == null)
                {
                    // Bucket is empty so drop it.
                    bucket.unchain();
                    setNext(bucket, null);
                    nEntries--;
                }
                else
                {
                    // Bucket is non-empty. Re-hash it to the new table.
                    int j = (getHash(bucket) & 0x7FFFFFFF) % newTable.length;
                    // Each bucket is pushed to the front of its new slot, so chain order is not
                    // preserved.
                    setNext(bucket, newTable[j]);
                    newTable[j]=bucket;
                } /* if */
                
                // Advance to the next bucket in the current table.
                bucket = next;
            } /* while */
            
            // Disconnect the current table entry so the gc can reclaim the buckets.
            table[i] = null;
        } /* for */
        
        // Replace the current table and reset the gc frequency indicators.
        table = newTable;
        // Scavenger positions refer to old slot numbers, so they restart at 0. The fresh GC
        // baseline also stops a collection from before the reorg from forcing a full sweep of a
        // table that was just cleaned.
        nOperations = 0;
        GCEvent();
        goalBucket = 0;
        currentBucket = 0;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return the number of entries in the cache.
    //-----------------------------------------------------------------------------------------------------------------
    public int size()
    {
        // Includes buckets whose weak reference has been cleared but that are not yet scavenged or
        // reorganized away.
        return nEntries;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return whether the cache is empty.
    //-----------------------------------------------------------------------------------------------------------------
    public boolean isEmpty()
    {
        return nEntries == 0;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Find the hash bucket with a given key. Return null if not found.
    //-----------------------------------------------------------------------------------------------------------------
    abstract HashBucket findBucket(Object key);
    
    //-----------------------------------------------------------------------------------------------------------------
    // Find the element with a given key. Return null if not found.
    //-----------------------------------------------------------------------------------------------------------------
    public Object get(Object key)
    {
        HashBucket bucket = findBucket(key);
        // null means either no bucket for the key or a bucket whose element has been collected.
        return bucket == null ? null : getElement(bucket);
    }
        
    //-----------------------------------------------------------------------------------------------------------------
    // Make a bucket hollow.
    //-----------------------------------------------------------------------------------------------------------------
    void makeHollow(HashBucket bucket)
    {
        bucket.makeHollow();
        // Only hollowing, put and remove count toward the scavenger interval. The other state
        // changes do not.
        maybeScavengeBuckets();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Make a bucket writable.
    //-----------------------------------------------------------------------------------------------------------------
    void makeWritable(HashBucket bucket)
    {
        bucket.makeWritable(writeableList);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Make a bucket readable.
    //-----------------------------------------------------------------------------------------------------------------
    void makeReadable(HashBucket bucket)
    {
        bucket.makeReadable(readableList);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Make a bucket cached.
    //-----------------------------------------------------------------------------------------------------------------
    void makeCached(HashBucket bucket)
    {       
        bucket.makeCached(cachedListTail);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Add a bucket.
    //-----------------------------------------------------------------------------------------------------------------
    public void put(HashBucket bucket)
    {
        // Grows before inserting, once nEntries reaches the threshold, e.g. at the 120th put with
        // a threshold of 119.
        if (nEntries >= reorgThreshold)
           grow();
        // computeHashCode(getKey(b)) must equal getHash(b). Otherwise reorg would move the bucket
        // to a slot where remove cannot find it.
        int i = slotIndex(computeHashCode(getKey(bucket)));
        // No duplicate check is made. Putting a key already present adds a second bucket in front
        // of the first.
        setNext(bucket, table[i]);
        table[i] = bucket;
        nEntries++;
        
        maybeScavengeBuckets();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Remove a bucket.
    //-----------------------------------------------------------------------------------------------------------------
    public void remove(HashBucket bucket)
    {   
        // The bucket must still hold its element. Scavenging runs first and unlinks buckets whose
        // element was collected, after which this search throws.
        maybeScavengeBuckets();
        int i = slotIndex(computeHashCode(getKey(bucket)));
        HashBucket e = table[i];
        HashBucket prev = null;
        
        while (e != null)
        {
            // Matches the bucket object by identity, not by key equality.
            if (e == bucket)
            {
                if (prev != null)
                    setNext(prev, getNext(e));
                else
                    table[i] = getNext(e);
                nEntries--;
                
                // Drop from the chained list if in it.
                e.unchain();
                setNext(e, null);
                return;
            } /* if */
            
            prev = e;
            e = getNext(e);
        } /* while */
        
        // Bucket wasn't found.
        throw new FatalInternalException("Bucket not found in ObjectTable");
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Empty the readableList linked list. If verifyEmpty is true, the list must not contain any live elements.
    //-----------------------------------------------------------------------------------------------------------------
    void resetReadableList(boolean verifyEmpty)
    {
        // The readable check only looks for live elements, so buckets with collected elements may
        // remain. The writable check below requires no buckets at all.
        if (verifyEmpty && readableElements().hasMoreElements())
            throw new FatalInternalException("expected empty readable list");
        
        // Each pass unchains the head's current successor, and the loop ends once the head has
        // none.
        for (HashBucket e = readableList; e.getNextInChain() != null; )
            e.getNextInChain().unchain();
    }
        
    //-----------------------------------------------------------------------------------------------------------------
    // Empty the writeableList linked list. If verifyEmpty is true, the list must already be empty.
    //-----------------------------------------------------------------------------------------------------------------
    void resetWritableList(boolean verifyEmpty)
    {
        // Verify that the writable list is empty.
        if (verifyEmpty && writeableList.getNextInChain() != null)
            throw new FatalInternalException("expected empty writable list");
        
        // Release all entries in the writable list.
        for (HashBucket e = writeableList; e.getNextInChain() != null; )
            e.getNextInChain().unchain();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return the first bucket in the writable list, or null if it is empty.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket pickWritableList()
    {
        // Returns null when the writable list is empty.
        return writeableList.getNextInChain();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Inspect the Java run-time to see if a garbage collection has happened. We do this by checking for weak references,
    // and observing the total and free memory values.
    //-----------------------------------------------------------------------------------------------------------------
    private boolean GCEvent()
    {
        // A change in total heap, or a rise in free memory, is taken as a sign that a collection
        // ran since the last call.
        boolean gcEvent =
            runTime.totalMemory() != lastTotalMemory ||
            runTime.freeMemory() > lastFreeMemory;
        lastTotalMemory = runTime.totalMemory();
        lastFreeMemory = runTime.freeMemory();
        
        // A cleared sentinel proves at least one collection. A new sentinel is set up to detect
        // the next one.
        if (gcSentinel.getElement() == null)
        {
            gcSentinel = (HashBucket)om.objRefFactory.create(new Object(), null, 0L, 0, 0);
            gcEvent = true;
        } /* if */
        
        return gcEvent;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Remove buckets with collected elements. Called from makeHollow, put and remove.
    //-----------------------------------------------------------------------------------------------------------------
    private void maybeScavengeBuckets()
    {
        // Some operating environments don't support weak references, which are necessary in order to do the
        // scavenging.
        if (!runBucketScavenger)
            return;
            
        // Run the scavenger only every nn operations.
        if (nOperations++ < 1000)
            return;
        else
        nOperations = 0;
        
        // After a GC event, sweep the whole table, ending with the bucket before the current one.
        if (GCEvent())
            goalBucket = currentBucket > 0 ? currentBucket-1 : table.length-1;
            
        // No collection was seen and the last sweep is finished, so there is nothing to scan.
        if (goalBucket == currentBucket)
            return;
        
        // Scan at most a tenth of the table per call.
        for (int i = table.length/10; i-- > 0; )
        {
            // Advance the scavenger.
            if (++currentBucket >= table.length)
            currentBucket = 0;
            
            HashBucket bucket = table[currentBucket];
            HashBucket prev = null;
            Object element = null;
            
            // Remove any and all empty entries from the current bucket.
            while (bucket != null)
            {
                nScannedBuckets++;
                HashBucket next = getNext(bucket);
                // Reads the bucket's raw weak slot directly, not the subclass's getElement view.
                if (bucket.getElement() == null)
                {
                    // Unlink the bucket whose element was collected.
                    if (prev != null)
                        setNext(prev, next);
                    else
                        table[currentBucket] = next;
                    
                    // Disconnect the bucket so the gc can reclaim it.
                    bucket.unchain();
                    setNext(bucket, null);
                    
                    // Update the entries count as if we'd called remove.
                    nEntries--;
                    nScavengedBuckets++;
                }
                else
                {
                    prev = bucket;
                } /* if */
                
                bucket = next;		// Proceed to the next bucket.
            } /* while */
            
            // Stop once the goal bucket has been swept.
            if (currentBucket == goalBucket)
            {
                bucketScavenges++;
                return;
            }
        } /* for */
    } /* maybeScavengeBuckets() */
    
    //------------------------------------------------------------------------
    // Return an enumeration of the keys in this cache.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration keys()
    {
        // The enumeration walks the current table array. A reorg nulls that array's slots, so
        // entries not yet reached are then skipped.
        return new WeakCacheEnumerationImpl(table, true, this);
    }
    
    //------------------------------------------------------------------------
    // Return an enumeration of the elements in this cache.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration elements()
    {
        return new WeakCacheEnumerationImpl(table, false, this);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return an enumeration of HashBuckets for all elements of this cache.
    //-----------------------------------------------------------------------------------------------------------------
    public Enumeration buckets()
    {
        return new WeakCacheBucketEnumeration(table, this);
    }
    
    //------------------------------------------------------------------------
    // Return an enumeration of the keys in the readableList.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration readableKeys()
    {
        return new WeakCacheChainedBucketEnumeration(readableList, true, this);
    }
    
    //------------------------------------------------------------------------
    // Return an enumeration of the elements in the readableList.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration readableElements()
    {
        return new WeakCacheChainedBucketEnumeration(readableList, false, this);
    }
    
    //------------------------------------------------------------------------
    // Return an enumeration of the keys of elements in the writableList.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration writableKeys()
    {
        return new WeakCacheChainedBucketEnumeration(writeableList, true, this);
    }
    
    //------------------------------------------------------------------------
    // Return an enumeration of the elements in the writableList.
    //------------------------------------------------------------------------
    public WeakCacheEnumeration writableElements()
    {
        return new WeakCacheChainedBucketEnumeration(writeableList, false, this);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Enumerate the cached elements from the oldest to the newest.
    //-----------------------------------------------------------------------------------------------------------------
    public WeakCacheEnumeration oldestCachedElements()
    {
        // Starts at the head dummy. The tail dummy has a null element and is skipped, ending the
        // walk.
        return new WeakCacheChainedBucketEnumeration(cachedList, false, this);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return the element of the oldest object in the cache.
    //-----------------------------------------------------------------------------------------------------------------
    Object oldestCachedObject()
    {
        HashBucket bucket = cachedList.getNextInChain();
        return bucket == null ? null : bucket.getElement();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return the object reference (key) of the oldest object in the cache.
    //-----------------------------------------------------------------------------------------------------------------
    ObjectReference oldestCachedObjectReference()
    {
        HashBucket bucket = cachedList.getNextInChain();
        return bucket == null ? null : (ObjectReference)bucket.getKey();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Insert a marker bucket into the cachedList and return an enumeration walking it down the list. The caller must
    // release the marker by calling the returned object's terminate() method.
    //-----------------------------------------------------------------------------------------------------------------
    ChainedBucketEnumeration oldestCachedElementBuckets()
    {
        // A fresh, empty marker bucket is created for each walk.
        HashBucket bucket = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
        // The marker starts before the head, so the first bucket returned is the head dummy
        // itself. The walk continues through to the tail.
        return new ChainedBucketEnumerationImpl(bucket, cachedList);
    }
    
    /**
     * Subclasses decide which bucket slot holds the key and which holds the element, and which of
     * the two links chains the table.
     */
    abstract Object getKey(HashBucket bucket);
    abstract Object getElement(HashBucket bucket);
    abstract HashBucket getNext(HashBucket bucket);
    abstract HashBucket getOtherNext(HashBucket bucket);
    abstract void setNext(HashBucket bucket, HashBucket next);
    abstract int getHash(HashBucket bucket);
    abstract int computeHashCode(Object key);
    abstract boolean compareKeys(Object key1, Object key2);
    
    //=================================================================================================================
    static class ChainedBucketEnumerationImpl implements ChainedBucketEnumeration
    {
        private HashBucket markerBucket;
        
        ChainedBucketEnumerationImpl(HashBucket myBucket, HashBucket listHead)
        {
            markerBucket = myBucket;		// Use this as the prev marker.
            
            // Insert the marker bucket into the chain just before the list head.
            if (listHead != null)
            {
                // Despite its name, listHeadNext is the bucket before the head. It is null for the
                // heads built in the constructor.
                HashBucket listHeadNext = listHead.getPrevInChain();
                markerBucket.setNextInChain(listHead);
                markerBucket.setPrevInChain(listHeadNext);
                if (listHeadNext != null)
                    listHeadNext.setNextInChain(markerBucket);
                listHead.setPrevInChain(markerBucket);
            }
        }
            
            //------------------------------------------------------------------------
            // Clear the marker bucket out of the list.
            //------------------------------------------------------------------------
        public void terminate()
        {
            // Until this is called, the marker stays linked into the list.
            markerBucket.unchain();
        }
            
        public boolean hasMoreElements()
        {
            // Still true when only the tail dummy remains.
            return markerBucket.getNextInChain() != null;
        }
            
            //------------------------------------------------------------------------
            // Move the marker one place further down the list and return the bucket it passed. If there is nothing
            // left, throw NoSuchElement. The returned bucket stays linked in the list.
            //------------------------------------------------------------------------
        public Object nextElement() throws NoSuchElementException
        {
            HashBucket readElement = markerBucket.getNextInChain();
            if (readElement == null)
                throw new NoSuchElementException("No more hash buckets in chained list");
                
            // Advance the marker one place.
            HashBucket nextElement = readElement.getNextInChain();
            // The marker is unchained first, while its old links are intact, and then relinked
            // between readElement and nextElement.
            markerBucket.unchain();
            markerBucket.setNextInChain(nextElement);
            markerBucket.setPrevInChain(readElement);
            readElement.setNextInChain(markerBucket);
            if (nextElement != null)
                nextElement.setPrevInChain(markerBucket);
            
            // Return the passed bucket. Do NOT unlink it from the list.
            return readElement;
        }
    } /* ChainedBucketEnumeration */
    
    //=================================================================================================================
    // A WeakCacheBucketEnumeration is an enumeration over the buckets of a WeakCache. Buckets whose element is null
    // are skipped.
    //=================================================================================================================
    private class WeakCacheBucketEnumeration implements Enumeration
    {
        HashBucket table[];
        int slot;
        HashBucket nextEntry;
        WeakCache cache;
        /**
         * Holds nextEntry's element strongly, so a bucket reported by hasMoreElements cannot lose
         * it before nextElement returns it.
         */
        Object keep;	// Prevents key from being GC'd
        
        WeakCacheBucketEnumeration(HashBucket newtable[], WeakCache theCache)
        {
            // Starts at -1, so the first ++slot reads slot 0.
            slot = -1;
            table = newtable;
            cache = theCache;
            nextEntry = null;
            findNextEntry();
        }
        
        public boolean hasMoreElements()
        {
            return nextEntry != null;
        }
        
        public Object nextElement()
        {
            if (nextEntry == null)
                throw new NoSuchElementException("WeakCacheBucketEnumeration");
                
            HashBucket retval = nextEntry;
            findNextEntry();
            return retval;
        }
        
        //-----------------------------------------------------------------------------------------------------------------
        // Move nextEntry to the next entry.
        //-----------------------------------------------------------------------------------------------------------------
        void findNextEntry()
        {
            // Steps past the bucket just returned before searching on.
            if (nextEntry != null)
                nextEntry = cache.getNext(nextEntry);
                
            while (true)
            {
                // When no next bucket then advance to next slot, which may be empty to.
                if (nextEntry == null)
                {
                    // At the last slot the search stops, leaving nextEntry null.
                    if (slot >= table.length-1)
                        return;
                    nextEntry = table[++slot];
                    continue;
                }
                
                // Return a non-null key/element pair, otherwise skip to next bucket.
                keep = nextEntry.getElement();
                if (keep != null)
                    return;
                nextEntry = cache.getNext(nextEntry);
            }
        }
    } /* WeakCacheBucketEnumeration */
    
    //=================================================================================================================
    private final class WeakCacheEnumerationImpl extends WeakCacheBucketEnumeration implements WeakCacheEnumeration
    {
        private boolean           enumerateKeys;		// True if enumerating keys, false if values.
        private Object			  nextKey;
        private HashBucket        currEntry;		// The cache entry most recently returned by nextElement

        WeakCacheEnumerationImpl(HashBucket newtable[], boolean enuKeys, WeakCache theCache)
        {
            super(newtable, theCache);
            enumerateKeys = enuKeys;
            currEntry = null;
        }
        
            //------------------------------------------------------------------------
            // Return the current entry and advance to the next. THROWS NoSuchElement.
        //------------------------------------------------------------------------
        public Object nextElement()
        {
            if (nextEntry == null)
                throw new NoSuchElementException("WeakCacheEnumerationImpl");
                
            // The value comes from the subclass's view, so it may be the bucket's key or element
            // slot depending on the cache.
            Object retval = enumerateKeys ? cache.getKey(nextEntry) : cache.getElement(nextEntry);
            currEntry = nextEntry;
            findNextEntry();
            return retval;
        }
        
        //------------------------------------------------------------------------
        // Return the key of the most recently returned entry.
        //------------------------------------------------------------------------
        public Object currentKey() throws NoSuchElementException
        {
            return cache.getKey(currEntry);
        }
        
        //------------------------------------------------------------------------
        // Return the element of the most recently returned entry.
        //------------------------------------------------------------------------
        public Object currentElement() throws NoSuchElementException
        {
            return cache.getElement(currEntry);
        }
    } /* WeakCacheEnumerationImpl */
    
    //=================================================================================================================
    // A WeakCacheChainedBucketEnumeration is an enumeration of a chained list of buckets. It looks one bucket ahead
    // and keeps the elements of the current and next buckets.
    //=================================================================================================================
    private final class WeakCacheChainedBucketEnumeration implements WeakCacheEnumeration
    {
        private HashBucket        currEntry;		// HashBucket of most recently returned entry.
        private HashBucket        nextEntry;
        private Object			  currEntryElement;
        private Object			  nextEntryElement;
        private WeakCache         cache;
        private boolean           enumerateKeys;	// True if enumerating keys, false if values.
        
        WeakCacheChainedBucketEnumeration(HashBucket firstBucket, boolean enuKeys, WeakCache theCache)
        {
            enumerateKeys = enuKeys;
            nextEntry = firstBucket;
            // The first bucket passed in is the list head dummy, and advance() moves past it at
            // once, so it is never returned.
            nextEntryElement = nextEntry.getElement();
            currEntry = null;
            currEntryElement = null;
            cache = theCache;
            advance();		// Find the first element
        }
        
            //------------------------------------------------------------------------
            // Advance nextEntry to the next bucket with a non-null element.
            //------------------------------------------------------------------------
        private void advance()
        {
            while (nextEntry != null)
            {
                nextEntry = nextEntry.getNextInChain();
                if (nextEntry == null)
                    return;
                nextEntryElement = nextEntry.getElement();
                if (nextEntryElement != null)
                    return;
            }
        }
            
        public boolean hasMoreElements()
        {
            return nextEntry != null;
        }
        
        //------------------------------------------------------------------------
        // Return the current entry and advance to the next. THROWS NoSuchElement.
        //------------------------------------------------------------------------
        public Object nextElement()
        {
            // Skip entries whose returned value is null.
            for (;;)
            {
                if (nextEntry == null)
                {
                    currEntry = null;
                    throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
                }
                
                // In key mode a bucket may have a live element but a null key. Such buckets are
                // skipped by the loop.
                Object retval = enumerateKeys ? nextEntry.getKey() : nextEntryElement;
                currEntry = nextEntry;
                // Keeps the element strongly, so currentElement returns the same object even if
                // the weak slot has since been cleared.
                currEntryElement = nextEntryElement;
                advance();
                if (retval != null)
                    return retval;
            }
        }
        
        //------------------------------------------------------------------------
        // Return the key of the current entry. THROWS NoSuchElement if the enumeration has just been created.
        //------------------------------------------------------------------------
        public Object currentKey() throws NoSuchElementException
        {
            if (currEntry == null)
                throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
            return currEntry.getKey();
        }
        
        //------------------------------------------------------------------------
        // Return the element of the current entry. THROWS NoSuchElement if the enumeration has just been created.
        //------------------------------------------------------------------------
        public Object currentElement() throws NoSuchElementException
        {
            if (currEntry == null)
                throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
            return currEntryElement;
        }
    } /* WeakCacheChainedBucketEnumeration */
    
    //=================================================================================================================
    // A ChainedBucketEnumeration walks a marker bucket down a chained list. The holder must call terminate() when
    // finished with the object to remove the marker.
    //=================================================================================================================
    interface     ChainedBucketEnumeration extends Enumeration
    {
        public void terminate();
    }
    
    //=================================================================================================================
    // A WeakCacheEnumeration is an Enumeration that also gives access to the key and element of the entry most
    // recently returned.
    //=================================================================================================================
    interface     WeakCacheEnumeration extends Enumeration
    {
        public Object currentKey() throws NoSuchElementException;
        public Object currentElement() throws NoSuchElementException;
    }
    
    //=================================================================================================================
    // Collect various counts for statistics gathering/reporting.
    //=================================================================================================================
    void updateCounters(Properties counters, boolean resetState)
    {
        // Counters are reported under the ObjectTable name prefix.
        StringBuffer prefix =
            new StringBuffer("com.zenvenix.imp.ObjectTable.count");
            
        Utilities.putIntegerProperty(counters, prefix, "ScavengePasses",
                                     bucketScavenges);
        Utilities.putIntegerProperty(counters, prefix, "Entries",
                                     size());
        Utilities.putIntegerProperty(counters, prefix, "ScavengedBuckets",
                                     nScavengedBuckets);
        Utilities.putIntegerProperty(counters, prefix, "ScannedBuckets",
                                     nScannedBuckets);
        // Entries is not reset, because it reflects the live size rather than an accumulated
        // count.
        if (resetState)
        {
            bucketScavenges = 0;
            nScavengedBuckets = 0;
            nScannedBuckets = 0;
        }
    }
        
} /* WeakCache */
