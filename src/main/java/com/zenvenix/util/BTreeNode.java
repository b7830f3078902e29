package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the nodes of a B+Tree. The keys are stored flattened in a
 * single byte array and the values as an array of references; both are
 * stored embedded in the persistent object.
 */
public abstract class BTreeNode implements IPersistent
{
    static int MIN_MAX_ENTRIES = 100;
    static final int FIND_LESS_THAN_EQUAL = 1;
    static final int FIND_EQUAL = 2;
    static final int FIND_GREATER_THAN_EQUAL = 3;
    static final int FIND_GREATER_THAN = 4;

    protected short numEntries = 0;
    protected BTreeImpl btree;

    protected byte[] keys;
    protected Reference values[];
    protected boolean childrenAreLeaves;

    private transient ReferenceType referenceTypeTransient;
    private transient KeyType keyTypeTransient;
    private static final int HEADER_SIZE = 15;

    abstract ReferenceType REFTYPE();
    abstract KeyType KEYTYPE();

    public BTreeNode(BTreeImpl btree) {
	this.btree = btree;
    }

    public BTreeNode(ClassInfo ci) {
	super();
    }

    public BTreeNode() {
	super();
    }

    protected BTreeNode init()	{
	// Keys are flattened: entry i occupies bytes i * size to (i + 1) * size - 1.
	keys = new byte[maxEntries() * KEYTYPE().size()];
	values = REFTYPE().getEmptyArray(maxEntries());
	return this;
    }

    ReferenceType nonLeafChildRefType() {
	return REFTYPE();
    }

    ReferenceType leafChildRefType() {
	return REFTYPE().childLeafType();
    }

    // Overridden by subclasses
    int headerSize() {
	return HEADER_SIZE;
    }

    /**
     * A negative value means the size has not been computed yet. The value is transient, so it is
     * recomputed lazily after each load.
     */
    transient short maxEntries = -32768;
	
    static short maxEntries(KeyType kt, ReferenceType rt) {
	return computeMaxEntries(kt.size(), rt.size(), HEADER_SIZE, BTreeImpl.PAGE_SIZE);
    }
    
    short maxEntries() {
	if (maxEntries < 0) maxEntries = maxEntries(KEYTYPE(), REFTYPE());
	return maxEntries;
    }
    
    /**
     * Rounds the slot count down to an even number, and widens to a two-page budget when one page
     * gives too few slots. With a page of 8192, a header of 15 and a slot of 16, (8192 - 15) / 16
     * = 511, which becomes 510. With a slot of 100, (8192 - 15) / 100 = 81 is below 100, so the
     * two-page budget gives (16384 - 15) / 100 = 163, which becomes 162.
     */
    private static short computeMaxEntries(int keySlotSize, int valueSlotSize, int headerSize, int pageSize) {
	int slotSize = keySlotSize + valueSlotSize;
	// Initial approximation of max entries.
	int n = (pageSize - headerSize) / slotSize;
	// Try twice as large a page if the initial approximation
	// yields too small a number.
	if (n < MIN_MAX_ENTRIES) {
	    n = (2 * pageSize - headerSize) / slotSize;
	    // After the page size is doubled, the result must be strictly above MIN_MAX_ENTRIES or
	    // construction fails.
	    odiAssert(n > MIN_MAX_ENTRIES, "Too few entries");
	}
	// Make the number a multiple of 2
	odiAssert(n <= Short.MAX_VALUE, "Too many entries");
	// The range is checked before the narrowing cast, so the cast cannot wrap.
	return (short)((n / 2) * 2);
    }

    static Field[] getDynamicFields(ReferenceType rt, KeyType kt) {
	return new Field[] {
	    Field.createByteArray("keys",1).makeEmbedded(maxEntries(kt, rt) * kt.size()),
	    Field.createReferenceArray("values",1,rt).makeEmbedded(maxEntries(kt,rt))
	};
    }

