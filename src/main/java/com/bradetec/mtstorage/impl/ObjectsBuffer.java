/*
 * Manages a page region that holds up to 127 variable-length object fragments, each addressed by
 * slot number. The fragments are packed back to back after a fixed header: flags, a transaction
 * number, two 128-bit slot bitmaps and a pointer table. The constructor computes absolute offsets
 * and then uses updateMemory to copy the header into in-memory bit sets, a slot-indexed offset
 * array and an offset-sorted list. Every mutating method updates the buffer and these copies
 * together. allocate appends after the physically last fragment, while delete and replace slide
 * the following fragments with shiftFollowers so the fragments stay contiguous. Logged operations
 * write a note and record its id on the page before touching the bytes, and undo and redo replay
 * notes without logging, swallowing UndoRedoRedundancy when a change is already applied.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.ArrayList;

/**
Data Page Structure ::=
  Flags Byte Offset [1 bytes] + 
  Transaction Number Offset [8 bytes] + 
  slots bits offset [16 bytes] +
  slots pending delete bits offset [16 bytes] +
  object pointers offsets [127 object pointers = 254 bytes] + 
  ObjectFragment1 +
  ObjectFragment2 +
  ... +
  ObjectFragmentN
  
Flags Byte :: [bit 0 needs reorg] + [remaining bits unused]
Transaction Number Offset :: 8 bytes long for transaction number
Slots Bits :: 128 bits, where the i-th bit is false if slot nr. i is empty, and TRUE if slot i is used
Slot Pending Bits :: 128 bits where the i-th bit is false if slot nr. i is not pending delete, and TRUE if slot i is pending delete
Object Pointer :: [Object Offset, 2 bytes], indexed by slot number
   
*/

final class ObjectsBuffer extends AbstractContentBuffer
{
   /**
    * Modes for replace: NO_LOGGING writes no note and is what replay uses, NO_UNDO_DATA_LOGGING
    * logs a ReplaceNote without the old bytes, and FULL_LOGGING also hands the buffer over so the
    * old value can be recorded.
    */
   static final byte NO_LOGGING = 0;
   static final byte NO_UNDO_DATA_LOGGING =1;
   static final byte FULL_LOGGING = 2;

   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   private static final boolean STORE_DELETED_DATA_IN_NOTE = true;
   /**
    * Each bitmap holds 128 bits but the pointer table has 127 entries, so slot numbers run 0..126
    * and fit a signed byte.
    */
   private static final short NUM_SLOTS = 127;

   private static final boolean CHECK_INTEGRITY = false;
   private static final boolean DEBUG = false;
   
   private static final byte NEEDS_REORG_FLAG = 0x01;
   private static final short FLAG_OFFSET = 0x0000; // From start of the DataPage buffer
   private static final short TRANSACTION_NUM_OFFSET = FLAG_OFFSET + 1; // 8 bytes long

   /**
    * Relative layout from m_offset_start: flags at 0, transaction number at 1..8, slot bits at
    * 9..24, pending-delete bits at 25..40.
    */
   private static final short SLOTS_OFFSET = TRANSACTION_NUM_OFFSET + 8; // 2 longs = 16 bytes long
   private static final short SLOTS_PENDING_DELETE_OFFSET = SLOTS_OFFSET + 8 * 2; // 2 longs = 16 bytes long

   private static final short OBJECT_POINTERS_OFFSET = SLOTS_PENDING_DELETE_OFFSET + 8 * 2; // 127 * 2 bytes long
   /**
    * 41 + 127 * 2 = 295, the first byte of fragment data relative to m_offset_start; allocate
    * places a fragment here when the list is empty.
    */
   private static final short OBJECTS_OFFSET = OBJECT_POINTERS_OFFSET + NUM_SLOTS * 2;

   /**
    * Page bytes; every offset field below is an absolute index into this array.
    */
   private byte[] m_buffer;
   /**
    * Size of the region counted from m_offset_start, compared with OBJECTS_OFFSET plus m_spaceUsed
    * in hasRoom and getFreeSpace.
    */
   private short         m_total_available;
   private short         m_offset_start;
   // Transient data to ease computation of various offsets
   private short         m_flags_offset;
   private short         m_transaction_num_offset;
   
   private short         m_slots_offset;
   private short         m_slots_pending_delete_offset;
   
   private short         m_objects_pointers_offset;
   private short         m_objects_offset;
   private byte          m_pageType;
   /**
    * True only for page type 1.
    */
   private boolean       m_blobObjects;
   /**
    * In-memory copy of the header's transaction number, compared in canReorg.
    */
   private long          m_transactionNum;
   private DataPage      m_page;
   private long          m_pageNum;
   private Logger        m_logger;
   
   // Used to find available slots
   private BitSetUtil m_slots;
   // Used to keep the slots that are pending delete
   private BitSetUtil m_slots_pending_delete;

   /**
    * Slot-indexed copy of the on-page pointer table; delete resets an entry to 0.
    */
   private short[]   m_objectOffsets;
   
   // Contains the ObjectOffset objects sorted by offset (in ascending order)
   private ArrayList m_sortedOffsets;
   
   // Contains space used for the data (excluding header) and the fragment headers
   private short m_spaceUsed;
   
   /**
    * Opaque value kept only for getCachedState and setCachedState; being transient, it is not part
    * of serialized state.
    */
   private transient Object m_cachedState;
   
   /**
    * Note instances are reused: each logging call re-initialises the matching one with initNote
    * before passing it to the logger.
    */
   RecentTransactionNote m_transactionNote;
   DeleteNote            m_deleteNote;
   DeleteBlobNote        m_deleteBlobNote;
   CreateNote            m_createNote;
   ReplaceNote           m_replaceNote;
   NextFragmentNote      m_nextFragmentNote;
    
