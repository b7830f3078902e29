package com.zenvenix.imp;

import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.Placement;

/**
 * This class provides factory methods to construct either MutatingObjRef or
 * weak reference objects. MutatingObjRef objects are mutable and are used only
 * inside our implementation. Weak references are used to implement the object
 * table. The concrete factory is chosen by createFactory().
 **/
public abstract class ObjectReferenceFactory {
    // ==================================================================================
    // construction operations
    // ==================================================================================

    // implementation note: many of these operations delegate to the generic
    // create() method of the subclass. They are final so that subclasses
    // cannot override them.

    protected ObjectManager om;
    /**
     * Created once per factory. getNull() hands out this same mutable instance every time, so all
     * callers share it.
     */
    private ObjectReference nullObjectReference;

    protected ObjectReferenceFactory(ObjectManager objMan) {
        this.om = objMan;
        // No object, location 0 and type code 0, unlike createMutating(), which uses type code 17.
        nullObjectReference = new MutatingObjRef(objMan, null, 0L, 0);
    }

    // ==================================================================================
    // factory methods
    // ==================================================================================

    /**
     * returns a factory of the correct type.
     * 
     * @param om the current object manager (used to read the property that
     *           disables weak references).
     **/
    static ObjectReferenceFactory createFactory(ObjectManager om) {
        // check if weak references have been disabled
        boolean disabled = Boolean.valueOf(om.getProperty("com.zenvenix.disableWeakReferences", "false")).booleanValue();

        // if not, return a factory that creates them.
        if (!disabled) {
            // Boolean.valueOf is true only for the string "true" in any letter case, so a missing
            // property or any other value keeps weak references enabled.
            return new WeakReferenceFactory(om);
        }

        // otherwise, return a factory that doesn't.
        else {
            return new NonWeakReferenceFactory(om);
        }
    }

    // ==================================================================================
    // persistent object factory
    // ==================================================================================

    /**
     * This method hides the concrete subtype of ObjectReference from the rest of
     * the implementation.
     * 
     * @param placement   the segment portion of the ref.
     * @param offset      the location/offset/index of the object.
     * @param afTypeCode  the type code.
     * @param elementSize the array element count.
     **/
    public abstract ObjectReference create(Object obj, Placement placement, long offset, int afTypeCode,
            int elementSize);

    /**
     * return true if the implementation supports weak references.
     **/
    public boolean supportsWeakReference() {
        return true;
    }

    /**
     * Resolves the numeric database, segment and cluster ids to a Placement through the object
     * manager, then delegates to the abstract create.
     */
    final private ObjectReference create(Object obj, int dbNum, int segNum, int clusterNum, long en, int afTypeCode,
            int elementSize) {
        return create(obj, om.getPlacement(dbNum, segNum, clusterNum), en, afTypeCode, elementSize);
    }

    /**
     * Copies placement, location, type code and element count from oldOr and binds them to obj.
     * ObjectTable uses this to replace a MutatingObjRef with a ref that can be stored.
     */
    final public ObjectReference create(Object obj, ObjectReference oldOr) {
        return create(obj, oldOr.getPlacement(), oldOr.getLocation(), oldOr.getAFTypeCode(),
                oldOr.getArrayElementCount());
    }

    /**
     * The buffer must hold an encoded reference at offset in the layout ObjectAccess reads. Each
     * field is decoded from that same offset.
     */
    final private ObjectReference create(Object obj, byte[] buffer, int offset) {
        ObjectAccess o = om.objectAccess;
        int afTypeCode = o.decodeObjRefTypeCode(buffer, offset);
        int elementSize = o.decodeObjRefArrayElementCount(buffer, offset);
        long en = o.decodeObjRefLocation(buffer, offset);
        int dbNum = o.decodeObjRefDatabaseId(buffer, offset);
        int segNum = o.decodeObjRefSegmentId(buffer, offset);
        int clusterNum = o.decodeObjRefClusterId(buffer, offset);
        return create(obj, dbNum, segNum, clusterNum, en, afTypeCode, elementSize);
    }

    // ==================================================================================
    //
    // exported customer API
    // ==================================================================================

    /**
     * constructs a weak reference with the same attributes as targetRef.
     * 
     * @param obj       the object being pointed to.
     * @param targetRef the ref whose attributes should be used.
     **/
    public final ObjectReference createLocal(Object obj, ObjectReference targetRef) {
        // figure out the cluster number:

        // convert this into a seg-centric mutating ref-ref
        MutatingObjRef xsegRef = createMutating(targetRef);

        // ask segment to find the containing cluster.
        long[] result = new long[2];
        final Segment segm = ObjRefUtils.getSegment(targetRef);
        // Out parameters: result[0] receives the cluster number, narrowed to int on the next line,
        // and result[1] the offset of the object inside that cluster.
        segm.getExportedObjectLocation(xsegRef, result);
        Cluster containingCluster = (Cluster) segm.getClusterObject((int) result[0]);
        long clusterLocalOffset = result[1];

        // make a copy inheriting type attributes
        return create(obj, containingCluster, clusterLocalOffset, targetRef.getAFTypeCode(),
                targetRef.getArrayElementCount());
    }