    private static Field[] fields = {
	Field.createShort("numEntries"),
	Field.createClass("btree", "com.zenvenix.util.BTreeImpl"),
	Field.createBoolean("childrenAreLeaves")
    };
    private static ClassInfo myOdiClassInfoInstance = createClassInfo("com.zenvenix.util.BTreeNode", fields);

    private static final Map classInfos = new HashMap(10);
    
    /**
     * The second lookup under the lock stops two threads from registering the same class name
     * twice. Entries are never removed.
     */
    static ClassInfo getClassInfo(String className, Field[] dynamicFields) {
	ClassInfo ci = (ClassInfo) classInfos.get(className);
	if (ci == null) {
	    synchronized(BTreeNode.class) {
		ci = (ClassInfo) classInfos.get(className);
		if (ci == null) {
		    ci = createClassInfo(className, dynamicFields);
		    classInfos.put(className, ci);
		}
	    }
	}
	return ci;
    }

    static ClassInfo getClassInfo(String className, ReferenceType rt, KeyType kt) {
	return getClassInfo(className, getDynamicFields(rt,kt));
    }
    static ClassInfo getClassInfo(Class c, ReferenceType rt, KeyType kt) {
	return getClassInfo(c.getName(), rt, kt);
    }

    abstract ClassInfo getClassInfo();

    /**
     * Creates and registers the dynamic ClassInfo. Synchronized so that
     * concurrent threads do not register the same class at the same time.
     */
    private static synchronized ClassInfo createClassInfo(String className, Field[] dynamicFields) {
	ClassInfo ci = ClassInfo.register(ClassInfo.getDynamic(className,dynamicFields));
	if (BTreeImpl.debug) {
	    System.out.println("[BTREE.DEBUG] createClassInfo: ClassInfo for " + className + " = " + ci + "; Fields: " + printFields(dynamicFields));
	}
	return ci;
    }

    private static StringBuffer printFields(Field[] fa) {
	StringBuffer tmp = new StringBuffer();
	for (int i = 0; i < fa.length; i++) {
	    tmp.append(";" + fa[i].getName() + "(type=" + fa[i].getType() + ")");
	}
	return tmp;
    }

    /* The number and order of the fields read here, in flushContents()
       and in getClassInfo() must match the storage format. */
    public void initializeContents(GenericObject go) {
	numEntries = go.getShortField(1,myOdiClassInfoInstance);
	btree = (BTreeImpl) go.getClassField(2,myOdiClassInfoInstance);
	childrenAreLeaves = go.getBooleanField(3,myOdiClassInfoInstance);
	keys = (byte[]) go.getEmbeddedArrayField(1, getClassInfo(), new byte[maxEntries() * KEYTYPE().size()]);
	values = go.getEmbeddedLazyReferenceArrayField(2, getClassInfo(), maxEntries(), REFTYPE());
    }

    public void flushContents(GenericObject go) {
	go.setShortField(1,numEntries,myOdiClassInfoInstance);
	go.setClassField(2,btree,myOdiClassInfoInstance);
	go.setBooleanField(3,childrenAreLeaves,myOdiClassInfoInstance);
	go.setEmbeddedArrayField(1,keys,getClassInfo());
	go.setEmbeddedLazyReferenceArrayField(2,values,getClassInfo(),REFTYPE());
    }

    /**
     * Leaves the node empty, with no arrays, until initializeContents runs again.
     */
    public void clearContents() {
	numEntries = 0;
	btree = null;
	keys = null;
	values = null;
    }

    private transient ObjectReference ref;

    public final ObjectReference ODIgetRef() {
	return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
	this.ref = ref;
    }

    public transient byte objectState;

    public final byte ODIgetState() {
	return objectState;
    }

    public final void ODIsetState(byte objectState) {
	this.objectState = objectState;
    }

    /**
     * A negative state means the contents have not been loaded. Every method that reads keys or
     * values calls this first.
     */
    protected final void fetch() {
	if (objectState < 0) {
	    ObjectManager.fetch(this);
	}
    }