   /**
    * Turns the relative constants into absolute buffer positions; it must run before initValues or
    * updateMemory, which read through these fields.
    */
   private void calcOffsets()
   {
      m_flags_offset = (short)(this.m_offset_start + FLAG_OFFSET);
      m_transaction_num_offset = (short)(this.m_offset_start + TRANSACTION_NUM_OFFSET);

      m_slots_offset = (short)(this.m_offset_start + SLOTS_OFFSET);
      m_slots_pending_delete_offset = (short)(this.m_offset_start + SLOTS_PENDING_DELETE_OFFSET);

      m_objects_pointers_offset = (short)(this.m_offset_start + OBJECT_POINTERS_OFFSET);
      m_objects_offset = (short)(this.m_offset_start + OBJECTS_OFFSET);
   }

   /**
    * The two 64-bit halves go at m_slots_offset and 8 bytes later, the same positions
    * retrieveSlotBits reads.
    */
   private void storeSlotBits(long word0, long word1)
   {
      BitUtil.putLong(m_buffer, m_slots_offset, word0);
      BitUtil.putLong(m_buffer, m_slots_offset + 8, word1);
   }

   private void storeSlotPendingDeleteBits(long word0, long word1)
   {
      BitUtil.putLong(m_buffer, m_slots_pending_delete_offset, word0);
      BitUtil.putLong(m_buffer, m_slots_pending_delete_offset + 8, word1);
   }

   /**
    * Persists m_slots; callers run it after each set or clear so the page matches memory.
    */
   private void storeSlotBits()
   {
      long[] bitArray = m_slots.getBitArray();
      storeSlotBits(bitArray[0], bitArray[1]);
   }

   private void storeSlotPendingDeleteBits()
   {
      long[] bitArray = m_slots_pending_delete.getBitArray();
      storeSlotPendingDeleteBits(bitArray[0], bitArray[1]);
   }

   /**
    * Replaces m_slots with a new bit set read from the page, so any in-memory change not yet
    * stored is discarded.
    */
   void retrieveSlotBits()
   {
      long[] bitArray = {0, 0};
      bitArray[0] = BitUtil.getLong(m_buffer, m_slots_offset);
      bitArray[1] = BitUtil.getLong(m_buffer, m_slots_offset + 8);

      m_slots = new BitSetUtil(bitArray);
   }

