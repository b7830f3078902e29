package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The mapping between object references and objects currently known in the
 * transaction, together with the read and write barrier state of each object.
 **/
public final class ObjectTable {
    // guiding data structure: hashtables that map ObjectReferences to their
    // Objects in two directions.
    private ObjectManager om;
    /**
     * Maps refs to objects for every entry. It also keeps the readable, writable and cached lists
     * that validate() checks against barrier state.
     */
    private WeakValueCache refToObject;
    /**
     * Maps objects back to refs only for objects that are not IPersistent. An IPersistent object
     * holds its own ref through ODIsetRef.
     */
    private WeakKeyCache weakObjectToRef;

    // debug flag if we are to spew out debugging notification
    public static boolean debug = Boolean.getBoolean("com.zenvenix.debugWeakReferences");

    // tell what mode a read barrier should be adjusted to.
    public static int READ_BARRIER_UP = 1; // the object is hollow.
    /**
     * adjustReadBarrier treats any value other than READ_BARRIER_CACHED or READ_BARRIER_DOWN as
     * READ_BARRIER_UP and makes the object hollow.
     */
    public static int READ_BARRIER_CACHED = 2; // the object is cached.
    public static int READ_BARRIER_DOWN = 3; // the object is readable.

    /**
     * Scratch probe reused by findObject(byte[], int). That method is synchronized because every
     * call overwrites this one instance.
     */
    private MutatingObjRef tempObjRef;

    ObjectTable(ObjectManager om) {
        this.om = om;
        tempObjRef = om.objRefFactory.createMutating();
        refToObject = new WeakValueCache(om, 101); // cache weak references to
        // all objects.
        weakObjectToRef = new WeakKeyCache(om, 101);
    }

    /**
     * enter an object in the table.
     * 
     * @param objRef      the ref to the object. A MutatingObjRef is replaced by a
     *                    ref created by the factory; any other ref is used as-is.
     * @param obj         the object
     * @param readBarrier the value to set the read barriers to
     **/
    ObjectReference enterAssociation(ObjectReference objRef, Object obj, int readBarrier) {
        // Replace first, so that the stored bucket, the ref set on the object and the returned ref
        // are one instance. Callers must keep the returned ref, not the argument.
        objRef = getObjRefForOTEntry(objRef, obj);

        // enter it in the actual mapping.
        HashBucket bucket = (HashBucket) objRef;
        // The ref is its own hash bucket, so every ref entered here must be a HashBucket or the
        // cast throws ClassCastException.
        refToObject.put(bucket);
        if (obj instanceof IPersistent) {
            ((IPersistent) obj).ODIsetRef(objRef);
            adjustReadBarrier((IPersistent) obj, objRef, readBarrier);
        } else {
            weakObjectToRef.put(bucket);
            adjustReadBarrier(obj, objRef, readBarrier);
        }
        return objRef;
    }

    /**
     * set the mapping between obj and objRef.
     **/
    ObjectReference setObjectToRefMapping(ObjectReference objRef, Object obj) {
        // Touches only the object-to-ref direction. refToObject and the barrier state are left as
        // they are.
        objRef = getObjRefForOTEntry(objRef, obj);
        // enter it in the actual mapping.
        HashBucket bucket = (HashBucket) objRef;
        if (obj instanceof IPersistent) {
            ((IPersistent) obj).ODIsetRef(objRef);
        } else {
            weakObjectToRef.put(bucket);
        }
        return objRef;
    }

    /**
     * remove the mapping between obj and objRef.
     **/
    void removeObjectToRefMapping(ObjectReference objRef, Object obj) {
        // Undoes setObjectToRefMapping. refToObject is not changed.
        if (obj instanceof IPersistent) {
            ((IPersistent) obj).ODIsetRef(null);
        } else {
            weakObjectToRef.remove((HashBucket) objRef);
        }
    }

    /**
     * enter an object in the table and make it writable.
     * 
     * @param objRef the ref to the object. A MutatingObjRef is replaced by a ref
     *               created by the factory; any other ref is used as-is.
     * @param obj    the object
     **/
    ObjectReference enterWritableAssociation(ObjectReference objRef, Object obj) {
        objRef = getObjRefForOTEntry(objRef, obj);

        HashBucket bucket = (HashBucket) objRef;
        refToObject.put(bucket);
        if (obj instanceof IPersistent) {
            ((IPersistent) obj).ODIsetRef(objRef);
        } else {
            weakObjectToRef.put(bucket);
        }

        // No read barrier step here: makeWritable sets both the list state and the object or ref
        // state directly.
        makeWritable(obj, objRef);
        return objRef;
    }

