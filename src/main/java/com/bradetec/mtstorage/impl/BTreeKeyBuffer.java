package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lays out B-tree node entries in a byte array slice starting at m_bufferStart: a 2-byte entry
 * count, then variable-length entries back to back. Each entry starts with a 10-bit total length
 * (flags share the first byte), then a multi-value flags byte and value count when not
 * single-value, then the key bytes, then 8-byte values in ascending order at the end.
 */
final class BTreeKeyBuffer
{
    static final int NOT_FOUND   = -1;
    /**
     * Entry length lives in 10 bits, so no entry may exceed 1023 bytes.
     */
    static final int MAX_10BIT_VALUE   = 0x3ff;  // max length of entry in node
    static final int KEY_MAX_LENGTH    = 256;
    static final int VALUE_LENGTH      = 8;
    // MAX_VALUE_COUNT is limited by the fact that we have up to 10 bits for 
    //  entry length and each value takes 8 bytes
    static final int MAX_VALUE_COUNT   = 50;  

    private static final int SINGLE_VAL_PREFIX_LENGTH = 2; // short for entry length
    // short for entry length, 1 byte for flags and 1 for num of values 
    private static final int MULTI_VAL_PREFIX_LENGTH  = 4;
    private static final int MULTI_VAL_COUNT_OFFSET   = 3; // offset in bytes to the # of values 
    private static final int MULTI_VAL_FLAGS_OFFSET   = 2; // offset in bytes to the flags 
    private static final int NUM_ENTRIES_LENGTH = 2;
    private static final int BUFFER_PREFIX_LENGTH = 2; // short for num of entries 

        // constants defining values for return code of inner tree find method
    static final int KEY_SMALLER = -2;
    static final int KEY_EQUAL_OR_SMALLER = -1;
    static final int KEY_GREATER = 2;
    static final int KEY_EQUAL_OR_GREATER = 1;
    static final int KEY_EQUAL = 0;

    // this offset relative to the starting byte of the key buffer keeps the 
    // short value containing the # of entries in this node
    private static final int NUM_ENTRIES_OFFSET = 0;
    // this offset relative to the starting byte of the key buffer is where the entries start
    private static final int ENTRIES_OFFSET = NUM_ENTRIES_OFFSET + NUM_ENTRIES_LENGTH;

    // flags bit definitions
    private final static byte NULL_KEY  = 0x4;
    /**
     * Flags are kept in the first entry byte together with the 10-bit length, so they must use
     * bits that putShort10Bits leaves alone.
     */
    private final static byte INFINITY_KEY = 0x10;
    private final static byte NULL_VALUE = 0x20;
    private final static byte SECONDARY_BTREE = 0x40;

    private byte[]       m_buffer;  // buffer holding the node data
    private int          m_bufferStart;
    private int          m_bufferLength;

    private int          m_numEntries;  
    /**
     * Bytes in use counted from m_bufferStart, including the 2-byte count prefix, so an empty node
     * has m_used == 2.
     */
    private int          m_used;
    /**
     * Offset of each entry in m_buffer, indexed by position; must be rebuilt whenever bytes move.
     */
    private int[]      m_entryOffsets;  // for transit state
    private boolean      m_singleVal;   

    private BTreeAddValueNote m_btreeAddValuetNote;
    private BTreeSecondaryCreateNote m_btreeSecondaryCreateNote;

    // manages the secondary btrees of entries
    private BTreeSecondary m_secondary;