    /**
     * Only informs the ObjectManager when bit 2 of objectState is set.
     */
    protected final void dirty() {
	if ((objectState & 2) != 0) ObjectManager.dirty(this);
    }

    /**
     * Copy howMany entries from this node, starting with thisStart,
     * into intoNode starting at thatStart.
     */
    protected void copyEntries(int thisStart, BTreeNode intoNode, int thatStart, int howMany) {
	fetch();
	ObjectStore.dirty(intoNode);
	
	odiAssert(thisStart + howMany <= numEntries, "Bad index");
	
	int keySize = KEYTYPE().size();
	// System.arraycopy handles overlapping ranges, so shifting within the same node in either
	// direction is allowed. The assert covers only the source range. The caller must ensure the
	// target has room.
	System.arraycopy(keys, thisStart * keySize, intoNode.keys, thatStart * keySize, howMany * keySize);
	copyValues(thisStart, intoNode, thatStart, howMany);
    }

    private transient int valuesOffset = -1;
    protected void copyValues(int thisStart, BTreeNode intoNode, int thatStart, int howMany) {
	System.arraycopy(values, thisStart, intoNode.values, thatStart, howMany);
    }

    protected void nullValues(int start, int howMany) {
	int end = start + howMany;
	for (int i = start; i < end; i++) {
	    values[i] = REFTYPE().NULL();
	}
    }

    /**
     * Compare a key to a key in the node at offset.
     * Do not use this to compare a key to a value in
     * a leaf node. This function is valid only for keys
     * in non-leaf nodes and for keys in the values
     * in a leaf node if duplicates are allowed.
     * returns key(passed) - key(in node).
     * Returns zero when the keys are equal and +1 when
     * the offset is the end of the node.
     */
    protected int compareKey(byte[] key, int thisOffset) {
	fetch();
	if (thisOffset < numEntries) {
	    int keySize = KEYTYPE().size();
	    return KEYTYPE().compare(key, keys, thisOffset * keySize, btree);
	}
	else if (thisOffset == numEntries) {
	    // +1 at numEntries lets callers treat the end of the node as larger than any key. Offsets
	    // past it are fatal.
	    return +1;
	}
	else {
	    throw new FatalInternalException("Bad index");
	}
    }

    /**
     * Compare a key to another key at another offset.
     * returns key(at this offset) - key(at other offset).
     * Both offsets must lie within their nodes.
     */
    protected int compareKey(int thisOffset, BTreeNode otherNode, int otherOffset) {
	fetch();

	if (thisOffset < numEntries && otherOffset < otherNode.getNumEntries()) {
	    int keySize = KEYTYPE().size();
	    // The other node is fetched before its keys array is read directly.
	    ObjectStore.fetch(otherNode);
	    return KEYTYPE().compare(keys, thisOffset * keySize, otherNode.keys, otherOffset * keySize, btree);
	}
	else {
	    throw new FatalInternalException("Bad index");
	}
    }

    int findSubstringMatch(int index, byte[] key, boolean useAnds) {
	fetch();
	for (; index < numEntries; index++) {
	    if (KEYTYPE().substringMatch(keys, index * KEYTYPE().size(), key, useAnds, btree)) break;
	}
	return index;
    }
	    
    /**
     * Returns true if the child subtree at offset contains the value
     * under the key. The key may be passed as null if it is not known.
     */
    protected boolean compareValue(int offset, ObjectReference value, byte[] key) {
        BTreeNode child = getChildNode(offset);
        if (key == null) key = getKey(offset, null);
        return child.find(key, value, FIND_EQUAL) >= 0;
    }

    /**
     * Get the key at the specified offset in the node.
     * If a key is passed, the routine may optionally
     * reuse it for the returned key.
     */
    protected byte[] getKey(int offset, byte[] key) {
	fetch();
	odiAssert(offset < numEntries, "Bad index");
	int keySize = KEYTYPE().size();
	return KEYTYPE().getKey(keys, offset * keySize, key, btree);
    }

