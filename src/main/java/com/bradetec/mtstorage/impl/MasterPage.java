/*
 * Lays out page 0: after the common Page header it stores a flags byte, a session timestamp, a
 * database timestamp, a version number and, for each of NUM_CHAINS page chains, a first and a last
 * page number. initValues resets a page to a fresh state, with the current time as database
 * timestamp and every chain anchor set to 0. Chains are indexed by the *_CHAIN_ANCHOR constants,
 * and every field is read and written in place in m_buffer through BitUtil.
 */
package com.bradetec.mtstorage.impl;

//
// This page holds the anchors of the page chains.
// It is page number 0.
//
final class MasterPage extends Page
{
  ////////////////////////////////////////////////////////////////////////////
  MasterPage()
  {
    setPageNum(MASTER_PAGE_NUM);
  }


  ////////////////////////////////////////////////////////////////////////////
  void initValues()
  {
    super.initValues();

    // Set again after super.initValues so a reinitialized page still carries page number 0.
    setPageNum(MASTER_PAGE_NUM);

    setPageType((byte) 5);

    setDBTimestamp(System.currentTimeMillis());
    
    setFlags((byte)0);
    setSessionTimestamp(0);
    
    setVersion(15);

    // Each chain starts with both its first and its last page number at 0.
    for(byte chain = 0; chain < NUM_CHAINS; ++chain){
      setChainFirst(chain, 0L);
      setChainLast(chain, 0L);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  int getVersion()
  {
    return BitUtil.getInt(m_buffer, VERSION_OFFSET);
  }

  ////////////////////////////////////////////////////////////////////////////
  private void setFlags(byte flags)
  {
    m_buffer[FLAGS_OFFSET] = flags;
  }

  ////////////////////////////////////////////////////////////////////////////
  private byte getFlags()
  {
    return m_buffer[FLAGS_OFFSET];
  }
  
  ////////////////////////////////////////////////////////////////////////////
  void setVersion(int version)
  {
    BitUtil.putInt(m_buffer, VERSION_OFFSET, version);
  }

  ////////////////////////////////////////////////////////////////////////////
  long getSessionTimestamp()
  {
    return BitUtil.getLong(m_buffer, SESSION_TIMESTAMP_OFFSET);
  }

  ////////////////////////////////////////////////////////////////////////////
  void setSessionTimestamp(long timestamp)
  {
    BitUtil.putLong(m_buffer, SESSION_TIMESTAMP_OFFSET, timestamp);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  long getDBTimestamp()
  {
    return BitUtil.getLong(m_buffer, DB_TIMESTAMP_OFFSET);
  }

  ////////////////////////////////////////////////////////////////////////////
  void setDBTimestamp(long timestamp)
  {
    BitUtil.putLong(m_buffer, DB_TIMESTAMP_OFFSET, timestamp);
  }

  ////////////////////////////////////////////////////////////////////////////
  long getChainFirst(byte chainNum)
  {
    return BitUtil.getLong(m_buffer, getAnchorOffset(chainNum));
  }

  ////////////////////////////////////////////////////////////////////////////
  void setChainFirst(byte chainNum, long pageNum)
  {
    BitUtil.putLong(m_buffer, getAnchorOffset(chainNum), pageNum);
  }

  ////////////////////////////////////////////////////////////////////////////
  private static short getAnchorOffset(byte chainNum)
  {
    // First-page anchors are 8-byte page numbers from offset 47; for example chain 2
    // (USED_INDEX_CHAIN_ANCHOR) is at 47 + 2 * 8 = 63.
    return (short) (CHAIN_ANCHORS_OFFSET + chainNum * 8);
  }

  ////////////////////////////////////////////////////////////////////////////
  long getChainLast(byte chainNum)
  {
    return BitUtil.getLong(m_buffer, getChainLastOffset(chainNum));
  }

  ////////////////////////////////////////////////////////////////////////////
  void setChainLast(byte chainNum, long pageNum)
  {
    BitUtil.putLong(m_buffer, getChainLastOffset(chainNum), pageNum);
  }

  ////////////////////////////////////////////////////////////////////////////
  private static short getChainLastOffset(byte chainNum)
  {
    // The last-page table follows all NUM_CHAINS first-page slots, starting at 47 + 9 * 8 = 119,
    // the same value as CHAIN_LAST_OFFSET; chain 2's last page is at 119 + 16 = 135, and the table
    // ends at byte 191.
    return  (short) (CHAIN_ANCHORS_OFFSET + 8*NUM_CHAINS + chainNum *8);
  }


  
  ////////////////////////////////////////////////////////////////////////////
  static final long MASTER_PAGE_NUM = 0;

  /**
   * Both anchor tables have 9 slots of 8 bytes, so chain numbers must stay below this.
   */
  static final short NUM_CHAINS = 9;

  static final byte FREE_CHAIN_ANCHOR = 0;
  static final byte FULL_INDEX_CHAIN_ANCHOR = 1;
  static final byte USED_INDEX_CHAIN_ANCHOR = 2;
  static final byte FULL_HEADER_CHAIN_ANCHOR = 3;
  static final byte USED_HEADER_CHAIN_ANCHOR = 4;
  static final byte FULL_BLOB_CHAIN_ANCHOR = 5;
  static final byte USED_BLOB_CHAIN_ANCHOR = 6;
  static final byte FULL_BTREE_CHAIN_ANCHOR = 7;
  static final byte USED_BTREE_CHAIN_ANCHOR = 8;

  ////////////////////////////////////////////////////////////////////////////
  // Lengths and offsets defined below.
  private static final short FLAGS_OFFSET = 10;
  
  /**
   * Fields are packed back to back after the flags byte at 10: transaction number at 11, session
   * timestamp at 19, an 8-byte reserved slot at 27, database timestamp at 35, and the 4-byte
   * version at 43.
   */
  private static final short TRANSACTION_NUM_OFFSET = 
      (short) (FLAGS_OFFSET + 1);
  
  private static final short SESSION_TIMESTAMP_OFFSET = 
      (short) (TRANSACTION_NUM_OFFSET + 8);
  
  private static final short RESERVED_8BYTES_OFFSET = 
      (short) (SESSION_TIMESTAMP_OFFSET + 8);
  
  private static final short DB_TIMESTAMP_OFFSET =
      (short) (RESERVED_8BYTES_OFFSET + 8);
  
  private static final short VERSION_OFFSET =
      (short) (DB_TIMESTAMP_OFFSET + 8);

  // Master page specific.
  private static final short CHAIN_ANCHORS_OFFSET =
      (short) (VERSION_OFFSET + 4);

  private static final short CHAIN_LAST_OFFSET =
    (short) (CHAIN_ANCHORS_OFFSET + NUM_CHAINS*8);
}
