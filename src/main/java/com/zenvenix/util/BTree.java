package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;

import java.io.PrintStream;

/**
 * A BTree is a data structure that stores keys and values in a balanced tree.
 * It is designed to let you add, remove, search for, and iterate over a set of
 * keys and their associated values.
 */
public abstract class BTree 
implements IPersistent 
{


  //** Static Implementation 
  private static boolean useStorageBTrees = !(new Boolean( System.
                                                         getProperty("_PSEUseUtilBTrees", "false")).booleanValue() 
                                              );
  /**
   * Create a BTree with the given placement and attributes.
   * <p>
   * 
   * 
   * @param placement The Placement that controls the clustering of this B-Tree.
   * @param keySize The size, in bytes, of the key for this B-Tree.
   * @param flags The boolean flags used for this BTree.
   */
  public static BTree create(Placement placement, int keySize, int flags)
  {
      // The property is read once, when the class loads, so changing it later has no effect. If it
      // is unset it defaults to "false", which makes useStorageBTrees true and selects
      // StorageBTreeImpl. Setting it to "true", in any letter case, selects BTreeImpl instead. The
      // flags are passed through unchanged. FIXED_SIZE_KEYS (1) and DUPLICATE_KEYS (2) are
      // separate bits, so a value of 3 asks for both.
      if ( useStorageBTrees )  
          return new StorageBTreeImpl(placement, keySize, flags);
      else
          return new BTreeImpl(placement, keySize, flags);
  }

  static {
      // Registers the class metadata when the class is first loaded, before any tree is created
      // through create.
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
  }

  /**
   * Flag indicating that the keys of this B-Tree have the fixed size given
   * at creation.
   * <p>
   * <b>Note:</b> A given B-Tree must use the same type of keys for put, remove, get, iterate.
   * Use of different length keys in those operations can cause the system to
   * return bad data.
   * <p>
   * @see #create(Placement, int, int)
   * @see #DUPLICATE_KEYS
   */
  public static final int FIXED_SIZE_KEYS = 1;


  /** 
   * This flag enables handling of duplicate keys.  Choosing this flag means
   * the system can put multiple values each with the same key into the B-Tree. 
   * Without this enabled, each key must be unique.
   * <p>
   * @see #put(byte[], Object)
   * @see #remove(byte[], Object)
   * @see #FIXED_SIZE_KEYS
   * @see #create(Placement, int, int)
   */
  public static final int DUPLICATE_KEYS = 2;


  /**
   * Return true if the keys in this tree are of fixed size.
   * 
   * @see #create
   * @see #FIXED_SIZE_KEYS
   */
  public abstract boolean hasFixedSizeKeys();

  /**
   * Return the size of the keys in this tree.
   * 
   * @see #hasFixedSizeKeys
   */
  public abstract int getKeySize();

  /**
   * Return the first key stored in this tree.
   * 
   * @see #hasFixedSizeKeys
   */
  public abstract byte[] getFirstKey();

  /**
   * Return the last key stored in this BTree.
   * 
   * @see #hasFixedSizeKeys
   */
  public abstract byte[] getLastKey();

  /**
   * Locate an object by its key and return it. If this is a duplicate-key tree,
   * any one object with the given key will be returned.
   * 
   * @param key The key for the object in the tree being retrieved.
   * @return The value associated with the key.
   * @throws BTreeEntryNotFoundException If no value exists with the given key.
   */
  public abstract Object get(byte[] key)
      throws BTreeEntryNotFoundException;

  /**
   * Locate an object by its key. Returns false if the tree doesn't contain a 
   * value having the given key.
   * <p>
   *
   * Note: If duplicate keys are enabled, this operation only checks if any 
   * value exists for the specified key. Use the contains method to verify actual 
   * values.
   *
   * @param key The key for the object in the tree being retrieved.
   * @return true if at least one object with the given key exists.
   * @see #contains
   */
  public abstract boolean containsKey(byte[] key);

  /**
   * Locate an object by key and value. Returns true if the tree contains the
   * given value under the given key.
   * <p>
   *
   * @param key The Key used in the search.
   * @param value The Value used in the search.
   * @return True if the Value was found, else false. 
   * @see #containsKey
   */
  public abstract boolean contains(byte[] key, Object value);

  /**
   * Insert an object into the tree, unless an object with the same key
   * is already present.
   * 
   * @param obj The object to add.
   * @return null if an object with the same key is not in the tree,
   * else the previous object. If this is a duplicate-key tree, this 
   * always returns null, since more than one object with the same
   * key is allowed.
   * 
   * @see BTree#insertKnownNewValue
   * @see BTree#get
   */
  public abstract Object put(byte[] key, Object obj);

    /**
     * Insert an object into the tree with the given key. If no items
     * with the given key are in the tree already, this is exactly like
     * <code>put</code>. This method is optimized for cases in which the
     * given single key isn't really expected to exist in the tree already.
     * Use of this method in the case of a duplicate-key BTree can be more
     * efficient.
     * 
     * @param obj The object to add.
     * @param key The key to use.
     * 
     * @see BTree#get
     * @see BTree#put
     * @see BTree#insertUniqueKey
     */
  public abstract void insertKnownNewValue(byte[] key, Object obj);

    /**
     * Insert an object into the tree, but only if no entry with the
     * given key is present in the tree already. This might be more
     * efficient than a call to either <code>containsKey</code> or <code>get</code>.
     * 
     * @param obj The object to add.
     * @return null if an object with the given key was not already in the tree;
     * otherwise, returns the existing object.
     * 
     * @see BTree#containsKey
     * @see BTree#get
     * @see BTree#insertKnownNewValue
     */
  public abstract Object insertUniqueKey(byte[] key, Object obj);

  /**
   * Remove the object with this key from the tree, but only throw an
   * exception if the key isn't in the tree.
   * 
   * @param key A key for the object to be removed.
   */
  public abstract void remove(byte[] key, Object obj);

  /**
   * Return the number of items in the tree. This can be a slow operation, so
   * you should avoid using it.
   * 
   * High performance systems should use the sizeEstimate() method instead of
   * size() unless they really need to know the exact size of the BTree and are
   * willing to accept the perfomance hit.
   * 
   * @see #maintainSize
   */
  public abstract int size();

  /**
   * Return an estimate of the size of this tree. This call might be necessary
   * to tune calls to <code>maintainSize</code>, as discussed there.
   * 
   * @see #maintainSize
   */
  public abstract int sizeEstimate();

  /**
   * Return true if this tree maintains its size; this means that the
   * <code>size</code> method will return quickly. There is some
   * performance penalty for keeping the per-tree size, so this might be
   * meaningful.
   * 
   * @see #maintainSize
   */
  public abstract boolean isSizeMaintained();

  /**
   * Cause this tree to maintain the estimated size of the tree. This might be
   * useful in conjunction with <code>sizeEstimate</code>. This can be
   * a significant savings. For example, an index maintains its own count of the
   * number of entries. Therefore, when it uses its internal tree, it doesn't
   * need the tree to also maintain a count.
   * 
   * @see #isSizeMaintained
   * @see #sizeEstimate
   */
  public abstract void maintainSize(boolean flag);
  

 
  /**
   * Remove the entry with the given key. If multiple entries are stored using
   * the same key in a duplicate-key tree, this removes an arbitrary one of
   * them. If the entry is not present, return null.
   * 
   * @param key A key for the object to be removed.
   * @return null if there is no entry with the given key; otherwise, returns
   * the object that has been removed.
   */
  public abstract Object remove(byte[] key);

  /** Remove all entries from the BTree. */
  public abstract void clear();

  /**
   * Find the next item beyond the given key in the tree. The item returned
   * might have the given key. The returned iterator returns entries beginning
   * with the provided key, in ascending key order.
   * 
   * @param key The lower bound for the start key of the iterator.
   * @return Iterator with first element set to the lowest key in the 
   * BTree that is >= the input key.  Next elements for the Iterator are 
   * then   set to the next key greater than the current and so on.
   */
  public abstract BTreeIterator iterator(byte[] key);

  /**
   * Find the item at or before the given key in the tree. The returned
   * iterator returns entries beginning with the provided key, in descending
   * key order.
   * 
   * @param key The upper bound for the start key of the iterator.
   * @return Iterator with first element set to the greatest key in the tree
   * that is <= the input key.
   * 
   * @see #iterator
   * @see #reverseIterator()
   */
  public abstract BTreeIterator reverseIterator(byte[] key);

  /**
   * Return an iterator for entries in this tree. The iterator begins on the
   * tree item with the lowest key. The next entry is the one with the next
   * smallest key, and so on to the largest key.
   * 
   * @return Iterator with elements set to sequential values in the BTree with 
   * the elements ordered from smallest to largest.
   * 
   * @see #reverseIterator()
   */
  public abstract BTreeIterator iterator();

  /**
   * Return an iterator for entries in this tree.
   * 
   * The iterator begins on the tree item with the highest key. The next entry
   * is the one with the next largest key, and so on to the smallest key.
   * 
   * @see #iterator
   */
  public abstract BTreeIterator reverseIterator();

  /** 
   * Set the path name for this BTree. This is just used in error messages;
   * a BTree need not have a path name. It can be useful for identifying the tree
   * when an exception is thrown.
   * <p>
   *
   * @param pathname Additional path parameters for BTree index.
   */
  public void setPathInfo (String pathname) {}
  
  /**
   * Print debugging statistics for this B-tree to the given PrintStream.
   */
  public abstract void printStats(PrintStream stream);
   
  /**
   * Prints contents of this BTree.
   * 
   */
  public abstract void printContents(PrintStream stream);
  
  /**
   * Check the validity of the B-tree.
   * <p>
   *
   * Print any error messages to the given PrintStream.
   * Return true unless there are problems validating the tree.
   * 
   */
  public abstract boolean checkValid(PrintStream ps);
  
  /**
   * Return a modification counter. This feature is for internal use only.
   */
  int getModifications()
  {
  	// The base implementation always reports 0. A subclass that does not override it never changes
  	// the counter, so BTreeIndexIterator's modification check never fires for that tree. Because
  	// the method is package-private, only classes in com.zenvenix.util can call or override it.
  	return(0);
  }
  
}
