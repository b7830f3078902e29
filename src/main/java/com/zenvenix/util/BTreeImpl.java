/*
 * Stores objects in a persistent B-tree under byte-array keys. Leaves hold the values and are
 * linked through next-leaf references, and inner nodes hold child references whose keys are
 * refreshed from each child's first key. A lookup descends from top. An insert recurses down the
 * tree and, when a node is full, first shifts entries into a sibling and otherwise splits it; a
 * split at the root adds a new top node. A remove recurses down and, when a child falls below
 * half, borrows from or merges into a sibling, and a root left with one child is replaced by that
 * child. Statistics and size are kept only while the DONT_MAINTAIN_SIZE bit of extraInt1 is clear;
 * otherwise size is recomputed by walking the leaves.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;

/** Implementation of a <code>BTree</code>. */

public final class BTreeImpl extends BTree implements IPersistent, IPersistentHooks {
    /** Used for debugging. */
    public static boolean debug = false;

    /** Default page size. */
    static final short PAGE_SIZE =
            (short)Utilities.getProperty(null, "com.zenvenix.pageSize", 4096);

    /**
     * Returns the cached key type without fetching; it is set by the constructor and by
     * maybeSetTransientFields.
     */
    KeyType getKeyType() {
        return keyType;
    }

    /*
    ** Type of keys used in this btree, computed from the key size and
    ** the reference type of the top node.
    */
    private transient KeyType keyType;

    /** Used internally for top-level node. */
    static final byte[] nullKey = new byte[0];

    /**
     * Allocated to keySize bytes; its being non-null marks that the transient fields below have
     * already been set, so maybeSetTransientFields runs once per in-memory instance.
     */
    private transient byte[] keyBuffer;
    /**
     * Cluster holding this tree; new nodes and values stored by put are migrated into it so they
     * live beside the tree.
     */
    transient Cluster cluster;
    /**
     * Session of the cluster cast to ObjectManager; used to map values to object references and
     * back.
     */
    public transient ObjectManager om;
    /**
     * Type code of the leaf node class, passed to Reference.resolve when computeSize follows
     * next-leaf links.
     */
    transient int leafNodeAFTypecode;
    transient int nonLeafNodeAFTypecode;
    transient BTreeNodeFactory nodeFactory = BTreeNodeFactory.instance;

    /* ----------------------------------------------------------------
    ** Transient fields used while inserting
    ** ---------------------------------------------------------------- */
    private transient boolean putFoundEntry;
    /**
     * Together with putFoundEntry, these carry results and a deferred value between the outer put
     * and its recursive descent; they hold meaning only during one put call, and the outer put
     * resets the last two in a finally block.
     */
    private transient Object valueBeforePut;
    private transient Object insertUniqueKeyObject;

    // ----------------
    // Public interface
    // ----------------


    @Override
    public Object get(byte[] key) throws BTreeEntryNotFoundException {
        // Loads persistent fields if needed, then refuses to run on a tree that is no longer
        // persistent.
        fetch();
        checkPersistent();

        // With fixed-size keys, a key longer than keySize is rejected before any search.
        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        BTreeNode node = top;
        while (true) {
            // The search mode passed to find differs for leaves and inner nodes; a negative index
            // means no match at this level.
            int index = node.find(key, node.getIsLeaf()?2:1);
            if (index < 0)
                throw new BTreeEntryNotFoundException();
            if (debug) {
                System.out.println("Now getting value at index " + index);
            }
            // In an inner node the value at index is the child to descend into; in a leaf it is
            // the stored value.
            Object value = node.getValue(index);
            if (node.getIsLeaf())
                return value;
            node = (BTreeNode) value;
        }
    }


    @Override
    public boolean containsKey(byte[] key) {
        fetch();
        checkPersistent();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        BTreeNode node = top;
        while (true) {
            // Same descent as get, but it yields a boolean instead of throwing and reads children
            // with getChildNode.
            int index = node.find(key, node.getIsLeaf()?2:1);
            if (index < 0)
                return false;
            if (node.getIsLeaf()) {
                return true;
            }
            node = node.getChildNode(index);
        }
    }


    @Override
    public boolean contains(byte[] key, Object value) {
        fetch();
        checkPersistent();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        // A null value is matched against the store's null reference, so null values can be found
        // too.
        ObjectReference objRef;
        if (value == null) {
            objRef = om.objRefFactory.getNull();
        } else {
            // Passing false means no reference is created; when none exists the value cannot be in
            // the tree, so false returns without a search.
            objRef = om.findObjRef(value, false);
            if (objRef == null)
                return false;
        }

        BTreeNode node = top;
        while (true) {
            // Searches by key and object reference together, so with duplicate keys only the entry
            // holding this value matches.
            int index = node.find(key, objRef, node.getIsLeaf()?2:1);

            if (index < 0)
                return false;

            if (node.getIsLeaf()) {
                return true;
            }
            node = node.getChildNode(index);
        }
    }


    @Override
    public Object put(byte[] key, Object value) {
        fetch();
        // Replaces the value of a matching entry; duplicateKeys decides whether a match needs both
        // key and value or the key alone.
        return put(key, value, duplicateKeys, true, false);
    }