   void retrieveSlotPendingDeleteBits()
   {
      long[] bitArray = {0, 0};
      bitArray[0] = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset);
      bitArray[1] = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset + 8);

      m_slots_pending_delete = new BitSetUtil(bitArray);
   }

   /**
    * Two zero longs give 128 clear bits, the same width as the on-page bitmaps.
    */
   static BitSetUtil createEmptySlots()
   {
      return new BitSetUtil(new long[2]);
   }

   /**
    * Only bit 0 of the flags byte changes; other bits keep their value.
    */
   private void setNeedsReorg(boolean needsReorg)
   {
      if (needsReorg)
         m_buffer[m_flags_offset] |= NEEDS_REORG_FLAG;
      else
         m_buffer[m_flags_offset] = (byte)(m_buffer[m_flags_offset] & (~NEEDS_REORG_FLAG));
   }

   /**
    * Allowed only when the page's transaction is strictly older, e.g. a page at 7 may reorg for 8
    * but not for 7.
    */
   @Override
   boolean canReorg(long transactionNum)
   {
      return this.m_transactionNum < transactionNum;
   }

   @Override
   boolean getNeedsReorg()
   {
      return ((m_buffer[m_flags_offset] & NEEDS_REORG_FLAG) != 0);
   }

   /**
    * Zeroes flags, transaction number, both bitmaps and all 127 pointers, giving an empty page;
    * fragment bytes are left in place since nothing points to them.
    */
   private void initValues()
   {
      m_buffer[m_flags_offset] = 0;
      BitUtil.putLong(m_buffer, m_transaction_num_offset, 0);
      storeSlotBits(0, 0);
      storeSlotPendingDeleteBits(0, 0);

      for (int i = 0; i < NUM_SLOTS; ++i)
         BitUtil.putShort(m_buffer, m_objects_pointers_offset + i * 2, (short)0);
   }

   /**
    * Walks the sorted list from the highest offset down, so removing an entry never shifts the
    * index of one not yet visited. delete with fromDeleted returns at once for slots that are not
    * pending; for pending slots it drops the bytes without logging and closes the gap.
    */
   @Override
   void doReorg() throws IOException
   {
      for(int i = getNumUsedSlots(true) - 1; i >= 0; --i)
          delete(((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum, false, true);

      setNeedsReorg(false);
   }

   /**
    * Sums header plus data of each used slot that is not pending delete, so pending fragments
    * still occupying bytes are left out; e.g. live fragments of 20 and 30 bytes plus a pending
    * 10-byte one give 50.
    */
   private short calculateSpaceUsed()
   {
      int numUsedSlots = getNumUsedSlots(true);
      short spaceUsed = 0;

      for(int i = 0; i < numUsedSlots; ++i)
      {
          byte slotNum = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
          if (!m_slots_pending_delete.get(slotNum))
          {
          ObjectFragment fragment = getObjectFragment(slotNum);
          
          spaceUsed += fragment.getTotalFragmentLength();
      }
      }

      return spaceUsed;
   }
   
   /**
    * Builds a multi-line dump of the counters involved in an allocation, for diagnostics.
    */
   private String toStringDEBUG(short fragmentSize, short lastSlot, short lastFragLength, short newFragmentStart)
   {
      String ret = "ObjectsBuffer state START: " + LINE_SEPARATOR;
      ret += "m_pageNum " + m_pageNum + LINE_SEPARATOR;
      ret += "new fragmentSize " + fragmentSize + LINE_SEPARATOR;
      ret += "getNeedsReorg() " + getNeedsReorg() + LINE_SEPARATOR;
      ret += "m_slots_pending_delete.cardinality() " + m_slots_pending_delete.cardinality() + LINE_SEPARATOR;
      ret += "numUsedSlots " + getNumUsedSlots(true) + LINE_SEPARATOR;
      ret += "m_sortedOffsets.size() " + m_sortedOffsets.size() + LINE_SEPARATOR;
      ret += "m_spaceUsed " + m_spaceUsed + LINE_SEPARATOR;
      ret += "lastSlot: " + lastSlot + LINE_SEPARATOR;
      ret += "lastFragLength: " + lastFragLength + LINE_SEPARATOR;
      ret += "newFragmentStart: " + newFragmentStart + LINE_SEPARATOR;
      ret += "ObjectsBuffer state END." + LINE_SEPARATOR;

      return ret;
   }

   /**
    * Renders the stack trace through an in-memory PrintWriter; closing it flushes the text before
    * the bytes are read.
    */
   private String getThrowableStackDEBUG(Throwable t)
   {
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      java.io.PrintWriter pw = new java.io.PrintWriter(baos);
      t.printStackTrace(pw);
      pw.close();

      return (new String(baos.toByteArray()));
   }

   /**
    * Throws an Error unless pending deletes imply the reorg flag, the sorted list covers every
    * used slot with the same offsets as m_objectOffsets, and fragments are packed without gaps
    * from m_objects_offset.
    */
   private void checkIntegrityDEBUG()
   {
      if (!getNeedsReorg() && m_slots_pending_delete.cardinality() > 0)
         throw new Error("getNeedsReorg() is false but there are pending deletes");

      int numUsedSlots = getNumUsedSlots(true);

      if (numUsedSlots != m_sortedOffsets.size())
         throw new Error("checkIntegrity ");

      short[] fragmentLengths = new short[numUsedSlots];

      for(int i = 0; i < numUsedSlots; ++i)
      {
          byte slotNum = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
          if (m_objectOffsets[slotNum] != ((ObjectOffset)m_sortedOffsets.get(i)).m_offset)
         throw new Error("checkIntegrity ");

          fragmentLengths[i] = (new ObjectFragment(m_buffer, ((ObjectOffset)m_sortedOffsets.get(i)).m_offset)).getTotalFragmentLength();
      }

      for(int i = 0; i < numUsedSlots; ++i)
      {
          if (i == 0)
          {
         if(((ObjectOffset)m_sortedOffsets.get(i)).m_offset != m_objects_offset)
            throw new Error("checkIntegrity ");
          }
          else
         if(((ObjectOffset)m_sortedOffsets.get(i)).m_offset != ((ObjectOffset)m_sortedOffsets.get(i - 1)).m_offset + fragmentLengths[i - 1])
            throw new Error("checkIntegrity ");
      }

      // Additional checks for debug purposes.
      checkMemoryIntegrityDEBUG();
   }

   /**
    * Rebuilds the header state from the raw bytes separately from updateMemory and compares it
    * with the in-memory copies, catching a copy changed without being stored.
    */
   private void checkMemoryIntegrityDEBUG()
   {
      long m_transactionNumDEBUG = BitUtil.getLong(m_buffer, m_transaction_num_offset);
      long[] bitArray = {0, 0};

      bitArray[0] = BitUtil.getLong(m_buffer, m_slots_offset);
      bitArray[1] = BitUtil.getLong(m_buffer, m_slots_offset + 8);

      BitSetUtil slotsDEBUG = new BitSetUtil(bitArray);
      short[] objectOffsetsDEBUG = new short[NUM_SLOTS];

      for (int i = 0; i < objectOffsetsDEBUG.length; ++i)
         objectOffsetsDEBUG[i] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + i * 2);

      ObjectOffset[] offsetsDEBUG = new ObjectOffset[slotsDEBUG.cardinality()];

      for(int i = 0, j = 0; (i < NUM_SLOTS) && (j < offsetsDEBUG.length); ++i)
      {
         if (slotsDEBUG.get(i))
            offsetsDEBUG[j++] = new ObjectOffset((byte)i, objectOffsetsDEBUG[i]);
      }

      java.util.Arrays.sort(offsetsDEBUG);
      ArrayList sortedOffsetsDEBUG = new ArrayList(offsetsDEBUG.length);

      for(int i = 0; i < offsetsDEBUG.length; ++i)
    sortedOffsetsDEBUG.add(offsetsDEBUG[i]);

      if (getNumUsedSlots(true) != slotsDEBUG.cardinality())
         throw new Error("checkIntegrity ");

      if (m_transactionNumDEBUG != m_transactionNum)
         throw new Error("checkIntegrity ");

      for (int i = 0; i < objectOffsetsDEBUG.length; ++i)
         if (objectOffsetsDEBUG[i] != m_objectOffsets[i])
            throw new Error("checkIntegrity ");

      if (m_sortedOffsets.size() != sortedOffsetsDEBUG.size())
         throw new Error("checkIntegrity ");

      int numUsedSlots = getNumUsedSlots(true);
      for(int i = 0; i < numUsedSlots; ++i)
          if (((ObjectOffset)m_sortedOffsets.get(i)).m_offset != ((ObjectOffset)sortedOffsetsDEBUG.get(i)).m_offset)
         throw new Error("checkIntegrity ");
   }

   /**
    * Reloads every in-memory copy from the page. The sorted list includes pending-delete slots
    * because their bytes still take space, while m_spaceUsed leaves them out.
    */
   private void updateMemory()
   {
   	   m_transactionNum = BitUtil.getLong(m_buffer, m_transaction_num_offset);
       retrieveSlotBits();
       retrieveSlotPendingDeleteBits();

       m_objectOffsets = new short[NUM_SLOTS];

       for (int i = 0; i < m_objectOffsets.length; ++i)
      m_objectOffsets[i] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + i * 2);
   
       int numUsedSlots = getNumUsedSlots(true);
       ObjectOffset[] offsets = new ObjectOffset[numUsedSlots];
       
       numUsedSlots = 0;
       // Slots are gathered in ascending number and then sorted by offset, so list order is
       // physical position, not slot number.
       for(int i = 0; i < NUM_SLOTS; ++i)
    	   if (m_slots.get(i))
    		   offsets[numUsedSlots++] = new ObjectOffset((byte)i, m_objectOffsets[i]);
       
       java.util.Arrays.sort(offsets);
       m_sortedOffsets = new ArrayList(offsets.length);
       
       for(int i = 0; i < offsets.length; ++i)
    	   m_sortedOffsets.add(offsets[i]);
       
       // Must follow building the list, since calculateSpaceUsed walks m_sortedOffsets.
       m_spaceUsed = calculateSpaceUsed();
   }      

   /**
    * Slides every fragment physically after startSlot by len bytes and returns startSlot's index
    * in m_sortedOffsets; len is negative to close a gap. Example: slot 3 at 295 (20 bytes), slot 5
    * at 315 (30), slot 1 at 345 (10); with len -20 the 40 bytes 315..354 move to 295, and slots 5
    * and 1 become 295 and 325.
    */
   private byte shiftFollowers(byte startSlot, short len)
   {
      byte indx = ObjectOffset.findSlot(m_sortedOffsets, startSlot);


      // There are no followers
      if (indx + 1 >= m_sortedOffsets.size())
        return indx;

      short objectFragmentOffset = ((ObjectOffset)m_sortedOffsets.get(indx + 1)).m_offset;
      short newObjectFragmentOffset = (short)(objectFragmentOffset + len);
      
      byte lastSlot = ((ObjectOffset)m_sortedOffsets.get(m_sortedOffsets.size() - 1)).m_slotNum;
      short lastOffset = m_objectOffsets[lastSlot];  
      ObjectFragment last = new ObjectFragment(m_buffer, lastOffset);

      // Last byte of the last fragment; the block from the first follower up to here is contiguous
      // because fragments are packed.
      short endOfObjectFragments = (short)((lastOffset + 
    		                             last.getTotalFragmentLength()) - 1);
      
      short toCopy = (short)(endOfObjectFragments - objectFragmentOffset + 1);

      // System.arraycopy handles overlapping source and destination, so the block can slide either
      // way within the same array.
      System.arraycopy(
    	 m_buffer, objectFragmentOffset, m_buffer, newObjectFragmentOffset, toCopy);
 
      byte slotNum;

      // Each follower's offset changes in the list, the slot array and the on-page pointer table,
      // keeping all three equal.
      for(int i = indx + 1; i < m_sortedOffsets.size(); ++i)
      {
          slotNum = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
          ((ObjectOffset)m_sortedOffsets.get(i)).m_offset += len;
          
          short newOffset = ((ObjectOffset)m_sortedOffsets.get(i)).m_offset;
	 
          m_objectOffsets[slotNum] = newOffset;
          BitUtil.putShort(m_buffer, m_objects_pointers_offset + slotNum * 2, newOffset);
      }

      return indx;
   }
   
   /**
    * Builds a second instance over a byte-for-byte copy of the page, sharing the same DataPage; it
    * is given a null logger, so only non-logging paths can run on it.
    */
   ObjectsBuffer cloneDEBUG()
   {
   	   byte[] newBuffer = new byte[m_buffer.length];
   	   
   	   System.arraycopy(m_buffer, 0, newBuffer, 0, m_buffer.length);
   	   return new ObjectsBuffer(newBuffer, m_page, m_offset_start, 
   			   m_total_available, null, m_pageType, false);
   }
   
   // Page type 1 holds blob objects
   @Override
   void setPageType(byte pageType)
   {
      this.m_pageType = pageType;
      this.m_blobObjects = (this.m_pageType == 1);
   }

   /**
    * Order matters: offsets must exist before initValues zeroes a new header, and updateMemory
    * then loads the copies from whatever the header holds.
    */
   ObjectsBuffer(byte[] buffer, DataPage page, short startOffset, short totalAvailable, 
         Logger log, byte pageType, boolean initValues)
   {
      super();

      m_buffer = buffer;
      m_page = page;
      m_pageNum = page.getPageNum();
      m_total_available = totalAvailable;
      m_offset_start = startOffset;
      m_logger = log;
      this.m_pageType = pageType;
      this.m_blobObjects = (this.m_pageType == 1);
      
      m_transactionNote = new RecentTransactionNote();
      m_deleteNote = new DeleteNote();
      m_deleteBlobNote = new DeleteBlobNote();
      m_createNote = new CreateNote();
      m_replaceNote = new ReplaceNote();
      m_nextFragmentNote = new NextFragmentNote();

      calcOffsets();
      
      if (initValues)
    	  initValues();
      
      updateMemory();
   }

   @Override
   void setTransactionNum(long transactionNum) throws IOException
   {
   	  // The single-argument form always logs.
   	  setTransactionNum(transactionNum, true);
   }
   
   @Override
   void setTransactionNum(long transactionNum, boolean doLog) throws IOException
   {
      // Nothing happens when the number is unchanged. Otherwise the optional RecentTransactionNote
      // records old and new values before the field and the header are overwritten.
      long oldTrannum = this.m_transactionNum;
      
      if (!(transactionNum == oldTrannum))
      {
          if (doLog)
          {
              m_transactionNote.initNote(m_pageNum, oldTrannum, transactionNum);
              
              long noteID = m_logger.writeNote(m_transactionNote);
              m_page.setNoteID(noteID);
          }

     	   	  this.m_transactionNum = transactionNum;
    	      
          BitUtil.putLong(m_buffer, m_transaction_num_offset, transactionNum);
      }
   }
   
   /**
    * Returns a view over the slot's fragment, or null when the slot is empty or pending delete, so
    * callers must know the slot is live.
    */
   ObjectFragment getObjectFragment(byte slotNum)
   {
      ObjectFragment objectFragment = null;

      if (m_slots.get(slotNum) && !m_slots_pending_delete.get(slotNum))
         objectFragment = new ObjectFragment(m_buffer, m_objectOffsets[slotNum]);

      return objectFragment;
   }

   void delete(byte slotNum) throws IOException
   {
      // The public delete always logs and expects a live, non-pending slot.
      delete(slotNum, true);
   }

   private void delete(byte slotNum, boolean doLog) throws IOException
   {
   	   delete(slotNum, doLog, false);
   }
   
   /**
    * fromDeleted selects the reorg path: it acts only on pending slots, clears their pending bit
    * and leaves m_spaceUsed alone. The normal path rejects pending slots with an Error. Either way
    * followers slide down over the bytes, and the slot bit and pointer are cleared.
    */
   private void delete(byte slotNum, boolean doLog, boolean fromDeleted) throws IOException
   {
      if (fromDeleted && !m_slots_pending_delete.get(slotNum))
         return;

      if (!fromDeleted && m_slots_pending_delete.get(slotNum))
    	 throw new Error("Has pending delete flag");

      if (fromDeleted)
      {
         m_slots_pending_delete.set(slotNum, false);

         storeSlotPendingDeleteBits();
      }

      ObjectFragment fragment = new ObjectFragment(m_buffer, m_objectOffsets[slotNum]);

      if (doLog)
      {
         // The note keeps the data bytes after the header, the lead and last flags, class type and
         // object length for lead fragments, and the next dbkey for non-last fragments; undoDelete
         // rebuilds the fragment from these.
         m_deleteNote.initNote(
               Dbkey.createDbkey(m_pageNum, slotNum), m_pageType,
               m_buffer, 
               m_objectOffsets[slotNum] + fragment.getFragmentHeaderLength(), fragment.getFragmentLength(),
               fragment.isLeadFragment(), fragment.isLastFragment(),
               fragment.isLeadFragment() ? fragment.getClassType() : 0,
               fragment.isLeadFragment() ? fragment.getObjectLength() : 0,
               (!fragment.isLastFragment() ? fragment.getNextFragmentDbkey() : 0));
        	
         long noteID = m_logger.writeNote(m_deleteNote);
            
         // Stored the last note written in the page.
         m_page.setNoteID(noteID);
      }

      // Total length including header, e.g. a 20-byte fragment moves its followers by -20.
      short offsetMove = fragment.getTotalFragmentLength();	  
      // Must run before the entry leaves m_sortedOffsets, because it finds the slot there and
      // returns the index removed below.
      byte indx = shiftFollowers(slotNum, (short)(-1 * offsetMove));
      
      m_slots.set(slotNum, false);
      storeSlotBits();

      BitUtil.putShort(m_buffer, m_objects_pointers_offset + slotNum * 2, (short)0);
      m_objectOffsets[slotNum] = 0;
      
      // Remove the slot num from the list
      m_sortedOffsets.remove(indx);
      
      // A slot that was pending delete no longer counts in the space used,
      // so the space used only changes for a slot that was not pending delete
      if (!fromDeleted)
         m_spaceUsed -= offsetMove;
   }

   private int getNumUsedSlots(boolean includePending)
   {
   	   // Pending slots keep their used bit, so subtracting the pending count yields the live
   	   // slots.
   	   int totalUsedSlots = m_slots.cardinality();
   	   
   	   if (!includePending)
      	  totalUsedSlots -= m_slots_pending_delete.cardinality();
   	   
   	   return totalUsedSlots;
   }
   
   boolean hasFreeSlots()
   {
      // Pending-delete slots count as free here, though m_slots still marks them used until
      // doReorg removes them.
      return (getNumUsedSlots(false) < NUM_SLOTS);
   }
   
   boolean hasUsedSlots()
   {
      return (getNumUsedSlots(false) > 0);
   }
   
   short getFreeSpace()
   {
   	  // Current used space is m_spaceUsed, plus 23 bytes reserved for a new fragment
   	  int currentUsed = m_spaceUsed + OBJECTS_OFFSET + 23;
   	  // Bytes left after the header, the live fragments and 23 bytes held back for one more
   	  // fragment; e.g. 4096 available and 1000 used give 4096 - (1000 + 295 + 23) = 2778. The
   	  // result can be zero or negative.
   	  short freeSpace = (short)(this.m_total_available - currentUsed);

          return freeSpace;
   }

   short getFreeSpace(BitSetUtil otherFreeSlots)
   {
      // Holds back 23 more bytes per slot in otherFreeSlots, e.g. 3 such slots lower 2778 to 2709.
      if (otherFreeSlots != null)
         return (short)(getFreeSpace() - otherFreeSlots.cardinality() * 23);
      else
         return getFreeSpace();
   }

   private boolean hasRoom(short numBytes)
   { 
   	  // Current used space is m_spaceUsed;
   	  int bytesMoreUsed = m_spaceUsed + OBJECTS_OFFSET + numBytes;
   	  
   	  // E.g. 1000 bytes used and 2000 requested need m_total_available of at least 1000 + 295 +
   	  // 2000 = 3295.
   	  return (m_total_available >= bytesMoreUsed);
   }

   /**
    * Returns the lowest slot that is neither used here nor set in otherFreeSlots, or -1 when space
    * or slots run out. Nothing is marked, so repeated calls with the same sets return the same
    * slot.
    */
   byte getEmptySlot(BitSetUtil otherFreeSlots)
   {
   	   // If there is not enough space for the object fragment header even
   	   // all other free slots are used, return -1.
   	   if (getFreeSpace(otherFreeSlots) <= 0)
   		   return -1;
   	   
      // Create a copy of the buffer that has the used slots
      BitSetUtil tmp = (BitSetUtil)m_slots.clone();
      // Add the used (other)
      tmp.or(otherFreeSlots);
      
      // The combined set is full at 127 slots.
      if (tmp.cardinality() == NUM_SLOTS)
    	  return -1;
      
      return (byte)(tmp.nextClearBit(0));
   }

   byte allocate(short numBytes, int classType, boolean leadFragment, boolean lastFragment, 
                     boolean fixed, byte slotNum, int objectLength) 
      throws IOException
   {
   	  // Logged allocation; when fixed is true slotNum is used, otherwise the lowest clear slot.
   	  return allocate(numBytes, classType, leadFragment, lastFragment, fixed, 
   			         slotNum, true, false, objectLength);
   }
   
   /**
    * Appends a fragment after the physically last one and returns its slot. With doLog false,
    * missing room raises UndoRedoRedundancy for replay to catch; a page awaiting reorg raises an
    * Error when logging or redoing, and UndoRedoRedundancy on the undo path.
    */
   private byte allocate(short numBytes, int classType, boolean leadFragment, boolean lastFragment, 
                     boolean fixed, byte slotNum, boolean doLog, boolean isRedo, int objectLength) 
      throws IOException
   {
      byte ret = 0;

      try
      {
      if (getNeedsReorg())
      {
         // It's OK if we already logged the note since we will never actually
         // allocate the fragment in this page since we have to reorg the page
         // at first.
         // We should never get here so may as well throw an error
         if (doLog || isRedo)
      	    throw new Error("Cannot allocate a fragment in a page that needs reorganization");
         else
        	throw new UndoRedoRedundancy();
      }

      // Header plus data is what the fragment occupies and what m_spaceUsed grows by.
      int space = ObjectFragment.calcHeaderLength(leadFragment, lastFragment) + numBytes;

      if (!doLog && !hasRoom((short)space))
      	 throw new UndoRedoRedundancy();
      
      // -1 means no fragment exists and the new one starts at m_objects_offset.
      byte lastSlot = -1;
      
      if (m_sortedOffsets.size() > 0)  
    	  lastSlot = ((ObjectOffset)m_sortedOffsets.get(m_sortedOffsets.size()-1)).m_slotNum;

      short newFragmentStart = m_objects_offset;

      if(lastSlot != -1)
      {
         short lastObjectOffset = m_objectOffsets[lastSlot];
         ObjectFragment lastObjectFragment = new ObjectFragment(m_buffer, lastObjectOffset);

         // E.g. a last fragment at 345 with total length 10 puts the new one at 355.
         newFragmentStart = (short)(lastObjectOffset +
               lastObjectFragment.getTotalFragmentLength());
      }
 
      byte slotNo;
      
      // A fixed slot is used as given, which lets replay recreate the exact slot named in the
      // note.
      if (fixed)
    	 slotNo = slotNum;
      else
         slotNo = (byte)m_slots.nextClearBit(0);

      // The note is written and its id stored on the page before any byte changes.
      if (doLog)
      {
     	 m_createNote.initNote(
     	    Dbkey.createDbkey(m_pageNum, slotNo), 
             numBytes, classType, leadFragment, lastFragment, objectLength);
     	
         // Write the note to the log
         long noteID = m_logger.writeNote(m_createNote);
      
         // Stored the last note written in the page.
         m_page.setNoteID(noteID);
      }

      m_slots.set(slotNo);
      
      storeSlotBits();

      // Appending keeps the list sorted because the new offset lies past every existing fragment.
      m_sortedOffsets.add(new ObjectOffset(slotNo, newFragmentStart));
      m_objectOffsets[slotNo] = newFragmentStart;

      BitUtil.putShort(m_buffer, m_objects_pointers_offset + slotNo * 2, newFragmentStart);
      m_spaceUsed += space;
      
      ObjectFragment.createHeader(m_buffer, newFragmentStart, (short)space,
            classType, leadFragment, lastFragment, objectLength);
      
      ret = slotNo;
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
      	   throw ex;
      }
      return ret;
   }

   /**
   @param slotNum - which slot the object to be replaced is in
   @param newValue - new value of the object
   @param noteMode - one of NO_LOGGING, NO_UNDO_DATA_LOGGING or FULL_LOGGING
   */
   void replace(byte slotNum, byte[] newValue, int offset, short len, byte noteMode)
         throws IOException
   {
   	   // The header's total length is rewritten before followers move, and the new data is written
   	   // only after they move, so a growing value never overwrites the next fragment.
   	   ObjectFragment fragment = new ObjectFragment(m_buffer, m_objectOffsets[slotNum]);
   	   fragment.setInitialized();
   	   
   	   // Only FULL_LOGGING passes the buffer to the note, so only then can the old bytes be
   	   // captured.
   	   if (noteMode != NO_LOGGING)
   	   {
   	   	   // NOTE: FOR EFFICIENCY, implement caching of the old object, thereby making
   	   	   // only ONE copy of the old object value, stored in the cache.
   		   m_replaceNote.initNote(Dbkey.createDbkey(m_pageNum, slotNum), 
   		         fragment.isLeadFragment(), fragment.isLastFragment(),
                 fragment.isLeadFragment() ? fragment.getClassType() : 0,
                 fragment.isLeadFragment() ? fragment.getObjectLength() : 0,
                  ((noteMode == FULL_LOGGING) ? m_buffer : null), 
                  m_objectOffsets[slotNum] + fragment.getFragmentHeaderLength(),
                  fragment.getFragmentLength(), newValue, offset, len);
   		   
           long noteID = m_logger.writeNote(m_replaceNote);
           m_page.setNoteID(noteID);
   	   }

   	   short oldLen = fragment.getFragmentLength();
       // Positive to grow, negative to shrink; e.g. 10 old bytes replaced by 25 move followers up
       // by 15.
       short offsetMove = (short)(len - oldLen);
       
       // Only replay checks room here; running out raises UndoRedoRedundancy, which each caller
       // using NO_LOGGING catches.
       if (noteMode == NO_LOGGING && !hasRoom(offsetMove))
       	   throw new UndoRedoRedundancy();
       
   	   fragment.setTotalFragmentLength((short)(fragment.getFragmentHeaderLength() + len));
   	   m_spaceUsed += offsetMove;
   	   
   	   if (offsetMove != 0) 
   		   shiftFollowers(slotNum, offsetMove);

       fragment.updateData(newValue, offset);
   }
   
   /**
    * Overwrites the data in place with as many bytes as the fragment already holds, with no
    * resizing. The ReplaceNote carries the new bytes but no old value, and the slot must be live
    * since getObjectFragment returns null otherwise.
    */
   void updateData(byte slotNum, byte[] data, int offset) throws IOException
   {
   	   ObjectFragment fragment = getObjectFragment(slotNum);
   	   
   	   fragment.setInitialized();
   	   
       short fragmentLength = fragment.getFragmentLength();
       
       m_replaceNote.initNote(Dbkey.createDbkey(m_pageNum, slotNum), 
		         fragment.isLeadFragment(), fragment.isLastFragment(),
                 fragment.isLeadFragment() ? fragment.getClassType() : 0,
                 fragment.isLeadFragment() ? fragment.getObjectLength() : 0,
                  null, 0, (short)0, data, offset, fragmentLength);
		   
       long noteID = m_logger.writeNote(m_replaceNote);
 
       fragment.updateData(data, offset);
      
       m_page.setNoteID(noteID);
   }
   
   /**
    * Logs the link when doLog is set. On replay an empty slot is skipped, while a logged call on
    * an empty slot throws an Error. A last fragment is left unchanged.
    */
   void setNextFragmentDbkey(byte slotNum, long dbk, boolean doLog) throws IOException
   {
   	    if (doLog)
   		{
   	    	m_nextFragmentNote.initNote(Dbkey.createDbkey(m_pageNum, slotNum), dbk);
   		   
            long noteID = m_logger.writeNote(m_nextFragmentNote);
            m_page.setNoteID(noteID);
   		}
   	  
   	    // Sometimes we might redo this for fragments that were just deleted
   	    if (m_slots.get(slotNum))
   	    {
          ObjectFragment fragment = getObjectFragment(slotNum);
          
          // A last fragment has no next fragment
          if (!fragment.isLastFragment())
             fragment.setNextFragmentDbkey(dbk);
   	    }
   	    else if (doLog)
	   		throw new Error("Could not find slot " + slotNum);
   }

   // If only get lead fragments is true,  only fragments where fragment.isLeadFragment is true will be returned
   byte[] getUsedSlots(boolean onlyGetLeadFragments)
   {
      // Sized for every live slot; when only lead fragments are wanted, the filled prefix is
      // copied out below. E.g. live slots 2, 4 and 7 with only 4 a lead give [4].
      byte[] bits = new byte[getNumUsedSlots(false)];
      int j = 0;

      for(int i = 0; i < NUM_SLOTS; ++i)
      {
         // Only add the used slot if it isn't pending delete
         // Do not get the fragment if it's pending delete

         if (!m_slots.get(i) || m_slots_pending_delete.get(i))
            continue;

         boolean addSlot = true;

         if (onlyGetLeadFragments)
         {
            ObjectFragment fragment = new ObjectFragment(m_buffer, m_objectOffsets[i]);
            addSlot =  fragment.isLeadFragment();
         }

         if (addSlot)
            bits[j++] = (byte)i;
      }

      // Without filtering every entry is filled, so the array is returned as is.
      if (!onlyGetLeadFragments)
         return bits;

      byte[] tmp = new byte[j];

      for(int i = 0; i < tmp.length; ++i)
         tmp[i] = bits[i];

      return tmp;
   }
   
    @Override
    public void undo(IContentBufferNote note) throws IOException
    {
       // Every note is cast to IObjectsBufferNote first, so a note of another kind fails the cast
       // before the Error below. NextFragmentNote is ignored because undoDelete restores the next
       // dbkey from its DeleteNote.
       byte slotNum = ((IObjectsBufferNote)note).getSlotNum();
 		
       if (note instanceof CreateNote)
       {
          undoCreate(slotNum);
       }
       else if (note instanceof DeleteBlobNote)
       {
          undoDeleteBlob(slotNum);
       }
       else if (note instanceof ReplaceNote)
       {
          undoReplace(slotNum, ((ReplaceNote)note).m_noUndoData,
         		((ReplaceNote)note).m_oldValue, 
                ((ReplaceNote)note).m_oldOffset, 
                ((ReplaceNote)note).m_oldLength);
       }
       else if (note instanceof DeleteNote)
       {
          undoDelete(slotNum,
     		((DeleteNote)note).m_oldValue, 
     		((DeleteNote)note).m_offset,
     		((DeleteNote)note).m_length, 
     		((DeleteNote)note).m_lead,
     		((DeleteNote)note).m_last,
     		((DeleteNote)note).m_classType,
            ((DeleteNote)note).m_totalObjectLength,
            ((DeleteNote)note).m_nextFragmentDbkey);
       }
       else if (note instanceof NextFragmentNote)
       {
          // Nothing to do here.
       }
       else
       {
    	  throw new Error("Unknown note");
       }
   }

   @Override
   public void redo(IContentBufferNote note) throws IOException
   {
   	  try
   	  {
       // Each branch checks the slot bit first, so a change already on the page is skipped, and an
       // UndoRedoRedundancy thrown underneath is swallowed by the catch below.
       byte slotNum = ((IObjectsBufferNote)note).getSlotNum();
 		
       if (note instanceof CreateNote)
       {
      	  if (!m_slots.get(slotNum))
          {
             // isRedo with a fixed slot recreates the fragment in the note's slot; a page awaiting
             // reorg makes allocate throw an Error.
             allocate(((CreateNote)note).m_fragmentSize, 
	            ((CreateNote)note).m_classType, ((CreateNote)note).m_lead,
	            ((CreateNote)note).m_last, true, slotNum, false, true, ((CreateNote)note).m_totalObjectLength);
    	  }
       }
       else if (note instanceof DeleteBlobNote)
       {
          // This calls delete(slot, false), which ends in delete(slot, false, false) and throws an
          // Error if the slot is pending delete.
          // Only redo the delete if the slot is in use
          if (m_slots.get(slotNum))
          {
             delete(slotNum, false);
          }
       }
       else if (note instanceof ReplaceNote)
       {
          // Only redo the replace if the slot is in use
          if (m_slots.get(slotNum))
          {
           replace(slotNum, 
         		((ReplaceNote)note).m_newValue, 
        			((ReplaceNote)note).m_newOffset,
        			((ReplaceNote)note).m_newLength, NO_LOGGING);
       }
       }
       else if (note instanceof DeleteNote)
       {
          // Only redo the delete if the slot is in use
          if (m_slots.get(slotNum))
          {
             delete(slotNum, false, false);
          }
       }
       else if (note instanceof NextFragmentNote)
       {
          setNextFragmentDbkey(slotNum, ((NextFragmentNote)note).m_nextFragmentDbk, false);
       }
       else
       {
    	  throw new Error("Unknown note");
       }
   	  }
   	  catch (UndoRedoRedundancy ex)
   	  {
   	  }
   }
   
   private void undoDelete(byte slotNum, 
 			byte[] oldValue, int offset, short len,
 			boolean lead, boolean last,	int classType, 
            long totalObjectLength, long nextFragmentDbkey)
  throws IOException 
  {
	   // A used slot means the fragment is already back. Otherwise a fragment of len data bytes is
	   // allocated in the same slot, replace with the same len moves nothing and copies the old
	   // bytes in, and the next link is restored for non-last fragments.
	   if (m_slots.get(slotNum))
		  return;
	   
  	   try
  	   {
   	   allocate(len, classType, lead, last, true, slotNum, false, false, (int)totalObjectLength);
   	   replace(slotNum, oldValue, offset, len, NO_LOGGING);
   	   
       if (!last)
          setNextFragmentDbkey(slotNum, nextFragmentDbkey, false);
   	   }
   	   catch (UndoRedoRedundancy ex)
   	   {
   	   }
   }

	private void undoReplace(byte slotNum, boolean noUndoData,
			byte[] oldValue, int offset, short len) throws IOException  {
		// Skipped when the note holds no old value or the slot is gone; otherwise the old bytes
		// return and the fragment is resized to the old length.
		if (noUndoData)
			return;
		if (!m_slots.get(slotNum))
		{
		   return;
		}
      
      try
      {
		replace(slotNum, oldValue, offset, len, NO_LOGGING);
      }
      catch (UndoRedoRedundancy ex)
      {
      }
	}

   
   
	private void undoCreate(byte slotNum) throws IOException {
		// Removes the created fragment without logging; skipped when the slot is already empty or
		// the page awaits reorg.
		if (!m_slots.get(slotNum) || getNeedsReorg())
			return;
		
		delete(slotNum, false, false);
	}

	
	private void undoDeleteBlob(byte slotNum) throws IOException{
		
		// Revives only a slot that is both used and pending delete. The pending bit is cleared and
		// stored first because getObjectFragment returns null for a pending slot; then its length
		// goes back into m_spaceUsed, and the reorg flag clears once no pending slot remains.
		if (!(m_slots.get(slotNum) && m_slots_pending_delete.get(slotNum)))
			return;

        m_slots_pending_delete.set(slotNum, false);
        storeSlotPendingDeleteBits();
        m_spaceUsed += getObjectFragment(slotNum).getTotalFragmentLength();
        
        if (m_slots_pending_delete.cardinality() == 0)
           setNeedsReorg(false);
	}
	
	Object getCachedState()
	{
		return m_cachedState;
	}
	
	void setCachedState(Object cached)
	{
		m_cachedState = cached;
	}
	
   /**
    * Pairs a slot with its fragment offset; ordering uses the offset alone, which Arrays.sort
    * relies on to order m_sortedOffsets physically, and shiftFollowers edits m_offset in place.
    */
   private static class ObjectOffset implements Comparable
   {
       byte m_slotNum;
       short m_offset;
       
       ObjectOffset(byte slotNum, short offset)
       {
           m_slotNum = slotNum;
           m_offset = offset;
       }
       
       /**
        * Linear search returning the list index, which fits a byte with at most 127 entries; a
        * missing slot throws an Error.
        */
       static byte findSlot(ArrayList offsets, byte slotNum)
       {
           for(int i = 0; i < offsets.size(); ++i)
        	   if (((ObjectOffset)offsets.get(i)).m_slotNum == slotNum)
        		   return (byte)i;
    	   
           throw new Error("Slot not found.");
       }
       
       public int compareTo(Object o)
       {
           if (m_offset < ((ObjectOffset)o).m_offset)
               return -1;
           if (m_offset > ((ObjectOffset)o).m_offset)
               return 1;
           else
               return 0;
       }
   }
}