    protected void setKey(int offset, byte[] key) {
	dirty();
	int keySize = KEYTYPE().size();
	KEYTYPE().setKey(key, keys, offset * keySize, btree);
	if (BTreeImpl.debug) {
	    System.out.println("Set key " + keyToString(key) + " at index " + offset + "(offset=" + (offset * keySize) + ")");
	}
    }
    
    protected void deallocate() {
	btree.deallocateNode(this);
    }

    /**
     * Remove the entry (key and child subtree) at specified index.
     */
    protected void remove(int index) {
	dirty();

	BTreeNode child = getChildNode(index);
	if (BTreeImpl.debug) {
	    System.out.println("Destroying key at index " + index + " for non-leaf node");
	}
	// The key is destroyed and the child released before the shift overwrites slot index. The
	// freed last slot is then cleared.
	KEYTYPE().destroy(keys, index * KEYTYPE().size(), getIsLeaf(), btree);
	child.deallocate();
	if (numEntries > index + 1) copyEntries(index + 1, this, index, numEntries - index - 1);
	clearEntries(numEntries - 1, 1);
	numEntries--;
    }
    
    protected KeyByteIterator keyByteIterator(int n) {
	return new KeyByteIterator(this, n);
    }

    static class KeyByteIterator extends ByteIterator {
        protected BTreeNode node;
        protected KeyType.ByteIterator keyItr;

        protected KeyByteIterator(BTreeNode node, int n) {
            reset(node, n);
        }

        public boolean hasNext() {
            return keyItr.hasNext();
        }
        
        public byte next() {
            return keyItr.next();
        }

	protected void reset(BTreeNode node, int n) {
            this.node = node;
            // The node is fetched first because keys is populated only after loading.
            ObjectStore.fetch(node);
            keyItr = node.KEYTYPE().getByteIterator(node.keys, node.KEYTYPE().size()*n, node.btree);
            keyItr.reset();
	}
    }

    /**
     * Binary search for the key between firstIndex and lastIndex.
     * Returns the matching index, or -9999 if there is no match, in
     * which case the insertion point is stored in insertionPoint[0].
     */
    final int findMatchingKey(byte[] key, int firstIndex, int lastIndex, int insertionPoint[]) {
	if (BTreeImpl.debug) {
	    System.out.println("Looking for key " + keyToString(key) + " in range [ " + firstIndex + "," + lastIndex + "]");
	}
	if (firstIndex > lastIndex) {
	    insertionPoint[0] = firstIndex;
	    return -9999;
	}
	int middleIndex = (firstIndex + lastIndex) / 2;
	int compValue = compareKey(key, middleIndex);
	if (compValue < 0) {
	    return findMatchingKey(key, firstIndex, middleIndex - 1, insertionPoint);
	}
	else if (compValue > 0) {
	    return findMatchingKey(key, middleIndex + 1, lastIndex, insertionPoint);
	}
	else {
	    if (BTreeImpl.debug) {
		System.out.println("Found match at " + middleIndex);
	    }
	    return middleIndex;
	}
    }

    /**
     * Find the index of the key for the given relation.
     * Returns -9999 when nothing is found.
     */
    final int find(byte[] key, int relation) {
	fetch();
	int[] insertionPoint = new int[1];
	insertionPoint[0] = 0;
	int foundIndex = findMatchingKey(key, 0, numEntries - 1, insertionPoint);
	if (BTreeImpl.debug) {
	    System.out.println("Key " + keyToString(key) + " found at index " + foundIndex);
	}
	// In this overload FIND_GREATER_THAN never yields an index.
	if (relation == FIND_GREATER_THAN) return -9999;
	if (foundIndex >= 0) {
	    // Key exists in the node.
	    return foundIndex;
	}
	else {
	    switch (relation) {
	    case FIND_EQUAL:
		return foundIndex;
	    default:
		return findRange(insertionPoint[0], key, relation);
	    }
	}
    }