    /**
     * compute an ObjectReference for use in the object table.
     **/
    private ObjectReference getObjRefForOTEntry(ObjectReference objRef, Object obj) {

        // a mutating ref can't be kept in the table, so replace it with a
        // ref created by the factory
        if (objRef.getClass() == MutatingObjRef.class) {
            // The test is on the exact class, so a subclass of MutatingObjRef is kept unchanged.
            objRef = om.objRefFactory.create(obj, objRef);
        }
        return objRef;
    }

    /**
     * remove an object from the table.
     **/
    void destroyAssociation(Object obj, ObjectReference objRef) {
        // Removal marks the ref stale. For a non-IPersistent object it also keeps the
        // weakObjectToRef entry, so findObjRef still reaches the ref and reports it destroyed
        // instead of returning null. The destroyed check runs before the stale check, so that
        // error wins.
        removeAssociation(obj, objRef, true);
        ObjRefUtils.setDestroyed(objRef, true);
    }

    /**
     * remove an object from the table.
     **/
    void removeAssociation(Object obj, ObjectReference objRef) {
        removeAssociation(obj, objRef, false);
    }

    /**
     * remove an object from the table.
     **/
    private void removeAssociation(Object obj, ObjectReference objRef, boolean destroy) {

        // remove it from our data structures.
        refToObject.remove((HashBucket) objRef);

        // The entry was just removed from refToObject, so only the object's own state is made
        // hollow.
        if (obj instanceof IPersistent) {
            Persistent.makeHollow((IPersistent) obj);
        } else {
            // when destroying, the object-to-ref mapping is left in place.
            if (!destroy)
                weakObjectToRef.remove((HashBucket) objRef);
            ObjRefUtils.makeHollow(objRef);
        }
        // Every removed ref ends up stale, so from now on findObjRef with checkStale throws
        // ObjectException for it.
        ObjRefUtils.setStale(objRef);
    }

    /**
     * remove all entries from the object-to-ref mapping.
     **/
    void forgetStaleObjects() {
        // Also drops the entries destroyAssociation left in place. refToObject is not touched.
        for (Enumeration enum1 = weakObjectToRef.elements(); enum1.hasMoreElements();) {
            ObjectReference ref = (ObjectReference) enum1.nextElement();
            weakObjectToRef.remove((HashBucket) ref);
        }
    }

    /**
     * set the state of the object to writable.
     **/
    void makeWritable(Object obj, ObjectReference objRef) {
        // Both the list state in refToObject and the object or ref state must change. validate()
        // fails if they disagree.
        refToObject.makeWritable((HashBucket) objRef);

        if (obj instanceof IPersistent) {
            Persistent.makeWritable((IPersistent) obj);
        } else {
            ObjRefUtils.makeWritable(objRef);
        }
    }

    /**
     * adjust the read barrier for an object to whatever the passed in type says
     * 
     * @param readBarrierType one of the defined values here
     **/
    void adjustReadBarrier(IPersistent obj, ObjectReference objRef, int readBarrierType) {
        // Each branch updates the list in refToObject and the object's own barrier together, and
        // validate() relies on them matching.
        if (readBarrierType == READ_BARRIER_DOWN) {
            refToObject.makeReadable((HashBucket) objRef);
            Persistent.makeReadable(obj);
        }

        else if (readBarrierType == READ_BARRIER_CACHED) {
            refToObject.makeCached((HashBucket) objRef);
            Persistent.makeCached(obj);
        }

        else {
            refToObject.makeHollow((HashBucket) objRef);
            Persistent.makeHollow(obj);
        }
    }

    /**
     * adjust the read barrier for an object to whatever the passed in type says
     * 
     * @param readBarrierType one of the defined values here
     **/
    void adjustReadBarrier(Object obj, ObjectReference objRef, int readBarrierType) {
        // IPersistent objects keep their barrier state in the object itself; other objects keep it
        // in their ref.
        if (obj instanceof IPersistent) {
            adjustReadBarrier((IPersistent) obj, objRef, readBarrierType);
            return;
        }
        if (readBarrierType == READ_BARRIER_DOWN) {
            refToObject.makeReadable((HashBucket) objRef);
            ObjRefUtils.makeReadable(objRef);
        }

        else if (readBarrierType == READ_BARRIER_CACHED) {
            refToObject.makeCached((HashBucket) objRef);
            ObjRefUtils.makeCached(objRef);
        }

        else {
            refToObject.makeHollow((HashBucket) objRef);
            ObjRefUtils.makeHollow(objRef);
        }
    }

    /**
     * clear the cached state of an object, making it hollow.
     **/
    void clearCachedObject(ObjectReference objRef) {
        refToObject.makeHollow((HashBucket) objRef);
        ObjRefUtils.makeHollow(objRef);
    }

