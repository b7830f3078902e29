package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enumerates over persistent objects in a segment or cluster. Asks the server
 * for objects in batches.
 **/
public class PersistentObjectIterator implements Iterator, Enumeration {
    // Reference information
    private Segment segment;
    private Cluster cluster;

    // Caches for fast access to components
    private ObjectManager om;

    // Transaction currently active
    private Transaction txn;
    private long txnId; // can't compare just the object references because they might get recycled.

    // Next items to return
    private byte[] buffer; // buffer to transfer proxies
    private Object[] objects;
    private int position = -1; // value -1 forces load
    private int nObjects = 0; // number of objects in the current batch

    // Last item -- used only for continuing iterators
    private ObjectReference last = null;

    // Type Information (for predicate filter)
    private BitSet AFTs = null;
    private int[] sizes = null;
    private Class ofType = null;
    private boolean isUserDefinedType;
    private int schemaClassCount;

    // ------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------

    /**
     * Construct an iterator for the segment
     * 
     * @param segment the segment
     **/
    PersistentObjectIterator(Segment segment) {
        this(segment, null, null);
    }

    /**
     * Construct an iterator for the segment and class
     * 
     * @param segment the segment
     * @param ofType  the class reference
     **/
    PersistentObjectIterator(Segment segment, Class ofType) {
        this(segment, null, ofType);
    }

    /**
     * Construct an iterator for the cluster
     * 
     * @param cluster the cluster
     **/
    PersistentObjectIterator(Cluster cluster) {
        this((Segment) cluster.getSegment(), cluster, null);
    }

    /**
     * Construct an iterator for the cluster and class
     * 
     * @param cluster the cluster
     * @param ofType  the class reference
     **/
    PersistentObjectIterator(Cluster cluster, Class ofType) {
        this((Segment) cluster.getSegment(), cluster, ofType);
    }

    /**
     * Construct a persistent object iterator in a segment, cluster, and class
     * 
     * @param segment the segment
     * @param cluster the cluster
     * @param ofType  the class reference
     **/
    PersistentObjectIterator(Segment segment, Cluster cluster, Class ofType) {
        // Do argument checking
        Database database = (Database) segment.getDatabase();

        // A destroyed segment or cluster can't be iterated.
        if (segment.isDestroyed())
            throw new SegmentNotFoundException(database, segment.getSegmentId());
        // Checked once here and again on every hasMoreElements, since either can be destroyed
        // while the iteration runs.
        if (cluster != null && cluster.isDestroyed())
            throw new ClusterNotFoundException(database, segment.getSegmentId(), cluster.getClusterId());

        // Save the object references
        this.segment = segment;
        this.cluster = cluster;

        // Get the connection information
        om = segment.om;
        om.checkCurrent();

        // Remember the current transaction so that a transaction change can be
        // detected

        txn = (Transaction) Transaction.current();
        txnId = txn.getCurrentTransactionId();

        // Define the search parameters
        if (ofType != null) {
            this.ofType = ofType;

            isUserDefinedType = Utilities.isUserDefinedType(ofType);

            // Get the Allocation Functional Type codes for the class of interest
            // We will give the server a set of AFT codes to match against
            AFTs = om.schemaManager.getAFTSubClasses(ofType, database);
            // Remembered so advance() can notice classes added to the schema later and widen AFTs.
            schemaClassCount = database.serverGetSchemaClassCount();

            // Sizes are only used for non-array, non-String types
            if (!ofType.isArray() && (ofType != String.class))
                sizes = om.schemaManager.getAFTSizes(AFTs);
        }

        // Create the buffers for data retrieval
        int size = segment.serverGetObjectsBufferSize();
        // One batch of encoded refs: size slots of referenceSize bytes each. For example, 100
        // slots of 12 bytes give a 1200-byte buffer and 100 object slots.
        buffer = new byte[size * om.objectAccess.referenceSize];
        objects = new Object[size];

    }

    // ------------------------------------------------------------------------------------
    // Iteration Interface
    // ------------------------------------------------------------------------------------

    public boolean hasMoreElements() {
        // All iterator state changes happen while holding the object returned by
        // om.checkCurrent().
        synchronized (om.checkCurrent()) {
            checkTransaction();
            return hasMoreElementsInternal();
        }
    }

    public Object nextElement() {
        synchronized (om.checkCurrent()) {
            checkTransaction();
            if (!hasMoreElementsInternal())
                throw new NoSuchElementException("No more objects.");

            // position is valid here because hasMoreElementsInternal just confirmed the object
            // still exists.
            Object result = objects[position];

            // save the object reference so that the next batch can continue
            // from it, even in a later transaction
            last = om.findObjRef(result, true);

            // advance() may fetch the next batch, which the server starts after last, so last must
            // be set first.
            advance();
            return result;
        }
    }

