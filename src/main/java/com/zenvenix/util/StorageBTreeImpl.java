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
import com.zenvenix.imp.Ref8ByteLocal;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.mtsonic.Server;

import java.io.PrintStream;

/**
 * A B-Tree whose entries are maintained by the storage server
 * rather than in memory.
 *
 * This implementation does <I>not</I> implement <tt> java.util.Map </tt>
 */
public final class StorageBTreeImpl extends BTree implements IPersistent, IPersistentHooks {
    /* How this implementation works:
     *  The constructor allocates a backend BTree, saving its treeID
     *  in this object.
     *  All instance methods pass the treeID along with other info
     *  to effect the desired mapping in the backend
     */

    
    /* transient set is a flag used to tell us that the transient fields have been
     * set.  We need to set them in two different places (constructor and postInitializeContents)
     * since the iterator needs to get access to the cluster before the btree begins
     * the initialization process.
     */
    private transient boolean transientSet = false;

    /* The cluster is so inline code can always find it */
    transient Cluster cluster;

    /* Path information passed along to the server */
    transient String pathInfo;

    /* The session owning this B-Tree's cluster */
    public transient ObjectManager om;
	
    private transient ObjectReference ref;
    public transient byte objectState;

    // The ODI system features.
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.StorageBTreeImpl"));

    // Instance and class variables
    //
    private int size;			// number of entries in the B-Tree
    private int modifications;	// number of modifications made to the B-Tree

    private BTreeNode freeNode;	// (reserved)
    private short extraShort1;	
    private byte keySize;		// tree key size

    private boolean fixedSizeKeys;	// true if keys are fixed size
                                        // with keySize bytes of data
    private boolean duplicateKeys;	// true if duplicate keys are supported

    private byte extraByte;		// (Reserved)
	
    private int extraInt1;		
    private int extraInt2;
    private int extraInt3;

    private int extraInt4;
    private int extraInt5;
    private int extraInt6;

    private int extraInt7;
    private int extraInt8;
    private int extraInt9;

    private int extraInt10;		
    private int extraInt11;
    private int extraInt12;
	
    private Object extraObject1;	// (reserved)
    private Object extraObject2;	// (reserved)

    // identifier of the B-Tree in the backend
    long treeID;

    private static final int STORED_REF_LENGTH = 8;

    public void setPathInfo(String s) {
	pathInfo = s;
    }

    /**
     * Returns the value mapped to the specified key
     * @param key the key for which a mapping is desired
     * @return the value mapped to the specified key or null if none.
     * @exception BTreeEntryNotFoundException If the key is not in the BTree.  
     */
    public Object get(byte[] key) throws BTreeEntryNotFoundException {
	fetch();
	checkPersistent();
	// Every public operation loads this object first and then refuses to run unless it is still
	// persistent, since treeID and om are meaningful only for a stored tree.
	byte[] stored = ((Server)om.sv).bTreeGet(treeID, key, pathInfo);
	return storedToObject(stored);
    }

    /**
     * Returns true iff the key in the BTree.  
     * @param key the key
     */
    public boolean containsKey(byte[] key)
    {
	fetch();
	checkPersistent();
	return((Server)om.sv).bTreeContainsKey(treeID, key, pathInfo);
    }

    public  boolean contains(byte[] key, Object value) {
	fetch();
	checkPersistent();
	try {
	    // A value with no reference in this session cannot be in the tree; objectToStored reports
	    // that as BTreeEntryNotFoundException, which becomes false here.
	    return((Server)om.sv).bTreeContains(treeID, key, objectToStored(value), pathInfo);
	} catch (BTreeEntryNotFoundException e) {
	    return false;
	}
    }

    /**
     * Maps the key to the value and returns the previous value, if any.
     * @param key the key
     * @param value the value
     */
    public  Object put(byte[] key, Object value) {
	fetch();
	checkPersistent();
	return putInternal(key, value);
    }

    /**
     * Inserts a key/value pair that the caller knows will not cause a
     * "collision" in the BTree.
	 *
     * @param key the key
     * @param value the value
     */
    public void insertKnownNewValue(byte[] key, Object value) {
	fetch();
	checkPersistent();
	// All three insert paths share putInternal; whether a repeated key is rejected or replaced is
	// decided by the server from the uniqueness flag passed at creation.
	putInternal(key, value);
    }
    
    public Object insertUniqueKey(byte[] key, Object value) {
	fetch();
	checkPersistent();
	return putInternal(key, value);
    }

    /**
     * Returns the number of entries in the B-Tree, counted by iterating.  
     */
    public int size() {
	// The size field is not kept current, so the count is taken by walking every entry; the cost
	// grows with the tree.
	int ret = 0;
	BTreeIterator i = nolockIterator();
	while (i.hasNext()) {
	    i.next();
	    ret += 1;
	}
	return ret;
    }