    @Override
    public void insertKnownNewValue(byte[] key, Object value) {
        fetch();
        // Always inserts a new entry when duplicates are allowed; without duplicates an existing
        // key is left unchanged and its value ignored.
        put(key, value, duplicateKeys, false, true);
    }

    @Override
    public Object insertUniqueKey(byte[] key, Object value) {
        fetch();
        // Never overwrites: if the key already exists the existing value is returned and the tree
        // is left unchanged, otherwise the entry is added and null returned.
        return put(key, value, false, false, false);
    }


    @Override
    public int size() {
        fetch();
        checkPersistent();
        // When size is not maintained, the stored size may be stale, so it is recounted by walking
        // every leaf.
        if (!isSizeMaintainedInternal())
            computeSize();
        return size;
    }


    @Override
    public int sizeEstimate() {
        fetch();
        checkPersistent();
        // Returns the stored count without recounting; it may be stale while size is not
        // maintained.
        return size;
    }


    @Override
    public boolean isSizeMaintained() {
        fetch();
        checkPersistent();
        return isSizeMaintainedInternal();
    }


    @Override
    public void maintainSize(boolean flag) {
        // Marked dirty before the check, since both branches may change extraInt1 and the stored
        // size.
        ObjectStore.dirty(this);

        checkPersistent();

        // Turning maintenance off only sets the bit; size and the statistics counters then stop
        // changing.
        if (!flag) {
            // Stop maintaining size.
            extraInt1 |= DONT_MAINTAIN_SIZE;
        } else {
            // Conditionally reset the DONT_MAINTAIN_SIZE bit,
            // and calculate the size.
            if ((extraInt1 & DONT_MAINTAIN_SIZE) != 0) {
                // Size is recounted only when maintenance was off, since the stored value is exact
                // while maintenance is on.
                extraInt1 &=  ~DONT_MAINTAIN_SIZE;
                computeSize();
            }
        }
    }


    @Override
    public Object remove(byte[] key) throws BTreeEntryNotFoundException {
        fetch();
        checkPersistent();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        // Passes retReqd true so the removed value is read and returned; a missing key throws
        // before any counter changes.
        Object ret = remove(null, 0, top, key, false, null, true);
        // The modification and remove counters, like size, change only while size is maintained.
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
        return ret;
    }


    @Override
    public void remove(byte[] key, Object value)
            throws BTreeEntryNotFoundException {

        fetch();
        checkPersistent();

        ObjectReference objRef;
        if (value == null) {
            objRef = om.objRefFactory.getNull();
        } else {
            // A value with no object reference cannot be stored, so the missing-entry exception is
            // thrown without a search.
            objRef = om.findObjRef(value, false);
            if (objRef == null)
                throw new BTreeEntryNotFoundException();
        }
        removeObjRef(key, objRef);
    }


    @Override
    public void clear() {
        ObjectStore.dirty(this);
        checkPersistent();

        // Empties every node and returns all nodes below top to deallocateNode, leaving top itself
        // in place.
        clear(top);
        // An inner top node is replaced by a new empty leaf so that an empty tree always has a
        // leaf as its top.
        if (!top.getIsLeaf()) {
            BTreeNode root = top;
            top = allocateNode(true, false);
            deallocateNode(root);
        }
        // Unlike removes, clear updates modifications and resets size even when size is not
        // maintained.
        modifications++;
        size = 0;
    }


    @Override
    public BTreeIterator iterator() {
        // Iterators only check persistence; the fields they need are read through accessors that
        // fetch.
        checkPersistent();
        return new BTreeIteratorImpl(this, false);
    }


    @Override
    public BTreeIterator reverseIterator() {
        checkPersistent();
        return new BTreeIteratorImpl(this, true);
    }


    @Override
    public BTreeIterator iterator(byte[] key) {
        checkPersistent();
        return new BTreeIteratorImpl(this, key, false);
    }


    @Override
    public BTreeIterator reverseIterator(byte[] key) {
        checkPersistent();
        return new BTreeIteratorImpl(this, key, true);
    }


    @Override
    public byte[] getFirstKey() {
        fetch();
        checkPersistent();

        BTreeNode node = top;
        // The first key is in the leftmost leaf, reached by following child 0 at each level.
        while (!node.getIsLeaf()) {
            node = node.getChildNode(0);
        }
        // An empty tree has a top leaf with no entries, so null is returned instead of a key.
        if (node.getNumEntries() <= 0)
            return null;
        return node.getKey(0, null);
    }


    @Override
    public byte[] getLastKey() {
        fetch();
        checkPersistent();

        BTreeNode node = top;
        while (!node.getIsLeaf()) {
            // Follows the last child at each level to reach the rightmost leaf, which holds the
            // largest key.
            node = node.getChildNode(node.getNumEntries() - 1);
        }
        if (node.getNumEntries() <= 0)
            return null;
        return node.getKey(node.getNumEntries() - 1, null);
    }


    @Override
    public int getKeySize() {
        fetch();
        return keySize;
    }

    int getKeySizeInternal() {
        return keySize;
    }

    @Override
    public boolean hasFixedSizeKeys() {
        // Fetches through ObjectStore directly rather than the private fetch, and skips the
        // persistence check.
        ObjectStore.fetch(this);
        return fixedSizeKeys;
    }


    @Override
    public boolean checkValid(java.io.PrintStream ps) {
        fetch();
        checkPersistent();

        // Validation starts at top with no parent bound and recurses through the node classes.
        return top.checkValid(ps, null);
    }


