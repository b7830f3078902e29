/*
 * Holds the cursor state of one B-tree browse: the tree's database key, the direction, an optional
 * start key, and the current key and value, with flags for not yet positioned and past the end.
 * Callers move the cursor with setCurrentKey and setCurrentValue, which also mark the position as
 * changed. save and restore keep and roll back one snapshot of the position, and replicate makes a
 * separate cursor at the same place. The static helpers pick between two candidate entries by
 * comparing keys first and values second.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.AbstractBTreeIterator;

public final class BTreeIteratorState extends AbstractBTreeIterator {

    static class KeyValuePair {

        byte[] m_key;
        byte[] m_value;

        KeyValuePair(byte[] key, byte[] value) {
            m_key = key;
            m_value = value;
        }
    }

    private long m_btreeDbk;

    private boolean m_reverse;
    private boolean m_nolock;
    private boolean m_hasInitialKey;
    private boolean m_notInitialized;
    
    private boolean m_afterLast;

    private byte[] m_currentKey;
    private byte[] m_initialKey;
    private byte[] m_currentValue;

    /**
     * Single snapshot slot, filled by save and read by restore; a second save overwrites the
     * first.
     */
    private byte[] m_savedKey;
    private byte[] m_savedValue;
    private boolean m_savedNotInitialized;

    private boolean m_savedAfterLast;
    private boolean m_savedReverse;
    private boolean m_savedHasInitialKey;
    private long m_savedBtreeDbk;

    /**
     * Set by setCurrentKey and setCurrentValue, and cleared by init, save, restore and
     * setNotChanged; currentChanged reports either flag.
     */
    boolean m_keyChanged;
    boolean m_valueChanged;

    BTreeKeyBuffer.BufferKey m_keyBuffer;

    public BTreeIteratorState(long btreeDbk, boolean browseBackwards) {
        m_btreeDbk = btreeDbk;
        m_reverse = browseBackwards;
        m_hasInitialKey = false;
        m_nolock = false;
        init();
    }

    public BTreeIteratorState(long btreeDbk, byte[] initialKey,
            boolean browseBackwards) {
        m_btreeDbk = btreeDbk;
        m_reverse = browseBackwards;
        m_hasInitialKey = true;
        m_initialKey = initialKey;
        m_nolock = false;
        init();
    }

    public BTreeIteratorState(long btreeDbk, byte[] initialKey,
            byte[] initialValue, boolean browseBackwards) {
        m_btreeDbk = btreeDbk;
        m_reverse = browseBackwards;
        m_hasInitialKey = true;
        m_initialKey = initialKey;
        m_currentKey = m_initialKey;
        m_currentValue = initialValue;
        m_nolock = false;
        init();
        // Must follow init, which sets the not-initialized flag, so that this cursor starts
        // already positioned on the given key and value.
        m_notInitialized = false;
    }

    /**
     * Forward cursor with no start key; it is the only constructor that sets the no-lock flag.
     */
    public BTreeIteratorState(long btreeDbk) {
        m_btreeDbk = btreeDbk;
        m_reverse = false;
        m_hasInitialKey = false;
        m_nolock = true;
        init();
    }
    
    /**
     * Leaves the tree key, direction and flags at their defaults; only replicate calls it, and it
     * then copies them in.
     */
    private BTreeIteratorState() {
        init();
    }
    
    /**
     * Copies the position, direction and flags, but not the saved snapshot or the change flags,
     * and gets its own key buffer from init. The key and value arrays are shared by reference.
     */
    BTreeIteratorState replicate() {
        BTreeIteratorState state = new BTreeIteratorState();
        state.m_btreeDbk = m_btreeDbk;
        state.m_reverse = m_reverse;
        state.m_hasInitialKey = m_hasInitialKey;
        state.m_notInitialized = m_notInitialized;
        state.m_afterLast  = m_afterLast;
        state.m_currentKey = m_currentKey;
        state.m_initialKey = m_initialKey;
        state.m_currentValue = m_currentValue;
        state.m_nolock = m_nolock; 
        return state;
    }

    private void init() {
        m_notInitialized = true;
        m_afterLast = false;
        m_keyBuffer = new BTreeKeyBuffer.BufferKey();
        m_keyChanged = false;
        m_valueChanged = false;
    }

    void setDbk(long btreeDbk) {
        m_btreeDbk = btreeDbk;
    }

    void setReverse(boolean browseBackwards) {
        m_reverse = browseBackwards;
    }

    byte[] getInitialKey() {
        return m_initialKey;
    }

    void setNotChanged() {
        m_keyChanged = false;
        m_valueChanged = false;
    }
    
    boolean currentChanged() {
        return (m_keyChanged || m_valueChanged);
    }

    boolean getNolock() {
        return m_nolock;
    }

    /**
     * Clears the change flags so that later moves can be detected; the initial key and the no-lock
     * flag are not part of the snapshot.
     */
    void save() {
        m_keyChanged = false;
        m_valueChanged = false;
        m_savedKey = m_currentKey;
        m_savedValue = m_currentValue;
        m_savedNotInitialized = m_notInitialized;
        m_savedAfterLast = m_afterLast;
        m_savedBtreeDbk = m_btreeDbk;
        m_savedReverse = m_reverse;
        m_savedHasInitialKey = m_hasInitialKey;
    }

    /**
     * Without an earlier save, the saved fields still hold Java defaults, so this nulls the key
     * and value, zeroes the dbk and leaves the cursor marked as initialized.
     */
    void restore() {
        m_keyChanged = false;
        m_valueChanged = false;
        m_currentKey = m_savedKey;
        m_currentValue = m_savedValue;
        m_notInitialized = m_savedNotInitialized;
        m_afterLast = m_savedAfterLast;
        m_btreeDbk = m_savedBtreeDbk;
        m_reverse = m_savedReverse;
        m_hasInitialKey = m_savedHasInitialKey;
    }

    public long getTreeDbk() {
        return m_btreeDbk;
    }

    public byte[] getCurrentKey() {
        return m_currentKey;
    }

    public byte[] getCurrentValue() {
        return m_currentValue;
    }

    void setAfterLast() {
        m_afterLast = true;
    }
    
    public boolean getAfterLast() {
        return m_afterLast;
    }

    boolean hasInitialKey() {
        return m_hasInitialKey;
    }

    boolean isReverse() {
        return m_reverse;
    }

    boolean isInitialized() {
        return !m_notInitialized;
    }

    /**
     * Setting a key marks the cursor as positioned; setting only a value does not.
     */
    void setCurrentKey(byte[] currentKey) {
        m_currentKey = currentKey;
        m_keyChanged = true;
        m_notInitialized = false;
    }

    void setCurrentValue(byte[] currentValue) {
        m_currentValue = currentValue;
        m_valueChanged  = true;
    }

    KeyValuePair getPosition() {
        return new KeyValuePair(m_currentKey, m_currentValue);        
    }

    /**
     * Orders entries by key, and by value only when the keys compare equal, so entries with
     * duplicate keys sort by their values.
     */
    static int compareEntries(KeyValuePair entry1, KeyValuePair entry2) {
        int keyCompare = BTreeKeyBuffer.compareKeys(entry1.m_key, entry2.m_key);        
        if (keyCompare != 0) {
            return keyCompare;
        }
        else {
            return BTreeKeyBuffer.compareKeys(entry1.m_value, entry2.m_value);
        }
    }

    /**
     * When one entry is null, the other is returned. Otherwise entry1 is returned only when
     * compareEntries yields exactly -2 going forward or exactly 2 in reverse; any other result,
     * including 0 for equal entries, returns entry2.
     */
    static KeyValuePair selectEntries(KeyValuePair entry1, KeyValuePair entry2, 
            boolean reverse) {
        if (entry1 == null) {
            return entry2;
        }
        else if (entry2 == null) {
            return entry1;
        }
        else if (compareEntries(entry1, entry2) == (reverse ? 2 : -2)) {
            return entry1;
        }
        else {
            return entry2;
        }
    }    
}