    /**
     * Verification routine to check that the read barrier is consistent with the
     * cached list.
     **/
    void validate() {

        ObjectManager.IdentitySet readableSet = null;
        ObjectManager.IdentitySet writableSet = null;

        // try counting ONCE without building the set.
        boolean build = false;
        boolean done = false;
        // Runs at most twice. A cheap counting pass comes first. Only on a count mismatch does a
        // second pass build identity sets to name the offending object. If that pass finds
        // nothing, the method returns without throwing.
        while (!done) {
            int readableListCnt = 0;
            int writableListCnt = 0;
            int readableScanCnt = 0;
            int writableScanCnt = 0;
            if (build) {
                readableSet = new ObjectManager.IdentitySet();
                writableSet = new ObjectManager.IdentitySet();
                done = true; // never gets more than one time around loop.
            }

            // for each object in the readable list,
            // if it has a read barrier, then throw exception.
            for (WeakCache.WeakCacheEnumeration enum1 = getReadableObjects(); enum1.hasMoreElements();) {
                Object obj = enum1.nextElement();
                // A weakly held value may already be cleared. Such entries are not counted.
                if (obj == null)
                    continue;
                ObjectReference ref = (ObjectReference) enum1.currentKey();

                // make sure obj has no read barrier.
                if (om.hasReadBarrier(obj, ref)) {
                    throw new FatalInternalException(obj + " is on readable list but has read barrier");
                }

                // make sure that this list is consistent with the other.
                if (build)
                    readableSet.put(obj);
                ++readableListCnt;
            }

            // for each object in the writable list,
            // make sure that they don't have read or write barriers.
            for (WeakCache.WeakCacheEnumeration enum1 = getWritableObjects(); enum1.hasMoreElements();) {
                Object obj = enum1.nextElement();
                ObjectReference ref = (ObjectReference) enum1.currentKey();

                // if there is a write barrier or a read barrier throw up.
                if (om.hasWriteBarrier(obj, ref) || om.hasReadBarrier(obj, ref)) {
                    throw new FatalInternalException(obj + " is on writable list but has read or write barrier up");
                }

                // if there is only a read barrier throw up.
                else if (!om.hasWriteBarrier(obj, ref) && om.hasReadBarrier(obj, ref)) {
                    throw new FatalInternalException(obj + " is on writable list but has read barrier");
                }

                if (build)
                    writableSet.put(obj);

                ++writableListCnt;
            }

            // now a global scan: make sure every writable or readable object is
            // on the matching list.
            WeakCache.WeakCacheEnumeration weakCE = getObjects();
            for (; weakCE.hasMoreElements();) {
                Object obj = weakCE.nextElement();
                if (obj == null)
                    continue;
                // Each remaining object is counted at most once: as writable if it has no write
                // barrier, otherwise as readable if it has no read barrier, matching the two
                // separate lists.
                ObjectReference ref = (ObjectReference) weakCE.currentKey();

                // skip primitive wrappers and strings.
                if (Utilities.isPrimitiveWrapperInstance(obj) || obj instanceof String)
                    continue;

                // see if it has a write barrier. If not, it should be on the
                // dirty list.
                if (!om.hasWriteBarrier(obj, ref)) {
                    if (build && writableSet.get(obj) == null)
                        throw new FatalInternalException(obj + " is writable but not on the writable list.");

                    ++writableScanCnt;
                }

                // see if it has a read barrier. If not, it should be on the
                // readable list.
                else if (!om.hasReadBarrier(obj, ref)) {
                    if (build && readableSet.get(obj) == null)
                        throw new FatalInternalException(obj + " is readable but not on the readable list.");

                    ++readableScanCnt;
                }

            }
            // For example, 5 objects on the readable list but 6 readable in the scan triggers the
            // build pass. Equal counts end validation after one pass.
            if (!build && (readableListCnt != readableScanCnt || writableListCnt != writableScanCnt))
                build = true;
            else
                done = true;
        }

    }

    // ==================================================================================
    // support routines
    // ==================================================================================

    /**
     * find an object in the table given a byte[] containing an ObjectReference.
     * 
     * @param buffer        the byte array containing the encoded reference.
     * @param initialOffset the offset of the encoded reference in the buffer.
     **/
    synchronized Object findObject(byte[] buffer, int initialOffset) {
        // The probe stays a mutable ref. findObject(ObjectReference) accepts such refs, so no
        // factory ref is created just for a lookup.
        tempObjRef.setAttributes(buffer, initialOffset);
        return findObject(tempObjRef);
    }

    /**
     * find an object in the table given a reference. This works for both immutable,
     * distinct Weak references and mutable references.
     * 
     * @param objRef the weak-reference/mutable-ref.
     **/
    Object findObject(ObjectReference objRef) {
        HashBucket bucket = refToObject.findBucket(objRef);
        if (bucket == null)
            return null;
        else
            return bucket.getElement();
    }

    /**
     * find a reference in the table given a object.
     * 
     * @param obj the object.
     * @return the ref of the object.
     **/
    ObjectReference findObjRef(Object obj) {
        return findObjRef(obj, true, true);
    }

