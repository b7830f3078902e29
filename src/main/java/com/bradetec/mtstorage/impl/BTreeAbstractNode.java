/*
 * Wraps one B-tree page region as a node and hands key search and storage to a BTreeKeyBuffer
 * built over the same bytes. The byte at FLAGS_OFFSET holds the leaf, unique and root bit flags.
 * The static factories read or reset that byte and pick BTreeLeafNode or BTreeNode from the leaf
 * bit. Logged changes fill a per-node note, write it through the Logger and stamp the returned
 * note ID on the changed DataPage before touching the buffer. replace is the exception: it changes
 * the buffer first, because its note carries the previous value.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;

import java.io.IOException;

abstract class BTreeAbstractNode {
	/**
	 * The flag bits share the single byte at FLAGS_OFFSET, so a unique root leaf holds 1|2|4 = 7
	 * there.
	 */
	protected final static int FLAGS_OFFSET = 0;
	protected final static byte LEAF_NODE_FLAG = 1;
	protected final static byte UNIQUE_INDEX_FLAG = 2;
	protected final static byte ROOT_FLAG = 4;
	protected final static int NO_PAGE = 0;
	/**
	 * Parses and edits the entries stored in m_buffer; every search, insert, replace and delete on
	 * this node goes through it.
	 */
	protected BTreeKeyBuffer m_keyBuffer;
	/**
	 * Set from the constructor argument; getUniqueIndex reads the UNIQUE_INDEX_FLAG bit from the
	 * buffer rather than this field.
	 */
	protected boolean m_uniqueIndex;
	protected Logger m_logger;								// the logger instance
	protected long m_dbk;									// the unique key of the underlying page
	protected DataPage m_page;								// the underlying page
	protected byte[] m_buffer;								// the data buffer of the underlying page
	protected int m_start;									// the start of the data buffer of the underlying page
	protected int m_length;									// the length of the data buffer of the underlying page
	protected BTreeSecondary m_secondary;
	/**
	 * One note object of each kind is allocated per node and refilled on every logged change,
	 * instead of a new one per write.
	 */
	private BTreeSplitNote m_btreeSplitNote;
	private BTreeCopyNote m_btreeCopyNote;
	private BTreeEmptyNodeNote m_btreeEmptyNote;
	private BTreeReplaceNote m_btreeReplaceNote;
	private BTreeInsertNote m_btreeInsertNote;
	
	/**
	 * Keeps references to the page, key, array and range of allocatedBuffer. The key buffer is
	 * told to treat keys as unique when the index is unique or the tree serves only for locking.
	 */
	BTreeAbstractNode(Logger logger,
                      BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
                      boolean uniqueIndex,
                      int keyOffset,
                      int keyLength,
                      boolean BTreeForLockingOnly,
                      boolean bDuplicates,
                      BTreeSecondary secondary) 
	{
		m_logger = logger;
		m_dbk = allocatedBuffer.m_dbk;
		m_page = allocatedBuffer.m_page;
		m_secondary = secondary;
		m_buffer = allocatedBuffer.m_buffer;
		m_start = allocatedBuffer.m_offset;
		m_length = allocatedBuffer.m_length;
		m_uniqueIndex = uniqueIndex;
        
		m_keyBuffer = new BTreeKeyBuffer(m_buffer,
                                        keyOffset,
                                        keyLength,
                                        m_uniqueIndex || BTreeForLockingOnly,
                                        bDuplicates,
                                        m_secondary);
		m_btreeSplitNote = new BTreeSplitNote();
		m_btreeCopyNote = new BTreeCopyNote();
		m_btreeEmptyNote = new BTreeEmptyNodeNote();
		m_btreeReplaceNote = new BTreeReplaceNote();
		m_btreeInsertNote = new BTreeInsertNote();
	}

	DataPage getPage() {
		return m_page;
	}
	
	/**
	 * Logs an image of this node's whole range together with the new node's key before any entries
	 * move. Both pages get the same note ID because both are modified. With logNote false, only
	 * the key buffer split runs.
	 */
	void split(BTreeAbstractNode newNode, boolean logNote) throws IOException {
		if (logNote) {
			m_btreeSplitNote.initNote(m_dbk,
                                      m_buffer,
                                      m_start,
                                      m_length,
                                      newNode.m_dbk);
			long logNoteId = m_logger.writeNote(m_btreeSplitNote);
			m_page.setNoteID(logNoteId);
			newNode.m_page.setNoteID(logNoteId);
		}
		m_keyBuffer.split(newNode.m_keyBuffer);
	}
	
	BTreeKeyBuffer.BufferKey getKey(int idx) {
		return m_keyBuffer.getKey(idx);
	}

	BTreeKeyBuffer.BufferKey getFirstKey() {
		return m_keyBuffer.getFirstKey();
	}
	
	BTreeKeyBuffer.BufferKey getLastKey() {
		return m_keyBuffer.getLastKey();
	}
	
	int getNumEntries() {
		return m_keyBuffer.getNumEntries();
	}
	
	int getKeyPosition(BTreeKeyBuffer.BufferKey key) {
		return m_keyBuffer.find(key);
	}

	int getKeyGreaterEqualPosition(byte[] key) {
		return m_keyBuffer.findGreaterEqual(key);
	}

	int getKeyGreaterEqualPosition(BTreeKeyBuffer.BufferKey key) {
		return m_keyBuffer.findGreaterEqual(key);
	}

	int getKeyGreaterPosition(BTreeKeyBuffer.BufferKey key) {
		return m_keyBuffer.findGreater(key);
	}

	int getKeySmallerEqualPosition(BTreeKeyBuffer.BufferKey key) {
		return m_keyBuffer.findSmallerEqual(key);
	}

	int getKeySmallerPosition(BTreeKeyBuffer.BufferKey key) {
		return m_keyBuffer.findSmaller(key);
	}
	
	/**
	 * Unlogged replacement at the position find reports for key; no note is written and the page's
	 * note ID stays as it was.
	 */
	void replaceInThisNode(BTreeKeyBuffer.BufferKey key, byte[] value, int valueOffset, int valueLength) throws IOException {
		int position = m_keyBuffer.find(key);
		m_keyBuffer.replace(position, value, valueOffset, valueLength);
	}
	
	/**
	 * Unlogged removal at the position find reports for key, with no note and no note ID change.
	 */
	void removeInThisNode(BTreeKeyBuffer.BufferKey key) throws IOException {
		int position = m_keyBuffer.find(key);
		m_keyBuffer.delete(true, position);
	}

	/**
	 * The replacement runs before the note is built because the note records both the new value
	 * and the previous value that replace returns. A null value is passed as length 0. The caller
	 * supplies position; key is used only for the note.
	 */
	byte[] replace(BTreeKeyBuffer.BufferKey key, int position, byte[] value) throws IOException {
		byte[] retVal = m_keyBuffer.replace(position, value, 0, (value != null) ? value.length : 0);
		m_btreeReplaceNote.initNote(m_dbk,
                                    key.m_buffer,
                                    key.m_offset,
                                    key.m_length,
                                    key.m_isNull,
                                    key.m_isInfinite,
                                    value,
                                    retVal);
		long logNoteId = m_logger.writeNote(m_btreeReplaceNote);
		m_page.setNoteID(logNoteId);
		return retVal;
	}
	
	/**
	 * find returns -1 when the key is absent, which becomes BTreeKeyNotFoundException. Otherwise
	 * the key buffer's getValue reads the found position using the caller's buffer.
	 */
	byte[] getValue(byte[] key, byte[] buffer) throws BTreeKeyNotFoundException, IOException {
		int foundPos = m_keyBuffer.find(key);
		if (foundPos == -1) 
			throw new BTreeKeyNotFoundException();
		else {
			return m_keyBuffer.getValue(foundPos, buffer);
		}
	}
	
	/**
	 * The note is written before the entry is placed. findGreater picks the slot, and -1 means
	 * there is no greater key, so the entry is appended: with 4 entries and -1, position becomes
	 * 4. The result is the key buffer's insert result.
	 */
	boolean insert(BTreeKeyBuffer.BufferKey key, byte[] value, boolean logNote) throws IOException {
		if (logNote) {
			m_btreeInsertNote.initNote(m_dbk, 
                                       key.m_buffer,
                                       key.m_offset,
                                       key.m_length,
                                       key.m_isNull,
                                       key.m_isInfinite,
                                       value);
			long logNoteId = m_logger.writeNote(m_btreeInsertNote);
			m_page.setNoteID(logNoteId);
		}
		int position = m_keyBuffer.findGreater(key);
		if (position == -1)
			position = m_keyBuffer.getNumEntries();
		return m_keyBuffer.insert(position, key, value);
	}
	
	/**
	 * Uses the same slot choice as insert so the space check matches the real insertion. Only
	 * BTreeNode instances ask for 256 spare bytes; other nodes ask for none.
	 */
	boolean canInsert(BTreeKeyBuffer.BufferKey key, byte[] data) {
		// inner nodes keep extra room for a split
		int splitbytes = (this instanceof BTreeNode ) ? 256 : 0;
		int position = m_keyBuffer.findGreater(key);
		if (position == -1)
			position = m_keyBuffer.getNumEntries();
		return m_keyBuffer.canInsert(position, key, data, splitbytes);
	}
	
	/**
	 * Marks this node as root and inserts one entry with an infinite key and an 8-byte value of
	 * zeros. This note is allocated fresh and records only the page number.
	 */
	void initializeRoot(boolean logNote) throws IOException {
		if (logNote) {
			BTreeInitRootNote btreeInitRootNote = new BTreeInitRootNote();
			btreeInitRootNote.initNote(m_dbk);
			long logNoteId = m_logger.writeNote(btreeInitRootNote);
			m_page.setNoteID(logNoteId);
		}
		// OR keeps the leaf and unique bits already in the flag byte.
		m_buffer[m_start + FLAGS_OFFSET] |= ROOT_FLAG;
		BTreeKeyBuffer.BufferKey bk = new BTreeKeyBuffer.BufferKey();
		bk.m_isInfinite = true;
		m_keyBuffer.insert(0, bk, new byte[8]);	
	}

	/**
	 * Same root marking as the other initializeRoot, but the first entry is the caller's key and
	 * value, which the note carries in full.
	 */
	void initializeRoot(BTreeKeyBuffer.BufferKey bk, byte[] value, boolean logNote) throws IOException {
		if (logNote) {
			BTreeRootFirstEntryNote btreeRootFirstEntryNote = new BTreeRootFirstEntryNote();
			btreeRootFirstEntryNote.initNote(m_dbk,
                                             bk.m_buffer,
                                             bk.m_offset,
                                             bk.m_length,
                                             bk.m_isNull,
                                             bk.m_isInfinite,
                                             value);
			long logNoteId = m_logger.writeNote(btreeRootFirstEntryNote);
			m_page.setNoteID(logNoteId);
		}
		m_buffer[m_start + FLAGS_OFFSET] |= ROOT_FLAG;
		m_keyBuffer.insert(0, bk, value);	
	}

	/**
	 * Logs both byte ranges under the destination's key, then overwrites the destination range
	 * with this node's m_length bytes, so the destination range must be at least that long. The
	 * returned node is rebuilt from the copied flag byte: its leaf and unique kind follow this
	 * node, while page, key and secondary come from destination.
	 */
	BTreeAbstractNode copy(BTreeAbstractNode destination) throws IOException {
		m_btreeCopyNote.initNote(destination.m_dbk,
                                 m_buffer,
                                 m_start,
                                 m_length,
                                 destination.m_buffer,
                                 destination.m_start,
                                 destination.m_length);
		// The note id is set on the destination page, the page that is modified.
		long logNoteId = m_logger.writeNote(m_btreeCopyNote);
		destination.m_page.setNoteID(logNoteId);
    	//copy the bytes to the new buffer
		System.arraycopy(m_buffer,
                         m_start,
                         destination.m_buffer,
                         destination.m_start,
                         m_length);
		//create a new node from that buffer
		return createExistingNode(m_logger,
                                  new BTreeAbstractBufferSupply.AllocatedBuffer(destination.m_buffer,
                                                                                destination.m_start,
                                                                                destination.m_length,
                                                                                destination.m_dbk,
                                                                                destination.m_page),
                                  destination.m_secondary);
	}
	
	/**
	 * Unlogged counterpart of copy for bytes from any source array. sourceLength bytes land at the
	 * destination start, and the node kind comes from the first copied byte.
	 */
	static BTreeAbstractNode nodeFromBytes(Logger logger,
                                           byte[] sourceBuffer,
                                           int sourceOffset,
                                           int sourceLength,
                                           BTreeAbstractNode destination) throws IOException {
		//copy the bytes to the new buffer
		System.arraycopy(sourceBuffer,
                         sourceOffset,
                         destination.m_buffer,
                         destination.m_start,
                         sourceLength);
		//create a new node from that buffer
		return createExistingNode(logger,
                                  new BTreeAbstractBufferSupply.AllocatedBuffer(destination.m_buffer,
                                                                                destination.m_start,
                                                                                destination.m_length,
                                                                                destination.m_dbk,
                                                                                destination.m_page),
                                  destination.m_secondary);
	}
	
	/**
	 * Logs this node's current contents, then reinitialises the same buffer as a fresh inner node
	 * with this node's uniqueness and the given secondary. createNewNode zeroes the flag byte
	 * first, so a unique root leaf with flags 7 ends with flags 2, losing its leaf and root bits.
	 */
	BTreeAbstractNode createEmptyNode(BTreeSecondary secondary, boolean logNote) throws IOException {
		if (logNote) {
			m_btreeEmptyNote.initNote(m_dbk,
                                      m_buffer,
                                      m_start,
                                      m_length);
			long logNoteId = m_logger.writeNote(m_btreeEmptyNote);
			m_page.setNoteID(logNoteId);
		}
		return BTreeAbstractNode.createNewNode(m_logger,
                                               new BTreeAbstractBufferSupply.AllocatedBuffer(m_buffer,
                                                                                             m_start,
                                                                                             m_length,
                                                                                             m_dbk,
                                                                                             m_page),
                                               false,
                                               m_uniqueIndex,
                                               secondary,
                                               logNote);
	}

	boolean getUniqueIndex() {
		return (m_buffer[m_start + FLAGS_OFFSET] & UNIQUE_INDEX_FLAG) != 0;
	}

	/**
	 * Wraps bytes that already hold a node: uniqueness comes from the flag byte, isCreate is false
	 * and no note is written.
	 */
	static BTreeAbstractNode createExistingNode(Logger logger,
                                                BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
                                                BTreeSecondary secondary) throws IOException {
		return createNode(logger,
                          allocatedBuffer,
                          false,
                          (allocatedBuffer.m_buffer[allocatedBuffer.m_offset + FLAGS_OFFSET] & UNIQUE_INDEX_FLAG) != 0,
                          secondary,
                          false);
	}
	
	/**
	 * Returns true only when compareKeys of key against the fresh node's last key yields -2; every
	 * other result, including other negative values, yields false.
	 */
	static boolean insertInNew(BTreeKeyBuffer.BufferKey key,
                               BTreeAbstractNode nodeToSplit,
                               BTreeAbstractNode freshNode) {
		return BTreeKeyBuffer.compareKeys(key, freshNode.getLastKey()) == -2;
	}
	
	/**
	 * Resets the flag byte to 0 before setting bits, so the root bit and any earlier flags are
	 * cleared. A unique inner node gets flags 2; a unique leaf gets 3.
	 */
	static BTreeAbstractNode createNewNode(Logger logger,
                                           BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
                                           boolean isLeafNode,
                                           boolean uniqueIndex,
                                           BTreeSecondary secondary,
                                           boolean logNote) throws IOException {
		allocatedBuffer.m_buffer[allocatedBuffer.m_offset + FLAGS_OFFSET] = 0;
		if (isLeafNode)
			allocatedBuffer.m_buffer[allocatedBuffer.m_offset + FLAGS_OFFSET] |= LEAF_NODE_FLAG;
		if (uniqueIndex)
			allocatedBuffer.m_buffer[allocatedBuffer.m_offset + FLAGS_OFFSET] |= UNIQUE_INDEX_FLAG;
		return createNode(logger,
                          allocatedBuffer,
                          true,
                          uniqueIndex,
                          secondary,
                          logNote);
	}

	/**
	 * The leaf bit alone picks the subclass; isCreate and logNote are passed through to the
	 * subclass constructors.
	 */
	private static BTreeAbstractNode createNode(Logger logger,
                                                BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
                                                boolean isCreate,
                                                boolean uniqueIndex,
                                                BTreeSecondary secondary,
                                                boolean logNote) throws IOException {
		if ((allocatedBuffer.m_buffer[allocatedBuffer.m_offset + FLAGS_OFFSET] & LEAF_NODE_FLAG) != 0) {
			return new BTreeLeafNode(logger,
                                     allocatedBuffer,
                                     isCreate,
                                     uniqueIndex,
                                     secondary,
                                     logNote);
		} else {
			return new BTreeNode(logger,
                                 allocatedBuffer,
                                 isCreate,
                                 uniqueIndex,
                                 secondary,
                                 logNote);
		}
	}

	/**
	 * Debug accessors that pass straight through to the key buffer's debug readers.
	 */
	BTreeKeyBuffer.BufferKey getKeyDEBUG(int i) {
		return m_keyBuffer.getKeyDEBUG(i);
	}
    
	byte[] getValueDEBUG(int i) throws IOException {
		return m_keyBuffer.getValueDEBUG(i);
	}
}
