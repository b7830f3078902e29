/*
 * Identifies a lock by tree ID and key, and, for value locks, also by value, for use as a hash
 * key. equals compares lock kind, tree ID and key contents, and compares value contents only for
 * value locks. hashCode hashes only the key bytes or only the value bytes and never the tree ID,
 * so locks in different trees with equal bytes share a hash but stay unequal.
 */
package com.bradetec.mtstorage.impl;

/**
 * Lock identifier within a tree: a key lock covers only the key,
 * otherwise the lock covers both key and value.
 */
class BTreeLockID {    

    private final long m_treeID;    
    private final byte[] m_key; 
    private final byte[] m_value;
    private int m_hash;
    final boolean m_keyLock; // or value lock
    
    BTreeLockID(boolean keyLock, long treeID, byte[] key, byte[] value) {
        m_keyLock = keyLock;
        m_treeID = treeID;
        m_key = key;
        m_value = value;
    }
    
    @Override
    public int hashCode() {
        // Key locks, and value locks whose value is null, hash the key bytes; a null key gives 1.
        if (m_keyLock || m_value == null){
            // m_value may be null even when it is not a key lock
            if (m_key != null) {
                return hashByteArray(m_key);
            } else {
                return 1;
            }           
        } else if (m_value != null){
            // A value lock with a non-null value hashes the value alone, which keeps hashes
            // consistent because equal value locks also have equal values.
            return hashByteArray(m_value);
        } else {
            return 1;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!( obj instanceof BTreeLockID)) {
            return false;
        }
        
        BTreeLockID otherLockID = (BTreeLockID) obj;
        
        if (m_keyLock != otherLockID.m_keyLock) {
            return false;
        }
        
        if (m_treeID != otherLockID.m_treeID) {
            return false;
        }
        
        if (!arraysEquals (m_key, otherLockID.m_key)) {
            return false;
        }
        
        if (m_keyLock) { // we know now that the keys are equal
            return true;
        } else {
            return arraysEquals (m_value, otherLockID.m_value);                
        }           
    }
    
    /**
     * Compares byte by byte; two nulls are equal, and null never equals a non-null array.
     */
    private boolean arraysEquals(byte[] arr1 , byte[] arr2) {
        if (arr1 == null) {
            if (arr2 == null){
                return true;
            } else {
                return false;
            }
        }        
        
        if (arr2 == null) {
            if (arr1 == null){
                return true;
            } else {
                return false;
            }
            
        }
        
        if (arr1.length != arr2.length) {
            return false;
        }
        
        int len = arr1.length;
        
        for (int i=0 ; i < len ; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        
        return true;
    }
    
    private int hashByteArray(byte[] arr) {        
        // The hash is cached in m_hash after the first computation, but a result of 0 is
        // recomputed on every call.
        int hashCode = m_hash;
        
        if (hashCode == 0) {
            
            int len = arr.length;
            
            for (int i=0 ; i < len ; i++) {
                // Same polynomial as java.util.Arrays.hashCode but seeded with 0 instead of 1:
                // bytes {1, 2} give 31*1 + 2 = 33.
                hashCode = (31 * hashCode) + arr[i];
            }
            
            m_hash = hashCode;
        }
        
        return hashCode;
    }
    
    @Override
    public String toString() {
        return "tree ID: " + m_treeID + " key lock: " + m_keyLock + " key length: " + ((m_key == null)?0:m_key.length) + " value length: " + ((m_value == null)?0:m_value.length);
    }
}
