/*
 * Logs the number of a newly allocated page: writeNote emits type byte 5 and the 8-byte page
 * number and returns 9, and initNote reads the page number back from just after the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class PageAllocationNote extends AbstractNote implements INote, IRedoNoteInfo
	{
	final static byte NOTE_TYPE = 5;
	byte[] m_scratchBuffer;
	long m_allocatedPage;

	PageAllocationNote()
		{
		m_scratchBuffer = new byte[ 8 ];
		}

	public int writeNote( INoteWriter noteWriter ) throws IOException
		{
		noteWriter.write( NOTE_TYPE );
		BitUtil.putLong( m_scratchBuffer, 0, m_allocatedPage );
		noteWriter.write( m_scratchBuffer, 0, 8 );
		return 1 + 8;
		}

	public void initNote( byte[] buffer, int startOffset )
		{
		m_allocatedPage = BitUtil.getLong( buffer, startOffset );
		}

	void initNote( long allocatedPage )
		{
		m_allocatedPage = allocatedPage;
		}

	public long getPageNum()
		{
		return 0;
		}
	}