    /**
     * Find the index of the entry matching both key and value.
     */
    int find(byte[] key, ObjectReference value, int relation) {
	fetch();
	int[] insertionPoint = new int[1];
	insertionPoint[0] = 0;
	int foundIndex = findMatchingKey(key, 0, numEntries - 1, insertionPoint);
	if (BTreeImpl.debug) {
	    System.out.println("Key " + keyToString(key) + " found at index " + foundIndex + " Now searching for Reference " + value);
	    if (BTreeImpl.debug && value != null)
		System.out.println("REference is " + ((ObjectManager) value.getPlacement().getSession()).findObject(value));
	}
	// FIND_GREATER_THAN skips the exact-match branch, and is answered below as GREATER_THAN_EQUAL
	// from the insertion point.
	if (relation == FIND_GREATER_THAN) {
	    if (foundIndex >= 0) insertionPoint[0] = foundIndex;
	    foundIndex = -9999;
	}
	if (foundIndex >= 0) {
	    // Key exists in the node.
	    // With duplicate keys several entries may have the same key;
	    // search right and left of foundIndex for the entry
	    // that also holds the value.
	    int match = -1;
	    int left = 0;
	    int right = 0;
	    // first find the value on the right side of foundIndex
	    for (right = foundIndex; right < numEntries; right++) {
		// once we have come to a point where keys differ,
		// we know that the search has ended
		if (compareKey(key, right) != 0) {
		    break;
		}
		// Each candidate costs a FIND_EQUAL search of the whole child subtree.
		if (compareValue(right, value, key)) {
		    match = right;
		    break; // break out of for loop
		}
	    }
	    // if match not found then look for value on the left side too
	    if (match < 0) {
		for (left = foundIndex - 1; left >= 0; left--) {
		    // once we have come to a point where keys differ,
		    // we know that the search has ended
		    if (compareKey(key, left) != 0) {
			break;
		    }
		    if (compareValue(left, value, key)) {
			match = left;
			break; // break out of for loop
		    }
		}
	    }
	    
	    if (match >= 0) {
		if (relation == FIND_GREATER_THAN) {
		    return -9999;
		} else {
		    // return index corresponding to key,value
		    return match;
		}
	    }
	    // match not found
	    switch (relation) {
	    case FIND_EQUAL:
		return -9999;
	    case FIND_GREATER_THAN_EQUAL:
	    case FIND_GREATER_THAN:
		return right;
	    case FIND_LESS_THAN_EQUAL:
		return left;
	    default:
		break;
	    }
	}
	// key does not exist in node - position is same for all cases besides equal
	if (relation == FIND_EQUAL) {
	    return -9999;
	}
	if (relation == FIND_GREATER_THAN) {
	    return findRange(insertionPoint[0], key, FIND_GREATER_THAN_EQUAL);
	}
	else return findRange(insertionPoint[0], key, relation);
    }

    /**
     * Using insertion point, and keys numEntries
     * and relation to find the location
     */
    private int findRange(int insertionPoint, byte[] key, int relation) {
	int insertionCode;
	if (insertionPoint < numEntries && compareKey(key, insertionPoint) >= 0) {
	    insertionCode = 0;
	}
	else {
	    insertionCode = 1;
	}
	
	switch (relation) {
	case FIND_LESS_THAN_EQUAL:
	    if (insertionCode == 1) {
		return insertionPoint - 1;
	    } else {
		return insertionPoint;
	    }

	default:  // includes FIND_GREATER_THAN_EQUAL
	    if (insertionCode == 1) {
		return insertionPoint;
	    } else {
		return insertionPoint + 1;
	    }

	}
    }

    /**
     * Insert a value at the specified index, shifting the following
     * entries. An unconditional insertion is done.
     */
    void insertValue(ObjectReference value, int index) {
	// The value is placed without changing numEntries. The caller must account for the new entry.
	odiAssert(index <= numEntries, "Bad index");
	if (index < numEntries) {
	    copyEntries(index, this, index + 1, numEntries - index);
	}
	setValue(index, value);
    }

    void insertKey(byte[] key, int index) {
	updateKey(index, getChildNode(index));
    }