    @Override
    public void printStats(java.io.PrintStream ps) {
        fetch();
        checkPersistent();

        ps.println("Size:                        " + size + "\n" +
            "Modifications:               " + modifications + "\n" +
            "Page size:                   " + pageSize + "\n" +
            "Max node entries:            " + maxNodeEntries + "\n" +
            "Key size:                    " + keySize + "\n" +
            "Fixed size keys:             " + fixedSizeKeys + "\n" +
            "Duplicate keys:              " + duplicateKeys + "\n" +
            "Inserts:                     " + inserts + "\n" +
            "Overflows:                   " + overflows + "\n" +
            "Nodes allocated:             " + nodesAllocated + "\n" +
            "Nodes allocated from cache:  "+ nodesAllocatedFromCache+"\n"+
            "Height increases:            " + heightIncreases + "\n" +
            "Removes:                     " + removes + "\n" +
            "Underflows:                  " + underflows + "\n" +
            "Nodes returned:              " + nodesReturned + "\n" +
            "Height decreases:            " + heightDecreases + "\n" +
            "Key overflows:               "+keyOverflows+"\n" +
            "Is size maintained:          " + isSizeMaintainedInternal());
    }


    @Override
    public void printContents(java.io.PrintStream ps) {
        fetch();
        checkPersistent();
        top.printContents(ps, 0);
    }


    // -----------------------------
    // Persistent fields and methods
    // -----------------------------


    private int size;
    private int modifications;
    /**
     * Root of the tree; it is a leaf while the tree fits in one node.
     */
    private BTreeNode top;
    /**
     * At most one deallocated node is kept here for reuse by allocateNode, and only while size is
     * maintained.
     */
    private BTreeNode freeNode;
    private short pageSize;
    /**
     * Capacity of a node, taken from the top node in init; the split and rebalance arithmetic all
     * derives from it.
     */
    private short maxNodeEntries;
    private byte keySize;
    private boolean fixedSizeKeys, duplicateKeys;

    private byte extraByte;
    /**
     * Bit of extraInt1 that, when set, turns off size and statistics maintenance.
     */
    static final private int DONT_MAINTAIN_SIZE = 0x2;
    private int extraInt1, extraInt2;
    private Object extraObject1, extraObject2;

    /**
     * Statistics shown by printStats; most change only while size is maintained.
     */
    private int inserts;
    private int overflows;
    private int nodesAllocated;
    private int nodesAllocatedFromCache;
    private int heightIncreases;
    private int removes;
    private int underflows;
    private int nodesReturned;
    private int heightDecreases;
    private int keyOverflows;


    /**
     * Describes the persistent field layout; the field indexes below must stay the same in
     * initializeContents, flushContents and the registered class.
     */
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeImpl"));


    /** Initializes the persistent data members of <code>BTreeImpl</code>. */
    public void initializeContents(GenericObject obj) {
        // Reads each persistent field from the generic object by its index, 1 through 24, in
        // declaration order.
        size = obj.getIntField(1, classInfo);
        modifications = obj.getIntField(2, classInfo);
        top = (BTreeNode)obj.getClassField(3, classInfo);
        freeNode = (BTreeNode)obj.getClassField(4, classInfo);
        pageSize = obj.getShortField(5, classInfo);
        maxNodeEntries = obj.getShortField(6, classInfo);
        keySize = obj.getByteField(7, classInfo);
        fixedSizeKeys = obj.getBooleanField(8, classInfo);
        duplicateKeys = obj.getBooleanField(9, classInfo);
        extraByte = obj.getByteField(10, classInfo);
        extraInt1 = obj.getIntField(11, classInfo);
        extraInt2 = obj.getIntField(12, classInfo);
        extraObject1 = obj.getClassField(13, classInfo);
        extraObject2 = obj.getClassField(14, classInfo);
        inserts = obj.getIntField(15, classInfo);
        overflows = obj.getIntField(16, classInfo);
        nodesAllocated = obj.getIntField(17, classInfo);
        nodesAllocatedFromCache = obj.getIntField(18, classInfo);
        heightIncreases = obj.getIntField(19, classInfo);
        removes = obj.getIntField(20, classInfo);
        underflows = obj.getIntField(21, classInfo);
        nodesReturned = obj.getIntField(22, classInfo);
        heightDecreases = obj.getIntField(23, classInfo);
        keyOverflows = obj.getIntField(24, classInfo);
    }


