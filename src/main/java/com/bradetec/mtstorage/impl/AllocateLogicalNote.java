/*
 * Records an allocation step of a logical transaction as a note: the type byte, a start flag, the
 * 8-byte transaction number, a flag saying whether a specific dbkey is carried, and then that
 * dbkey when present. The two in-memory initNote overloads fill the fields before writeNote runs,
 * and initNote(byte[], int) rebuilds them from the written form.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

/// Logical note classes are used for logging and recovery of an abstract database object (collection or index.)
final class AllocateLogicalNote extends LogicalNote implements IVisibleDbkLogicalNote
{
	static final byte NOTE_TYPE = 52;
	long m_dbkey;
				
	byte getType()
	{
		return NOTE_TYPE;
	}	

	public long getDbk()
	{
		return m_dbkey;
	}
	
	public int writeNote(INoteWriter out) throws IOException
	{
		out.write(getType());
		// The start flag is one byte, 1 for true and 0 for false; initNote(byte[], int) treats
		// only the value 1 as true.
		out.write((byte) (m_start? 1:0));
		BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
		out.write(m_scratchBuffer, 0, 8);
		out.write((byte) (m_useThisDbkey? 1:0));	
		// type, start flag, transaction number and dbkey flag
		int noteSize = 11;
		// The dbkey is written only when nonzero, so a note is 11 bytes without one and 19 with
		// one. The in-memory initNote overloads keep the flag true exactly when m_dbkey is
		// nonzero, so the flag byte matches what follows.
		if (m_dbkey != 0)
		{
			BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
			out.write(m_scratchBuffer, 0, 8);	
			noteSize += 8;
		}
		return noteSize;
	}
	
	private boolean m_useThisDbkey;
	
	/**
	 * The offset must point just past the type byte, since reading begins at the start flag. The
	 * trailing dbkey is read only when the flag byte is 1; otherwise m_dbkey is reset to 0.
	 */
	public void initNote(byte[] bytes, int offset)
	{
		int off = offset;
		m_start = (bytes[off++] == 1);
		m_transactionNum = BitUtil.getLong(bytes, off);
		off += 8;
		m_useThisDbkey = (bytes[off++] == 1);
		if (m_useThisDbkey)
		{
			m_dbkey  = BitUtil.getLong(bytes, off);
		}	
		else
		{
			m_dbkey  = 0;
		}	
	}
	
	void initNote(long transactionNumber, boolean start)
	{
		m_transactionNum = transactionNumber;
		m_start = start;
		m_useThisDbkey = false;
		m_dbkey  = 0;
	}	

	void initNote(long transactionNumber, boolean start, long dbkeyToUse)
	{
		m_transactionNum = transactionNumber;
		m_start = start;
		// Passing 0 means no specific dbkey, which gives the same state as the two-argument
		// overload.
		m_useThisDbkey = dbkeyToUse != 0;
		m_dbkey  = dbkeyToUse;
	}	
	
	
	public String toString()
	{
		return getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start;
	}		
}
