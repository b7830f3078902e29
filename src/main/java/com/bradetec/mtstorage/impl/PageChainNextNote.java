/*
 * Logs a change to a page's next-page link and chain number, keeping old and new values. writeNote
 * emits type byte 7, three 8-byte longs (page, old next page, new next page) and the two chain
 * bytes, 27 bytes in all. initNote reads the same fields back in that order, starting after the
 * type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class PageChainNextNote extends AbstractNote implements IPageNote, IRedoNoteInfo
	{
	final static byte NOTE_TYPE = 7;
	byte[] m_scratchBuffer = new byte[ 8 ];
	long m_pageNumber;
	long m_oldNextPage;
	long m_newNextPage;
	byte m_oldChainNumber;
	byte m_newChainNumber;

	public String toString()
		{
		return getClass().getName() + " page " + m_pageNumber + " oldNextPage " + m_oldNextPage + " newNextPage " + m_newNextPage + " oldChainNumber " + m_oldChainNumber + " newChainNumber " + m_newChainNumber;
		}

	PageChainNextNote()
		{
		}

	public long getPageNum()
		{
		return m_pageNumber;
		}

	public int writeNote( INoteWriter noteWriter ) throws IOException
		{
		noteWriter.write( NOTE_TYPE );
		BitUtil.putLong( m_scratchBuffer, 0, m_pageNumber );
		noteWriter.write( m_scratchBuffer, 0, 8 );
		BitUtil.putLong( m_scratchBuffer, 0, m_oldNextPage );
		noteWriter.write( m_scratchBuffer, 0, 8 );
		BitUtil.putLong( m_scratchBuffer, 0, m_newNextPage );
		noteWriter.write( m_scratchBuffer, 0, 8 );
		noteWriter.write( m_oldChainNumber );
		noteWriter.write( m_newChainNumber );
		return 1 + 8 * 3 + 1 + 1;
		}

	/**
	 * Fields must be read in exactly the order writeNote writes them; changing one side alone
	 * breaks decoding of notes already in the log.
	 */
	public void initNote( byte[] buffer, int startOffset )
		{
		int offset = startOffset;
		m_pageNumber = BitUtil.getLong( buffer, offset );
		offset += 8;
		m_oldNextPage = BitUtil.getLong( buffer, offset );
		offset += 8;
		m_newNextPage = BitUtil.getLong( buffer, offset );
		offset += 8;
		m_oldChainNumber = buffer[ offset++ ];
		m_newChainNumber = buffer[ offset ];
		}

	void initNote( long pageNumber, long oldNextPage, long newNextPage, byte oldChainNumber, byte newChainNumber )
		{
		m_pageNumber = pageNumber;
		m_oldNextPage = oldNextPage;
		m_newNextPage = newNextPage;
		m_oldChainNumber = oldChainNumber;
		m_newChainNumber = newChainNumber;
		}
	}
