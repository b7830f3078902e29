package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *  A persistence-capable container
 *  that associates keys with objects.  This container implements
 *  <code>java.util.Map</code>.
 *
 * The state of this container is held entirely by an internal b-tree
 * which is shared by the <code>keySet</code>,
 * <code>values</code> and <code>entrySet</code> views of the map.
 * Subclasses define how keys are converted to the byte arrays
 * stored in the b-tree.
 */

public abstract class OSTreeMap implements IPersistent, IPersistentHooks, Map, Serializable{

    /**
     * Version number for serialization of persistent objects.
     */
    static final long serialVersionUID = -5262347787432320614L;

    // Constants used to denote the kind of view
    static final int KEYS = 0, VALUES = 1, ENTRIES = 2;

     // Fields
    /**
     * The <code>tree</code> holds the contents of the map.
     */
    private BTree tree;

    // Reference to class info
    private static final ClassInfo OSTMI =
                 ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMap"));


    /**
     * Initializes the fields of this object from its generic representation.
     * @param context provides access to the field values.
     */
    public void initializeContents(GenericObject context) {
        // Field 1 holds the b-tree.
        tree = (BTree) context.getClassField(1, OSTMI);  // 1 is the placeholder for tree
    }

    /**
     * This method flushes the contents
     * of the current object back to POF
     * @param context a generic object handle providing access to the
     * fields of the persistent object.
     */
    public void flushContents(GenericObject context) {
        context.setClassField(1, tree, OSTMI);
    }

    /**
     * Clears the reference to the tree.
     */
    public void clearContents() {
        tree = null;
    }

    /**
     *  Allow the <code>tree</code> to be cascade deleted when the
     *  <code>OSTreeMap</code> is deleted.
     */
    public void preDestroyPersistent() {
        // The map is fetched so that tree refers to the stored b-tree before it is destroyed.
        ObjectStore.fetch(this);    // read-lock and fetch.
        ObjectStore.destroy(tree);  // explicit destroy is needed, otherwise the tree
                                    // remains in the database
    }

     // Protected constructor needed by OSTreeMap subclasses.
     protected OSTreeMap(ClassInfo argClassInfo,int dummy) {
     }


    /**
     * Nothing needs to be done after the contents are initialized.
     */
    public void postInitializeContents() {
    }

    /**
     * Nothing needs to be done before the contents are flushed.
     */
    public void preFlushContents() {
    }

    /**
     * Nothing needs to be done before the contents are cleared.
     */
    public void preClearContents() {
    }


    /** The object database reference object */
    private transient com.zenvenix.imp.ObjectReference ref;

    /** Object database internal state */
    public transient byte objectState;

    /** Internal access */
    public final ObjectReference ODIgetRef() {
        return ref;
    }

    /** Internal access */
    public final void ODIsetRef(ObjectReference argRef) {
        ref = argRef;
    }

    /** Internal access */
    public final byte ODIgetState() {
        return objectState;
    }

    /** Internal access */
    public final void ODIsetState(byte argObjectState) {
        objectState = argObjectState;
    }

    /**
     * Constructor for b-tree map.  Creates a b-tree which maps
     * keys to values.  The meaning of a key is defined by the
     * subclass of this OSTreeMap, which implements the mapping
     * of a key to its byte[] representation.
     */
    protected OSTreeMap(Placement hint, int keySize, boolean fixedSize, boolean align) {
        // The fixed-size flag is passed to the b-tree as 1 or 0.
        tree = BTree.create(hint, keySize,
            (fixedSize ? 1 : 0));
        // This map is migrated with the same placement hint as its tree; align is passed through.
        ObjectStore.migrate(this, hint, align);
    }

    /**
     *  Returns the number of entries in this container.
     */
    public int size() {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        return tree.size();
    }

    /**
     *  Note that the value returned by <code>sizeEstimate</code> may
     *  be quite a bit out of the actual size of the container if the number
     *  of entries is relatively small.
     *  Before relying on this
     *  method to provide an answer that will be used as a threshold for making
     *  a decision (for example reserving enough space in an array or a vector to hold
     *  all the elements of the container), be sure to test that the container being
     *  estimated is large enough for the value to be reasonable in your particular
     *  case, otherwise revert to measuring the size of the container with <code>size</code>.
     */
    public int sizeEstimate() {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        return tree.sizeEstimate();
    }

    /**
     *  Determine whether the size of this container is maintained
     *  by the underlying <code>BTree</code>.
     *
     */
    public boolean isSizeMaintained() {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        return tree.isSizeMaintained();
    }

    /**
     * Control whether size is maintained by the underlying b-tree.
     * @see com.zenvenix.util.BTree
     */
    public void maintainSize(boolean enable) {
        // Only this map is read; the change itself is made in the b-tree.
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        tree.maintainSize(enable);
    }


    /** Return true iff the container is empty
     */
    public boolean isEmpty() {
        return size() == 0 ;
    }