    // if clearNumOfEntries is true, sets the number if entries in the buffer to 0
//(TODO)(review) do we need the supplied length in addition to bufferstart and bufferlength
BTreeKeyBuffer( byte[] buffer, int bufferStart, int bufferLength, boolean singleVal, boolean clearNumOfEntries, BTreeSecondary secondary)
//(TODO)(review) can we eliminate singleVal
{ 
    // Writes a zero count before init so initTransitState reads an empty node instead of stale
    // page bytes.
    if (clearNumOfEntries)
        BitUtil.putShort( buffer, (bufferStart + NUM_ENTRIES_OFFSET), (short)0);
    init(  buffer,  bufferStart,  bufferLength,  singleVal,  secondary);
}

private void init( byte[] buffer, int bufferStart, int bufferLength, boolean singleVal, BTreeSecondary secondary)
//(TODO) combine this method with above constructor
{ 
    m_buffer = buffer;
    m_bufferStart = bufferStart;
    m_bufferLength = bufferLength;
    m_singleVal    = singleVal;
    m_secondary = secondary;
    m_numEntries = 0;
    m_used = 0;
    m_btreeAddValuetNote = new BTreeAddValueNote();
    m_btreeSecondaryCreateNote = new BTreeSecondaryCreateNote();

    // Derives m_numEntries, m_entryOffsets and m_used from the bytes already in the buffer.
    initTransitState();
}

// moves the lower half of the entries to other and keeps the upper half
void split( BTreeKeyBuffer other)
{
    int splitPoint = m_numEntries/2;  // split in the middle
    int kb1numEntries = splitPoint - 1;
    // Bytes before the split entry, excluding the 2-byte count prefix; this is exactly the size of
    // the lower half that is copied to other.
    int movedBytes = m_entryOffsets[splitPoint] - m_bufferStart  - BUFFER_PREFIX_LENGTH;
    // Other receives splitPoint entries (kb1numEntries + 1); for 7 entries splitPoint is 3, so
    // other gets 3 and this buffer keeps 4.
    BitUtil.putShort( other.m_buffer, (other.m_bufferStart + NUM_ENTRIES_OFFSET), 
        (short)(kb1numEntries + 1)); 
    System.arraycopy( m_buffer, m_entryOffsets[0],
        other.m_buffer, other.m_bufferStart + ENTRIES_OFFSET, movedBytes);
    // Other's offsets and used size are rebuilt from its page bytes, so its count short must be
    // written before this call.
    other.initTransitState();

    // now change the number of entries for the current buffer
    BitUtil.putShort( m_buffer, (m_bufferStart + NUM_ENTRIES_OFFSET), 
        (short)(m_numEntries - splitPoint));  
    // Slides the upper half down to the start of the entry area; the length is the bytes in use
    // minus the moved half and the prefix.
    System.arraycopy( m_buffer, m_entryOffsets[splitPoint],
        m_buffer, m_bufferStart + ENTRIES_OFFSET, 
        (m_used - movedBytes - BUFFER_PREFIX_LENGTH));

    // Rebuilds offsets and m_used from the rewritten count and the compacted bytes.
    initTransitState();
}

int getNumEntries() 
{
    return m_numEntries;
}

byte[] getFirstValue( int entryPosition, byte[] valueOut) 
//(TODO)(f) a more effecient way of doing this
    throws IOException
{
    return getValue( entryPosition, valueOut);
}

/**
* return true when an entry is the boundary entry for a secondary btree
* that the boundary entry includes all key values.
*/
private boolean isSecondaryBTreeEntry( int keyOffset)
{
    return (m_buffer[keyOffset] & SECONDARY_BTREE) != 0; 
}

private boolean isSecondaryBTreeEntryByPosition( int entryPosition)
{
    int keyOffset = m_entryOffsets[entryPosition];
    return (m_buffer[keyOffset] & SECONDARY_BTREE) != 0; 
}

void markSecondaryBTreeEntry( int entryPosition)
{
    m_buffer[m_entryOffsets[entryPosition]] |= SECONDARY_BTREE;
}

byte[] getLastValue( int entryPosition, byte[] valueOut) //(TODO) add return value to signal not found
    throws IOException
{
    int keyOffset = m_entryOffsets[entryPosition];
    int numValues;

    // A secondary entry keeps only the secondary tree's dbk as its value, so the real values come
    // from that tree.
    if (isSecondaryBTreeEntry( keyOffset)) {
        long nodeDBK = getNodeDbk( entryPosition);
        return m_secondary.last( nodeDBK);
    }

    numValues = getNumValues( m_buffer, m_singleVal, keyOffset, true);

    // Every stored entry has at least one value or the null-value flag, so zero here means the
    // node is corrupt.
    if (numValues == 0)
        throw new Error( "Entry with no values");
    // With a null value counted in, position numValues - 1 is the last stored 8-byte value because
    // getValueOffset maps position 0 to the null value.
    return getValue( entryPosition, valueOut, numValues -1); // get the last value 
}

/**
* gets the next value, if it is null valueCur is null
* to start with a value, just pass the value
*
* throws BTreeValueNotFoundException when there are no more values
*/
byte[] getNextValue( int entryPosition, byte[] valueCur, byte[] valueOut)
    throws BTreeValueNotFoundException, IOException
{
    // A single-value node holds one value per key, so there is never a next value.
    if (m_singleVal)
        throw new BTreeValueNotFoundException();

    int keyOffset = m_entryOffsets[entryPosition];
    if (isSecondaryBTreeEntry( keyOffset)) 
        return m_secondary.next( getNodeDbk( entryPosition), valueCur);

    boolean nullValue = (m_buffer[keyOffset] & NULL_VALUE) != 0;
    int numValues = getNumValues( m_buffer, m_singleVal, keyOffset, false);

    if (valueCur == null) {
        // looking for next from null value, null value means we start from the first value
        int pos = (nullValue)?1:0;
        if (numValues == 0) 
            throw new BTreeValueNotFoundException();
        return getValue( entryPosition, valueOut, pos);
    }

    int valuePos = findNextValueOffset( keyOffset, valueCur, 0, valueCur.length); 

    // findNextValueOffset returns the end of the entry when no value is greater, meaning there is
    // no next value.
    if (valuePos == keyOffset + BitUtil.getShort10Bits( m_buffer, keyOffset))
        throw new BTreeValueNotFoundException();
    System.arraycopy( m_buffer, valuePos, valueOut, 0, VALUE_LENGTH);
    return valueOut;
}

/**
* gets the prev value, if it is null valueCur is null
* to start with a value, just pass the value
*
* throws BTreeValueNotFoundException when there are no previous values
*/
byte[] getPrevValue( int entryPosition, byte[] valueCur, byte[] valueOut) 
    throws BTreeValueNotFoundException, IOException
{
    if (m_singleVal)
        throw new BTreeValueNotFoundException();

    int keyOffset = m_entryOffsets[entryPosition];

    if (isSecondaryBTreeEntry( keyOffset)) 
        return m_secondary.prev( getNodeDbk( entryPosition), valueCur);

    if (valueCur == null) {
        throw new BTreeValueNotFoundException();
    }

//(TODO)(p1) consider here if phantom is true it is the first entry of a null key 
//(TODO)(p1) and every prev from a non null key starts from null
//(TODO)(p1) if that's the case --> the key is changed so a node cursor
//(TODO)(p1) has to be flat out passed from key cursor as opposed to finding it 

    boolean nullValue = ((m_buffer[keyOffset] & NULL_VALUE) != 0);

    // Returns -1 when valueCur is not greater than the first stored value.
    int valuePos = findPrevValueOffset( keyOffset, valueCur, 0, valueCur.length); 

    if (valuePos == -1) {
        // The null value sorts before all real values, so it is the previous value of the first
        // one.
        if (nullValue)
            return null;
        throw new BTreeValueNotFoundException();
    }
    System.arraycopy( m_buffer, valuePos, valueOut, 0, VALUE_LENGTH);
    return valueOut;
}

static int getNumValues( byte[] buffer, boolean singleVal, int keyOffset, boolean withNull)
{   
    boolean nullValue = (buffer[keyOffset] & NULL_VALUE) != 0;
    // The count byte excludes the null value; withNull adds 1 when the NULL_VALUE flag is set.
    // Single-value entries always count 1.
    return (singleVal)?1:buffer[keyOffset + MULTI_VAL_COUNT_OFFSET] + ((nullValue && withNull)?1:0);
}

/**
* 
* wrapper method
* get the first key in the buffer
* return null if the buffer is empty
*/
BufferKey getFirstKey( )
{
    if (m_numEntries == 0)
        return null;

    BufferKey ret = new BufferKey();
    getKey( 0, ret, false);
    return ret;
}

/**
* 
* wrapper method
* get the last key in the buffer
* return null if the buffer is empty
*/
BufferKey getLastKey( )
{
    if (m_numEntries == 0)
        return null;

    BufferKey ret = new BufferKey();
    getKey( m_numEntries - 1, ret, false);
    return ret;
}

/**
* 
* wrapper method
*/
int find( byte[] key)
{
    return find( keyToBufferKey( key));
}

/**
* 
* wrapper method
* 
* find an entry with a key that is greater to the supplied key
*/
int findGreater( byte[] key)
{
    return findGreater( keyToBufferKey( key));
}

/**
* 
* wrapper method
*/
int findGreaterEqual( byte[] key)
{
    return findGreaterEqual( keyToBufferKey( key));
}

/**
* 
* wrapper method
* 
* find an entry with a key that is smaller to the supplied key
*/
int findSmaller( byte[] key)
{
    return findSmaller( keyToBufferKey( key));
}

/**
* 
* wrapper method
*/
int findSmallerEqual( byte[] key)
{
    return findSmallerEqual( keyToBufferKey( key));
}

/**
* 
* find an entry with a key that is equal to the supplied key
*/
int find( BufferKey key)
{
    return search( key, KEY_EQUAL);
}

/**
* 
* find an entry with a key that is greater than the supplied key
*/
int findGreater( BufferKey key)
{
    return search( key, KEY_GREATER);
}

/**
* 
* find an entry with a key that is greater or equal to the supplied key
*/
int findGreaterEqual( BufferKey key)
{
    return search( key, KEY_EQUAL_OR_GREATER);
}

/**
* 
* find an entry with a key that is smaller to the supplied key
*/
int findSmaller( BufferKey key)
{
    return search( key, KEY_SMALLER);
}

/**
* 
* find an entry with a key that is smaller or equal to the supplied key
*/
int findSmallerEqual( BufferKey key)
{
    return search( key, KEY_EQUAL_OR_SMALLER);
}

/**
* 
* convert a key to a BufferKey, a null key becomes the null BufferKey
*/
private static BufferKey keyToBufferKey( byte[] key)
{
    if (key == null)  // null key
        return new BufferKey( null, 0, 0, false, true);
    return new BufferKey( key, 0, key.length, false, false);
}

/**
 * Maps a value position to its byte offset. With a null value, position 0 is the null value and
 * has no bytes (-1), so stored values are numbered from 1. Values sit at the tail of the entry:
 * for length 40 with 3 values, position 0 is at keyOffset + 16.
 */
private static int getValueOffset( byte[] buffer, boolean singleVal, int keyOffset, int entryPosition)
{
    if ((entryPosition  > 0) && singleVal)
        throw new Error( "Single value buffer, cannot return offset for value position " + entryPosition);

    boolean nullValue = ((buffer[keyOffset] & NULL_VALUE) != 0);

    if ((entryPosition  == 0) && nullValue)
        return -1;
    
    if (singleVal) 
        return keyOffset + BitUtil.getShort10Bits( buffer, keyOffset) - VALUE_LENGTH;

    int numValues = getNumValues( buffer, singleVal, keyOffset, true);

    // Position numValues or more is past the last value and is rejected.
    if (entryPosition  >= numValues)
        throw new Error( "Not enough values in entry, cannot get value " + entryPosition);

    return keyOffset + BitUtil.getShort10Bits( buffer, keyOffset) - 
        (numValues - entryPosition )*VALUE_LENGTH;
}

/**
* 
* return the dbk stored as the first value of this entry
*/
long getNodeDbk( int entryPosition)
{
    int keyOffset = m_entryOffsets[entryPosition];
    // Reads position 0; an entry with the null-value flag gets -1 here, so this assumes a non-null
    // first value such as a secondary tree dbk.
    int valueOffset = getValueOffset( m_buffer, m_singleVal, keyOffset, 0);
    return  BitUtil.getLong( m_buffer, valueOffset);
}

/**
* 
* set secondary tree DBK for an entry which marked as secondary BTree node
*/
void setSecondaryTreeDBK( int entryPosition, long dbk)
{
    int keyOffset = m_entryOffsets[entryPosition];
    int valueOffset = getValueOffset( m_buffer, m_singleVal, keyOffset, 0);
    BitUtil.putLong( m_buffer, valueOffset, dbk);
}

/**
* get Secondary Tree DBK, return null if the key does not have a secondary tree
*/
byte[] getSecondaryTreeDBK( int entryPosition)
{
    if (isSecondaryBTreeEntryByPosition( entryPosition)) 
        return getValue( entryPosition, new byte[VALUE_LENGTH], 0);
    return null;
}

byte[] getValue( int entryPosition, byte[] valueBuf) 
    throws IOException
{
    if (isSecondaryBTreeEntryByPosition( entryPosition)) {
        long nodeDBK = getNodeDbk( entryPosition);
        return m_secondary.first( nodeDBK);
    }
    return getValue( entryPosition, valueBuf, 0); 
}

byte[] getValue( int entryPosition, byte[] valueBuf, int pos)
{
    int keyOffset = m_entryOffsets[entryPosition];
    int valuePosition = getValueOffset( m_buffer, m_singleVal, keyOffset, pos);

    if (valuePosition == -1)
        return null;
    System.arraycopy( m_buffer, valuePosition, valueBuf, 0, VALUE_LENGTH);
    return valueBuf;
}

// secondaryAlreadyUpdated is true if the secondary BTree must not be deleted here
void delete( boolean secondaryAlreadyUpdated, int entryPosition)
{
    // delete the secondary BTree if exists
    if ((secondaryAlreadyUpdated == false ) && isSecondaryBTreeEntryByPosition( entryPosition)) 
        m_secondary.delete( getNodeDbk( entryPosition));

    // Reads the length before shifting, because the shift overwrites this entry's bytes.
    short currLength = BitUtil.getShort10Bits( m_buffer, m_entryOffsets[entryPosition]);

    // now we need to shift all the entries up to position 
    if (entryPosition + 1 < m_numEntries)
        shiftEntries( entryPosition + 1, -currLength);

    m_numEntries--;
    BitUtil.putShort( m_buffer, (m_bufferStart + NUM_ENTRIES_OFFSET), (short)m_numEntries);

    m_used -= currLength;
}

/**
* insert a new entry
*/
boolean insert( int entryPosition, BufferKey key, byte[] value)
{
    return insert( false, entryPosition, key.m_buffer, key.m_isNull, key.m_isInfinite, 
        key.m_offset, key.m_length, value, 0, (value != null)?value.length:0);
}

boolean canInsert( int entryPosition, BufferKey key, byte[] value, int valueOffset)
{
    return insert( true, entryPosition, key.m_buffer, key.m_isNull, key.m_isInfinite, 
        key.m_offset, key.m_length + valueOffset, value, 0, (value != null)?value.length:0);
}

/**
*
* replace a value, return the old value, cannot replace a multi val buffer
*/
byte[] replace( int entryPosition,  byte[] value, int valueOffset, int valueLength)
{
    if (m_singleVal == false) 
        throw new Error("Replace is not supported in multi value nodes");

    if ((value != null) && (valueLength != VALUE_LENGTH))
        throw new Error("Only 8 byte references and dbkeys are supported");

    int keyOffset = m_entryOffsets[entryPosition];
    int currLength = BitUtil.getShort10Bits( m_buffer, keyOffset);
    // Simplifies to keyOffset + currLength - 8: the single value is the entry's last 8 bytes.
    int valuePos = keyOffset + SINGLE_VAL_PREFIX_LENGTH + (currLength - VALUE_LENGTH - SINGLE_VAL_PREFIX_LENGTH);

    // A null old value has no stored bytes, so null is returned for it.
    byte[] ret = ((m_buffer[keyOffset] & NULL_VALUE) != 0)? null: new byte[VALUE_LENGTH]; 

    if (ret != null) 
        System.arraycopy( m_buffer, valuePos, ret, 0, VALUE_LENGTH);

    if (value == null)
        m_buffer[keyOffset] |= NULL_VALUE;
    else 
        m_buffer[keyOffset] &= ~NULL_VALUE;

    if (value != null) 
        System.arraycopy( value, valueOffset, m_buffer, valuePos, VALUE_LENGTH);

    return ret; 
}


/**
 *
 * return true if the key includes a value    
 */
boolean containsValue( int entryPosition,  byte[] value)
    throws IOException
{
    if (isSecondaryBTreeEntryByPosition( entryPosition)) {
        long nodeDBK = getNodeDbk( entryPosition);
        return m_secondary.contains( nodeDBK, value); // no need to copy
    }

    return containsValue( entryPosition,  value, 0, 
        (value != null)?value.length:0);
}

private boolean containsValue( int entryPosition,  byte[] value, int valueOffset, int valueLength)
    throws IOException
{
    int keyOffset = m_entryOffsets[entryPosition];

    if (isSecondaryBTreeEntry( keyOffset)) {
        // Secondary tree calls read values from offset 0, so a slice is copied into its own array
        // first.
        byte[] valueCopy = null; // if value is null, we will match the null value

        if (value != null) {
            // secondary btree functions assume that every byte passed starts from 0
            valueCopy = new byte[valueLength];
            System.arraycopy( value, valueOffset, valueCopy, 0, valueLength);
        }

        long nodeDBK = getNodeDbk( entryPosition);
        return m_secondary.contains( nodeDBK, valueCopy); 
    }

    if (value == null) {
        if ((m_buffer[keyOffset] & NULL_VALUE) != 0)
            return true;
        return false;
    }

    return findValue( keyOffset,  value, valueOffset, valueLength) != -1;
}

// return the position if found, -1 if not found
private int findValue( int keyOffset,  byte[] value, int valueOffset, int valueLength)
{
    boolean nullValue = ((m_buffer[keyOffset] & NULL_VALUE) != 0); 
    int numVals = getNumValues( m_buffer, m_singleVal, keyOffset, false);
    int keyLen = BitUtil.getShort10Bits( m_buffer, keyOffset);
    // Scans from the last value backwards; the returned position counts from the front and adds 1
    // for a present null value, matching getValueOffset numbering.
    int valueBase = keyOffset + keyLen - VALUE_LENGTH;

    for (int i = 0; i < numVals; i++) {
        if (valuesEquals( value, valueOffset,  valueLength, m_buffer, valueBase, VALUE_LENGTH))
            return numVals - i - 1 + ((nullValue)? 1 : 0);
        valueBase -= VALUE_LENGTH; 
    }

    return -1;
}

// find the first value that is greater than the supplied value
private int findNextValueOffset( int keyOffset,  byte[] value, int valueOffset, int valueLength)
{
    if (m_singleVal)
        throw new Error("findNextValueOffset should not be called when m_singleVal is true");

    int numVals = getNumValues( m_buffer, m_singleVal, keyOffset, false);
    int keyLen = BitUtil.getShort10Bits( m_buffer, keyOffset);
    // Starts at the first value; values are sorted ascending, so the first greater one is the
    // insert or next point.
    int valueBase = keyOffset + keyLen - VALUE_LENGTH*numVals;
    int equal;

    for (int i = 0; i < numVals; i++) {
        equal = compareKeys( m_buffer, valueBase, VALUE_LENGTH, 
            value, valueOffset, valueLength);
        if (equal == KEY_GREATER)
            return valueBase;
        valueBase += VALUE_LENGTH; 
    }

    // If none is greater this equals keyOffset + keyLen, the end of the entry.
    return valueBase;
}

// find the value before the first value that is not smaller than the supplied value,
// the last value if all values are smaller
private int findPrevValueOffset( int keyOffset,  byte[] value, int valueOffset, int valueLength)
{
    if (m_singleVal)
        throw new Error("findPrevValueOffset should not be called when m_singleVal is true");

    int numVals = getNumValues( m_buffer, m_singleVal, keyOffset, false);
    int keyLen = BitUtil.getShort10Bits( m_buffer, keyOffset);
    int valueBaseFirst = keyOffset + keyLen - VALUE_LENGTH*numVals;
    int valueBase = valueBaseFirst;
    int equal;

    for (int i = 0; i < numVals; i++) {
        equal = compareKeys( m_buffer, valueBase, VALUE_LENGTH, 
            value, valueOffset, valueLength);
        // The previous value is the one just before the first value not smaller than the supplied
        // one; -1 when that is already the first.
        if ((equal == KEY_EQUAL) || (equal == KEY_GREATER)) {
            if (i == 0)
                return -1;
            return valueBase - VALUE_LENGTH;
        }
        valueBase += VALUE_LENGTH; 
    }

    // When every value is smaller the last value is the previous one.
    if (numVals > 0)
        return valueBase - VALUE_LENGTH;
    return -1;
}

/**
* delete any of the values from a potentially multi value key
* returns the value deleted
*/
byte[] deleteAny( int entryPosition, Boolean[] entryDeleted)
    throws IOException
{
    byte[] value = getValue( entryPosition, new byte[VALUE_LENGTH]); 
    // Receives TRUE, FALSE or null under delete's contract below.
    entryDeleted[0] = delete( entryPosition, value);
    return value;
}

/**
* delete a specific value from a potentially multi value key
* returns true if a secondary btree entry no longer exists cause it had only one value
* null means there is still a secondary btree entry with multiple values
*/
Boolean delete( int entryPosition, byte[] value)
    throws IOException
{
    if (m_singleVal) {
        // A single-value entry removes the whole entry.
        delete( false, entryPosition);
        return Boolean.FALSE;
    }

    int keyOffset = m_entryOffsets[entryPosition];
    short currLength = BitUtil.getShort10Bits( m_buffer, keyOffset);

    if (isSecondaryBTreeEntry( keyOffset)) {
        long secondaryDBK = getNodeDbk( entryPosition);

        // When the secondary tree holds just one value, deleting it removes the boundary entry
        // with the tree.
        if (m_secondary.containsSingleValue( secondaryDBK)) { // delete the boundary key
            delete( false, entryPosition);
            return Boolean.TRUE;
        }
        m_secondary.remove( secondaryDBK, value);
        return null;
    }

    int numVals = getNumValues( m_buffer, m_singleVal, keyOffset, true);

    // The count includes the null value, so a lone value of either kind removes the entry.
    if (numVals == 1) {
        delete( false, entryPosition);
        return Boolean.FALSE;
    }

    if (value == null) {
        // Clearing the flag removes the null value; it has no bytes, so lengths stay unchanged.
        m_buffer[keyOffset] &= ~NULL_VALUE;
        return Boolean.FALSE;
    }

    // a value already exist delete it from the buffer
    // shift all the values with position greater than value being deleted

    int valuePos = findValue( keyOffset,  value, 0, value.length);
    int valueOffset = getValueOffset( m_buffer, m_singleVal, keyOffset, valuePos);
    int end = valueOffset + VALUE_LENGTH;
    // Bytes after the removed value up to the end of used space, all of which slide back 8 bytes.
    int shiftDist = m_bufferStart + m_used - end;

    if (shiftDist > 0) {
        System.arraycopy( m_buffer, end, m_buffer, end - VALUE_LENGTH, shiftDist);
        if (entryPosition + 1 < m_numEntries)
            shiftEntryOffsets( entryPosition + 1, -VALUE_LENGTH, false);
    }

    m_buffer[keyOffset + MULTI_VAL_COUNT_OFFSET]--;
    BitUtil.putShort10Bits( m_buffer, keyOffset, (short)(currLength - VALUE_LENGTH));
    m_used -= VALUE_LENGTH;

    return Boolean.FALSE;
}


//(TODO)(p1) should be seperated?
// return true if the buffer have room for 1 more
// return false if there is not enough room in the buffer
// return true and add "exists" to outParam if the value is already exists in this key
boolean canAddValue( int entryPosition,  byte[] value, ArrayList outParam)
    throws IOException
{
    int valueOffset = 0;
    int valueLength = (value != null)?value.length:0;

    if (m_singleVal) 
        throw new Error("canAddValue is not supported in single value nodes");

    if ((value != null) && (valueLength != VALUE_LENGTH))
        throw new Error("Only 8 byte references and dbkeys are supported");

    int keyOffset = m_entryOffsets[entryPosition];

    if (isSecondaryBTreeEntry( keyOffset)) {
        if (containsValue( entryPosition, value) && (outParam != null))
            outParam.add( "exists");
        return true;
    }

    if (containsValue( entryPosition, value, valueOffset, valueLength)) {
        if (outParam != null) 
            outParam.add( "exists");
        return true;
    }

    // A full entry reports true because addValue then turns it into a secondary tree, which adds
    // no new bytes here; the conversion itself needs room for the new boundary entry.
    if (m_buffer[keyOffset + MULTI_VAL_COUNT_OFFSET] == MAX_VALUE_COUNT) // 1 byte # of entries
        return true;

    BitUtil.getShort10Bits( m_buffer, keyOffset);

    // find out if there is room for 1 more
    int currLen = (value != null)?VALUE_LENGTH:0;

    return (m_bufferLength - m_used >= currLen); 
}


//(TODO)(p1) should be separated?
INote addValue( long nodeNumber, BufferKey currKey, int entryPosition,  byte[] value, boolean nestedLog)
    throws IOException
{
    int valueOffset = 0;
    int valueLength = (value != null)?value.length:0;

    if (m_singleVal) 
        throw new Error("addValue is not supported in single value nodes");

    if ((value != null) && (valueLength != VALUE_LENGTH))
        throw new Error("Only 8 byte references and dbkeys are supported");

    int keyOffset = m_entryOffsets[entryPosition];

    if (isSecondaryBTreeEntry( keyOffset)) {
        m_secondary.add( getNodeDbk( entryPosition), value);
        return null;
    }

    short currLength = BitUtil.getShort10Bits( m_buffer, keyOffset);

    // A 51st value goes into a secondary tree instead of this entry.
    if (m_buffer[keyOffset + MULTI_VAL_COUNT_OFFSET] == MAX_VALUE_COUNT) {
        // entry full, 1 more value will exceed limit, create secondary btree from this entry
        m_btreeSecondaryCreateNote.initNote( nodeNumber, m_buffer, keyOffset, currLength);
        convertEntryToSecondary( entryPosition, keyOffset, value);
        // Conversion deletes and reinserts the entry, so offset and length must be read again.
        keyOffset = m_entryOffsets[entryPosition];
        currLength = BitUtil.getShort10Bits( m_buffer, keyOffset);
        m_btreeSecondaryCreateNote.setNewEntry( m_buffer, keyOffset, currLength);
        return m_btreeSecondaryCreateNote;
    }

    // find out if there is room for 1 more
    int currLen = (value != null)?VALUE_LENGTH:0;

    if (m_bufferLength - m_used < currLen) 
       throw new Error("No room to add a value.");

    int valuePosition = 0;

    if (currLen > 0) {
        // Keeps values sorted by inserting before the first greater value.
        valuePosition = findNextValueOffset( keyOffset,  value, valueOffset, valueLength);

        int shiftDist = m_bufferStart + m_used - valuePosition;

        if (shiftDist > 0) 
            System.arraycopy( m_buffer, valuePosition, m_buffer, valuePosition + VALUE_LENGTH, shiftDist);
    
        if (entryPosition + 1 < m_numEntries)
            shiftEntryOffsets( entryPosition + 1, VALUE_LENGTH, false);
    }

    // Increases the length before writing; for a null value currLen is 0 and only the flag
    // changes.
    BitUtil.putShort10Bits( m_buffer, keyOffset, (short)(currLength + currLen));

    if (value == null) {
        m_buffer[keyOffset] |= NULL_VALUE;
    } 
    else {
        System.arraycopy( value, valueOffset, m_buffer, valuePosition, valueLength);
        m_buffer[keyOffset + MULTI_VAL_COUNT_OFFSET]++;
    }
    m_used += currLen;

    if (nestedLog) {
        m_btreeAddValuetNote.initNote( nodeNumber, currKey.m_buffer, currKey.m_offset, currKey.m_length, 
          currKey.m_isNull,  currKey.m_isInfinite, value);
        return m_btreeAddValuetNote;
    }

    return null;
}

//(TODO)(p1) this function has many arguments that define the same entity (key)
private boolean insert( boolean checkOnly, int entryPosition, byte[] keyBuf,
    boolean isNull, boolean isInfinite, int keyOffsetOut, int keyLenOut, byte[] value, int valueOffset,
    int valueLength)
{
    if ((value != null) && (valueLength != VALUE_LENGTH))
        throw new Error("Only 8 byte references and dbkeys are supported");

    // Null and infinite keys keep no key bytes; only the flag marks them.
    int saveKeyLen = (isNull || isInfinite) ? 0 : keyLenOut;

    // Check-only calls skip this limit so callers can probe with a combined length.
    if ((checkOnly == false) && (saveKeyLen > KEY_MAX_LENGTH)) 
        throw new Error("The max key length is " + KEY_MAX_LENGTH);

    int prefixLength = (m_singleVal) ? SINGLE_VAL_PREFIX_LENGTH : MULTI_VAL_PREFIX_LENGTH;
    // Single-value entries always reserve 8 bytes even for a null value; multi-value entries with
    // a null value reserve none. E.g. a 10-byte key in a multi-value node with one value needs 4 +
    // 10 + 8 = 22 bytes.
    int entryLen = prefixLength + saveKeyLen + ((m_singleVal || (value != null))? VALUE_LENGTH : 0);


    if (m_bufferLength - m_used < entryLen) 
        return false;

    if (checkOnly)
        return true;

    int currKeyOffset = 0;

    // One more slot is needed because shiftEntries writes offsets one position past the current
    // end.
    ensureCapacity( m_numEntries + 1);

    if (entryPosition < m_numEntries) {
        //first find where tokey should be inserted then walk down and insert, increase those entries offset
        currKeyOffset = m_entryOffsets[entryPosition];
        shiftEntries( entryPosition, entryLen);
    }
    else { // append case
        // Positions beyond the end would leave a gap in the offsets array.
        if (entryPosition != m_numEntries)
            throw new Error("wrong position " + entryPosition + " for insert");

        currKeyOffset = m_bufferStart + m_used;
    }

    // create a key entry
    m_buffer[currKeyOffset] = (byte)0;
    BitUtil.putShort10Bits( m_buffer, currKeyOffset, (short)entryLen);

    if (isNull) 
        m_buffer[currKeyOffset] |= NULL_KEY;
    if (isInfinite) 
    {
        if (isNull)
            throw new Error("A key cannot be infinite and null");
        m_buffer[currKeyOffset] |= INFINITY_KEY;
    }
    if (value == null) {
        m_buffer[currKeyOffset] |= NULL_VALUE; 
    }

    if (m_singleVal == false) {
        // multi value entry: clear the flags byte and set the number of values

        m_buffer[currKeyOffset + MULTI_VAL_FLAGS_OFFSET] = 0;
        // The count excludes the null value, which is recorded only by the flag.
        m_buffer[currKeyOffset + MULTI_VAL_COUNT_OFFSET] = (byte)((value!= null)?1:0);
    }

    int valuePosition = currKeyOffset + prefixLength;
    if (saveKeyLen > 0)
        System.arraycopy( keyBuf, keyOffsetOut, m_buffer, valuePosition, saveKeyLen);

    valuePosition += saveKeyLen;

    if (value != null) { 
        System.arraycopy( value, valueOffset, m_buffer, valuePosition, valueLength);
    }

    // increase the number of keys for the block
    m_numEntries++;
    BitUtil.putShort( m_buffer, (m_bufferStart + NUM_ENTRIES_OFFSET), (short)m_numEntries);
    m_used += entryLen;

    // For a middle insert shiftEntries already moved later offsets up, so this slot is free for
    // the new entry.
    m_entryOffsets[entryPosition] = currKeyOffset;

    return true;
}

@Override
public String toString()
{
    String dump = "entries: ";

    for (int i = 0; i < m_numEntries; i++)
        dump += m_entryOffsets[i] + " ";

    return  "num entries: " + (new Integer( m_numEntries)).toString()
            + " used: " + (new Integer( m_used)).toString() + " " + dump;
}

private void convertEntryToSecondary( int entryPosition, int keyOffset, byte[] newValue)
//(TODO) add note for secondary creation
{
    ArrayList values = new ArrayList();
    // The count includes the null value, which getValue returns as null, so a null value is passed
    // to create as null.
    int numValues = getNumValues( m_buffer, m_singleVal, keyOffset, true);
        
    for (int k = 0; k < numValues; k++)
        values.add( getValue( entryPosition, new byte[VALUE_LENGTH], k));
    values.add( newValue);
    m_secondary.create( values, entryPosition);

    BufferKey currKey = new BufferKey();
    // Copies the key because the delete below overwrites the bytes it points into.
    getKey( entryPosition, currKey, true);

    // replace the entry, without touching any secondary tree, by a secondary tree boundary entry
    delete( true, entryPosition);
    // The 8-byte placeholder is later filled with the secondary tree dbk by setSecondaryTreeDBK.
    insert( entryPosition, currKey, new byte[VALUE_LENGTH]);
    m_buffer[m_entryOffsets[entryPosition]] |= SECONDARY_BTREE;
}

private void initTransitState()
{
    // create an array with enough positions for offsets 
    // assuming 4K page, for key only, each key include at least single value 
    //  with 8 bytes, key length (2 bytes)
    //  one key, number of keys (2 bytes)
    // then maximum number of values is ((4095-2)/12 ==> 340) we set max to 300
    final int MAX_KEYS = 300;
    m_entryOffsets = new int[MAX_KEYS];

    // The count is stored as a signed short.
    m_numEntries = BitUtil.getShort( m_buffer, m_bufferStart + NUM_ENTRIES_OFFSET);
    ensureCapacity( m_numEntries);

    int index = m_bufferStart + ENTRIES_OFFSET;

    // initialize fields
    for (int i = 0; i < m_numEntries; i++) {
        m_entryOffsets[i] = index;
        // Walks entries by their own lengths; a damaged length would misplace every later offset.
        index += BitUtil.getShort10Bits( m_buffer, index);
    }

    if (m_numEntries > 0)
        m_used = m_entryOffsets[m_numEntries - 1] + 
            BitUtil.getShort10Bits( m_buffer, m_entryOffsets[m_numEntries - 1]) - m_bufferStart;
    else
        m_used = BUFFER_PREFIX_LENGTH;
}

void ensureCapacity( int minCapacity)
{
    if (m_entryOffsets.length >= minCapacity)
        return;

    final int INCREMENT = 200; // if we have to increase by more, it minCapacity is used

    int newCapacity = m_entryOffsets.length + INCREMENT;

    // Grows by at least 200 slots, or straight to minCapacity if that is larger.
    if (newCapacity < minCapacity)
        newCapacity = minCapacity;

    int oldBuff[] = m_entryOffsets;

    m_entryOffsets = new int[newCapacity];

    for (int k = 0; k < oldBuff.length; k++)
        m_entryOffsets[k] = oldBuff[k];
}

static boolean keysEqual( byte[] key1, byte[] key2)
{
    if ((key1 == null) || (key2 == null))
    { 
        if ((key1 == null) && (key2 == null))
            return true;
        return false;
    }
 
    return compareKeys( key1, 0, key1.length, key2, 0, key2.length) == KEY_EQUAL;
}

static int compareKeys( BufferKey key1, BufferKey key2)
{
    if ((key1.m_isNull == false) && (key2.m_isNull == false)) {
        // Two normal keys compare by bytes; an infinite key is greater than every normal key, and
        // a null key is smaller than everything, including infinite.
        if ((key1.m_isInfinite == false) && (key2.m_isInfinite == false))   
        // one may be 0 length and the other infinity        
            return compareKeys( key1.m_buffer, key1.m_offset, key1.m_length, 
                key2.m_buffer, key2.m_offset, key2.m_length);
   
        if ((key1.m_isInfinite == true) && (key2.m_isInfinite == true))
            return KEY_EQUAL;
        if (key1.m_isInfinite == true)
            return KEY_GREATER;
        return KEY_SMALLER;
    }

    if ((key1.m_isNull == true) && (key2.m_isNull == true))
        return KEY_EQUAL;

    if (key1.m_isNull == true)
        return KEY_SMALLER;
    return KEY_GREATER;
}

/**
* compare two keys, a null key is smaller than any non-null key
*/
static int compareKeys( byte[] key1, byte[] key2)
{
    if ((key1 == null) || (key2 == null))
    { 
        if ((key1 == null) && (key2 == null))
            return KEY_EQUAL;
        if (key1 == null)
            return KEY_SMALLER;
        return KEY_GREATER;
    }
 
    return compareKeys( key1, 0, key1.length, key2, 0, key2.length);
}

/**
* the strings are compared with the shorter string padded with zeros
*/
private static int compareKeys( byte[] key1, int key1Offset, int key1Len, byte[] key2, int key2Offset, int key2Len)
{
    // Shorter keys are padded with zeros, so "ab" and "ab\0" compare equal.
    int len = (key1Len > key2Len)? key1Len: key2Len;
    byte b1, b2;

    for (int i = 0; i < len; i++) {
        b1 = (i < key1Len)?key1[key1Offset + i]:0;
        b2 = (i < key2Len)?key2[key2Offset + i]:0;

        if (b1 != b2) {
            // Bytes compare unsigned, so 0x80 is greater than 0x7f.
            if ((b1&0xff) - (b2&0xff) < 0 ) 
                return KEY_SMALLER;
            return KEY_GREATER;
        }
    }
    return KEY_EQUAL;
}

private boolean valuesEquals( byte[] value1, int offset1, int length1, byte[] value2,
    int offset2, int length2)
{
    if (length1 != length2)
        return false;

    for (int i = 0; i < length1; i++) {
        if (value1[offset1 + i] != value2[offset2 + i])
            return false;
    }
    return true;
}

static class BufferKey extends BTreeBufferRange
{
    boolean  m_isInfinite;
    boolean  m_isNull;

