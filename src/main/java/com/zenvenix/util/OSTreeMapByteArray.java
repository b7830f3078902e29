package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 *  A persistence-capable container that associates arrays of bytes with
 *  objects.  Keys are exactly byte arrays, not byte array subranges.
 */

public class OSTreeMapByteArray extends OSTreeMap {

    /**
     * Version number for serialization of persistent objects.
     */
    static final long serialVersionUID = -6124173863991518203L;

    // Reference to class info
    private static final ClassInfo OSCI =
                 ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapByteArray"));
    /*
     * Construct an <code>OSTreeMapByteArray</code> from a <code>ClassInfo</code>.
     * This constructor is <b>not called by application programs</b>.
     */
    public OSTreeMapByteArray(ClassInfo argClassInfo) {
        // The OSTreeMap ClassInfo constructor ignores its int argument; the tree is set later by
        // initializeContents.
        super(argClassInfo,28);
    }

    /**
     * Construct an <code>OSTreeMapByteArray</code> using the specified
     * placement, with a key size of 28 and keys that are not of fixed size.
     * @param hintOfFirstCluster the preferred placement of an <code>OSTreeMapByteArray</code>
     */
    public OSTreeMapByteArray(Placement hintOfFirstCluster) {
        // The key size is 28 and keys are not fixed size. No alignment is requested from migrate.
        super(hintOfFirstCluster,28,false,false);
    }

    /**
     * Construct an <code>OSTreeMapByteArray</code> using the specified
     * <code>Placement</code>.
     * @param placement a hint on where the tree should be created.
     * @param keySize the key size of the tree
     * @param isFixedSize specifies whether the keys are of fixed length
     * @param migrateExisting passed on to <code>ObjectStore.migrate</code>
     */
    public OSTreeMapByteArray(Placement placement, int keySize,
         boolean isFixedSize, boolean migrateExisting) {
        super(placement, keySize, isFixedSize, migrateExisting);
    }


    /**
     * Remove an entry from this <code>OSTreeMapByteArray</code>
     * @param key the key to be removed
     * @return the object that was mapped to the
     * removed entry
     * @see java.util.Map#remove(Object)
     */
    public Object remove(byte[] key)  {
        // This byte[] overload is chosen when the static argument type is byte[], and it passes
        // the key to the b-tree as it is.
        return super._remove(key);
    }

     /**
      * Associate the byte[] key <code>key</code> with the value
      * <code>value</code> and return any previous association which
      * may exist.
      * @return the replaced object which corresponded to
      * the entry being replaced
      * @see java.util.Map#put(Object, Object)
      */
    public Object put(byte[] key, Object value){
           return super._put(key, value);
    }

    /** Get an object out of the container
     * <p> Returns null if there is no entry for the key.
     */
    public Object get(byte[] key) {
        return super._get(key);
    }

    /**
     * Check whether the B-tree contains a entry with a given key
     * @param argKey the key of the entry
     * @return <code>true</code> only if the entry was found.
     * @see BTree#containsKey(byte[])
     */
    public boolean containsKey(byte[] argKey) {
        return super._containsKey(argKey);
    }


    /** Key conversion methods.  For this map the keys
     *  are the byte arrays themselves.
     */
    public byte[] keyToByteArray(Object argKey,byte[] argKeyBuf){
                // The key array is used as it is, and the buffer argument is ignored. A key that
                // is not a byte[] fails the cast with ClassCastException.
                return (byte[])argKey;
    }

    public Object byteArrayToKey(byte[] argKeyBuf){
                // Returns the same array, so changes to it are seen by the caller.
                return argKeyBuf;
        }


}