    /**
     * The size of a storage B-Tree is not maintained, so this
     * always returns 0.
     */
    public int sizeEstimate()
    {
	return 0;
    }

    /** 
     * checks to see if this tree attempts to maintain an exact
     * size.  A storage B-Tree never does.
     */
    public boolean isSizeMaintained()
    {
	return false;
    }

    public void maintainSize(boolean state) {
	// size is never maintained for storage B-Trees
    }

    /**
     * Removes the mapping with the specified key
     * @param key the key
     * @return the previous value associated with key, or null if none.
     * @exception BTreeEntryNotFoundException If the key is not in the B-Tree.
     */
    public Object remove(byte[] key) throws BTreeEntryNotFoundException {
	fetch();
	checkPersistent();
	byte[] stored = ((Server)om.sv).bTreeRemove(treeID, key, pathInfo);
	return storedToObject(stored);
    }

    /**
     * Removes the mapping with the specified key and value.
     * @param key the key
     * @param value the value
     * @exception BTreeEntryNotFoundException If the value is not in the B-Tree.
     */
    public void remove(byte[] key, Object value) throws BTreeEntryNotFoundException {
	fetch();
	checkPersistent();
	((Server)om.sv).bTreeRemove(treeID, key, objectToStored(value), pathInfo);
    }

    private Object storedToObject(byte[] stored) {
	if (null == stored) {
	    return null;
	}
	// Only the location is stored, so it is always resolved in this tree's cluster; putInternal
	// migrates new values there for that reason.
	long loc = BitUtil.getLong(stored, 0); // for now, an 8 byte local ref
	Reference ref = ((Ref8ByteLocal)ReferenceType.REF_8BYTE_LOCAL).makeReference(loc);
	return ref.resolve(cluster, 0);
    }

    private byte[] objectToStored(Object obj) {
	byte[] stored = null;
	if (null != obj) {
	    ObjectReference ref = om.findObjRef(obj, false);
	    if (null == ref) {
		throw new BTreeEntryNotFoundException();
	    }
	    stored = referenceToStored(ref);
	}
	return stored;
    }

    private byte[] referenceToStored(ObjectReference ref) {
	// A reference without a placement is stored as null, and storedToObject turns null back into
	// null.
	if (ref.getPlacement() == null) {
	    return null;
	}
	byte[] buf = new byte[STORED_REF_LENGTH];
	BitUtil.putLong(buf, 0, ref.getLocation()); // for now, an 8 byte local ref
	return buf;
    }

    /**
     * Remove all objects from the receiver.
     */
    public void clear() {
	fetch();
	checkPersistent();
	((Server)om.sv).bTreeClear(treeID, pathInfo);
    }

    /**
     * Returns the first key in the B-Tree
     *
     * @return the first key
     */
    public byte[] getFirstKey() {
	fetch();
	checkPersistent();
	try {
	    return((Server)om.sv).bTreeGetFirstKey(treeID, pathInfo);
	} catch (BTreeEntryNotFoundException e) {
	    return null; // an empty tree, as BTreeImpl answers
	}
    }


    /**
     * Returns the last key in the B-Tree
     *
     * @return the last key
     */
    public byte[] getLastKey() {
	fetch();
	checkPersistent();
	try {
	    return((Server)om.sv).bTreeGetLastKey(treeID, pathInfo);
	} catch (BTreeEntryNotFoundException e) {
	    return null; // an empty tree, as BTreeImpl answers
	}
    }

    /**
     * Returns key size for this B-Tree.
     *
     * @return the key size
     **/
    public int getKeySize() {
	fetch();
	checkPersistent();
	return keySize;
    }

    int getKeySizeInternal() {
	return keySize;
    }

    /**
     * Returns true *iff* this B-Tree has fixed size keys.
     *
     * @return true if this B-Tree has fixed size keys
     */
    public boolean hasFixedSizeKeys() {
	ObjectStore.fetch(this);
	return fixedSizeKeys;
    }

    /**
     * Validity checking is not implemented for storage B-Trees; this
     * prints a message saying so and returns true.
     *
     * @param out the PrintStream used to print messages to
     * @return always true
     */
    public boolean checkValid(PrintStream out) {
	fetch();
	checkPersistent();
	out.println("checkValid is not implemented for storage B-Trees");
	return true;
    }


