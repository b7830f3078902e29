/*
 * Base for logical log notes, each carrying a transaction number and whether it marks the start or
 * the end of a logical operation. The shared encoding is the subclass type byte, a start flag byte
 * and the 8-byte transaction number, 10 bytes in all, and decoding reads it back from just after
 * the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

//
// These are the notes constituting logical logging.
// This is abstract base class. The encoding scheme for notes must ensure that
// the first byte in buffer differentiates between different note types.
//
abstract class LogicalNote extends AbstractNote implements ILogicalNote
{
  /**
   * Written as the first byte so readers can tell note types apart.
   */
  abstract byte getType();

  ////////////////////////////////////////////////////////////////////////////
  public boolean noteStart()
  {
    return m_start;
  }

  ////////////////////////////////////////////////////////////////////////////
  public long getPageNum()
  {
    // Logical notes belong to no page, so 0 is returned.
    return 0;
  }

  ////////////////////////////////////////////////////////////////////////////
  public long getTransactionNum()
  {
    return m_transactionNum;
  }

  ////////////////////////////////////////////////////////////////////////////
  public int writeNote(INoteWriter noteWriter) throws IOException
  {
    noteWriter.write(getType());
    // 1 is written for a start note and 0 otherwise; initNote treats only 1 as true.
    noteWriter.write((byte) (m_start ? 1 : 0));
    BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
    noteWriter.write(m_scratchBuffer, 0, 8);
    return 1 + 1 + 8;
  }

  ////////////////////////////////////////////////////////////////////////////
  public void initNote(byte[] buffer, int offset)
  {
    // offset must point just past the type byte: the start flag is read first, then the
    // transaction number.
    int bufferOffset = offset;
    m_start = (buffer[bufferOffset++] == 1);
    m_transactionNum = BitUtil.getLong(buffer, bufferOffset);
  }

  ////////////////////////////////////////////////////////////////////////////
  void initNote(long transactionNum, boolean start)
  {
    m_transactionNum = transactionNum;
    m_start = start;
  }

  ////////////////////////////////////////////////////////////////////////////
  public String toString()
  {
    return getClass().getName() +
        " transaction: " + m_transactionNum +
        " start: " + m_start;
  }

  ////////////////////////////////////////////////////////////////////////////
  byte[] m_scratchBuffer = new byte[8];
  long m_transactionNum;
  boolean m_start;
}
