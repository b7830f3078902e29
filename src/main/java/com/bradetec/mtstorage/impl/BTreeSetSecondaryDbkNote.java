package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
   * This class represents the note that stores the information
   * about setting specific entry's secondary dbk.
   * The note is used for storing this information on disk,
   * retrival its values from disk, and printing its generated
   * log file..
   */
  final class BTreeSetSecondaryDbkNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
  {
    /**
     * The note-type identifier for instances of this class.
     */
    final static byte NOTE_TYPE = 25;
    /**
     * Byte array buffer that is used in writing
     * long and int values
     */
    byte[]   m_scratchBuffer = new byte[8];
    /**
     * Stores the Page Number of the page that this note relates to.
     */
    long     m_pageNum;
    /**
     * Stores the secondary dbk for the entry 
     */
    long     m_secondaryDbk;
    /**
     * Stores the position of the entry in the node that it exists in.
     */
    int      m_entryPosition;

    /**
     * Returns a debug string for this note.
     *
     * @return The debug string.
     */
    public String toString()
    {
      return getClass().getName() + " page " + m_pageNum;
    }

    /**
     * This function is used to get the page Number of the note.
     *
     * @return The page Number of the note page (of the for which the note is written).
     *
     */
    public long getPageNum()
    {
      return m_pageNum;
    }
    
    /**
     * This function is used to get the secondary dbk of the entry.
     * 
     * @return The secondary dbk of the entry
     */
    public long getSecondaryDbk()
    {
      return m_secondaryDbk;
    }
    
    /**
     * This function is used to get the position of entry in the node
     * 
     * @return The entry position
     */
    public int getEntryPosition()
    {
      return m_entryPosition;
    }

    /**
     * Writes this note to log.
     *
     * @param   writer The interface for writing the note.
     *
     * @return The number of bytes written.
     *
     * @throws  java.io.IOException If there is an I/O error.
     */
    public int writeNote(INoteWriter writer) throws java.io.IOException
    {
      // The note is laid out as one type byte, then the page number (8 bytes), the secondary dbk
      // (8 bytes) and the entry position (4 bytes); initNote must read the fields back in this
      // same order.
      writer.write(NOTE_TYPE);
      
      // The one scratch buffer is reused for every field, so each value must be written out before
      // the next put overwrites it; this also means concurrent writes of the same note instance
      // would corrupt each other.
      BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
      writer.write(m_scratchBuffer, 0, 8);
      
      BitUtil.putLong(m_scratchBuffer, 0, m_secondaryDbk);
      writer.write(m_scratchBuffer, 0, 8);
      
      BitUtil.putInt(m_scratchBuffer, 0, m_entryPosition);
      writer.write(m_scratchBuffer, 0, 4);
      
      // The fixed size is 1 + 8 + 8 + 4 = 21 bytes, and it has to change whenever a field is added
      // or resized.
      return 21;
    }

    /**
     * Initialize this note instance from a log file.
     *
     * @param   noteAreaBuffer The buffer containing the log from which this instance is
     *          initialized.
     * @param   dataStartOffset The offset of the data from which to initialize this
     *          instance.
     */
    public void initNote(byte[] noteAreaBuffer, int dataStartOffset)
    {
      // dataStartOffset points just past the type byte, which the caller has already consumed; the
      // offsets advance by 8, 8 and then 4, matching writeNote.
      m_pageNum = BitUtil.getLong(noteAreaBuffer, dataStartOffset);
      dataStartOffset += 8;
      
      m_secondaryDbk = BitUtil.getLong(noteAreaBuffer, dataStartOffset);
      dataStartOffset += 8;
      
      m_entryPosition = BitUtil.getInt(noteAreaBuffer, dataStartOffset);
    }
    
    /**
     * Initialize a new instance of this note type.
     * 
     * @param pageNum             The Page Number of this note.
     * @param secondaryDbk        The secondary dbk to set.
     * @param entryPosition       The entry position in the node.
     */
    void initNote(long pageNum, long secondaryDbk, int entryPosition)
    {
      m_pageNum = pageNum;
      m_secondaryDbk = secondaryDbk;
      m_entryPosition = entryPosition;
    }
 }
