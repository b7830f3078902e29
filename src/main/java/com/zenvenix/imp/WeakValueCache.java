package com.zenvenix.imp;

/**
 * The buckets are the ObjectReferences themselves, so key and value both come from the bucket.
 */
public final class WeakValueCache extends WeakCache {
    /****************************** CONSTRUCTION ***************************************/

    /**
     * Construct the cache with a table of Primes.nextPrime(maxSize) slots.
     */
    public WeakValueCache(ObjectManager objectManager, int maxSize) {
        super(objectManager, maxSize);
        table = new HashBucket[Primes.nextPrime(maxSize)];
        // The threshold is 75% of the slot count; for example, 101 slots give 75.
        reorgThreshold = (int) (0.75f * table.length);
    }


    /**************************** ABSTRACT WeakCache METHODS **********************************/

    Object getKey(HashBucket generic) {
        return generic.getKey();
    }

    Object getElement(HashBucket generic) {
        return generic.getElement();
    }

    HashBucket getNext(HashBucket generic) {
        return generic.getNext();
    }

    HashBucket getOtherNext(HashBucket generic) {
        return generic.getNext2();
    }

    void setNext(HashBucket generic, HashBucket next) {
        generic.setNext(next);
    }

    int getHash(HashBucket generic) {
        return getKey(generic).hashCode();
    }

    int computeHashCode(Object key) {
        return key.hashCode();
    }

    boolean compareKeys(Object key1, Object key2) {
        return key1.equals(key2);
    }

    /**
     * Finds the bucket for key whose object is still reachable and remembers
     * that object in lastFindBucketObject.
     */
    HashBucket findBucket(Object key) {
        // Reset first so that a miss leaves null rather than the object from the previous hit.
        lastFindBucketObject = null;
        int hashCode = key.hashCode();

        for (HashBucket bucket = table[slotIndex(hashCode)];
             bucket != null;
             bucket = bucket.getNext()) {
            // Reading the element before comparing keys holds it in a local, so it cannot be
            // collected before it is stored in lastFindBucketObject.
            Object obj = bucket.getElement();

            // buckets whose object has been collected are skipped
            if (obj != null && bucket.getKey().equals(key)) {
                lastFindBucketObject = obj;
                return bucket;
            }
        }

        return null;
    }
}