    /** Flushes the persistent data members of <code>BTreeImpl</code>. */
    public void flushContents(GenericObject obj) {
        // Writes fields back under the same indexes initializeContents reads, so the two methods
        // must change together.
        obj.setIntField(1, size, classInfo);
        obj.setIntField(2, modifications, classInfo);
        obj.setClassField(3, top, classInfo);
        obj.setClassField(4, freeNode, classInfo);
        obj.setShortField(5, pageSize, classInfo);
        obj.setShortField(6, maxNodeEntries, classInfo);
        obj.setByteField(7, keySize, classInfo);
        obj.setBooleanField(8, fixedSizeKeys, classInfo);
        obj.setBooleanField(9, duplicateKeys, classInfo);
        obj.setByteField(10, extraByte, classInfo);
        obj.setIntField(11, extraInt1, classInfo);
        obj.setIntField(12, extraInt2, classInfo);
        obj.setClassField(13, extraObject1, classInfo);
        obj.setClassField(14, extraObject2, classInfo);
        obj.setIntField(15, inserts, classInfo);
        obj.setIntField(16, overflows, classInfo);
        obj.setIntField(17, nodesAllocated, classInfo);
        obj.setIntField(18, nodesAllocatedFromCache, classInfo);
        obj.setIntField(19, heightIncreases, classInfo);
        obj.setIntField(20, removes, classInfo);
        obj.setIntField(21, underflows, classInfo);
        obj.setIntField(22, nodesReturned, classInfo);
        obj.setIntField(23, heightDecreases, classInfo);
        obj.setIntField(24, keyOverflows, classInfo);
    }


    /* Clears the persistent data members of <code>BTreeImpl</code>. */
    public void clearContents() {
        // Resets every persistent field to its default value.
        size = 0;
        modifications = 0;
        top = null;
        freeNode = null;
        pageSize = 0;
        maxNodeEntries = 0;
        keySize = 0;
        fixedSizeKeys = false;
        duplicateKeys = false;
        extraByte = 0;
        extraInt1 = 0;
        extraInt2 = 0;
        extraObject1 = null;
        extraObject2 = null;
        inserts = 0;
        overflows = 0;
        nodesAllocated = 0;
        nodesAllocatedFromCache = 0;
        heightIncreases = 0;
        removes = 0;
        underflows = 0;
        nodesReturned = 0;
        heightDecreases = 0;
        keyOverflows = 0;
    }


    public void preFlushContents() {
    }


    public void preClearContents() {
    }


    public void postInitializeContents() {
        // After loading, the transient fields are derived once from the loaded persistent state.
        maybeSetTransientFields();
    }


    public void preDestroyPersistent() {
        // Empties the tree first so that every node below top is deallocated, then destroys the
        // top node and any cached free node.
        clear();
        ObjectStore.destroy(top);
        ObjectStore.destroy(freeNode);
    }


    // ---------------------------------------
    // Under-the-hood interface
    // ---------------------------------------


    public BTreeImpl(ClassInfo cinfo) {
    }


    /** Used by <code>ObjectManager</code> for implementing ODI. */
    public final ObjectReference ODIgetRef() {
        return ref;
    }