    /**
     * Copies exactly one key slot, namely the first key of n.
     */
    protected void updateKey(int index, BTreeNode n) {
	dirty();
	int keySize = KEYTYPE().size();
	System.arraycopy(n.keys, 0, keys, index * keySize, keySize);
    }

    protected void updateValue(int index, Reference newValue) {}
	
    
    /**
     * Insert the value at index. Returns false if the node is full.
     */
    final boolean insert(byte[] key, ObjectReference value, int index) {
	fetch();
	if (numEntries == btree.getMaxNodeEntries()) return false;  // no room to add
	odiAssert(index <= numEntries, "Bad index");

	dirty();

	// Move the entries which should be greater than this value
	// starting at the index.
	shiftEntries(index);
	setValue(index, value);
	numEntries++;
	// The key argument is not read here. The separator is copied from the first key slot of the
	// child now at index.
	insertKey(key, index);
	updateInsertedValue(index);
	
	if (BTreeImpl.debug) {
	    System.out.println("Inserted value " + value + " at index " + index + "; values[i]=" + values[index]);
	}
	return true;
    }
    
    protected void updateInsertedValue(int index) {
	BTreeNode child = getChildNode(index);
	child.updateAfterInsert(this, index);
    }

    void updateAfterInsert(BTreeNode parent, int index) {}

    /**
     * Shift entries following index to open a hole at index.
     */
    final void shiftEntries(int index) {
	if (index < numEntries) {
	    copyEntries(index, this, index + 1, numEntries - index);
	}
    }

    /**
     * Move count entries starting at thisStart from this node
     * into intoNode at thatStart.
     */
    final void moveEntries(int thisStart, BTreeNode intoNode, int thatStart, int count) {
	fetch();
	ObjectStore.dirty(intoNode);

	// Moving within one node would shift and clear the wrong ranges.
	odiAssert(this != intoNode, "Move to this");
	if (intoNode.numEntries > thatStart) {
	    intoNode.copyEntries(thatStart, intoNode, thatStart + count, intoNode.numEntries - thatStart);
	}

	copyEntries(thisStart, intoNode, thatStart, count);
	if (thisStart + count < numEntries) copyEntries(thisStart + count, this, thisStart, numEntries - thisStart - count);
	
	// Clean up entries
	clearEntries(numEntries - count, count);
	numEntries -= count;
	intoNode.numEntries += count;
    }

    boolean compareLeafEntry(byte[] key, boolean searchFirst, ObjectReference value, int index) {
	throw new FatalInternalException("can not compareLeafEntry for non-leaf nodes");
    }

    protected Reference getChildReference(int index) {
	return values[index];
    }

    // Subclasses may return leaf values
    protected Object getValue(int index) {
	return getChildNode(index);
    }

    protected void setValue(int index, ObjectReference value) {
	dirty();
	// A null reference is stored as the type's NULL marker, never as a Java null.
	values[index] = ObjRefUtils.isNull(value) ? REFTYPE().NULL() : REFTYPE().getReference(value);
	if (BTreeImpl.debug) {
	    System.out.println("Set value " + ((ObjectManager) value.getPlacement().getSession()).findObject(value) + " as lazy ref=" + values[index] + " at index " + index +  " in node with lazyref=" + REFTYPE().getReference(this));
	}
    }

    public BTreeNode getChildNode(int index) {
	fetch();
	// The typecode chosen depends on childrenAreLeaves, so the flag must agree with the children's
	// actual kind.
	return (BTreeNode) getChildReference(index).resolve(btree.cluster, childrenAreLeaves ? btree.leafNodeAFTypecode :  btree.nonLeafNodeAFTypecode);
    }

    protected void printContents(PrintStream os, int indentation) {
	fetch();
	byte key[] = new byte[KEYTYPE().size()];
	
	for (int i = 0; i < numEntries; ++i){
	    
	    for( int j = 0; j < indentation; j++){
		os.print("  ");
	    }

	    os.print(i + ": " + keyToString(getKey(i, key)));
	    Reference ref = getChildReference(i);
	    os.println(" => (" + ref + ")");
  	    getChildNode(i).printContents(os, indentation + 1);
	                
	}        
    }

