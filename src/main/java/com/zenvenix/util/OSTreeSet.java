package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/** 
 * A set, presented as an unordered collection whose elements satisfy the 
 * requirements of {@link java.util.Set java.util.Set}. The initial ordering 
 * depends on the order of each element's hash code (as returned by 
 * {@link java.lang.Object#hashCode <code>hashCode</code>}. If a primary index is 
 * defined, the elements are presented instead in sorted order with respect to the 
 * value at the path defined by the primary index.  
 *
 * <P>This set partitions's element's according to their hash code. 
*/
public class OSTreeSet extends OSAbstractSet 
implements IPersistent, Cloneable, Set, 
       FastContains, IndexedCollection, Serializable
{
    static final long serialVersionUID = -6192346414638832232L;

    private static final ClassInfo classinfo;
    static {
	classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet"));
    }


    transient ReentrantWriterPreferenceReadWriteLock lock
	= new ReentrantWriterPreferenceReadWriteLock();

    private BTree           tree;
    private OSDictionary    indexes;

    /**
     * The dictionary with a primary index.
     */
    public static class IndexesWithPrimary extends OSHashtable
    {
	private BTreeIndex primaryIndex;
	private static final ClassInfo classinfo;
	static {
	    classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet$IndexesWithPrimary"));
	}

     /**
       * Internal use only. Do not use
       */
	public IndexesWithPrimary(ClassInfo classinfo) {
	}

     /**
       * Internal use only. Do not use
       */
	public void initializeContents(GenericObject genob) {
	    super.initializeContents(genob);
	    // Slot 1 belongs to this subclass's own classinfo. The hashtable's own fields are handled
	    // by the super call.
	    primaryIndex = (BTreeIndex)genob.getClassField(1, classinfo);
	}

     /**
       * Internal use only. Do not use
       */
	public void flushContents(GenericObject genob) {
	    super.flushContents(genob);
	    genob.setClassField(1, primaryIndex, classinfo);
	}

     /**
       * Internal use only. Do not use
       */
	public void clearContents() {
	    super.clearContents();
	    primaryIndex = null;
	}
	IndexesWithPrimary(int capacity, BTreeIndex primaryIndex) {
	    super(capacity);
	    this.primaryIndex = primaryIndex;
	}
	final BTreeIndex getPrimaryIndex() {
	    ObjectStore.fetch(this);
	    return primaryIndex;
	}
	final void setPrimaryIndex(BTreeIndex primaryIndex) {
	    // The object is marked dirty before the field changes, so the change is written back.
	    com.zenvenix.ObjectStore.dirty(this);
	    this.primaryIndex = primaryIndex;
	}
    }

    public void initializeContents(GenericObject genob) {
	// Slots 1 and 2 must match flushContents.
	tree = (BTree)genob.getClassField(1, classinfo);
	indexes = (OSDictionary)genob.getClassField(2, classinfo);
    }

    public void flushContents(GenericObject genob) {
	genob.setClassField(1, tree, classinfo);
	genob.setClassField(2, indexes, classinfo);
    }

    public void clearContents() {
	tree = null;
	indexes = null;
    }

    public void preDestroyPersistent() {
	// The fields must be fetched before they are read. Each index is destroyed once, including the
	// primary one, before the dictionary that holds them.
	ObjectStore.fetch(this);

	ObjectStore.destroy(tree);
        if (indexes != null) {
	    for (Iterator i = indexes.elements(); i.hasNext(); ) {
		ObjectStore.destroy(i.next());
	    }
	    ObjectStore.destroy(indexes);
        }
    }

    /**
     * Internal use only. Do not use
     */
    public OSTreeSet(ClassInfo classinfo) {
    }

    /** 
     * Constucts an empty OSTreeSet in the specified cluster.
     *
     * @param placement The cluster in which to place the set.
     */
    public OSTreeSet(Placement placement) {
	tree = BTree.create(placement,
	    4,
	    3);
	indexes = null;
	ObjectStore.migrate(this, placement, false);
    }

    /** 
     * Constucts an empty OSTreeSet.
     *
     * @param placement The cluster into which the set will be placed.
     * @param withContents Specifies whether the contents of the object should be placed in the 
     *    specified cluster. If a check pointed version of this class is available and 
     *    <code>withContents</code> is true, then the set's contents will be 
     *    instantiated in this cluster.
     */
    public OSTreeSet(Placement placement, boolean withContents) {
	tree = BTree.create(placement,
	    4,
	    3);
	indexes = null;
	ObjectStore.migrate(this, placement, withContents);
    }

    /** 
     * Constucts an empty OSTreeSet with a primary index on the specified path.
     *
     * @param placement The cluster in which to place the set.
     * @param primaryIndexElementType The type of elements for the primary index.
     * @param primaryIndexPath The path on which the primary index is maintained.
     */
    public OSTreeSet(Placement placement, Class primaryIndexElementType, String primaryIndexPath) {
	if (placement == null) {
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "placement");
	}
	if (primaryIndexElementType == null) {
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexElementType");
	}
	if (primaryIndexPath == null) {
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexPath");
	}
	// A null tree puts this set in primary mode from the start. The primary index keeps a count
	// because it answers size().
	tree = null;
	// This set is migrated before Cluster.of(this) is used for the path.
	ObjectStore.migrate(this, placement, false);
	Path path = new Path(primaryIndexElementType, primaryIndexPath);
	ObjectStore.migrate(path, Cluster.of(this), false);
	BTreeIndex index = new BTreeIndex(path, false, false, placement, false);
	index.maintainSize(true);
	indexes = new IndexesWithPrimary(5, index);
	indexes.put(path, index);
    }

    /**
     * Returns the size of this set. 
     *
     * @return the number of elements in this Set.
     */
    public int size() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return tree.size();
	    }
	    else {
		return getPrimaryIndexInternal().size();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }

    /** 
     * Returns an estimate of the size of this set.
     *
     * <P>The value returned by this method may not be exact.
     * This method can be faster than {@link #size}.
     *
     * @return an estimate of the number of elements in this Set.
     *
     * @see #size
     */
    public int sizeEstimate() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return tree.sizeEstimate();
	    }
	    else {
		return getPrimaryIndexInternal().sizeEstimate();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Determines whether this set maintains an entry count.
     *
     * @return <code>true</code> if this Set maintains an accurate entry count;
     *    otherwise returns <code>false</code>.
     *
     * @see #maintainSize
     * @see #size
     */
    public boolean isSizeMaintained() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return tree.isSizeMaintained();
	    }
	    else {
		return getPrimaryIndexInternal().isSizeMaintained();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Specifies whether or not to maintain a persistent entry count.
     *
     * @param includeSize <code>true</code> to maintain an entry count;
     *   <code>false</code> to avoid maintaining the count.
     *
     * @see #size
     * @see #isSizeMaintained
     */
    public void maintainSize(boolean includeSize) {
	try {
	    lock.writeLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		tree.maintainSize(includeSize);
	    }
	    else {
		getPrimaryIndexInternal().maintainSize(includeSize);
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }
    
    public boolean isEmpty() {
	try {
	    lock.readLock().acquire();
	    // The lock is reentrant, so size() can take the read lock again while it is held here.
	    return (size() == 0);
	}
	finally {
	    lock.readLock().release();
	}
    }

    /**
     * Determines whether this set contains the specified object.  Returns 
     * <code>true</code> if and only if this set contains at least one 
     * object <code>e1</code> such that <code>o.equals(e1)</code>. 
     *
     * @param o the element whose presence in this set is being tested
     * @return <tt>true</tt> if this set contains the specified object
     */
    public boolean contains(Object o) {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (o == null) {
		return false;
	    }
	    if(hasPrimaryIndex()) {
		return getPrimaryIndexInternal().contains(o);
	    }
	    // Lookup in hash mode takes three steps: an exact key/value match, then the first entry
	    // for the key, then a scan of all entries sharing the key. An exception from get means no
	    // element has this hash at all.
	    byte[] keyBytes = MapKeys.intToByteArray(o.hashCode(), null);
	    byte[] currentKey = new byte [4];
	    if (tree.contains(keyBytes, o)) {
		return true;
	    }
	    try {
		if (o.equals(tree.get(keyBytes))) {
		    return true;
		}
	    }
	    catch(BTreeEntryNotFoundException ex) {
		return false;
	    }
	    BTreeIterator iter = tree.iterator(keyBytes);
	    while (iter.hasNext()) {
		iter.advance();
		currentKey = iter.currentKey(currentKey);
		// Entries come back in key order from keyBytes onward, so the first differing key ends the
		// run of equal hash codes.
		if (BTreeNode.compareKeys(keyBytes, 0, 
		    keyBytes.length, currentKey, 0, 
		    currentKey.length) != 0) {
		    break;
		}
		if (o.equals(iter.currentValue())) {
		    return true;
		}
	    }
	    return false;
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns an iterator over the elements in this set.  The elements
     * are returned in no particular order.   If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an iterator over the elements in this set.
     */
    public Iterator iterator() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		BTreeIterator iter = tree.iterator();
		return new OSTreeSetIterator(this, iter); 
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().iterator();
		return new OSTreeSetIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns an reverse iterator over the elements in this set.  The elements
     * are returned in no particular order.   If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an reverse iterator over the elements in this set.
     */
    public Iterator reverseIterator() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		BTreeIterator iter = tree.reverseIterator();
		return new OSTreeSetIterator(this, iter); 
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().reverseIterator();
		return new OSTreeSetIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns an iterator over the keys for values in this set.
     * If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an iterator over the elements in this set, or <code>null</code> if a
     *     primary index is not defined.
     */
    public IndexIterator primaryIndexIterator() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().iterator();
		return new OSTreeSetIndexIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns a reverse iterator over the keys for values in this set.
     * If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an iterator over the elements in this set, or <code>null</code> if a
     *     primary index is not defined.
     */
    public IndexIterator reversePrimaryIndexIterator() {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().reverseIterator();
		return new OSTreeSetIndexIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns an iterator over the keys for values in this set.
     * If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an iterator over the elements in this set, or <code>null</code> if a
     *     primary index is not defined.
     */
    public IndexIterator primaryIndexIterator(Object fromKey) {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().iterator(fromKey);
		return new OSTreeSetIndexIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Returns a reverse iterator over the keys for values in this set.
     * If the set
     * is modified while an iteration over the set is in progress (except
     * through the iterator's own <tt>remove</tt> operation) then the
     * results of the iteration are undefined.
     *
     * @return an iterator over the elements in this set, or <code>null</code> if a
     *     primary index is not defined.
     */
    public IndexIterator reversePrimaryIndexIterator(Object fromKey) {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		IndexIterator iter = getPrimaryIndexInternal().reverseIterator(fromKey);
		return new OSTreeSetIndexIterator(this, iter); 
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    /**
     * Constructs an array of the objects in this set.
     * 
     * @return an array of object references from this set
     */
    public Object[] toArray() {
	try {
	    lock.readLock().acquire();
	    // The array is sized from size() under the read lock, and the iterator must yield exactly
	    // that many elements.
	    Object[] values = new Object[size()];
	    Iterator iter = iterator();
	    int i = 0;
	    while (iter.hasNext()) {
		values[i++] = iter.next();
	    }
	    return values;
	}
	finally {
	    lock.readLock().release();
	}
    }
    
    /**
     * Adds the specified element to this set if it is not already present.
     * 
     * @return <tt>true</tt> if the set did not already contain the specified 
     *    element.
     * @param o the element to be added to this set.
     * @exception DuplicateKeyException thrown if there is an index on the set and the index 
     *    does not permit duplicates and the specified object is not equal to an element in 
     *    the set by {@link Object#equals Object.equals} but would have 
     *    been added to an index with the identical key.
     * @exception IndexException thrown if there is a primary index, and the type of the 
     *    element passed to add is not an instance of the element type of the index's path.
     */
    public boolean add(Object o) {
	try {
	    lock.writeLock().acquire();
	    ObjectStore.fetch(this);
	    if (o == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "add", "o");
	    }
	    byte[] keyBytes = null;
	    BTreeIndex primaryIndex = null;
	    if(!hasPrimaryIndex()) {
		keyBytes = MapKeys.intToByteArray(o.hashCode(), null);
		// The hash code is the key, so unequal elements can share it. A non-null result is the
		// value already stored under that key, and this path takes a null result as a completed
		// insert.
		Object oldValue = tree.insertUniqueKey(keyBytes, o);
		if (o.equals(oldValue)) {
		    return false;
		}
		// The key was taken by another element. Every entry with this hash is scanned, and o is
		// added as an extra entry under the same key only if none of them equals o.
		if (oldValue != null) {
		    BTreeIterator iter = tree.iterator(keyBytes);
		    byte[] currentKey = new byte [4];
		    while (iter.hasNext()) {
			iter.advance();
			iter.currentKey(currentKey);
			if (BTreeNode.compareKeys(keyBytes, 0, 
			    4, currentKey, 0, 
			    4) != 0) {
			    break;
			}
			if (o.equals(iter.currentValue())) {
			    // Value already in set.
			    return false;
			}
		    }
		    tree.put(keyBytes, o);
		}
	    }
	    else {
		primaryIndex = getPrimaryIndexInternal();
		Object key = null;
		try {
		     key = primaryIndex.getPath().getKey(o);
		}
		catch (ClassCastException e) {
		    throw new IndexException(
		    "Attempt to add an object that is not an instance " +
		    "of the element type of the OSTreeSet's primary index." +
		    "\nThe object is an instance of " + 
		    o.getClass().getName() + 
		    ", and the element type of the primary index is " +
		    primaryIndex.getPath().getElementType() + ".");
		} 
		// In primary mode a second element with an equal key but unequal value is refused with
		// DuplicateKeyException. This is unlike hash mode, where colliding keys are allowed.
		Object oldValue = primaryIndex.putInternal(key, o);
		if (oldValue != null) {
		    if (oldValue.equals(o)) {
			return false;
		    }
		    else {
			throw new DuplicateKeyException(
			    "Duplicate key " + 
			    primaryIndex.getPath().getKey(o) + 
			    " on index path " + 
			    primaryIndex.getPath().getPathString());
		    }
		} 
	    }
	    try {
	        // The primary index is passed in to be skipped, because putInternal already inserted o
	        // there. If a secondary index rejects o, the insert into the tree or the primary index
	        // is undone before rethrowing, so the set and its indexes stay in step.
	        addToIndexInternal(o, primaryIndex);
	        return true;
	    }
	    catch (DuplicateKeyException e) {
		if (!hasPrimaryIndex()) {
		    tree.remove(keyBytes, o);
		}
		else {
		    primaryIndex.remove(o);
		}
		throw e;
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }

    /**
     * Removes the specified element from this set if it is present. 
     *
     * @param o the object to be removed from this set, if present.
     * @return <tt>true</tt> if the set contained the specified element.
     */
    public boolean remove(Object o) {
	try {
	    lock.writeLock().acquire();
	    if (o == null) {
		return false;
	    }
	    ObjectStore.fetch(this);
	    if(hasPrimaryIndex()) {
		// In primary mode the primary index is one of the indexes, so removing from all indexes
		// also removes o from the set. The result reports whether the primary index held it.
		return removeFromIndexInternal(o);
	    }
	    byte[] keyBytes = MapKeys.intToByteArray(o.hashCode(), null);
	    // The fast path assumes o is the only entry under its hash. When it is not found that way,
	    // the entries sharing the hash are scanned instead.
	    try {
		tree.remove(keyBytes, o); // Unique key
		removeFromIndexInternal(o);
		return true;
	    }
	    catch(BTreeEntryNotFoundException ex) {
		// if o is not found as unique key, search through 
		// all entries with that key, compare o with value in each entry .
		byte[] currentKey = new byte [4];
		BTreeIterator iter = tree.iterator(keyBytes);
		while (iter.hasNext()) {
		    iter.advance();
		    currentKey = iter.currentKey(currentKey);
		    if (BTreeNode.compareKeys(keyBytes, 0, 
			keyBytes.length, currentKey, 0, 
			currentKey.length) != 0) {
			break;
		    }
		    if (o.equals(iter.currentValue())) {
			iter.remove();
			removeFromIndexInternal(o);
			return true;
		    }
		}
		return false;
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }
    
    /**
     * Removes all of the elements from this set.
     */
    public void clear() {
	try {
	    lock.writeLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		// In primary mode the primary index is one of the maps below, so clearing the maps empties
		// the set.
		tree.clear();
	    }
	    if (indexes == null) {
		return;
	    }
	    Iterator iter = indexes.elements();
	    while (iter.hasNext()) {
		IndexMap map = (IndexMap)iter.next();
		map.clear();
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public BTree getBTree() {
	ObjectStore.fetch(this);
	return tree;
    }

    public void addIndex(Class elementType, String pathString)
    {
	try {
	    lock.writeLock().acquire();
	    // Each overload takes the write lock again on the same thread, which the reentrant lock
	    // allows.
	    addIndex(elementType, pathString, false, true);
	}
	finally {
	    lock.writeLock().release();
	}
    }
    
    public void addIndex(Class elementType, String pathString, 
	boolean ordered, boolean allowDuplicates)
    {
	try {
	    lock.writeLock().acquire();
	    addIndex(elementType, pathString, ordered, allowDuplicates,
		Cluster.of(this));
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public void addIndex(Class elementType, String pathString, 
	boolean ordered, boolean allowDuplicates,
	Placement placement)
    {
	try {
	    lock.writeLock().acquire();
	    if (elementType == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "elementType");
	    }
	    if (pathString == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "path");
	    }
	    Path path = new Path(elementType, pathString);
	    ObjectStore.fetch(this);
	    if (indexes != null && indexes.get(path) != null) {
		throw new DuplicateIndexException("Duplicate index on path " + pathString);
	    }
	    // An index placed in a segment other than this set's is created with the separate flag.
	    boolean separate = (placement.getSegment() != Segment.of(this));
		ObjectStore.migrate(path, Cluster.of(this), separate);
	    IndexMap map = new BTreeIndex(
		path, ordered, allowDuplicates, placement, separate);
	    if (indexes == null) {
		ObjectStore.dirty(this);
		indexes = new OSHashtable(5);
	    }
	    indexes.put(path, map);		
	    try { 	
		// The new index is filled from the existing elements. If two of them collide in an index
		// that refuses duplicates, the entry is removed from the dictionary and the exception is
		// passed on.
		map.putAll(this);
	    }
	    catch (DuplicateKeyException e) {
		indexes.remove(path);
		throw e;
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public boolean dropIndex(Class elementType, String pathString)
    {
	try {
	    lock.writeLock().acquire();
	    if (elementType == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "elementType");
	    }
	    if (pathString == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "path");
	    }
	    Path path = null;
	    try {
		path = new Path(elementType, pathString);
	    }
	    catch (IndexException e) {
                    return false;
	    }
	    ObjectStore.fetch(this);
	    if (indexes == null) {
		return false;
	    }
	    Object removed = indexes.remove(path);
	    if (removed == null) {
		return false;
	    } 
	    // Leaving primary mode first rebuilds the hash tree from the index, which must still be
	    // alive at that point. Only after that is the removed index destroyed.
	    if (removed == getPrimaryIndex()) {
		noPrimaryIndex();
	    }
	    ObjectStore.destroy(removed);
		return true;
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public boolean hasIndex(Class elementType, String pathString, boolean requireOrdered)
    {
	try {
	    lock.readLock().acquire();
	    if (getIndex(elementType, pathString, requireOrdered) != null) {
		return true;
	    }
        return false;
	}
	finally {
	    lock.readLock().release();
	}
    }

    public IndexMap getIndex(Class elementType, String pathString, boolean requireOrdered)
    {
	try {
	    lock.readLock().acquire();
	    return getMatchingIndex(elementType, pathString, requireOrdered, true);
	}
	finally {
	    lock.readLock().release();
	}
    }

    public IndexMap getSuperIndex(Class elementType, String pathString, boolean requireOrdered)
    {
	try {
	    lock.readLock().acquire();
	    return getMatchingIndex(elementType, pathString, requireOrdered, false);
	}
	finally {
	    lock.readLock().release();
	}
    }

    private IndexMap getMatchingIndex(Class elementType, String pathString, 
	    boolean requireOrdered, boolean exactTypeMatch)
    {
	if (elementType == null) {
	    Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "elementType");
	}
	if (pathString == null) {
	    Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "path");
	}
	ObjectStore.fetch(this);
	if (indexes == null) {
	    return null;
	}
	// The exact Path lookup comes first. The fallback scans by path string, with either an
	// identical element type or, for super indexes, a declared type that elementType is assignable
	// to.
	Path targetPath = new Path(elementType, pathString, false);
	IndexMap map = (IndexMap)indexes.get(targetPath);
	if (map != null && (!requireOrdered || map.ordered())) {
	    return map;
	} 
	else {
	    Iterator iter = indexes.elements();
	    while (iter.hasNext()) {
		IndexMap targetIndex = (IndexMap)iter.next();
		Path path = targetIndex.getPath();
		if (pathString.equals(path.getPathString())) { 
		    if (!requireOrdered || targetIndex.ordered()) {
			if(exactTypeMatch) {
			    if (path.getElementType() == elementType) {
				return targetIndex;
			    }
			}
			else {
			    if(path.getElementType().isAssignableFrom(elementType)) {
				return targetIndex;
			    }
			}
		    }
		}  
	    }
	}
        return null;
    }

    public IndexDescriptorSet getIndexes() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    // Null is returned when there are no indexes at all.
	    if (indexes == null || indexes.size() == 0) {
		return null;
	    }
	    IndexDescriptorSet set = new IndexDescriptorSet(indexes.size());
	    Path curPath = null;
	    IndexMap curIndex = null;
	    for (IndexIterator i = indexes.keys(); i.hasNext(); ) {
		curPath = (Path)i.next();
		curIndex = (IndexMap)indexes.get(curPath);
		set.add(new IndexDescriptor(curPath, curIndex.ordered(), curIndex.duplicates()));
	    }
	    return set;
	}
	finally {
	    lock.readLock().release();
	}
    }

    public IndexDescriptor getPrimaryIndexDescriptor() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    IndexMap primaryIndex = getPrimaryIndexInternal();
	    return new IndexDescriptor(
		    primaryIndex.getPath(), 
		    primaryIndex.ordered(), 
		    primaryIndex.duplicates());
	}
	finally {
	    lock.readLock().release();
	}
    }

    public IndexDescriptorSet getSecondaryIndexDescriptors() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (indexes == null || indexes.size() == 0) {
		return null;
	    }
	    BTreeIndex primaryIndex = null;
	    if (hasPrimaryIndex()) {
		primaryIndex = getPrimaryIndexInternal();
	    }
	    IndexDescriptorSet set = new IndexDescriptorSet();
	    IndexMap curIndex = null;
	    for (IndexIterator i = indexes.elements(); i.hasNext(); ) {
		curIndex = (IndexMap)i.next();
		if (curIndex != primaryIndex) {
		    set.add(new IndexDescriptor(
			curIndex.getPath(), 
			curIndex.ordered(), 
			curIndex.duplicates()));
		}
	    }
	    // An empty result is returned as null, not as an empty set.
	    return (set.size() == 0) ? null : set;
	}
	finally {
	    lock.readLock().release();
	}
    }

     public void removeFromIndex(Object o)
    {
	try {
	    lock.writeLock().acquire();
	    // These methods refuse elements that are not in the set, rather than silently doing
	    // nothing.
	    if (!contains(o)) {
		throw new NoSuchElementException();
	    }
	    removeFromIndexInternal(o);
	}
	finally {
	    lock.writeLock().release();
	}
    }

    // Returns true if the element was removed from the primary index
    private boolean removeFromIndexInternal(Object o)
    {
	ObjectStore.fetch(this);
	if (indexes == null) {
	    return false;
	}
	IndexIterator iter = indexes.keys();
	BTreeIndex primaryIndex = null;
	if (hasPrimaryIndex()) {
	    primaryIndex = getPrimaryIndexInternal();
	}
	boolean foundPrimaryIndex = false;
	while (iter.hasNext()) {
	    iter.advance();
	    IndexMap map = (IndexMap)iter.currentValue();
	    try {
		map.remove(o);
		if (map == primaryIndex) {
		    foundPrimaryIndex = true;
		}
	    }
	    catch(NoSuchElementException e) {
		// element wasn't in index.
	    }
	}
	return foundPrimaryIndex;
    }

    public void removeFromIndex(Class elementType, String pathString, Object o)
    {
	try {
	    lock.writeLock().acquire();
	    if (!contains(o)) {
		throw new NoSuchElementException();
	    }
	    IndexMap index = getIndex(elementType, pathString, false);
	    if (index == null) {
		return;
	    }
	    index.remove(o);
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public void addToIndex(Object o)
    {
	try {
	    lock.writeLock().acquire();
	    ObjectStore.fetch(this);
	    // In primary mode no contains() check is made. A null exclusion means every index,
	    // including the primary one, receives o.
	    if (!hasPrimaryIndex() && !contains(o)) {
		throw new NoSuchElementException();
	    }
	    addToIndexInternal(o, null);
	}
	finally {
	    lock.writeLock().release();
	}
    }

    /**
     * Puts o into every index except notThisMap. If one put throws DuplicateKeyException, the maps
     * that were already passed are undone and the exception is rethrown, so o ends up in all
     * indexes or in none.
     */
    private void addToIndexInternal(Object o, IndexMap notThisMap)
    {
	ObjectStore.fetch(this);
	if (indexes == null) {
	    return;
	}
	Iterator iter = indexes.elements();
	Object previousOid = null;
	Object elementAlreadyPresentOid = null;
	int elementCount = 0;
	try {
	    while (iter.hasNext()) {
		IndexMap map = (IndexMap)iter.next();
		if (map != notThisMap) {
		    map.put(o);
		}
		// This counter only grows after a put succeeds, including the skipped map. On failure it
		// therefore equals the number of maps that precede the failing one.
		elementCount++;
	    }
	    return;
	}
	catch(DuplicateKeyException e) {
	    // Undo the insertions into the indexes that already succeeded.
	    iter = indexes.elements();
	    int j = 0;
	    // The undo walks a fresh elements() iterator for the first elementCount maps. This relies
	    // on indexes yielding the same order both times. The failing map itself is not revisited,
	    // because j stops at elementCount.
	    while (iter.hasNext() && (elementCount > j++)) {
		IndexMap map = (IndexMap)iter.next();
		try {
		    if (map != notThisMap) {
			map.remove(o);
		    }
		}
		catch(NoSuchElementException ee) {
		    // Element was not in this index.
		}
	    }
	    throw e;
	}
    }

    public void addToIndex(Class elementType, String pathString, Object o)
    {
	try {
	    lock.writeLock().acquire();
	    if (!contains(o)) {
		throw new NoSuchElementException();
	    }
	    IndexMap index = getIndex(elementType, pathString, false);
	    if (index == null) {
		return;
	    }
	    index.put(o);
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public void updateIndex(
	Class elementType, 
	String pathString, 
	Object oldKey,
	Object newKey, 
	Object o)
    {
	try {
	    lock.writeLock().acquire();
	    IndexMap index = getIndex(elementType, pathString, false);
	    if (index == null) {
		return;
	    }
	    try {
		index.remove(oldKey, o);
	    }
	    catch(BTreeEntryNotFoundException e) {
		throw new NoSuchElementException();
	    }
	    index.put(newKey, o);
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public void setPrimaryIndex(Class elementType, String pathString)
    {
	try {
	    lock.writeLock().acquire();
	    if (elementType == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "elementType");
	    }
	    if (pathString == null) {
		Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "path");
	    }
	    ObjectStore.fetch(this);
	    BTreeIndex primaryIndex = (BTreeIndex)getIndex(elementType, pathString, false);
	    if(primaryIndex == null) {
		throw new IndexException("The index was not found.");
	    }
	    // A primary index must hold every element exactly once. Duplicates or a size mismatch
	    // would make size() and iteration differ from the hash-mode contents.
	    if (primaryIndex.duplicates()) {
		throw new IndexException("The index permits duplicates.");
	    }
	    if (primaryIndex.size() != size()) {
		throw new IndexException("The index does not contain all the elements of the set.");
	    }
	    if (!hasPrimaryIndex()) {
		ObjectStore.dirty(this);
		// The count-maintenance setting moves with the element store, so only the store that
		// answers size() keeps a count.
		primaryIndex.maintainSize(tree.isSizeMaintained());
		replaceIndexes(new IndexesWithPrimary(indexes.size(), primaryIndex));
		ObjectStore.destroy(tree);
		// Nulling tree is what switches the set into primary mode. The tree has already been
		// destroyed, and the elements now live only in the index.
		tree = null;
	    }
	    else {
		BTreeIndex currentPrimaryIndex = getPrimaryIndexInternal();
		if(currentPrimaryIndex == primaryIndex) {
		    return;
		}
		ObjectStore.dirty(this);
		primaryIndex.maintainSize(currentPrimaryIndex.isSizeMaintained());
		currentPrimaryIndex.maintainSize(false);
		((IndexesWithPrimary)indexes).setPrimaryIndex(primaryIndex);
	    }
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public void noPrimaryIndex() 
    {
	try {
	    lock.writeLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return;
	    }
	    ObjectStore.dirty(this);
	    // The order matters here. tree is assigned first, which makes hasPrimaryIndex() false.
	    // getPrimaryIndexInternal still works because it reads the dictionary directly, and the
	    // dictionary is replaced only at the end.
	    tree = BTree.create(Cluster.of(this), 
		 4,
		 3);
	    BTreeIndex primaryIndex = getPrimaryIndexInternal();
	    tree.maintainSize(primaryIndex.isSizeMaintained());
	    // Only the hash tree keeps the count from now on. The former primary index stays in the
	    // dictionary as an ordinary secondary index.
	    primaryIndex.maintainSize(false);
	    IndexIterator iter = primaryIndex.iterator();
	    // The buffer is reused for every element. tree.put allows several entries with the same
	    // hash key, unlike insertUniqueKey.
	    byte[] keyBytes = new byte[4];
	    while (iter.hasNext()) {
		Object val = iter.next();
		keyBytes = MapKeys.intToByteArray(val.hashCode(), keyBytes);
		tree.put(keyBytes, val);
	    }
	    // The capacity is at least 1, even when indexes is empty.
	    replaceIndexes(new OSHashtable(Math.max(1,indexes.size())));
	}
	finally {
	    lock.writeLock().release();
	}
    }

    public IndexMap getPrimaryIndex() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		return getPrimaryIndexInternal();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }  

    public Object getFromPrimaryIndex(Object key) 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		return getPrimaryIndexInternal().get(key);
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }  

    public Object getMinPrimaryKey() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		return getPrimaryIndexInternal().getFirstKey();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }
    public Object getMaxPrimaryKey() 
    {
	try {
	    lock.readLock().acquire();
	    ObjectStore.fetch(this);
	    if (!hasPrimaryIndex()) {
		return null;
	    }
	    else {
		return getPrimaryIndexInternal().getLastKey();
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }

    private BTreeIndex getPrimaryIndexInternal() {
	return ((IndexesWithPrimary)indexes).getPrimaryIndex();
    }

    /**
     * The set runs in one of two modes, and a null tree is the only marker between them. With a
     * tree, elements are stored under their 4-byte hash codes. With a null tree, the primary index
     * holds the elements and indexes is an IndexesWithPrimary. Every method branches on this, so
     * tree must never be null in the hash mode.
     */
    protected boolean hasPrimaryIndex() {
	return (tree == null);
    }

    // Copies all entries of the current indexes into newIndexes, destroys
    // the current indexes object and makes newIndexes the new one.
    private void replaceIndexes(OSDictionary newIndexes) {
	IndexIterator iter = indexes.elements();
	while (iter.hasNext()) {
	    iter.advance();
	    newIndexes.put(iter.currentKey(), iter.currentValue());
	}
	ObjectStore.destroy(indexes);
	indexes = newIndexes;
    }
    
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException 
    {
	try {
	    lock.readLock().acquire();
	    // Elements must already be fully fetched, because serialization cannot go through the
	    // persistence read barrier.
	    if(com.zenvenix.Persistent.hasReadBarrier(this)) {
		throw new com.zenvenix.ObjectStoreException(
		    "OSTreeSet.writeObject() invoked without a preceding " +
		    "call to ObjectStore.deepFetch()");
	    }
	    Class primaryIndexElementType = null;
	    String primaryIndexPathString = null;
	    if (!hasPrimaryIndex()) {
		out.writeInt(size());
	    }
	    else {
		// The stream layout is as follows. In hash mode it is a count. In primary mode it is -1,
		// then the count, the maintained flag, true, the path string, the element type name and
		// the ordered flag. Elements follow, then the number of secondary indexes and their
		// descriptors. readObject reads fields in exactly this order.
		out.writeInt(-1); // Use a negative element count to signal that a primary
				  // index exists.
		out.writeInt(size());
		out.writeBoolean(isSizeMaintained());
		out.writeBoolean(true); // use a boolean to signal that a primary 
				  // index exists.
		BTreeIndex primaryIndex = getPrimaryIndexInternal();
		Path path = primaryIndex.getPath();
		primaryIndexElementType = path.getElementType();
		primaryIndexPathString = path.getPathString();
		out.writeUTF(primaryIndexPathString);
		out.writeUTF(primaryIndexElementType.getName());
		out.writeBoolean(primaryIndex.ordered());
	    }
	    for(Iterator i=this.iterator() ; i.hasNext() ;) {
		Object next = i.next();
		com.zenvenix.ObjectStore.deepFetch(next);
		out.writeObject(next);
	    }
	    IndexDescriptorSet set = getIndexes();
	    if (set == null) {
		out.writeInt(0);
		return;
	    }
	    if (primaryIndexElementType != null) {
		// The primary index is among the descriptors, but it was already written in the header, so
		// it is left out of the count and of the loop below.
		out.writeInt(set.size() - 1);
	    }
	    else {
		out.writeInt(set.size());
	    }
	    IndexDescriptor descriptor = null;
	    for(Iterator e = set.iterator() ; e.hasNext() ;) {
		descriptor = (IndexDescriptor)e.next();
		if (descriptor.elementClass() != primaryIndexElementType 
		    || !(descriptor.pathString().equals(primaryIndexPathString))) {
		    out.writeObject(descriptor);
		}
	    }
	}
	finally {
	    lock.readLock().release();
	}
    }

    private void readObject(java.io.ObjectInputStream in)
	    throws java.io.IOException, ClassNotFoundException 
    {
	// Deserialization does not run field initializers, so the transient lock would otherwise be
	// null.
	lock = new ReentrantWriterPreferenceReadWriteLock();
	Placement mgr = com.zenvenix.imp.ObjectManager.getPlacementForSerialization(true);
	int elementCount = in.readInt();
	// The hash-mode header carries no maintained flag, so in that mode a count is always
	// maintained after reading.
	boolean elementCountMaintained = true;
	boolean primaryIndexAvailable = false;
	if (elementCount == -1) { // A negative count indicates that a primary index exists.
	    elementCount = in.readInt();
	    elementCountMaintained = in.readBoolean();
	    primaryIndexAvailable = in.readBoolean();
	}
	Path primaryIndexPath = null;
	BTreeIndex primaryIndex = null;
	String primaryIndexPathString = null;
	if(primaryIndexAvailable) {
	    tree = null;
	    primaryIndexPathString = in.readUTF();
	    String primaryIndexElementTypeString = in.readUTF();
	    boolean primaryIndexOrdered = in.readBoolean();
	    Class primaryIndexElementType = null;
	    try {
		primaryIndexElementType = Utilities.findClass(primaryIndexElementTypeString);
	    } 
	    catch(ClassNotFoundException e) {
		throw new IndexException(
		    "Class not found: " + primaryIndexElementTypeString);
	    }
	    primaryIndexPath = new Path(primaryIndexElementType, primaryIndexPathString);
	    primaryIndex = new BTreeIndex(
		primaryIndexPath, primaryIndexOrdered, false, mgr, false);
	    primaryIndex.maintainSize(elementCountMaintained);
	    indexes = new IndexesWithPrimary(5, primaryIndex);
	    indexes.put(primaryIndexPath, primaryIndex);
	}
	else {	
	    tree = BTree.create(mgr,
		    4,
		    3);
	    tree.maintainSize(elementCountMaintained);
	    indexes = null;
	}
	ObjectStore.migrate(this, mgr, false);
	// The primary index, if any, already exists at this point, so each add() goes into it.
	// Secondary indexes are added afterwards and are populated from the elements through addIndex.
	for(int i=0 ; i<elementCount ; i++) {
	    add(in.readObject());
	}
	int elementCount2 = in.readInt();
	for(int i=0 ; i<elementCount2 ; i++) {
	    IndexDescriptor newIndex = 
		(IndexDescriptor)in.readObject();
	    addIndex(newIndex.elementClass(),
		     newIndex.pathString(), 
		     newIndex.ordered(),
		     newIndex.duplicates());
	}
    }
}
