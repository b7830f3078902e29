/*
 * Serializes a logical delete marker for a transaction, with an optional dbkey. writeNote emits a
 * start/end flag, the transaction number and a dbkey flag, then the dbkey only when it is nonzero.
 * initNote reads the same fields back, starting just after the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

class DeleteLogicalNote extends LogicalNote implements IVisibleDbkLogicalNote {
    protected static byte NOTE_TYPE = (byte) 51;

    long m_dbkey;

    private boolean m_useThisDbkey;

    /*
     * (non-Javadoc)
     * 
     * @see com.bradetec.mtstorage.impl.LogicalNote#getType()
     */
    byte getType() {
        return NOTE_TYPE;
    }

    public long getDbk() {
        return m_dbkey;
    }

    public int writeNote(INoteWriter writer) throws IOException {

        // getType is used rather than NOTE_TYPE so subclasses such as
        // DeleteByAsyncThreadLogicalNote write their own type byte.
        writer.write(getType());

        // byte # 1 - start / end
        writer.write(m_start ? (byte) 1 : (byte) 0);

        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        writer.write(m_scratchBuffer, 0, 8); // long 8

        // byte # 11
        writer.write(m_useThisDbkey ? (byte) 1 : (byte) 0);

        // Type, start flag, 8-byte transaction number and dbkey flag make 11 bytes; a nonzero
        // dbkey brings it to 19.
        int len = 11;

        if (m_dbkey != Constants.NO_TRANSACTION) {
            BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
            writer.write(m_scratchBuffer, 0, 8); // long 8 - dbkey

            len += 8;
        }

        return len;
    }

    public void initNote(byte[] buffer, int offset) {
        int pos = offset;
        m_start = buffer[pos++] == 1;

        m_transactionNum = BitUtil.getLong(buffer, pos);
        pos += 8;

        m_useThisDbkey = buffer[pos++] == 1;
        // The stored flag, not the dbkey value, decides whether 8 more bytes follow; zero is the
        // no-dbkey value.
        if (m_useThisDbkey) {
            m_dbkey = BitUtil.getLong(buffer, pos);
        } else {
            m_dbkey = Constants.NO_TRANSACTION;
        }
    }

    void initNote(long transactionNum, boolean start) {
        m_transactionNum = transactionNum;
        m_start = start;
        m_useThisDbkey = false;
        m_dbkey = Constants.NO_TRANSACTION;
    }

    void initNote(long transactionNum, boolean start, long dbkey) {
        m_transactionNum = transactionNum;
        m_start = start;
        m_useThisDbkey = dbkey != Constants.NO_TRANSACTION;
        m_dbkey = dbkey;
    }

    // used for debug printing
    public String toString() {
        return getClass().getName() + " transaction: " + m_transactionNum
                + " start: " + m_start;
    }
}
