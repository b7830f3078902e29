package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

//---------------------------------------------------------------------------------------------------------------------
// A WeakKeyCache's keys are weak, its elements strong.
//---------------------------------------------------------------------------------------------------------------------
public final class WeakKeyCache extends WeakCache
{
    //-----------------------------------------------------------------------------------------------------------------
    // Create a new cache with the specified initial size.
    //-----------------------------------------------------------------------------------------------------------------
    public WeakKeyCache(ObjectManager objman, int size)
    {
        // The base constructor runs before table is assigned, so it must not touch table. The
        // shown constructor only calls GCEvent.
        super(objman, size);
        // The initial table size is taken from Primes.nextPrime(size).
        table = new HashBucket[Primes.nextPrime(size)];
        // The initial limit is 75 percent of the slots, e.g. 11 slots give (int)8.25 = 8. After
        // the first grow, reorg switches to 7 entries per slot.
        reorgThreshold = (int)(0.75f * table.length);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Return the key of a bucket. If the bucket is empty, return null.
    //-----------------------------------------------------------------------------------------------------------------
    Object getKey(HashBucket bucket)
    {
        // The slots are swapped: the bucket's element slot holds the weak key, and its key slot
        // holds the strong element.
        return bucket.getElement();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Return the element of a bucket.
    //-----------------------------------------------------------------------------------------------------------------
    Object getElement(HashBucket bucket)
    {
        return bucket.getKey();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Return the next bucket in the list through the next2 link.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket getNext(HashBucket bucket)
    {
        // Chains through next2, leaving the bucket's next link untouched. getOtherNext reads that
        // other link.
        return bucket.getNext2();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Return the next bucket through the other (next) link.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket getOtherNext(HashBucket bucket)
    {
        return bucket.getNext();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Set the next bucket in the list through the next2 link.
    //-----------------------------------------------------------------------------------------------------------------
    void setNext(HashBucket bucket, HashBucket newnext)
    {
        bucket.setNext2(newnext);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Return the hash code for the key of a bucket.
    //-----------------------------------------------------------------------------------------------------------------
    int getHash(HashBucket bucket)
    {
        Object value = bucket.getElement();
        
        // Returns -1 once the key is collected. Reorg drops such buckets before using their hash.
        if (value == null)
        return -1;
        
        // Must agree with computeHashCode on the key, so that put, remove and reorg choose the
        // same slot.
        return System.identityHashCode(value);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Return the hash code for a weak key object.
    //-----------------------------------------------------------------------------------------------------------------
    int computeHashCode(Object key)
    {
        // Uses the identity hash, not hashCode(), to match the == comparison in compareKeys.
        return System.identityHashCode(key);
    }
        
    //-----------------------------------------------------------------------------------------------------------------
    // Compare the two keys for equality.
    //-----------------------------------------------------------------------------------------------------------------
    boolean compareKeys(Object key1, Object key2)
    {
        return key1 == key2;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Not supported by this cache.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket makeWritable(Object key)
    {
        // Always throws. This cache does not use writable tracking by key.
        throw new FatalInternalException("WeakKeyCache.makeWritable called");
    }
        
    //-----------------------------------------------------------------------------------------------------------------
    // Not supported by this cache.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket makeReadable(Object key)
    {
        // Always throws. This cache does not use readable tracking by key.
        throw new FatalInternalException("WeakKeyCache.makeReadable called");
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Find the hash bucket with a specified key. Return null if not found.
    //-----------------------------------------------------------------------------------------------------------------
    HashBucket findBucket(Object key)
    {
        // Cleared first, so a miss does not leave the previously found object pinned.
        lastFindBucketObject = null;
        int hashcode = System.identityHashCode(key);
        
        for (HashBucket bucket = table[slotIndex(hashcode)]; bucket != null; bucket = getNext(bucket))
        {   
            // The local keeps the key strongly reachable while it is compared.
            Object elem = bucket.getElement();
            // Keys match only when they are the same object.
            if (elem != null && bucket.getElement() == key)
            {
                // The found key stays pinned in lastFindBucketObject until the next findBucket
                // call.
                lastFindBucketObject = elem;
                return bucket;
            }
        } /* for */
        
        // Not found.
            return null;
    }
}