    // The Iterator Interface
    public boolean hasNext() {
        return hasMoreElements();
    }

    // The Iterator Interface
    public Object next() {
        return nextElement();
    }

    // The Iterator Interface
    public void remove() {
        throw new UnsupportedOperationException("Iterator.remove() on a PersistentObjectIterator is not supported");
    }

    // ------------------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------------------
    private void checkTransaction() {
        // Check to see if we have a new transaction
        Transaction currentTxn = (Transaction) Transaction.current();
        // The transaction object may be reused, so the id is compared too. An aborted old
        // transaction makes the iterator unusable. Otherwise the current batch is discarded and
        // refetched after last. An iterator that never loaded stays lazy.
        if (txn != currentTxn || txnId != currentTxn.getCurrentTransactionId()) {
            // Abort if the old transaction aborted
            if (txn.isAborted())
                throw new StaleIteratorException("PersistentObjectIterator");

            // Reset the iterator and reload
            this.txn = currentTxn;
            this.txnId = currentTxn.getCurrentTransactionId();
            if (position >= 0) {
                position = -1;
                // With nObjects at 0, advance() skips nothing and fetches a fresh batch.
                nObjects = 0;
                advance();
            }
        }
    }

    private boolean hasMoreElementsInternal() {
        if (position < 0)
            advance();

        // If the segment has been destroyed since the iteration was started,
        // abort the iteration
        if (segment.isDestroyedInternal())
            throw new SegmentNotFoundException(segment.getDatabase(), segment.getSegmentId());

        // Do the same test for cluster
        if (cluster != null && cluster.isDestroyed())
            throw new ClusterNotFoundException(segment.getDatabase(), segment.getSegmentId(), cluster.getClusterId());

        // See if there are any objects left
        if (objects == null)
            return false;

        // Test the current one.
        if (checkCurrent())
            return true;

        // The current object is gone; move on to the next one.
        advance();
        // advance() either positions on the next entry or sets objects to null when the server
        // returns none.
        return objects != null;
    }

    private boolean checkCurrent() {
        // Make sure the current object still exists
        try {
            // Only ObjectNotFoundException, thrown for destroyed objects, means skip. A stale
            // object's ObjectException propagates.
            om.findObjRef(objects[position], true);
        } catch (ObjectNotFoundException ex) {
            return false;
        }
        return true;
    }

    private void advance() {
        // A new class has been added to the schema
        if (ofType != null && isUserDefinedType) {
            Database database = (Database) segment.getDatabase();
            int currentClassCount = database.serverGetSchemaClassCount();
            // New classes may be subclasses of ofType, so the AFT set is extended and sizes
            // recomputed before the next server request.
            if (schemaClassCount != currentClassCount) {
                om.schemaManager.extendAFTSubClasses(ofType, AFTs, database);
                schemaClassCount = currentClassCount;

                // Sizes are only used for non-array, non-String types
                if (!ofType.isArray() && (ofType != String.class))
                    sizes = om.schemaManager.getAFTSizes(AFTs);
            }
        }

        // Skip past objects that may have been deleted
        position++;
        // Skips entries of the current batch that were destroyed since they were loaded. The
        // server is asked only when the batch is used up.
        for (; position < nObjects; position++)
            if (checkCurrent())
                return;

        // Now get the next batch of objects
        if (ofType == null) {
            // Here we decided to get ALL the objects
            if (cluster == null)
                nObjects = segment.serverGetObjects(buffer, last);
            else
                nObjects = segment.serverGetObjects(buffer, cluster, last);
        } else {
            if (cluster == null)
                nObjects = segment.serverGetObjects(buffer, last, AFTs, sizes, ofType.isArray());
            else
                nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes, ofType.isArray());
        }

        // Check for the no further results
        if (nObjects == 0) {
            // Marks the end, so hasMoreElementsInternal returns false from now on.
            objects = null;
            return;
        }

        // Create the Java objects
        position = 0;
        // The i-th ref starts at i * referenceSize. With 12 bytes, ref 3 is at offset 36.
        byte referenceSize = om.objectAccess.referenceSize;
        if (objects == null)
            objects = new Object[buffer.length / referenceSize];
        int offset = 0;
        for (int i = 0; i < nObjects; i++) {
            objects[i] = om.getJavaReference(buffer, offset);
            offset += referenceSize;
        }

        // Clear the entries left over from the previous batch.
        for (int i = nObjects; i < objects.length; i++)
            objects[i] = null;

    }

    private boolean isUserDefinedType() {
        if (ofType == String.class)
            return false;
        Class c = ofType.isArray() ? Utilities.getArrayClassElementType(ofType) : ofType;
        if (c.isInterface())
            return true;
        return Utilities.getPrimitiveOrWrapperTypeCode(c) == 0;
    }
}
