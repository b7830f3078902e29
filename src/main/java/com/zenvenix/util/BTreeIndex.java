package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An implementation of the IndexMap interface; this is the class that you will use to create and manage
 * your own B-Tree indices in the database.
 * <p>
 * 
 * Some of these methods can throw exceptions, because of problems that can come
 * up at runtime which you cannot catch at compile time; these exceptions should
 * be caught at runtime and dealt with appropriately.
 * <p>
 * 
 * 
 * @see IndexMap
 * 
 * @see java.io.Serializable
 */
public class BTreeIndex implements IPersistent, IPersistentHooks,
        Cloneable, IndexMap, Serializable {
    /* serialVersionUID used by serialization. do not remove */
    static final long serialVersionUID = -2560325264740659334L;
    private static final ClassInfo classinfo = ClassInfo
            .register(ClassInfo
                    .getDynamic("com.zenvenix.util.BTreeIndex"));
    /* Transient fields that are not persisted      */
    private transient int keyType; // Type of the key.
    private transient ObjectManager om; // used to resolve references
                                        // from keys.
    private transient Cluster cluster; // Used to find the root of the containing object's cluster.
    /* Persistent fields */
    private BTree tree; // BTree storing the encoded keys and their values.
    private Path path; // The path to the field which represents the key
    private boolean isOrdered; // True if the order of keys matters.
    private boolean hasDuplicates; // True if duplicate keys are allowed.
    /* Fields that are used internally by the ObjectStore */
    private transient ObjectReference ref;
    public transient byte objectState;

    /**
     * The field numbers 1 to 4 must match those used in flushContents. Path must be read before
     * setPathInfo, because the label is built from it.
     */
    public void initializeContents(GenericObject g) {
        tree = (BTree) g.getClassField(1, classinfo);
        path = (Path) g.getClassField(2, classinfo);
        isOrdered = g.getBooleanField(3, classinfo);
        hasDuplicates = g.getBooleanField(4, classinfo);
        tree.setPathInfo(this.path.getClassString() + "."
                + this.path.getPathString());
    }

    public void flushContents(GenericObject g) {
        g.setClassField(1, tree, classinfo);
        g.setClassField(2, path, classinfo);
        g.setBooleanField(3, isOrdered, classinfo);
        g.setBooleanField(4, hasDuplicates, classinfo);
    }

    public void clearContents() {
        tree = null;
        path = null;
        isOrdered = false;
        hasDuplicates = false;
    }

    /**
     * Fetches first so that tree and path are loaded and not left null. Both are destroyed
     * together with the index.
     */
    public void preDestroyPersistent() {
        ObjectStore.fetch(this);
        ObjectStore.destroy(tree);
        ObjectStore.destroy(path);
    }

    public void preFlushContents() {
    };

    /**
     * Rebuilds the transient state from the persistent path. It must run after initializeContents,
     * because path has to be loaded before keyType can be derived.
     */
    public void postInitializeContents() {
        cluster = Cluster.of(this);
        om = (ObjectManager) cluster.getSession();
        keyType = MapKeys.keyType(path.getKeyType(), om);
        MapKeys.keySize(keyType);
    }

    public void preClearContents() {
    };

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte s) {
        objectState = s;
    }

    /* End of implementation methods and fields */

    /**
     * Create an object that will be initialized later. Necessary for
     * getClassFields to return an object without fetching.
     */
    public BTreeIndex(ClassInfo ci) {
        super();
    };

    /**
     * Create a BTreeIndex with the given placement where duplicate keys are allowed
     * if <code>hasDuplicates </code> is set to true. 
     * 
     * @param p A Path representing the field to use as the key.
     * @param o An order flag; set to true if order of the keys matters.
     * @param d A duplicate-key flag; set to true if duplicate keys are allowed.
     * @param c A Placement object for the B-Tree.
     */
    BTreeIndex(Path p, boolean o, boolean d, Placement c, boolean migrateNow) {
        // With no fixed size and no duplicates, flags stays 0. With a fixed size and duplicates it
        // becomes 3.
        this.hasDuplicates = d;
        this.path = p;
        
        
        Class keyType = this.path.getKeyType();

        // om must be set before keyType, because MapKeys.keyType needs the session to classify the
        // key class.
        this.om = (ObjectManager)c.getSession();
        this.keyType = MapKeys.keyType(keyType, this.om);
        
        // Non-reference keys are always ordered, whatever value is passed for o.
        if (!MapKeys.isReferenceType(this.keyType)) {
            this.isOrdered = true;
        }
        else { // this is a reference type 
            // A reference key with o set to true is rejected outright. With o false the index is
            // created unordered.
            if (o) // disallow ordered indexes on references.
                throw new IndexException(keyType.getName()
                    + " cannot be used as an index key in an ordered index");
            this.isOrdered = false;
        }

        int keySize = MapKeys.keySize(this.keyType);
        boolean sizeFixed = MapKeys.fixedSizeKeys(this.keyType);
        int flags = 0;
        if (sizeFixed)
        {
          flags = BTree.FIXED_SIZE_KEYS;
        }
        if (hasDuplicates)
        {
          flags |= BTree.DUPLICATE_KEYS;
        }
        tree = BTree.create(c, keySize, flags);
        // The tree keeps no count, so size() and isEmpty() can be slow.
        tree.maintainSize(false);
        tree.setPathInfo(path.getClassString() + "." + path.getPathString());
        
        // Cluster.of is looked up only after this index has been migrated into the placement.
        ObjectStore.migrate(this, c, migrateNow);
        this.cluster = Cluster.of(this);
    }

    /**
     * Return true if the order of keys is meaningful. For string keys, this is
     * unsigned lexicographic ordering.
     */
  public boolean ordered() {
        // Every accessor fetches first so that the persistent fields are loaded before they are
        // read.
        ObjectStore.fetch(this);
        return this.isOrdered;
    }

    /**
     * Return true if duplicate keys are allowed.
     * 
     */
  public boolean duplicates() {
      ObjectStore.fetch(this);      
         return this.hasDuplicates;
    }

    /**
     * Return the indexed path.
     */
  public Path getPath() {
        ObjectStore.fetch(this);
        return this.path;
    }

    /**
     * Return the number of entries stored in the BTreeIndex.
     */
  public int size() {
        ObjectStore.fetch(this);        
        return tree.size();
    }

    /**
     * Check whether this is empty.
     */
  public boolean isEmpty() {
        // This uses the exact size, which is not maintained for the tree and can be slow.
        return this.size() == 0;
    }

    /**
     * Locate an object by its key and return whether an object is present in the BTreeIndex.
     * 
     * @param key The key of the object being searched.
     * @return True if the tree contains the object.
     */
  public boolean containsKey(Object key) {
        ObjectStore.fetch(this);
        // Passing false means a transient reference key encodes to null and is reported absent,
        // and the key is not migrated.
        byte[] k = keyToByteArray(key, false);
        return k == null ? false : tree.containsKey(k);
    }

    /**
     * Return whether the given value is present in the BTreeIndex. 
     * 
     * @param value The value to search for.
     * @return True if the tree contains the value.
     */
  boolean contains(Object value) {
        // Three checks run in turn: an exact key and value match, then the single value returned
        // by get, then a scan of every entry with the same key using equals.
        ObjectStore.fetch(this);
        /*
         * Must first get at this without type-checking errors. Call getKey
         * which will throw an exception if the key is not a subtype of the
         * parameter to getKey.
         */
        Object model;
        try {
            // A ClassCastException means the value is not of the indexed class, so it cannot be
            // present.
            model = path.getKey(value);
        }
        catch (ClassCastException e) {
            return false;
        }
        // At this point, model is an object of type keyType.
        byte[] modelKey = keyToByteArray(model, false);
        if (modelKey == null)
            return false; // a null model key can't be in the tree.
        if (tree.contains(modelKey, value))
            return true;

        Object found; // The object, if any, that we find.
        try {
            found = tree.get(modelKey);
        }
        catch (com.zenvenix.util.BTreeEntryNotFoundException e) {
            return false; // if there's no model key, value can't be in the
                            // tree.
        }
        if (value.equals(found)) {
            return true;
        }
        int keySize = modelKey.length;
        // The buffer is sized to the key. currentKey may hand back a different buffer, so its
        // result is reassigned.
        byte[] keyBuffer = new byte[keySize];
        BTreeIterator iter = tree.iterator(modelKey);
        while (iter.hasNext()) {
            iter.advance();
            keyBuffer = iter.currentKey(keyBuffer);
            // The iterator starts at modelKey and runs in ascending order, so the first differing
            // key ends the run of equal keys.
            if (BTreeNode.compareKeys(modelKey, 0, keySize, keyBuffer, 0,
                    keyBuffer.length) != 0)
                return false; // entries with different keys won't match.
            found = iter.currentValue(); // the only chance left...
            if (value.equals(found))
                return true;
        }
        return false; // value wasn't in the tree at all.
    }

    /**
     * Get an entry from the BTreeIndex with the given key.
     */
  public Object get(Object key) {
        ObjectStore.fetch(this);
        try {
            // A transient reference key gives null, and a key that is not found gives null as
            // well.
            byte[] k = keyToByteArray(key, false);
            return k == null ? null : tree.get(k);
        }
        catch (BTreeEntryNotFoundException e) {
            return null;
        }
    }

    /**
     * Find the value whose key, as given by the path, is identical to the
     * given key.
     */
    private Object getLocationHashCodeKey(Object key) {
        // Passing true migrates a transient key object as a side effect of this lookup.
        byte[] k = keyToByteArray(key, true);
        if (!tree.containsKey(k))
            return null;
        // Iterate over the entries with this key, looking for a value
        // whose key is identical to the given one.
        int keySize = k.length;
        byte[] keyBuffer = new byte[keySize];
        BTreeIterator iter = tree.iterator(k);
        while (iter.hasNext()) {
            iter.advance();
            keyBuffer = iter.currentKey(keyBuffer);
            if (BTreeNode.compareKeys(k, 0, keySize, keyBuffer, 0,
                    keyBuffer.length) != 0)
                return null; // entries with different keys won't match.
            Object value = iter.currentValue();
            // Uses identity (==), not equals, to compare the key read from each value.
            if (key == path.getKey(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Put an object into the BTreeIndex.
     * 
     * @param key The key of the object to be added.
     * @param value The value of the object to be added.
     */
  public void put(Object key, Object value) {
      // A null value is rejected before any key is encoded.
      if (value == null ) 
          Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
        // In a unique index, re-putting the identical value under its key is a no-op. A different
        // value under an existing key throws DuplicateKeyException.
        if (!duplicates()) {
            Object obj = putInternal(key, value);
            if (obj == null || obj == value)
                return;
            else
                throw new DuplicateKeyException("Duplicate key " + key + " on index path " + this.getPath().getPathString());
        }
        else {
            // Passing true means a transient reference key is migrated so that it can be stored.
            tree.insertKnownNewValue(keyToByteArray(key, true), value);
        }
       
    }

    /**
     * Insert an object into the BTreeIndex only if no entry with the given
     * key is present yet.
     * 
     * @param key The key of the object to be added.
     * @param value The value of the object to be added.
     * @return null if the key was not present; otherwise, the existing object.
     */
    Object putInternal(Object key, Object value) {
        byte[] k = keyToByteArray(key, true);
        // This returns the object already present under the key, or null if the value was
        // inserted.
        return tree.insertUniqueKey(k, value);
    }

    /**
     * Put an object into the Index.
     * 
     * @param value The value of the object to be added.
     */
  public void put(Object value) {
        if (value == null)  
            Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
        ObjectStore.fetch(this);
        Object key;
        // Values of the wrong class, or values whose path cannot reach a key, are silently ignored
        // rather than reported.
        try {
            key = path.getKey(value);
        }
        catch (ClassCastException e) {
            return; // this object isn't of the right class for this tree.
        }
        catch (NullPointerException e) {
            return; // This object is missing the key field in its
                        // structure.
        }
        this.put(key, value);
    }

        /**
	  * Remove an object from the BTreeIndex.
	  */
  public void remove(Object key, Object value) {
        ObjectStore.fetch(this);
    
    try {
	    // Passing false means a transient key reports NoSuchElementException without being
	    // migrated. Not found, a null encoding and a NullPointerException all map to that same
	    // exception.
	    byte[] k = keyToByteArray(key, false);
	    if (k == null) {
	          throw new NoSuchElementException();
	      }
      tree.remove(k, value); 
    } catch(BTreeEntryNotFoundException btee) {
      throw new NoSuchElementException();
    }  catch (NullPointerException npe) {
      throw new NoSuchElementException();
    }

    
    }

    /**
     * Remove the entry for a value from the BTreeIndex.
     * 
     */
  public void remove(Object value) {
      ObjectStore.fetch(this);
      // Null is rejected before the path is applied. A wrong class or an unreachable key then
      // becomes NoSuchElementException.
      if (value == null)
          Utilities.throwNullArgumentException("BTreeIndex", "remove", "value");
      try {
          this.remove(path.getKey(value), value);
      }
      catch (ClassCastException e) {
          throw new NoSuchElementException();
      }
      catch (NullPointerException e) {
          throw new NoSuchElementException();
      }
  }

    /** Remove all entries from the BTreeIndex. */
  public void clear() {
        ObjectStore.fetch(this);        
        tree.clear();
    }

    /**
     * Put an entire collection of values into the Index.
     * 
     */
  public void putAll(Collection co) {
      // Null values and values without a reachable key are skipped. Every insert goes through
      // put, so a unique index raises DuplicateKeyException for a different value under an
      // existing key.
      ObjectStore.fetch(this);
        for (Iterator iter = co.iterator(); iter.hasNext();) {
            Object value = iter.next();
            if (value == null) 
                continue;
            Object key;
            try {
                key = path.getKey(value);
            }
            catch (ClassCastException e) {
                continue;
            }
            catch (NullPointerException e) {
                continue;
            }
            this.put(key, value);
        }
    }
 
    /**
     * Return an iterator for entries in this tree. The iterator begins on the
     * tree item with the lowest key. The next entry is the one with the next
     * smallest key, and so on to the largest key.
     * 
     * @see #reverseIterator()
     */
  public IndexIterator iterator() {
    ObjectStore.fetch(this);      
    BTreeIterator btree_iter;
    btree_iter = tree.iterator();
    // The iterator's key buffer is sized from the key type, so it holds one encoded key.
    return new BTreeIndexIterator(this, btree_iter, MapKeys.keySize(this.keyType));
  }
  
  
  
  /**
   * Return an iterator such that iter.next() returns the objects from this index 
   * in decreasing order.
   */
  public IndexIterator reverseIterator() {
    ObjectStore.fetch(this);
    BTreeIterator btree_iter = tree.reverseIterator();
    return new BTreeIndexIterator(this, btree_iter, MapKeys.keySize(keyType));
  }

    /**
     * Return an iterator for entries in this tree. This iterator starts with the first
     * key >= to the given key and proceeds in increasing key order.
     * 
     * @param key The lower bound for the start key of the iterator.
     * @return The iterator as described above.
     * @see #reverseIterator(Object)
     * @see #iterator()
     */
  public IndexIterator iterator(Object key) {
    ObjectStore.fetch(this);
    // If the key encodes to null, as a transient reference does, iteration starts at the lowest
    // key.
    byte[] k = keyToByteArray(key, false);
    BTreeIterator btree_iter;
    if (k == null) {
      btree_iter = tree.iterator();
    }
    else {
      btree_iter = tree.iterator(k);
    }
    return new BTreeIndexIterator(this, btree_iter, MapKeys.keySize(keyType));
  }
  
  /**
   * Return an iterator for entries in this tree.
   * 
   * The iterator begins on the last tree item whose key is &lt;= the given key,
   * and works backwards.
   * 
   * @param key The upper bound for the start key of the iterator.
   * @see #iterator(Object)
   * @see #iterator()
   * @see #reverseIterator()
   * @see com.zenvenix.util.BTreeIterator#advance
   */
  public IndexIterator reverseIterator(Object key) {
    ObjectStore.fetch(this);
    byte[] k = keyToByteArray(key, false);
    BTreeIterator btree_iter;
    // If the key encodes to null, iteration starts at the highest key.
    if (k == null) {
      btree_iter = tree.reverseIterator();
    }
    else {
      btree_iter = tree.reverseIterator(k);
    }
    return new BTreeIndexIterator(this, btree_iter, MapKeys.keySize(keyType));
  }

    /**
     * Return first key in tree.
     */
  public Object getFirstKey() {
        ObjectStore.fetch(this);
        byte[] bkey = tree.getFirstKey();
        // A null from the tree is returned as null and never decoded.
        return bkey == null ? null : byteArrayToKey(bkey);
    }

    /**
     * Return last key in tree.
     */
  public Object getLastKey() {
        ObjectStore.fetch(this);
        byte[] bkey = tree.getLastKey();
        return bkey == null ? null : byteArrayToKey(bkey);
    }

    /**
     * Translate a key into a byte array. Works for Boolean, Character, Integer,
     * Long, Float, Double, byte arrays, persistent objects and String.
     * 
     * @param key The key to translate.
     * @param objectMayNotBeCreated If true, a transient key object is migrated
     *            so that a reference to it can be stored in the tree; if
     *            false, null is returned for a transient key object.
     * 
     * @see #byteArrayToKey
     */
	byte[] keyToByteArray(Object key, boolean objectMayNotBeCreated) {
        ObjectStore.fetch(this);        
        // These codes must match byteArrayToKey case for case. Codes outside 1 to 8 are treated as
        // reference types.
        switch (keyType) {
        case 1: // boolean
            // A boolean is stored as the int 1 or 0.
            return MapKeys.intToByteArray(((Boolean) key).booleanValue() ? 1 : 0, null);
        case 2: // char
            return MapKeys.intToByteArray(((Character) key).charValue(), null);
        case 3: // int
            // Any Number is accepted and narrowed, so a Double 3.7 is stored as the int 3.
            return MapKeys.intToByteArray(((Number) key).intValue(), null);
        case 4: // float
            return MapKeys.floatToByteArray(((Number) key).floatValue(), null);
        case 5: // long
            return MapKeys.longToByteArray(((Number) key).longValue(), null);
        case 6: // double
            return MapKeys.doubleToByteArray(((Number) key).doubleValue(), null);
        case 7: // String
            String xlatedString = (String) key;
            // A null string is encoded with length 0 and a null char array.
            int length = xlatedString == null ? 0 : xlatedString.length();
            return MapKeys.stringToByteArray(getChars(xlatedString, length),
                    length, null);
        case 8: // byte[]
            // The caller's array is returned as given and is used directly as the tree key.
            return (byte[]) key;
        default:
            if (MapKeys.isReferenceType(keyType)) {
                ReferenceType referenceType = MapKeys.getReferenceType(keyType);
                // A null reference key encodes the NULL reference, so null keys can be stored.
                if (key == null) {
                    return referenceType.encodeToByteArray(referenceType
                            .NULL(), null);
                }
                else {
                    if (!ObjectStore.isPersistent(key)) {
                        // Without permission to create, a transient key yields null. With
                        // permission, it is migrated into this index's cluster before being
                        // encoded.
                        if (!objectMayNotBeCreated) return null;
                        ObjectStore.migrate(key, cluster, false);
                    }
                    return referenceType.encodeToByteArray(om
                            .getLazyReference(referenceType, key), null);
                }
            }
            else {
                throw new IndexException(
                        "keytype encoding parameter not recognized: keymap error "
                                + keyType);
            }
        }
    }

    /**
     * Translate a byte array into a key. Works for Boolean, Character, Integer,
     * Long, Float, Double, byte arrays, persistent objects and String.
     * 
     * @param key The key as a byte array to translate.
     * 
     * @see #keyToByteArray
     */
    Object byteArrayToKey(byte[] key) {
        ObjectStore.fetch(this);
        switch (keyType) {
        case 1: // boolean
            return new Boolean(MapKeys.byteArrayToInt(key) != 0);
        case 2: // char
            return new Character((char) MapKeys.byteArrayToInt(key));
        case 3: // int
            return new Integer( MapKeys.byteArrayToInt(key));
        case 4: // float
            return new Float(MapKeys.byteArrayToFloat(key));
        case 5: // long
            return new Long(MapKeys.byteArrayToLong(key));
        case 6: // double
            return new Double(MapKeys.byteArrayToDouble(key));
        case 7: // String
            return MapKeys.byteArrayToString(key, new char[key.length]);
        case 8: // byte[]
            return key;
        default:
            if (MapKeys.isReferenceType(keyType)) {
                ReferenceType referenceType = MapKeys.getReferenceType(keyType);
                Reference r = referenceType.decode(key);
                // Decoding back to the NULL reference yields null, mirroring the encoding of a
                // null key.
                if (r == referenceType.NULL())
                    return null;
                else
                    return om.resolveLazyReference(r, cluster);
            }
            else {
                throw new IndexException(
                        "keytype decoding parameter not recognized: keymap error "
                                + keyType);
            }
        }
    }

    /**
     * Get the BTree that backs this BTreeIndex, so that you can do things with
     * it directly, such as printing out its statistics.
     */
    public BTree getBTree() {
        // Like the other accessors, this calls fetch first.
        ObjectStore.fetch(this);
        return tree;
    }

    /**
     * This returns null for a null string. length must not exceed s.length().
     */
    private char[] getChars(String s, int length) {
        if (s == null)
            return null;
        char[] ret = new char[length];
        s.getChars(0, length, ret, 0);
        return ret;
    }

    int sizeEstimate() {
        ObjectStore.fetch(this);
        return tree.sizeEstimate();
    }

    boolean isSizeMaintained() {
        ObjectStore.fetch(this);
        return tree.isSizeMaintained();
    }

    void maintainSize(boolean b) {
        ObjectStore.fetch(this);
        tree.maintainSize(b);
    }

    /**
     * Code 7 means String keys, and BTreeIndexIterator checks for it before treating keys as text.
     */
    int getKeyType() {
        ObjectStore.fetch(this);
        return keyType;
    }

    /**
     * BTreeIndexIterator compares this counter with its snapshot to detect changes made during
     * iteration.
     */
    int getModifications() {
        ObjectStore.fetch(this);
        return tree.getModifications();
    }
}
