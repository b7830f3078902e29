/*
 * Log note marking a transaction's start, carrying only the transaction number. writeNote emits
 * type byte 40 and then the number as 8 bytes through a per-instance scratch buffer, and reports 9
 * bytes. initNote sets the number from a buffer or directly.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class TransactionBeginNote extends AbstractNote implements ITransactionControl {

	static final byte NOTE_TYPE			= (byte) 40;

	//Abstract types to override
	public long getPageNum()
	{
		// Not tied to a page, so it reports 0.
		return 0;
	}

	public long getTransactionNum()
	{
		return m_transactionNum;	
	}

	byte [] 		m_scratchBuffer = new byte[8];
	long 			m_transactionNum;

	//Abstract methods to override

	public int writeNote(INoteWriter logFile) throws IOException
	{
		logFile.write(NOTE_TYPE);
		BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
		logFile.write(m_scratchBuffer, 0, 8);
		return 1 + 8;
	}

	public void initNote(byte[] buffer, int offset) 
	{
		m_transactionNum = BitUtil.getLong(buffer, offset);
	}

	void initNote(long transactionID) 
	{
		m_transactionNum = transactionID;
	}

}