    /**
     * Prints various properties of the B-Tree on PrintStream
     * <ul>
     * <li> Size of B-Tree
     * <li> The number of modifications to the B-Tree
     * <li> Key size
     * <li> Tree dbkey
     * <li> Whether the size is maintained
     * </ul>
     *
     * @param out the PrintStream to print the properties on
     */
    public void printStats(PrintStream out) {
	fetch();
	checkPersistent();
	// Size and modifications are the stored fields, not live counts; size() counts the entries
	// instead.
	out.println("Size:                        " + size + '\n' +
	            "Modifications:               " + modifications + '\n' +	
                    "Key size:                    " + keySize + '\n' +
                    "Tree dbkey:                  " + treeID + '\n' +
                    "Is size maintained:          " + isSizeMaintained());
    }


    /**
     * Printing the contents is not implemented for storage B-Trees;
     * this prints a message saying so.
     *
     * @param out the PrintStream to print the contents on
     */
    public void printContents(PrintStream out) {
	fetch();
	checkPersistent();
	out.println("printContents is not implemented for storage B-Trees");
	return;
    }


    // Implementation
    //

    // Database operations
    //
    public void initializeContents(GenericObject go) {
	// Field numbers follow the stored layout, not declaration order: slot 13 holds extraInt11 and
	// slot 22 holds extraInt8. flushContents must write the same slots.
	size = go.getIntField(1, classInfo);
	modifications = go.getIntField(2, classInfo);
	freeNode = (BTreeNode)go.getClassField(3, classInfo);
	extraShort1 = go.getShortField(4, classInfo);
	keySize = go.getByteField(5, classInfo);
	fixedSizeKeys = go.getBooleanField(6, classInfo);
	duplicateKeys = go.getBooleanField(7, classInfo);
	extraByte = go.getByteField(8, classInfo);
	extraInt1 = go.getIntField(9, classInfo);
	extraInt2 = go.getIntField(10, classInfo);
	extraObject1 = go.getClassField(11, classInfo);
	extraObject2 = go.getClassField(12, classInfo);
	extraInt11 = go.getIntField(13, classInfo);
	extraInt4 = go.getIntField(14, classInfo);
	extraInt5 = go.getIntField(15, classInfo);
	extraInt3 = go.getIntField(16, classInfo);
	extraInt10 = go.getIntField(17, classInfo);
	extraInt12 = go.getIntField(18, classInfo);
	extraInt6 = go.getIntField(19, classInfo);
	extraInt7 = go.getIntField(20, classInfo);
	extraInt9 = go.getIntField(21, classInfo);
	extraInt8 = go.getIntField(22, classInfo); // treeID is a 64bit long
	treeID = go.getLongField(23, classInfo);
    }

    public void flushContents(GenericObject dest) {
	dest.setIntField(1, size, classInfo);
	dest.setIntField(2, modifications, classInfo);
	dest.setClassField(3, freeNode, classInfo);
	dest.setShortField(4, extraShort1, classInfo);
	dest.setByteField(5, keySize, classInfo);
	dest.setBooleanField(6, fixedSizeKeys, classInfo);
	dest.setBooleanField(7, duplicateKeys, classInfo);
	dest.setByteField(8, extraByte, classInfo);
	dest.setIntField(9, extraInt1, classInfo);
	dest.setIntField(10, extraInt2, classInfo);
	dest.setClassField(11, extraObject1, classInfo);
	dest.setClassField(12, extraObject2, classInfo);
	dest.setIntField(13, extraInt11, classInfo);
	dest.setIntField(14, extraInt4, classInfo);
	dest.setIntField(15, extraInt5, classInfo);
	dest.setIntField(16, extraInt3, classInfo);
	dest.setIntField(17, extraInt10, classInfo);
	dest.setIntField(18, extraInt12, classInfo);
	dest.setIntField(19, extraInt6, classInfo);
	dest.setIntField(20, extraInt7, classInfo);
	dest.setIntField(21, extraInt9, classInfo);
	dest.setIntField(22, extraInt8, classInfo); // treeID is a 64bit long
	dest.setLongField(23, treeID, classInfo);
    }

    /**
     * treeID is left as is; only slots 1 to 22 are reset.
     */
    public void clearContents() {
	size = 0;
	modifications = 0;
	freeNode = null;
	extraShort1 = 0;
	keySize = 0;
	fixedSizeKeys = false;
	duplicateKeys = false;
	extraByte = 0;
	extraInt1 = 0;
	extraInt2 = 0;
	extraObject1 = null;
	extraObject2 = null;
	extraInt11 = 0;
	extraInt4 = 0;
	extraInt5 = 0;
	extraInt3 = 0;
	extraInt10 = 0;
	extraInt12 = 0;
	extraInt6 = 0;
	extraInt7 = 0;
	extraInt9 = 0;
	extraInt8 = 0;
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    public void postInitializeContents() {
      maybeSetTransientFields();
    }

    public void preDestroyPersistent() {
	fetch();
	// The server-side tree is deleted together with this object.
	checkPersistent();
	((Server)om.sv).bTreeDelete(treeID, pathInfo);
    }

    // the transient way to getRef
    public final ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }

    // the transient way to getRef
    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte objectState) { this.objectState = objectState; }

    void fetch() { if (objectState < 0) ObjectManager.fetch(this); }
    
    /**
     * Used when loading; the transient fields are set later in postInitializeContents.
     */
    public StorageBTreeImpl(ClassInfo classInfo) {}

    // Implementation - storage BTree
    //
    StorageBTreeImpl(Placement placement, int keyLength, int properties)
    {
	// keySize is a byte, so lengths above 127 would wrap, for example 128 would become -128.
	BTreeNode.odiAssert(keyLength <= 127, "Key size too big");

	this.keySize = (byte)keyLength;

	// bit 1: fixed size keys, bit 2: duplicate keys
	fixedSizeKeys = (properties & 1) != 0;
	// Properties are bit flags: 1 for fixed-size keys, 2 for duplicates, so 3 enables both.
	// duplicateKeys must be set before init, which passes it to the server, and the tree is
	// migrated first because init needs this object's cluster and session.
	duplicateKeys = (properties & 2) != 0;

	// make this B-Tree persistent at the given placement
	ObjectStore.migrate(this, placement);

	// inititialize data members
	init(fixedSizeKeys, keyLength);
    }
    
    // deallocate node
    void deallocateNode(BTreeNode node) {
    }

    void init(boolean fixedSizeKeys, int keyLength) {
	this.fixedSizeKeys = fixedSizeKeys;
	BTreeNode.odiAssert(keyLength <= 127, "Key size too big");
	this.keySize = (byte)keyLength;

	// make sure the transient fields are set so calls to
	// getKeySize will work when we're inside a bulk creation
	maybeSetTransientFields();

	// The server takes a uniqueness flag, which is the inverse of duplicateKeys.
	treeID = ((Server)om.sv).bTreeCreate(!duplicateKeys, pathInfo);
    }

    boolean getDuplicateKeys() {
	fetch();
	return duplicateKeys;
    }

    boolean getFixedSizeKeys() {
	fetch();
	return fixedSizeKeys;
    }

    private Object putInternal(byte[] key, Object value)
    {
	checkPersistent();
	// Fixed-size trees reject keys longer than keySize; variable-size trees accept any length.
	BTreeNode.odiAssert(!fixedSizeKeys || (BTreeNode.keyLength(key) <= this.keySize), "Bad key");

	ObjectReference ref;
	if (null == value) {
	    // A null value is stored through the session's null reference, which storedToObject maps
	    // back to null.
	    ref = om.objRefFactory.getNull();
	} else {
	    ref = om.findObjRef(value, true);
	    if (null == ref) {
		// A value with no reference yet is made persistent in this tree's cluster, because only
		// its location is stored and lookups resolve it in that cluster.
		ObjectStore.migrate(value, cluster);
		ref = om.getObjRef(value);
	    }
	}

	byte[] stored = referenceToStored(ref);
	byte[] previousStored = ((Server)om.sv).bTreePut(treeID, key, stored, pathInfo);

	return storedToObject(previousStored);
    }

    // iterator() with no synchronization
    private BTreeIterator nolockIterator() {
	checkPersistent();
	return new StorageBTreeIteratorImpl(this);
    }

    public BTreeIterator iterator() {
	checkPersistent();
	return new StorageBTreeIteratorImpl(this, false);
    }

    public BTreeIterator reverseIterator() {
	checkPersistent();
	return new StorageBTreeIteratorImpl(this, true);
    }

    public BTreeIterator iterator(byte[] fromKey) {
	checkPersistent();
	return new StorageBTreeIteratorImpl(this, fromKey, false);
    }

    public BTreeIterator reverseIterator(byte[] fromKey) {
	checkPersistent();
	return new StorageBTreeIteratorImpl(this, fromKey, true);
    }

    // allocateNode
    private BTreeNode allocateNode(boolean leaf, boolean withData) {
	return null;
    }

    // this is in a separate method so it can be called from both the
    // post-initalize and the constructor
    private void maybeSetTransientFields ()
    {
	// The fields are set at most once per in-memory instance, whichever of the constructor path or
	// postInitializeContents runs first.
	if (transientSet)
	    return;
	transientSet = true;
	cluster = Cluster.of(this);
	// The session comes from the cluster, so every server call goes through the session owning
	// this tree.
	om = (ObjectManager) cluster.getSession();
    }
    
    private void checkPersistent()
    {
	if (!ObjectStore.isPersistent(this))
	    throw new ObjectNotFoundException("Attempt to use a B-tree that was created in an aborted transaction or after the database containing it was closed with retainAsTransient set to true.");
    }
}