    BufferKey() // only if you want to use the set method
    {
        super();
    }

    BufferKey( byte[] buffer, int offset, int length, boolean isInfinite, boolean isNull) 
    {
        super( buffer, offset, length);
        m_isInfinite = isInfinite;
        m_isNull = isNull;
    }

    @Override
    public String toString()
    {
        return super.toString() + " isNull " + m_isNull + " isInfinite  " + m_isInfinite;
    }
}

BufferKey getKeyDEBUG( int entryPosition)
{
    return getKey( entryPosition);
}

byte[] getValueDEBUG(int entryPosition) throws IOException
//(TODO)(f) a more effecient way of doing this
{
    return getValue( entryPosition, new byte[VALUE_LENGTH]);
}

static void keyOrderSanityDEBUG( BufferKey prevKey, BufferKey key)
{
    int equal = compareKeys(prevKey, key);

    if (equal != KEY_SMALLER)
        throw new Error( "key in smaller position is not smaller");
}

BufferKey getKey( int entryPosition)
{
    BufferKey ret = new BufferKey();
    getKey( entryPosition, ret, true);
    return ret;
}

private void getKey( int entryPosition, BufferKey keyOut, boolean copy)
{
    int keyOffset = m_entryOffsets[entryPosition];

    keyOut.m_isNull = (m_buffer[keyOffset] & NULL_KEY) != 0;
    if (keyOut.m_isNull)
        return;

    keyOut.m_isInfinite = (m_buffer[keyOffset] & INFINITY_KEY) != 0;
    if (keyOut.m_isInfinite)
        return;

    int prefixLength = (m_singleVal) ? SINGLE_VAL_PREFIX_LENGTH : MULTI_VAL_PREFIX_LENGTH;

    int keyStart = keyOffset + prefixLength;// start of key in the control part
    // single value total length prefix, multi value total length prefix + value count and some flags

    int numVals = BTreeKeyBuffer.getNumValues( m_buffer,  m_singleVal, keyOffset, false);

    // Key length is the entry length minus the prefix and stored values; a null value has no
    // bytes, so it is left out.
    keyOut.m_length = BitUtil.getShort10Bits( m_buffer, keyOffset) - VALUE_LENGTH*numVals - prefixLength; 
    
    // Without copy the key is a view into the node, valid only until the node bytes move.
    if (copy) {
        byte[] cloneBuffer = new byte[keyOut.m_length];
    
        System.arraycopy( m_buffer, keyStart, cloneBuffer, 0, keyOut.m_length);//src, srcStart, dest, destStart, length
        keyOut.m_offset = 0;
        keyOut.m_buffer = cloneBuffer;
        return;
    }
    keyOut.m_buffer = m_buffer;
    keyOut.m_offset = keyStart;
}

/**
* 
* Extract only the valid data into the key/buffer, copy the data
*/
static BufferKey extractKeyFromMultiValEntry( byte[] buffer, int offset)
{
    // first get the length
    BufferKey keyOut = new BufferKey();
    // Infinite keys are not detected here; only the null flag is read.
    keyOut.m_isInfinite = false;

    keyOut.m_isNull = (buffer[offset] & NULL_KEY) != 0;
    if (keyOut.m_isNull)
        return keyOut;
    // multi value total length prefix + value count and some flags
    
    int numVals = buffer[offset + MULTI_VAL_COUNT_OFFSET];
    keyOut.m_length = BitUtil.getShort10Bits( buffer, offset) - VALUE_LENGTH*numVals -
        MULTI_VAL_PREFIX_LENGTH; 
    byte[] cloneBuffer = new byte[keyOut.m_length];
    
    System.arraycopy( buffer, (offset + MULTI_VAL_PREFIX_LENGTH), cloneBuffer, 0, keyOut.m_length);//src, srcStart, dest, destStart, length
    keyOut.m_offset = 0;
    keyOut.m_buffer = cloneBuffer;

    return keyOut;
}

/**
* assumes internal node key
*/
static byte[] extractPointer( byte[] buffer, int offset)
{
//(TODO) do not support secondary tree in this version
    // the pointer is the last value of the entry
    int valuePosition = offset + BitUtil.getShort10Bits( buffer, offset) - VALUE_LENGTH;
    byte[] ret = new byte[VALUE_LENGTH];

    System.arraycopy( buffer, valuePosition, ret, 0, ret.length);//src, srcStart, dest, destStart, length
    return ret;
}

static byte[] extractValue( byte[] buffer, int offset, int pos)
{
//(TODO) do not support secondary tree in this version
    int valuePosition = getValueOffset( buffer, false, offset, pos);
    
    if (valuePosition == -1)
        return null;

    byte[] ret = new byte[VALUE_LENGTH];

    System.arraycopy( buffer, valuePosition, ret, 0, ret.length);//src, srcStart, dest, destStart, length
    return ret;
}

private int search( BufferKey key, int op)
{
    if (m_numEntries == 0)
        return NOT_FOUND;
    return search(key, 0, m_numEntries -1, op, new BufferKey(), new BufferKey());
}

private int searchSeriallyGE( BufferKey key, int from, int to, int op, BufferKey tmpKey)
{
    for (int i = from; i <= to; i++) {
        getKey( i, tmpKey, false);
        int cmp = compareKeys(tmpKey, key);
    
        if ((cmp == KEY_EQUAL) &&
            ((op == KEY_EQUAL_OR_GREATER) || (op == KEY_EQUAL)))
            return i;
    
        if (cmp == KEY_GREATER) {
            if ((op == KEY_GREATER) || (op == KEY_EQUAL_OR_GREATER)) 
                return i; 
            if (op == KEY_EQUAL)
                return NOT_FOUND;
        }
    }
    return NOT_FOUND;
}

private int searchSeriallySE( BufferKey key, int from, int to, int op, BufferKey tmpKey)
{
    for (int i = to; i >= from; i--) {
        getKey( i, tmpKey, false);
        int cmp = compareKeys(tmpKey, key);
    
        if ((cmp == KEY_EQUAL) &&
            ((op == KEY_EQUAL_OR_SMALLER) || (op == KEY_EQUAL)))
            return i;
    
        if (cmp == KEY_SMALLER) {
            if ((op == KEY_SMALLER) || (op == KEY_EQUAL_OR_SMALLER)) 
                return i; 
            if (op == KEY_EQUAL)
                return NOT_FOUND;
        }
    }
    return NOT_FOUND;
}

// does a binary search for the key
// when  op is > 0 
// if op is KEY_GREATER, return position of the bigger key with the smallest position
// if op is KEY_EQUAL_OR_GREATER, return position of equal key or the bigger key with
// the smallest position
// when  op is < 0 
// if op is KEY_SMALLER, return position of the smaller key with the biggest position 
// if op is KEY_EQUAL_OR_SMALLER, return position of equal key or the smaller key 
// with the biggest position 
// otherwise it returns exact match to the key
private int search( BufferKey key, int from, int to, int op, BufferKey tmpKey, BufferKey tmpKey2)
{
    int cmp;
    int i;

    // Ranges under 10 entries are scanned linearly; this also means the binary cases always have
    // an i + 1 within the range.
    if (to - from < 10) {
        if (op >= 0) 
            return searchSeriallyGE( key, from, to, op, tmpKey);
        return searchSeriallySE( key, from, to, op, tmpKey);
    }
    
    i = from + (to - from)/2;

    switch (op) {
    case KEY_EQUAL: {
        // Tests i + 1 so the equal entry lands in the upper half; when it is greater, the search
        // continues in [from, i], where any match must be.
        getKey( i+1, tmpKey2, false);
        cmp = compareKeys( tmpKey2, key);

        if (cmp == KEY_EQUAL) // found!
            return i+1;

        if (cmp == KEY_GREATER)  // go lower 
            return search( key, from, i, op, tmpKey, tmpKey2);

        // go upper
        return search( key, i + 1, to, op, tmpKey, tmpKey2);
    }
    case KEY_GREATER: {  // go lower for a smaller position for search key + 1
        getKey( i, tmpKey, false);//OPTIMIZE without copying
        cmp = compareKeys( tmpKey, key);

        // The first greater key is at i + 1 or later when key i is not greater; otherwise it is at
        // i or before, so i stays in the range.
        if ((cmp == KEY_EQUAL) || (cmp == KEY_SMALLER)) // go upper
            return search( key, i + 1, to, op, tmpKey, tmpKey2);
        // go lower
        return search( key, from, i, op, tmpKey, tmpKey2);
    }
    case KEY_EQUAL_OR_GREATER: {  // go lower for a smaller position for search key + 1
        getKey( i, tmpKey, false);//OPTIMIZE without copying
        cmp = compareKeys( tmpKey, key);

        if (cmp == KEY_EQUAL)  // we found what we looked for
            return i;  

        if (cmp == KEY_SMALLER) // go upper
            return search( key, i + 1, to, op, tmpKey, tmpKey2);
        // go lower
        return search( key, from, i, op, tmpKey, tmpKey2);
    }
    case KEY_SMALLER: {  // go higher for a greater position
        getKey( i+1, tmpKey2, false);
        cmp = compareKeys( tmpKey2, key);

        // The last smaller key is at i or before when key i + 1 is not smaller.
        if ((cmp == KEY_EQUAL) || (cmp == KEY_GREATER)) // go lower
            return search( key, from, i, op, tmpKey, tmpKey2);

        // go upper
        return search( key, i + 1, to, op, tmpKey, tmpKey2);
    }
    case KEY_EQUAL_OR_SMALLER: {  // go higher for a greater position
        getKey( i+1, tmpKey2, false);
        cmp = compareKeys( tmpKey2, key);

        if (cmp == KEY_EQUAL)  // we found what we looked for
            return i+1;

        if (cmp == KEY_GREATER) // go lower
            return search( key, from, i, op, tmpKey, tmpKey2);

        // go upper
        return search( key, i + 1, to, op, tmpKey, tmpKey2);
    }
    default:
        throw new Error( "Unknown op " + op);
    }
}

private void shiftEntryOffsets( int entryPosition, int shiftDist, boolean shiftValues)
{
    if (shiftValues) {
        int valuePos = m_entryOffsets[entryPosition];
        System.arraycopy( m_buffer, valuePos, m_buffer, 
            valuePos + shiftDist, m_bufferStart + m_used - valuePos);
    }

    for (int k = entryPosition; k < m_numEntries; k++) 
        m_entryOffsets[k] += shiftDist;
}
 
private void shiftEntries( int entryPosition, int shiftDist)
{
    int valuePos = m_entryOffsets[entryPosition];
    // Moves bytes first, then fixes offsets. Growing walks backward into slot k + 1 to leave slot
    // entryPosition open for the new entry; shrinking walks forward into slot k - 1, over the
    // deleted entry's slot.
    System.arraycopy( m_buffer, valuePos, 
        m_buffer, valuePos + shiftDist, m_bufferStart + m_used - valuePos);

    // if dist > 0 move up, else move down
    if (shiftDist > 0) { 
        for (int k = m_numEntries - 1; k >= entryPosition; k--) 
            m_entryOffsets[k+1] = m_entryOffsets[k] + shiftDist;
    }
    else {  // delete
        for (int k = entryPosition; k < m_numEntries; k++) 
            m_entryOffsets[k-1] = m_entryOffsets[k] + shiftDist;
    }
}

}