    /**
     * find a reference in the table given a object.
     * 
     * @param obj            the object.
     * @param checkDestroyed throw exception if it is destroyed.
     * @return the ref of the object.
     **/
    ObjectReference findObjRef(Object obj, boolean checkDestroyed) {
        return findObjRef(obj, checkDestroyed, true);
    }

    /**
     * find a reference in the table given a object.
     * 
     * @param obj            the object.
     * @param checkDestroyed throw exception if it is destroyed.
     * @param checkStale     throw exception if it is stale.
     * @return the ref of the object.
     **/
    ObjectReference findObjRef(Object obj, boolean checkDestroyed, boolean checkStale) {
        // An object in neither mapping gets null without any checks. The destroyed check precedes
        // the stale check, and destroyAssociation sets both flags.
        ObjectReference ref;
        // an IPersistent object holds its own ref.
        if (obj instanceof IPersistent) {
            ref = ((IPersistent) obj).ODIgetRef();
        }
        // otherwise use the table
        else {
            ref = (ObjectReference) weakObjectToRef.get(obj);
        }

        // can be null if the object is not in the table.
        if (ref == null)
            return ref;

        if (checkDestroyed && ObjRefUtils.isDestroyed(ref))
            throw new ObjectNotFoundException(
                    "Attempt to access a destroyed persistent object: " + ObjectManager.objectIDString(obj));
        if (checkStale && ObjRefUtils.isStale(ref))
            throw new ObjectException("Attempt to access a stale persistent object: " + ObjectManager.objectIDString(obj));
        return ref;
    }

    /**
     * tell whether the object is in this table.
     * 
     * @param obj the object.
     * @return true if it's in this object table.
     **/
    boolean isPersistentThisTable(Object obj) {
        if (obj instanceof IPersistent) {
            // Compares identity with what this table holds under the object's own ref, so a ref
            // not entered here gives false.
            return refToObject.get(((IPersistent) obj).ODIgetRef()) == obj;
        }
        // otherwise use the table
        else {
            // A destroyed non-IPersistent object keeps its entry here, so it reports true until
            // forgetStaleObjects runs.
            return weakObjectToRef.get(obj) != null;
        }
    }

    /**
     * reset the readable list.
     **/
    void readableObjectCleanup(boolean validateOnly) {
        refToObject.resetReadableList(validateOnly);
    }

    /**
     * reset the writable list.
     **/
    void dirtyObjectCleanup(boolean validateOnly) {
        refToObject.resetWritableList(validateOnly);
    }

    /**
     * pick a writable object from the object table, or null if there is none.
     **/
    Object pickDirtyObject() {
        // Both pick methods return null when the writable list is empty.
        HashBucket bucket = refToObject.pickWritableList();
        return bucket != null ? bucket.getElement() : null;
    }

    /**
     * pick a writable object ref from the object table, or null if there is none.
     **/
    ObjectReference pickDirtyObjectReference() {
        HashBucket bucket = refToObject.pickWritableList();
        return bucket != null ? (ObjectReference) bucket.getKey() : null;
    }

    /**
     * return an enumeration over all objects of the object table.
     **/
    WeakCache.WeakCacheEnumeration getObjects() {
        return refToObject.elements();
    }

    /**
     * return an enumeration over the writable objects of the object table.
     **/
    WeakCache.WeakCacheEnumeration getWritableObjects() {
        return refToObject.writableElements();
    }

    /**
     * return an enumeration over the readable objects of the object table.
     **/
    WeakCache.WeakCacheEnumeration getReadableObjects() {
        return refToObject.readableElements();
    }

    /**
     * return an enumeration over the oldest cached objects of the object table.
     **/
    WeakCache.WeakCacheEnumeration getOldestCachedObjects() {
        return refToObject.oldestCachedElements();
    }

    /**
     * get the object that is the oldest cached.
     * 
     * @return the object associate with the oldest cached bucket.
     **/
    Object getOldestCachedObject() {
        return refToObject.oldestCachedObject();
    }

    /**
     * get the object reference of the oldest cached object.
     * 
     * @return the ref associate with the oldest cached bucket.
     **/
    ObjectReference getOldestCachedObjectReference() {
        return refToObject.oldestCachedObjectReference();
    }

    /**
     * return an enumeration over the buckets of the oldest cached objects.
     **/
    WeakCache.ChainedBucketEnumeration getOldestCachedBuckets() {
        return refToObject.oldestCachedElementBuckets();
    }

    /**
     * Return an enumeration over the buckets
     **/
    Enumeration getBuckets() {
        return refToObject.buckets();
    }

    /**
     * set the values of the counters.
     **/
    void updateCounters(Properties counters, boolean resetCounters) {
        this.refToObject.updateCounters(counters, resetCounters);
    }
}