    /** Returns true if this container maps one or more keys to the
     * specified value, comparing each value with <tt>equals</tt>.
     * This operation requires time linear in the Map size.
     */
    public boolean containsValue(Object argValue) {
        ObjectStore.fetch(this);
        // Linear scan over everything the b-tree iterator returns, comparing each with equals.
        for( BTreeIterator i  = tree.iterator(); i.hasNext(); )
            if (argValue == null ? i.next() == null : argValue.equals(i.next()))
                return true;
        return false;
    }

    /** Same as <code>containsValue</code>.  To check
     *  for keys use <code>containsKey</code>.
     */
    public boolean contains(Object argValue) {
        return this.containsValue(argValue);
    }

    /*
     * Map interface methods.  The keys are converted with
     * keyToByteArray, which is defined by subclasses.
     */

    /** Determine whether there is an association
     *  between <code>argKey</code> and a value in this container.
     */
    public boolean containsKey(Object argKey) {
        // The subclass converts the key; passing a null buffer leaves the choice of array to the
        // subclass.
        return _containsKey(keyToByteArray(argKey,null));
    }

    /** Return the value (this may be null) associated with the key
     * or null if the key is not bound in this map.  The
     * <code>containsKey</code> method is needed to detect this
     * case.
     */
    public Object get(Object argKey) {
        // Returns null both for an absent key and for a key mapped to null.
        return _get(keyToByteArray(argKey,null));
    }

    /** Associate the key <code>argKey</code> with the value
     * <code>argValue</code> and return any previous association which
     * may exist.  Return null if no previous association exits.
     */
    public Object put(Object argKey,Object argValue){
        return _put(keyToByteArray(argKey,null),argValue);
    }

    /** Delete the association between the key <code>argKey</code>
     * and any value it may have associated with it in this container and
     * return the value that was removed (this may be null).
     */
    public Object remove(Object argKey)  {
        return _remove(keyToByteArray(argKey,null));
    }

    /** Copy all the associations from the given map into this map.
 */
    public void putAll(Map t) {
        // Each pair goes through put, so its key is converted by this map's keyToByteArray.
        for (Iterator i=t.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            put(e.getKey(), e.getValue());
        }
    }


    /**
     * Remove all mappings.
     */
    public void clear() {
        ObjectStore.fetch(this);
        tree.clear();
    }


    /**
     * Returns a persitent <code>Set</code> view of the keys
     * contained in this Map.  The <code>Set</code> is backed by
     * objects managed by this Map, so changes to the Map are reflected in the
     * Set, and vice-versa.  The Set supports element removal, but not
     * element addition.
     *
     * @return a set view of the keys contained in this map.
     */
    public Set keySet() {
        // A new view is made on each call. It holds no state of its own and reads the b-tree
        // through this map.
        return new OSTreeMapSetView(this, KEYS);
    }

    /**
     * Returns a persistent <code>Collection</code> view of the values
     * contained in this Map.  The <code>Collection</code> is backed
     * by objects managed by this Map, so changes to the Map are
     * reflected in the Collection, and vice-versa.  The Collection
     * supports element removal, but not element addition.
     *
     * @return a collection view of the values contained in this map.
     */
    public Collection values() {
        return new OSTreeMapCollectionView(this, VALUES);
    }

    /**
     * Returns a persistent <code>Set</code> view of the mappings contained
     * in this Map.  The <code>Set</code> is backed by objects managed
     * by this Map, so changes to the Map are
     * reflected in the Set, and vice-versa.  The Set supports element
     * removal, but not element addition.
     *
     * @return a set view of the mappings contained in this map.
     */
    public Set entrySet() {
        return new OSTreeMapSetView(this, ENTRIES);
    }

    /**
     * Same as <code>entrySet</code>.
     */
    public Set entries() {
        return entrySet();
    }


    /**
     * Compares the specified object with this map for equality.  Returns
     * <tt>true</tt> if the given object is also a map and the two maps
     * represent the same mappings.  More formally, two maps <tt>t1</tt> and
     * <tt>t2</tt> represent the same mappings if
     * <tt>t1.keySet().equals(t2.keySet())</tt> and for every key <tt>k</tt>
     * in <tt>t1.keySet()</tt>, <tt> (t1.get(k)==null ? t2.get(k)==null :
     * t1.get(k).equals(t2.get(k))) </tt>.
     *
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Map))
          return false;
        Map t = (Map) o;
        Set keys = keySet();
        Set tkeys = t.keySet();
        // Matching key sets are compared first, so the value loop only needs to walk this map's
        // keys.
        if(!keys.equals(tkeys))
            return false;

        Iterator<Object> iter = keys.iterator();

        while( iter.hasNext()) {
            Object element = iter.next();
            // A null value matches only a null value in the other map.
            if (get(element)==null) {
                if (t.get(element)!=null) {
                            return false;
                }
            }
            else if (!get(element).equals(t.get(element))) {
                return false;
            }
        }
      return true;
    }


        /**
         * <p>Returns the hash code value for this map.  The hash code
         * of a map is defined to be the sum of the hash codes of
         * each entry in the map's entrySet() view.  This ensures that
         * <tt>t1.equals(t2)</tt> implies that <tt>t1.hashCode()==t2.hashCode()</tt>
         * for any two maps <tt>t1</tt> and <tt>t2</tt>, as required by the
         * general contract of Object.hashCode.</p>
         *
         *
         * <p>
         * This implementation iterates over <tt>entrySet()</tt>, calling
         * <tt>hashCode</tt> on each element in the entryset, and adding up
         * the results.  Without a session, the partial sum is returned if the
         * <tt>com.zenvenix.debugHashCodes</tt> system property is set.
         *
         */