    /** Used by <code>ObjectManager</code> for implementing ODI. */
    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }


    /** Used by <code>ObjectManager</code> for implementing ODI. */
    public final byte ODIgetState() {
        return objectState;
    }


    /** Used by <code>ObjectManager</code> for implementing ODI. */
    public final void ODIsetState(byte state) {
        objectState = state;
    }


    /** Fetches the object. */
    private void fetch() {
        // A negative state triggers ObjectManager.fetch, which loads the persistent fields through
        // initializeContents.
        if (objectState < 0) {
            ObjectManager.fetch(this);
        }
    }


    private transient ObjectReference ref;
    /**
     * Negative values make fetch load the object; set by the object manager through ODIsetState.
     */
    public transient byte objectState;


    // ---------------------------------------------------------
    // Package-protected fields and methods
    // ---------------------------------------------------------


    public BTreeImpl(Placement placement, int keySize, int flags) {
        // Uses the page size from the com.zenvenix.pageSize property, 4096 when it is unset.
        this(placement, keySize, flags, PAGE_SIZE);
    }


    private BTreeImpl(Placement placement, int keySize, int flags, int pageSize) {
        // Page and key sizes are stored as short and byte, so larger values are rejected instead
        // of being truncated.
        BTreeNode.odiAssert(pageSize <= Short.MAX_VALUE, "Page size too big");
        this.pageSize = (short)pageSize;

        BTreeNode.odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;

        // Bit 0: fixed size keys, bit 1: duplicate keys allowed.
        this.fixedSizeKeys = ((flags & 1) != 0);
        // For example flags 3 gives fixed-size keys with duplicates allowed, and flags 2
        // variable-size keys with duplicates.
        this.duplicateKeys = ((flags & 2) != 0);
        // Computed before any node exists; an unsupported size or reference type throws here,
        // before the tree is stored.
        this.keyType = computeKeyType();

        // The tree is placed first so that init can migrate the new top node into the tree's own
        // cluster.
        ObjectStore.migrate(this, placement);
        top = nodeFactory.createTopNode(this);
        init(top, fixedSizeKeys, keySize);
    }


    public BTreeNode getTop() {
        fetch();
        return top;
    }


    void deallocateNode(BTreeNode node) {
        boolean maintainSize = isSizeMaintainedInternal();
        if (maintainSize) {
            ObjectStore.dirty(this);
            nodesReturned++;
        }
        // The entry count is set to -1000 to mark a deallocated node.
        node.setNumEntries((short)-1000);
        // A node is cached only when the cache slot is empty and size is maintained; otherwise it
        // is destroyed at once.
        if (freeNode != null || !maintainSize) {
            ObjectStore.destroy(node);
        } else {
            freeNode = node;
        }
    }


    /**
     * Also sets the transient fields and takes maxNodeEntries from the top node, so every later
     * capacity check uses this node's capacity.
     */
    void init(BTreeNode top, boolean fixedSizeKeys, int keySize) {
        this.top = top;
        this.fixedSizeKeys = fixedSizeKeys;
        BTreeNode.odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;

        // The top node joins the tree's cluster before maybeSetTransientFields reads the cluster
        // and session.
        ObjectManager.migrate(top, Cluster.of(this));
        maybeSetTransientFields();

        maxNodeEntries = top.maxEntries();
    }


    void removeNoReturn(byte[] key) throws BTreeEntryNotFoundException {
        fetch();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        // Same as remove(byte[]) but with retReqd false, so the leaf value is never read.
        remove(null, 0, top, key, false, null, false);
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
    }


    void removeObjRef(byte[] key, ObjectReference objRef)
            throws BTreeEntryNotFoundException {

        fetch();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        // searchObj true makes find match both key and object reference, so only that key-value
        // pair is removed.
        remove(null, 0, top, key, true, objRef, false);
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
    }


    boolean getDuplicateKeys() {
        fetch();
        return duplicateKeys;
    }


    @Override
    int getModifications() {
        fetch();
        return modifications;
    }


    int getPageSize() {
        fetch();
        return pageSize;
    }


    boolean getFixedSizeKeys() {
        fetch();
        return fixedSizeKeys;
    }


    /**
     * Marks the tree dirty so the new root is written at commit.
     */
    void setTop(BTreeNode top) {
        ObjectStore.dirty(this);
        this.top = top;
    }


    int getMaxNodeEntries() {
        fetch();
        return maxNodeEntries;
    }


    /**
     * Counted only while size is maintained, like the other statistics.
     */
    void incrKeyOverflows() {
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            keyOverflows++;
        }
    }


    /**
     * Common insert path; doPut replaces a matched value, knownNew skips the match when duplicates
     * are allowed, and all three false gives insertUniqueKey.
     */
    private Object put(byte[] key, Object value, boolean allowDuplicates, boolean doPut, boolean knownNew) {
        BTreeNode newNode;
        Object rv2;
        ObjectReference objRef;

        checkPersistent();

        BTreeNode.odiAssert(! fixedSizeKeys ||
            BTreeNode.keyLength(key) <= keySize, "Bad key");

        try {
            if(value == null)
                objRef = om.objRefFactory.getNull();
            else if ((objRef = om.findObjRef(value, true)) == null) {
                // For put and for duplicate inserts the new value is stored at once; for
                // insertUniqueKey it is held in insertUniqueKeyObject and stored only if no
                // matching key is found.
                if(doPut || allowDuplicates || knownNew) {
                    ObjectStore.migrate(value, cluster);
                    objRef = om.getObjRef(value);
                }
                else insertUniqueKeyObject = value;
            }

            // Reset before the descent, since the recursive put sets it only when a matching leaf
            // entry exists.
            putFoundEntry = false;
            newNode = put(null, 0, top, key, objRef, allowDuplicates, doPut, knownNew);
            rv2 = valueBeforePut;
        }
        finally {
            // Cleared even when the descent throws, so a deferred value or previous value is not
            // kept after the call.
            insertUniqueKeyObject = null;
            valueBeforePut = null;
        }

        if(putFoundEntry) {
            // For insertUniqueKey and insertKnownNewValue a match means nothing was inserted, so
            // the existing value is returned with no counter change.
            if(!doPut) {
                return rv2;
            }
            else if(value == rv2) {
                return value;
            }
        }

        if(isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            modifications++;
            inserts++;
            // Replacing a value counts as an insert and modification but leaves size unchanged,
            // since no entry was added.
            if(!putFoundEntry)
                size++;
        }

        // A non-null result means the old root was split, so a new inner root with two children
        // raises the height by one.
        if(newNode != null) {
            ObjectStore.dirty(this);
            BTreeNode rootNode = top;
            // The new root's children are leaves only if the old root was a leaf.
            top = allocateNode(false, rootNode.getIsLeaf());
            heightIncreases++;
            // Children are first inserted with the empty nullKey, then updateKey copies each
            // child's first key into its slot.
            boolean retval = top.insert(nullKey, om.findObjRef(rootNode, true), 0);
            BTreeNode.odiAssert(retval, "Insert failed");
            top.updateKey(0, rootNode);
            retval = top.insert(nullKey, om.findObjRef(newNode, true), 1);
            BTreeNode.odiAssert(retval, "Insert failed");
            top.updateKey(1, newNode);
        }
        // Returns the value the matching entry held before, or null when a new entry was added.
        return rv2;
    }


    private BTreeNode put(BTreeNode parent, int m, BTreeNode node,
            byte[] key, ObjectReference objRef, boolean allowDuplicates,
            boolean doPut, boolean knownNew) {

        // Leaves and inner nodes use different search modes; with duplicates the search also
        // compares the object reference, except for known-new values.
        int index = node.getIsLeaf() ? 3 : 1;
        if(allowDuplicates && !knownNew)
            index = node.find(key, objRef, index);
        else index = node.find(key, index);

        if(node.getIsLeaf()) {
            // With duplicates allowed and a known-new value, no leaf entry counts as a match, so
            // the value is always inserted.
            boolean compare = (allowDuplicates && knownNew) ? false : node.compareLeafEntry(key, allowDuplicates, objRef, index);
            if(compare) {
                putFoundEntry = true;
                valueBeforePut = node.getValue(index);
                // Only put replaces the stored reference; the other modes just record the previous
                // value.
                if(doPut) node.setValue(index, objRef);
                return null;
            }
            // A match was not found, so the deferred insertUniqueKey value is now stored in the
            // tree's cluster and gets a reference.
            if(insertUniqueKeyObject != null) {
                ObjectStore.migrate(insertUniqueKeyObject, cluster);
                objRef = om.getObjRef(insertUniqueKeyObject);
            }
        }
        else {
            // A key smaller than every separator goes into the first child.
            if(index < 0) index = 0;
            BTreeNode child = node.getChildNode(index);
            BTreeNode newChild = put(node, index, child, key, objRef, allowDuplicates, doPut, knownNew);
            // If the new key sorts at or before the first child's key, that child's first key
            // changed, so the separator at 0 is refreshed.
            if(index == 0) {
                int retval = node.compareKey(key, 0);
                if(retval <= 0) node.updateKey(0, child);
            }
            // Without a child split nothing more is inserted at this level.
            if(newChild == null) return null;
            key = newChild.getKey(0, null);
            objRef = om.findObjRef(newChild, true);
            // The new child from the split is placed just after the child that split, with its
            // first key as separator.
            index++;
        }

        // insert returns false when the node is full; only then is rebalancing or splitting
        // needed.
        boolean retval = node.insert(key, objRef, index);
        if(retval)
            return null;

        if(isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            overflows++;
        }

        // The root has no siblings, so it can only split; other nodes try to shift entries into a
        // sibling first.
        if(parent != null) {
            boolean success = insertRebalance(parent, m, node, key, objRef, index);
            if(success) return null;
        }
        // Returns the new right half, which the caller inserts into the parent, or the outer put
        // turns into a new root.
        return insertSplit(parent, m, node, key, objRef, index);
    }


    /**
     * Tries to make room by moving entries into the less full sibling; returns false when both
     * siblings are full, and a missing sibling counts as full.
     */
    private boolean insertRebalance(BTreeNode parent, int m, BTreeNode node,
            byte[] key, ObjectReference objRef, int index) {
        ObjectStore.dirty(this);
        BTreeNode left = null;
        int left_len = maxNodeEntries;
        if(m != 0) {
            left = parent.getChildNode(m - 1);
            left_len = left.getNumEntries();
        }

        BTreeNode right = null;
        int right_len = maxNodeEntries;
        if(m != parent.getNumEntries() - 1) {
            right = parent.getChildNode(m + 1);
            right_len = right.getNumEntries();
        }

        // Both neighbours full, or missing, so the caller must split.
        if(left_len == maxNodeEntries && right_len == maxNodeEntries)
            return false;

        int tot;
        // Picks the sibling with fewer entries; on a tie the right one is used.
        BTreeNode otherNode = (left_len < right_len) ? left : right;
        // Moves half of the sibling's free space, rounded up; for example capacity 10 and a
        // sibling with 6 entries moves (1+10-6)/2 = 2 entries.
        tot = (1 + maxNodeEntries - otherNode.getNumEntries())/2;
        // When only one slot can move and the new entry goes at the end, it is inserted at the
        // front of the right sibling instead of moving entries.
        if(tot == 1 && otherNode == right && index == maxNodeEntries) {
            node = right;
            index = 0;
            m++;
        }
        else if(tot == 1 && otherNode == left && index == 0) {
            // Likewise an entry at position 0 is appended to the left sibling when only one slot
            // can move.
            m--;
            node = left;
            index = left.getNumEntries();
        }
        else if(otherNode == left) {
            // The first tot entries move to the end of the left sibling, so this node has a new
            // first key and its separator is refreshed.
            node.moveEntries(0, left, left.getNumEntries(), tot);
            parent.updateKey(m, node);
            index -= tot;
            // An entry meant for a moved position now belongs in the left sibling; for example
            // index 1 with tot 2 gives -1, plus the left sibling's grown count.
            if(index < 0) {
                node = left;
                m--;
                index += left.getNumEntries();
            }
        }
        else {
            // The last tot entries move to the front of the right sibling, whose first key, and so
            // its separator at m+1, changes.
            node.moveEntries(node.getNumEntries() - tot, right, 0, tot);
            parent.updateKey(m + 1, right);
            // For example capacity 10 and tot 2: this node keeps 8 entries, so index 9 becomes
            // index 1 in the right sibling.
            if(index > maxNodeEntries - tot) {
                node = right;
                m++;
                index = index + tot - maxNodeEntries;
            }
        }
        BTreeNode.odiAssert(index >= 0, "Bad index");

        boolean retval = node.insert(key, objRef, index);
        BTreeNode.odiAssert(retval, "Insert failed");
        // Inserting at position 0 changes the receiving node's first key, so its separator in the
        // parent is refreshed.
        if(index == 0) {
            parent.updateKey(m, node);
        }
        return true;
    }


    private BTreeNode insertSplit(BTreeNode parent, int m, BTreeNode node, byte[] key, ObjectReference objRef, int index) {
        ObjectStore.dirty(this);
        // The new node has the same kind as the full one; for an inner node it records whether its
        // children are leaves by looking at child 0.
        BTreeNode newNode = allocateNode(node.getIsLeaf(), node.getIsLeaf()?false:node.getChildNode(0).getIsLeaf());

        // The upper half moves to the new node; for example capacity 10 moves 5 entries, leaving
        // 5.
        int tot = maxNodeEntries/2;
        node.moveEntries(maxNodeEntries - tot, newNode, 0, tot);
        int k = node.getNumEntries();
        // An entry at or past the split point goes into the new node; for example index 7 with 5
        // left becomes index 2 there.
        if(index >= k) {
            node = newNode;
            index -= k;
            m += 1;
        }
        BTreeNode.odiAssert(index >= 0, "Bad index");
        boolean retval = node.insert(key, objRef, index);
        BTreeNode.odiAssert(retval, "Insert failed");
        // Only the old node's separator is refreshed here; the caller reads the new node's first
        // key when linking it.
        if(parent != null && index == 0 && node != newNode) {
            parent.updateKey(m, node);
        }
        return newNode;
    }


    /**
     * Removes the matching entry below node and returns its value when retReqd is set; a key
     * missing from the leaves throws BTreeEntryNotFoundException.
     */
    private Object remove(BTreeNode parent, int m, BTreeNode node,
            byte[] key, boolean searchObj, ObjectReference objRef, boolean retReqd)
            throws BTreeEntryNotFoundException {

        Object rv = null;

        int index = node.getIsLeaf() ? 2 : 1;
        if(!searchObj)
            index = node.find(key, index);
        else index = node.find(key, objRef, index);

        // A missing key in an inner node means it sorts before every separator, so the first child
        // is searched.
        if(index < 0) {
            if(node.getIsLeaf()) {
                throw new BTreeEntryNotFoundException();
            }
            index = 0;
        }

        if(node.getIsLeaf()) {
            if(retReqd)
                rv = node.getValue(index);
            else rv = null;
        }
        else {
            BTreeNode child = node.getChildNode(index);
            // Taken before the removal: when the key is at or before this child's separator, the
            // removed entry may be the child's first, so the separator is refreshed afterwards.
            boolean isFirst = (node.compareKey(key, index) <= 0) ? true : false;

            rv = remove(node, index, child, key, searchObj, objRef, retReqd);
            if(isFirst)
                node.updateKey(index, child);

            // A child with at least half of the capacity needs no repair, and this node keeps its
            // entry for it.
            if(child.getNumEntries() >= (maxNodeEntries/2))
                return rv;

            if(isSizeMaintainedInternal()) {
                ObjectStore.dirty(this);
                underflows++;
            }
            int n = underflowRebalance(node, index, child);
            // A negative result means entries were borrowed from a sibling and the child still has
            // an entry in this node.
            if (n < 0) return rv;

            BTreeNode newNode = node.getChildNode(n);
            boolean reb_left = (n < index) ? true : false;
            // The underfull child is merged into sibling n, appended to a left sibling or placed
            // in front of a right one; its size is below half and the sibling has at most half, so
            // they fit.
            child.moveEntries(0, newNode, (n < index)?newNode.getNumEntries():0, child.getNumEntries());
            // Merging into a right sibling changes that sibling's first key, so its separator is
            // refreshed.
            if(!reb_left) node.updateKey(n, newNode);
        }
        // Removes the matched leaf entry, or in an inner node the entry of the child just merged
        // away.
        node.remove(index);
        if(parent != null && index == 0)
            parent.updateKey(m, node);
        // A root inner node left with one child is replaced by that child, lowering the height by
        // one.
        if(parent == null && node.getNumEntries() == 1 && !node.getIsLeaf()) {
            ObjectStore.dirty(this);
            heightDecreases++;
            BTreeNode cnode = node.getChildNode(0);
            deallocateNode(top);
            top = cnode;
        }
        return rv;
    }


    /**
     * Returns -1 after borrowing entries from a sibling with more than half of the capacity, or
     * else the index of the sibling that node should merge into.
     */
    private int underflowRebalance(BTreeNode parent, int m, BTreeNode node) {
        ObjectStore.dirty(this);

        BTreeNode left = null;
        // A missing sibling counts as zero entries, so it can never be chosen to lend.
        int left_len = 0;
        if(m != 0) {
            left = parent.getChildNode(m - 1);
            left_len = left.getNumEntries();
        }

        BTreeNode right = null;
        int right_len = 0;
        if(m != parent.getNumEntries() - 1) {
            right = parent.getChildNode(m + 1);
            right_len = right.getNumEntries();
        }

        if(left_len > (maxNodeEntries/2) || right_len > (maxNodeEntries/2)) {
            int tot;
            BTreeNode otherNode = (left_len > right_len) ? left : right;
            // Evens out the two nodes, rounding toward the lender; for example a left sibling of 9
            // and a node of 4 moves (1+9-4)/2 = 3 entries.
            tot = (1 + otherNode.getNumEntries() - node.getNumEntries())/2;
            // Entries from the left change node's first key; entries from the right change the
            // right sibling's first key, so the matching separator is refreshed.
            if(otherNode == left) {
                left.moveEntries(left.getNumEntries() - tot, node, 0, tot);
                parent.updateKey(m, node);
            }
            else {
                right.moveEntries(0, node, node.getNumEntries(), tot);
                parent.updateKey(m + 1, right);
            }
            return -1;
        }
        BTreeNode.odiAssert(right_len != 0 || left_len != 0, "No siblings");

        // Merges into the only sibling when one is missing, otherwise into the smaller one, with
        // the right sibling winning a tie.
        return (right_len == 0) ? m - 1 : ((left_len == 0) ? m + 1 : ((left_len < right_len)? m - 1 : m+1));
    }


    private void clear(BTreeNode node) {
        ObjectStore.dirty(this);

        if(!node.getIsLeaf()) {
            // Children are cleared before they are deallocated, so the whole subtree is emptied
            // bottom-up.
            for(int i = 0; i < node.getNumEntries(); i++) {
                BTreeNode child = node.getChildNode(i);
                clear(child);
                deallocateNode(child);
            }
        }
        // The node itself is emptied but not deallocated; that is left to its caller.
        node.clear();
    }


    private BTreeNode allocateNode(boolean isLeaf, boolean childrenAreLeaves) {
        boolean maintainSize = isSizeMaintainedInternal();
        if (maintainSize) {
            ObjectStore.dirty(this);
            nodesAllocated++;
        }
        // The cached node is reused only while size is maintained and when it is of the requested
        // kind; it is reset to empty first.
        if (freeNode != null && maintainSize && freeNode.getIsLeaf() == isLeaf) {
            BTreeNode rv = freeNode;
            freeNode = null;
            rv.setNumEntries((short)0);
            rv.setChildrenAreLeaves(childrenAreLeaves);
            nodesAllocatedFromCache++;
            return rv;
        }
        else {
            // A new node is built by the factory from the current top node's type and then moved
            // into the tree's cluster.
            BTreeNode newNode = nodeFactory.createNode(this, top, isLeaf);
            ObjectManager.migrate(newNode, cluster);
            newNode.setChildrenAreLeaves(childrenAreLeaves);
            return newNode;
        }
    }


    private void maybeSetTransientFields() {
        // Already set for this instance, so the session and type codes are not looked up again.
        if(keyBuffer != null) return;
        keyBuffer = new byte[keySize];
        cluster = Cluster.of(this);
        keyType = computeKeyType();
        // The session owning the tree's cluster is used as the object manager for references.
        om = (ObjectManager)cluster.getSession();
        // Type codes come from the node class names the factory gives for leaves and inner nodes.
        leafNodeAFTypecode = om.getClassAFTypeCode(nodeFactory.newNodeClassName(this, top, true));
        nonLeafNodeAFTypecode = om.getClassAFTypeCode(nodeFactory.newNodeClassName(this, top, false));
    }


    private void checkPersistent() {
        // Objects left from an aborted transaction, or kept as transient after their database
        // closed, fail this test.
        if (!ObjectStore.isPersistent(this)) {
            throw new ObjectNotFoundException("Attempt to use a B-tree that was created in an aborted transaction or after the database containing it was closed with retainAsTransient set to true.");
        }
    }


    private boolean isSizeMaintainedInternal() {
        // Size is maintained unless the DONT_MAINTAIN_SIZE bit is set.
        return (extraInt1 & DONT_MAINTAIN_SIZE) == 0;
    }


    /**
     * Fixed-size keys support only 4 or 8 bytes; variable-size keys depend on the top node's
     * reference type, and any other case throws, for example fixed 16-byte keys.
     */
    private KeyType computeKeyType() {
        ReferenceType refType = getTopNodeType();
        if (fixedSizeKeys) {
            if (keySize == 4) {
                return KeyType.KEY_4BYTE;
            } else if (keySize == 8) {
                return KeyType.KEY_8BYTE;
            }
        } else {
            if (refType == ReferenceType.REF_4BYTE_LOCAL) {
                return KeyType.VARKEY_4BYTEREF;
            } else if (refType == ReferenceType.REF_8BYTE_LOCAL) {
                return KeyType.VARKEY_8BYTEREF;
            }
        }
        throw new UnsupportedOperationException(
            "not implemented for keySize = " + keySize);
    }


    /**
     * This class always reports the default reference type.
     */
    ReferenceType getTopNodeType() {
        return ReferenceType.DEFAULT;
    }


    private void computeSize()
    {
        // Counting starts at the leftmost leaf and then follows next-leaf links, so inner nodes
        // are visited only on the way down.
        BTreeNode node = top;
        while (!node.getIsLeaf()) {
            node = node.getChildNode(0);
        }

        BTreeLeafNode leafNode = (BTreeLeafNode)(node);
        size = 0;
        while (true) {
            // The state is read before getNumEntries, which can load the node, so it tells whether
            // this walk was the one that loaded it.
            boolean isTransient = (leafNode.ODIgetState() < 0);
            size += leafNode.getNumEntries();
            Reference nextRef = leafNode.getNextLeafRef();
            // The walk stops at the leaf whose next reference is the null reference of its
            // reference type.
            if (nextRef == leafNode.REFTYPE().NULL())
                break;

            // If the leaf node was not yet fetched before this walk,
            // evict it again so that only few leaf nodes stay pinned.
            if (isTransient) {
                ObjectStore.evict(leafNode, 2);
            }
            // The next leaf is resolved in the tree's cluster using the leaf node type code set in
            // maybeSetTransientFields.
            leafNode = (BTreeLeafNode)(nextRef.resolve(
                cluster, leafNodeAFTypecode));
        }
    }
}