    boolean checkValid(PrintStream os, BTreeCheckValidInfo info) {
	fetch();
	int nEntries = getNumEntries();

	// The top-level call creates the shared info, and the children reuse it. The item total is
	// checked only at the root, after the whole subtree is visited.
	if (info == null) {
	    info = new BTreeCheckValidInfo(os);
	    info.prevLeaf = btree.getTop();
	}

	validateNumEntries(info);
	validateClassName(info);
	validateLinks(info);
	
	for (int i = 0; i < nEntries; i++) {
	    validateKey(info, i);
	    validateChildren(os, info, i);
	}
	for (int i = nEntries; i < maxEntries; i++) validateValue(info, i);

	if (this == btree.getTop()) {
	    if (btree.size() != info.nItems) {
		info.assertFailure("Found " + info.nItems + " items but size is " + btree.size());
	    }
	}

	return info.ok;
    }

    void validateNumEntries(BTreeCheckValidInfo info) {
	odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");

	// Only the root may hold fewer than half the maximum. A tree smaller than one node must
	// consist of a single leaf root.
	int nEntries = numEntries;
	int maxEntries = btree.getMaxNodeEntries();
	int minEntries = (this == btree.getTop()) ? 0 :maxEntries / 2;
	
	if (nEntries < minEntries || nEntries > maxEntries) info.assertFailure("Node has " + nEntries + " entries");
	if (this == btree.getTop() && btree.size() < btree.getMaxNodeEntries()) {
	    info.odiAssert(getIsLeaf(), "Single node is not leaf");
	}
    }
  
    void validateClassName(BTreeCheckValidInfo info) {
	odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
	String className = getClass().getName();
	if (!className.equals(BTreeNodeFactory.newNodeClassName(btree, this, false))) {
	    info.assertFailure("Node class is " + getClass().getName()
			       + " but should be " + BTreeNodeFactory.newNodeClassName(btree, this, false));
	}
    }

    void validateLinks(BTreeCheckValidInfo info) {}

    void validateKey(BTreeCheckValidInfo info, int i) {
	odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
	// A positive result means the previous key is larger, so the order is broken. An equal key is
	// allowed at i == 0 without duplicates, because the first key repeats the parent's separator.
	// With checkValue, a larger key at i == 0 means the separator differs from the child's first
	// key.
	int key_relation = compareKey(info.lastKey, i);
	if (key_relation > 0) {
	    // Current key smaller than last key.
	    info.assertFailure("Key " + keyToString(info.lastKey) + " appears before key " + keyToString(getKey(i, null)));
	}
	else if (key_relation < 0) {
	    // Current key larger than last key
	    if (info.checkValue && i == 0) {
		info.assertFailure("Parent key " + keyToString(info.lastKey) + " does not match first child key " + keyToString(getKey(i, null)));
	    }
	}
	else {
	    if (!btree.getDuplicateKeys()) {
		if (i != 0) {
		    info.assertFailure("Key " + keyToString(info.lastKey)
				       + " is duplicated");
		}
	    } else {
		// Check for duplicate entries for the same key
		if (getIsLeaf()) {
		    if (info.checkValue) {
			if (info.lastKeyValues.contains(getValue(i))) {
			    info.assertFailure("Duplicate entry for key "
					       + keyToString(getKey(i, null)) +
					       ", value" + getValue(i));
			}
		    }
		}
	    }
	}
	info.lastKey = getKey(i, null);
	// Clear the set of key values as the key has changed
	if (key_relation != 0) {
	    info.lastKeyValues.clear();
	}
    }
    
    void validateChildren(PrintStream os, BTreeCheckValidInfo info, int i) {
	odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
	BTreeNode child = getChildNode(i);
	child.checkValid(os, info);
    }

    void validateValue(BTreeCheckValidInfo info, int i) {
	info.odiAssert(getValue(i) == null, "Value beyond node length was not null.");
    }