    /**
     * constructs a ref suitable for export out of this segment with the same
     * attributes as targetRef. Throws an exception if targetRef refers to an object
     * that's not an exportable inter-segment entry point.
     * 
     * @param obj       the object being pointed to.
     * @param targetRef the ref whose attributes should be used.
     **/
    public final ObjectReference createExported(Object obj, ObjectReference targetRef) {
        // Same lookup as createExportedNoThrow. Only a null result, meaning the target is not
        // exported, turns into ObjectNotExportedException.
        ObjectReference result = createExportedNoThrow(obj, targetRef);
        if (result != null)
            return result;
        throw new ObjectNotExportedException(
                "Object was the target of an inter-segment reference but it is not currently exported", obj, targetRef);
    }

    /**
     * constructs a ref suitable for export out of this segment with the same
     * attributes as targetRef. Returns null if targetRef refers to an object that's
     * not an exportable inter-segment entry point.
     * 
     * @param obj       the object being pointed to.
     * @param targetRef the ref whose attributes should be used.
     **/
    public final ObjectReference createExportedNoThrow(Object obj, ObjectReference targetRef) {

        // figure out the export id:

        // convert this into a seg-centric mutating ref-ref
        MutatingObjRef xsegRef = createMutating(targetRef);

        // ask segment for the exported object id.
        final Segment segm = ObjRefUtils.getSegment(targetRef);
        // -1 means the segment has no export id for the target. Otherwise the new ref uses the
        // segment as its placement and the export id as its location.
        int export = segm.getExportedObjectId(xsegRef);
        if (export == -1)
            return null;

        // make a copy inheriting type attributes
        return create(obj, segm, export, targetRef.getAFTypeCode(), targetRef.getArrayElementCount());
    }

    // ==================================================================================
    // null object reference factory
    // ==================================================================================

    /**
     * returns a reference without much of anything in it.
     **/
    public ObjectReference getNull() {
        return nullObjectReference;
    }

    // ==================================================================================
    // mutable objref factory.
    // ==================================================================================

    /**
     * returns a mutable objectReference with default attributes: a non-persistent
     * object.
     **/
    public MutatingObjRef createMutating() {
        // No placement and location 0. The same type code 17 is also used by
        // createMutating(Placement, long), createMutating(byte[], int) and createLazyReference.
        return new MutatingObjRef(om, null, 0L, 17);
    }

    /**
     * returns a mutable objectReference with the same attributes as other instance.
     * 
     * @param other the reference whose attributes will be copied into the new
     *              object.
     **/
    public MutatingObjRef createMutating(ObjectReference other) {
        // createLocal and createExported pass targetRef through here to get the segment-centric
        // form that the Segment lookups take.
        return new MutatingObjRef(other);
    }

    /**
     * returns a mutable objectReference with the specified attributes for an
     * ordinary persistent instance.
     * 
     * @param placement the placement where the object lives.
     * @param location  the either simple-offset or cluster-relative location of the
     *                  object.
     **/
    public MutatingObjRef createMutating(Placement placement, long location) {
        return new MutatingObjRef(placement, location, 17);
    }

    /**
     * returns a mutable objectReference with the specified attributes.
     * 
     * @param placement  the placement where the object lives.
     * @param location   the either simple-offset or cluster-relative location of the
     *                   object.
     * @param afTypeCode the AFTypeCode of the object.
     **/
    public MutatingObjRef createMutating(Placement placement, long location, int afTypeCode) {
        return new MutatingObjRef(placement, location, afTypeCode);
    }

    /**
     * returns a mutable objectReference with the specified attributes.
     * 
     * @param placement    the placement where the object lives.
     * @param location     the either simple-offset or cluster-relative location of
     *                     the object.
     * @param afTypeCode   the AFTypeCode of the object.
     * @param elementCount element count or zero if the object is not an array.
     **/
    public MutatingObjRef createMutating(Placement placement, long location, int afTypeCode, int elementCount) {
        return new MutatingObjRef(placement, location, afTypeCode, elementCount);
    }

    /**
     * returns a mutable objectReference with the specified attributes.
     * 
     * @param buffer the byte array containing an encoded attributes.
     * @param offset the offset within the buffer where the attributes are encoded.
     **/
    public MutatingObjRef createMutating(byte[] buffer, int offset) {
        // Starts from the same defaults as createMutating(). Any attribute that setAttributes does
        // not write keeps its default.
        MutatingObjRef orRef = new MutatingObjRef(om, null, 0L, 17);
        orRef.setAttributes(buffer, offset);
        return orRef;
    }

    // ==================================================================================
    // lazyloaded objRef factory
    // ==================================================================================

    /**
     * creates a reference decoded from the buffer by the given reference type.
     **/
    ObjectReference createLazyReference(ObjectReference owningRef, ObjectAccess o, byte[] buffer, int pos,
            ReferenceType type) {
        // The ReferenceType decides how the bytes at pos are decoded. The decoded value becomes a
        // ref in the cluster of owningRef, with type code 17 as in createMutating().
        ObjectReference objRef;

        // the cluster of the owning reference.
        Cluster cluster = ObjRefUtils.getCluster(owningRef);

        // create the decoded ref
        objRef = type.decode(buffer, pos, o).createObjectReference(cluster, 17);
        return objRef;
    }
}
