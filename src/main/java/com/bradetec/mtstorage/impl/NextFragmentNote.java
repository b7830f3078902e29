/*
 * Records that the fragment at m_dbkey continues at m_nextFragmentDbk. It encodes as NOTE_TYPE
 * followed by the two 8-byte dbkeys, 17 bytes in all, and initNote(byte[], int) decodes both
 * dbkeys from just after the type byte; the page and slot numbers are derived from m_dbkey through
 * Dbkey.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

//
// This note links up a fragment to the next fragment.
//
final class NextFragmentNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo
{
  ////////////////////////////////////////////////////////////////////////////
  public String toString()
  {
    return getClass().getName() + " dbk " + m_dbkey;
  }

  ////////////////////////////////////////////////////////////////////////////
  public long getDbkey()
  {
    return m_dbkey;
  }

  public long getPageNum()
  {
    return Dbkey.getPageNumber(m_dbkey);
  }

  public byte getSlotNum()
  {
    return Dbkey.getSlot(m_dbkey);
  }

  ////////////////////////////////////////////////////////////////////////////
  public int writeNote(INoteWriter noteWriter) throws IOException
  {
    // The type byte comes first so a reader can pick the note class before decoding the rest.
    noteWriter.write(NOTE_TYPE);
    BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
    noteWriter.write(m_scratchBuffer, 0, 8);
    // The same 8-byte scratch buffer is filled and written twice, once for each dbkey.
    BitUtil.putLong(m_scratchBuffer, 0, m_nextFragmentDbk);
    noteWriter.write(m_scratchBuffer, 0, 8);

    return 1 + 8 + 8;
  }

  ////////////////////////////////////////////////////////////////////////////
  public void initNote(byte[] buffer, int offset)
  {
    // offset points past the type byte, which writeNote emits but this method does not read.
    int bufferOffset = offset;

    // Read the dbk from the buffer and store it.
    m_dbkey = BitUtil.getLong(buffer, bufferOffset);

    bufferOffset += 8;

    m_nextFragmentDbk = BitUtil.getLong(buffer, bufferOffset);
  }

  ////////////////////////////////////////////////////////////////////////////
  void initNote(long dbk, long nextFragmentDbk)
  {
    m_dbkey = dbk;
    m_nextFragmentDbk = nextFragmentDbk;
  }

  ////////////////////////////////////////////////////////////////////////////
  byte[] m_scratchBuffer = new byte[8];

  ////////////////////////////////////////////////////////////////////////////
  // Type byte written first in the encoded note.
  static final byte NOTE_TYPE = 11;
  long m_dbkey;
  long m_nextFragmentDbk;
}
