/*
 * Holds one fixed-size page image in memory with its page number, and reads and writes the header
 * at its start: byte 0 holds a magic value or a sampled checksum, byte 1 the page type and bytes 2
 * to 9 a note ID. Pages sort by page number through compareTo. copyIntoBuffer stamps the checksum
 * into byte 0 before copying, and validateNotCorrupt accepts byte 0 if it equals either the magic
 * value or the recomputed checksum.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * The <code>Page</code> class represents an in-memory
 * version of a page.
 */
class Page implements Comparable
	{
	/**
	 * Read once, when the class loads, from the _PSEPageSize system property, 8192 if unset; every
	 * page buffer uses this length.
	 */
	final static int PAGE_LENGTH = new Integer( System.getProperty( "_PSEPageSize", "8192" ) ).intValue();

	final static byte MAGIC_NUMBER = (byte)0x25;
	final static byte NO_CHAIN = (byte)0xFF;
	final static byte NO_TYPE_PAGE = -1;
	final static byte INDEX_PAGE = 0;
	final static byte BLOBS_PAGE = 1;
	final static byte HEADERS_PAGE = 2;
	final static byte BTREE_PAGE = 3;
	final static byte FREE_PAGE = 4;
	final static byte MASTER_PAGE = 5;

	private final static short CRC_OFFSET = 0;
	private final static short PAGE_TYPE_OFFSET = CRC_OFFSET + 1;
	private final static short LATEST_NOTEID_OFFSET = PAGE_TYPE_OFFSET + 1;
	final static long UNKNOWN_PAGE_NUM = (long)-1;

	protected byte[] m_buffer;
	protected long m_pageNum;
	private Long m_pageKey;
	
	Page()
		{
		m_buffer = new byte[ PAGE_LENGTH ];
		initValues();
		}

	void copyBufferAndPageNum( Page source )
		{
		m_pageNum = source.m_pageNum;
		m_pageKey = source.m_pageKey;
		System.arraycopy( source.m_buffer, 0, m_buffer, 0, PAGE_LENGTH );
		}

	void copyIntoBuffer( byte[] dest, int offset )
		{
		storeCRC();
		System.arraycopy( m_buffer, 0, dest, offset, PAGE_LENGTH );
		}

	/**
	 * Shares the source's array instead of copying it, so later changes through either page are
	 * seen by both.
	 */
	void useSameBufferAndPageNum( Page source )
		{
		m_pageNum = source.m_pageNum;
		m_pageKey = source.m_pageKey;
		m_buffer = source.m_buffer;
		}

	static byte mapPageType( byte pageType )
		{
		// 101 and 102 both map to HEADERS_PAGE, and any value other than 100 to 102 raises Error.
		switch (pageType)
			{
			case 100:
				return INDEX_PAGE;
			case 101:
				return HEADERS_PAGE;
			case 102:
				return HEADERS_PAGE;
			default:
				throw new Error( "Unknown page type" );
			}
		}

	void initValues()
		{
		m_buffer[0] = MAGIC_NUMBER;
		setPageType( FREE_PAGE );
		m_pageKey = null;
		m_pageNum = UNKNOWN_PAGE_NUM;
		}

	void validateNotCorrupt() throws IOException
		{
		if (m_buffer[0] != MAGIC_NUMBER && m_buffer[0] != calcCRC())
			throw new IOException( "Page " + m_pageNum + " is corrupt." );
		}

	public int compareTo( Object o )
		{
		return (m_pageNum < ((Page)o).m_pageNum) ? -1 : (m_pageNum > ((Page)o).m_pageNum) ? 1 : 0;
		}

	byte[] getBuffer()
		{
		return m_buffer;
		}

	long getPageNum()
		{
		return m_pageNum;
		}

	void setPageNum( long num )
		{
		m_pageNum = num;
		m_pageKey = new Long( m_pageNum );
		}

	Long getPageKey()
		{
		return m_pageKey;
		}

	byte getPageType()
		{
		return m_buffer[ PAGE_TYPE_OFFSET ];
		}

	void setPageType( byte pageType )
		{
		m_buffer[ PAGE_TYPE_OFFSET ] = pageType;
		}

	void setNoteID( long noteID )
		{
		BitUtil.putLong( m_buffer, LATEST_NOTEID_OFFSET, noteID );
		}

	static long getNoteID( byte[] buffer, int pageOffset )
		{
		return BitUtil.getLong( buffer, pageOffset + LATEST_NOTEID_OFFSET );
		}

	long getNoteID()
		{
		return BitUtil.getLong( m_buffer, LATEST_NOTEID_OFFSET );
		}

	void storeCRC()
		{
		m_buffer[ CRC_OFFSET ] = calcCRC();
		}
	
	// samples 16 evenly spaced bytes after the CRC byte
	byte calcCRC()
		{
		// With the default 8192-byte page the step is 512, so bytes 1, 513, ..., 7681 are sampled,
		// each added with its index and the sum wrapping to a byte.
		int step = PAGE_LENGTH / 16;
		byte i = 0;
		for (int j = PAGE_TYPE_OFFSET; j < PAGE_LENGTH; j += step)
			i += m_buffer[j] + j;
		return i;
		}
	}