    /**
     * Clear the entries.
     */
    final void clear() {
	dirty();
	clearEntries(0, numEntries);
	numEntries = 0;
    }

    public final boolean getChildrenAreLeaves() {
	return childrenAreLeaves;
    }

    public final void setChildrenAreLeaves(boolean b) {
	this.childrenAreLeaves = b;
    }

    // Leaf node subclasses return true.
    public boolean getIsLeaf() {
	return false;
    }

    public final int getNumEntries() {
	fetch();
	return numEntries;
    }

    final void setNumEntries(short i) {
	dirty();
	this.numEntries = i;
    }

    /**
     * Each slot's key is overwritten with the empty key through setKey, and its value with the
     * NULL marker.
     */
    void clearEntries(int firstIndex, int howMany) {
	dirty();
	int end = firstIndex + howMany;
	for (int i = firstIndex; i < end; i++) {
	    // Clear existing keys
	    setKey(i, nullKey);
	}
	nullValues(firstIndex, howMany);
    }

    private static byte[] nullKey = new byte[0];

    static String keyToString(byte[] key) {
	StringBuffer sb = new StringBuffer(2 + key.length * 2);
	sb.append("0x");
	for (int i = 0; i < key.length; i++) {
	    // The mask turns negative bytes into 0 to 255. Character.forDigit yields lowercase, so
	    // {0x0A, 0xFF} prints as 0x0aff.
	    int value = ((int) key[i]) & 255;
	    sb.append(Character.forDigit(value >>> 4, 16));
	    sb.append(Character.forDigit(value & 15, 16));
	}
	return sb.toString();
    }

    static void odiAssert(boolean expr, String s) {
	if (!expr) throw new FatalInternalException(s);
    }

    /**
     * Always does unsigned compare. The shorter key is padded with zeros.
     */
    public static int compareKeys(byte[] first, int first_offset, int first_length,
				  byte[] second, int second_offset, int second_length) {
	int lengthValue = (first_length > second_length) ? first_length : second_length;
	for (int i = 0; i < lengthValue; i++) {
	    byte value1 = (i < first_length) ? first[first_offset + i] : (byte) 0;
	    byte value2 = (i < second_length) ? second[second_offset + i] : (byte) 0;
	    if (value1 != value2) return ((int) value1 & 0xFF) - ((int) value2 & 0xFF);
	}
	
	return 0;
    }
    
    /**
     * Reuses dst when it is long enough. The whole of dst is filled, so with length 3 and a dst of
     * length 5 the last 2 bytes are zeroed.
     */
    static byte[] dupKey(byte[] src, int offset, int length, byte[] dst) {
	if (dst == null || length > dst.length) dst = new byte[length];
	copyKey(src, offset, length, dst, 0, dst.length);
	return dst;
    }

    /**
     * Order of parameters is from, to - consistent with arraycopy
     */
    static void copyKey(byte[] from, int fromStart, int fromLength,
			byte[] to, int toStart, int toLength) {
	// The source may be shorter than the target, never longer.
	odiAssert(fromLength <= toLength, "Source too long");
	System.arraycopy(from, fromStart, to, toStart, fromLength);
	if (fromLength < toLength) {
	    // Zero out the extra part
	    for (int i = fromLength; i < toLength; i++) {
		to[toStart + i] = 0;
	    }
	}
    }

    /**
     * Trailing zero bytes are not counted, so {5,0,0} gives 1, and all zeros gives 0. A key that
     * itself ends in zero bytes comes back shorter.
     */
    static int keyLength(byte[] bytes) {
	int length = bytes.length;
	for (int i = length - 1; i >= 0; i--) {
	    if (bytes[i] != 0x0) return i + 1;
	}
	return 0;
    }
    
    /**
     * The result is relative to start, not to index 0 of the array.
     */
    static int keyLength(byte[] bytes, int start, int length) {
	for (int i = start + length - 1; i >= start; i--) {
	    if (bytes[i] != 0x0) return i - start + 1;
	}
	return 0;
    }
}
