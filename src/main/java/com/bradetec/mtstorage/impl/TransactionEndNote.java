/*
 * A log note that records the end of a transaction, carrying its number and whether it committed.
 * writeNote emits a type byte, a commit flag byte and an 8-byte transaction number. initNote reads
 * the same layout back, starting just after the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class TransactionEndNote
	extends AbstractNote
	implements ITransactionControl
{
	static final byte NOTE_TYPE = (byte)0x29;

	/**
	 * The note belongs to no page, so this always reports 0.
	 */
	public long getPageNum()
	{
		return 0;
	}

	public long getTransactionNum()
	{
		return m_transactionNum;
	}

	/**
	 * Reused on every writeNote call to encode the 8-byte transaction number.
	 */
	byte[] m_scratchBuffer = new byte[8];

	boolean m_committed;
	long m_transactionNum;

	public int writeNote(final INoteWriter noteWriter)
		throws IOException
	{
		noteWriter.write(TransactionEndNote.NOTE_TYPE);
		noteWriter.write((byte)(m_committed ? 1 : 0));
		BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
		noteWriter.write(m_scratchBuffer, 0, 8);

		// 1 type byte plus 1 flag byte plus 8 number bytes gives 10.
		return 10;
	}

	/**
	 * The offset must point at the commit flag, not at the type byte; only a stored value of 1
	 * counts as committed.
	 */
	public void initNote(final byte[] buf, final int offset)
	{
		int iBuf = offset;
		m_committed = buf[iBuf++] == 1;
		m_transactionNum = BitUtil.getLong(buf, iBuf);
	}

	void initNote(final long transactionNum, final boolean committed)
	{
		m_transactionNum = transactionNum;
		m_committed = committed;
	}
}