        public int hashCode() {
            int h = 0;
            try {
                // A sum is independent of iteration order, so maps with the same mappings hash
                // alike.
                for (Iterator<Map.Entry> i = entrySet().iterator(); i.hasNext();)
                    h += i.next().hashCode();
            }
            catch (NoSessionException exnoSession) {
                // Without a session, the partial sum is returned only when the debug property is
                // set; otherwise the exception propagates.
                if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                    throw exnoSession;
            }
            return h;
         }


    /*
     * Conversions between keys and the byte array representation
     * stored in the b-tree, defined by subclasses.
     */

    public abstract byte[] keyToByteArray(Object argKey,byte[] argKeyBuf);

    public abstract Object byteArrayToKey(byte[] argKeyBuf);


    /** Determine whether there is an association
     *  between <code>key</code> and a value in this container.
     */
    protected final boolean _containsKey(byte[] key) {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        return tree.containsKey(key);
    }

    /**
     * Get an object out of the container
     */
    protected final Object _get(byte[] key) {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        try {
            // An absent key yields null, matching Map.get.
            return tree.get(key);
        }
        catch (BTreeEntryNotFoundException ex) {
            return null;
        }
    }

     /** Associate the key <code>key</code> with the value
      * <code>value</code> and return any previous association which
      * may exist.
      */
    protected final Object _put(byte[] key, Object value) {
        ObjectStore.fetch(this);
        return tree.put(key, value);
    }

    /** Delete the association between the key <code>key</code>
     * and any value it may have associated with it in this container.
     */
    protected final Object _remove(byte[] key)  {
        ObjectStore.fetch(this);
        try {
            // An absent key yields null, matching Map.remove.
            return tree.remove(key);
        }
        catch (BTreeEntryNotFoundException ex) {
            return null;
        }
    }

    /*
     * This method is used to obtain a btree iterator for the views of this map.
     */
    BTreeIterator btreeIterator() {
        ObjectStore.fetch(this);                   // This fetch is not redundant
        return tree.iterator();
    }

    /*
     * This method is used to obtain the length of a key
     * being used in the underlying BTree.
     */
    final int getKeySize() {
        return tree.getKeySize();
    }



    /**
     * Retrieve the <code>BTree</code> associated with this
     * map container.
     */
    public BTree getBTree() {
        ObjectStore.fetch(this);             // a read operation => lock + fetch
        return tree;
    }


    /*
     *----------------------
     * Java serialization protocol
     *----------------------
     */

    private void writeObject(java.io.ObjectOutputStream out)
    throws IOException {
        if (Persistent.hasReadBarrier(this)) {
            throw new ObjectStoreException ("OSTreeMap.writeObject() invoked without "
                    + "a preceding call to ObjectStore.deepFetch()");
        }

        // Stream layout: key size, fixed-size flag, entry count, then alternating key and value
        // objects.
        out.writeInt(tree.getKeySize());

        out.writeBoolean(tree.hasFixedSizeKeys());

        // write out the number of entries
        out.writeInt(size());

        Object value;

        for (Iterator<Object> i = keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // A byte-array key is written as a copy of the array the iterator returned.
            if (key instanceof byte[]) {
                out.writeObject(((byte[]) key).clone());
            }
            else {
                out.writeObject(key);
            }

            // Each value is read with get and deep-fetched before writing, so its own contents are
            // loaded.
            value = get(key);

            // fetch values that are written out
            ObjectStore.deepFetch(value);

            out.writeObject(value);
        }

    }


    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The tree and this map must be placed before any put. put fetches this map and writes
        // into tree.
        Placement p = ObjectManager.getPlacementForSerialization(true);

        // read the key size
        int keySize = in.readInt();

        // read whether the keys are fixed size entries
        boolean fixedSize = in.readBoolean();

        BTree treeT = BTree.create (p, keySize, (fixedSize ? 1 : 0));
        this.tree = treeT;

        ObjectStore.migrate(this, p, false);

        // read the number of entries
        int dim = in.readInt();

        for (int i = 0 ; i < dim; i++) {
            // Keys are read back before their values, in the order writeObject wrote them, and are
            // converted again by the subclass.
            put(in.readObject(), in.readObject());
        }
    }

}
