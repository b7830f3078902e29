/*
 * Logs that a dbkey is to be deleted when its transaction commits. It writes a fixed 17-byte
 * record: the type byte, the 8-byte transaction number and the 8-byte dbkey.
 * AsyncDeleteManager.redo reads the dbkey and transaction ID back through the IRedoNoteInfo
 * getters.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class AsyncDeleteNote extends AbstractNote implements IRedoNoteInfo
{
	private static final byte NOTE_TYPE = 80;
	private byte[] m_scratchBuffer = new byte[8];

	long m_transactionNum;
	long m_dbkey;					// the actual dbkey to delete on commit

	byte getType()
	{
		return NOTE_TYPE;
	}

	public long getDbk()
	{
		return m_dbkey;
	}

	public long getTransID()
	{
		return m_transactionNum;
	}

	/**
	 * Always 0, because the note names an object by dbkey rather than a page.
	 */
	public long getPageNum()
	{
		return 0;
	}



	public int writeNote(INoteWriter out) throws IOException
	{
		out.write(getType());
		BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
		out.write(m_scratchBuffer, 0, 8);
		BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
		out.write(m_scratchBuffer, 0, 8);
		// type, transaction number and dbkey
		return 1 + 8 + 8;
	}

	/**
	 * The offset must point just past the type byte; the next 16 bytes are the transaction number
	 * and then the dbkey.
	 */
	public void initNote(byte[] bytes, int offset)
	{
		int off = offset;
		m_transactionNum = BitUtil.getLong(bytes, off);
		off += 8;
		m_dbkey  = BitUtil.getLong(bytes, off);
	}

	void initNote(long transactionNumber, long toDelete)
	{
		m_transactionNum = transactionNumber;
		m_dbkey = toDelete;
	}

	public String toString()
	{
		return getClass().getName() + " transaction: " + m_transactionNum + " dbkey: " + m_dbkey; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
