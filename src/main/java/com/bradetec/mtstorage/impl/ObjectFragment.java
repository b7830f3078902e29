/*
 * Reads and writes the header of one fragment of a stored object inside a page buffer, where an
 * object may span fragments linked by next-fragment dbkeys. The constructor decodes the flags once
 * and derives the header length from them. Accessors then read or write header fields in place at
 * fixed offsets from m_offset, and the payload methods copy the bytes after the header.
 * createHeader writes a new header marked not initialized until setInitialized clears that bit.
 */
package com.bradetec.mtstorage.impl;

final class ObjectFragment
	{
	private static final short FRAGMENT_SIZE_OFFSET = 0;
	private static final short FLAGS_OFFSET = FRAGMENT_SIZE_OFFSET + 2;
	private static final short CLASS_TYPE_OFFSET = FLAGS_OFFSET + 1;
	private static final short NEXT_FRAGMENT_OFFSET = CLASS_TYPE_OFFSET + 4;
	private static final short TOTAL_OBJECT_SIZE_OFFSET = NEXT_FRAGMENT_OFFSET + 8;
	private static final byte LEAD_FLAG = 1;
	private static final byte LAST_FLAG = 2;
	private static final byte NOT_INITIALIZED_FLAG = 4;
	static final short MAX_HEADER = TOTAL_OBJECT_SIZE_OFFSET + 8;
	private byte[] m_buffer;
	private short m_offset;
	private short m_headerLength;
	// fragment length minus header length
	private short m_fragmentLength;
	private boolean m_lead;
	private boolean m_last;
	private boolean m_notInitialized;

	ObjectFragment( byte[] buffer, short offset )
		{
		m_buffer = buffer;
		m_offset = offset;

		byte flags = m_buffer[ m_offset + FLAGS_OFFSET ];
		m_lead = (flags & LEAD_FLAG) != 0;
		m_last = (flags & LAST_FLAG) != 0;
		m_notInitialized = (flags & NOT_INITIALIZED_FLAG) != 0;

		m_headerLength = calcHeaderLength( m_lead, m_last );
		m_fragmentLength = (short)(getTotalFragmentLength() - m_headerLength);
		}

	/**
	 * A lead fragment gets the full 23-byte header, a last non-lead fragment only the 3 bytes of
	 * size and flags, and a middle one 15 bytes, reaching through the next-fragment dbkey at
	 * offset 7. Example: a lead, non-last fragment with stored length 100 carries 77 payload
	 * bytes.
	 */
	static short calcHeaderLength( boolean lead, boolean last )
		{
		return (lead) ? MAX_HEADER : 
				(last) ? CLASS_TYPE_OFFSET : TOTAL_OBJECT_SIZE_OFFSET;
		}

	static void createHeader( byte[] buffer, short offset, short size, int classType, boolean lead, boolean last, int totalObjectSize )
		{
		BitUtil.putShort( buffer, offset, size );
		buffer[ offset + FLAGS_OFFSET ] = (byte)( ((lead) ? LEAD_FLAG : 0) + ((last) ? LAST_FLAG : 0) + NOT_INITIALIZED_FLAG );
		if (lead)
			BitUtil.putInt( buffer, offset + CLASS_TYPE_OFFSET,  classType );
		// Only a lead fragment with more fragments after it stores the total object size; a lead
		// that is also last reports its payload length instead, as getObjectLength shows.
		if (lead && !last)
			BitUtil.putLong( buffer, offset + TOTAL_OBJECT_SIZE_OFFSET, totalObjectSize );
		}

	void setInitialized()
		{
		// Only the buffer changes; m_notInitialized keeps the value read at construction.
		m_buffer[ m_offset + FLAGS_OFFSET ] &= ~NOT_INITIALIZED_FLAG;
		}

	boolean isLeadFragment()
		{
		return m_lead;
		}

	boolean notInitialized()
		{
		return m_notInitialized;
		}

	boolean isLastFragment()
		{
		return m_last;
		}

	short getTotalFragmentLength()
		{
		return BitUtil.getShort( m_buffer, m_offset );
		}

	short getFragmentLength()
		{
		return m_fragmentLength;
		}

	void setTotalFragmentLength( short length )
		{
		BitUtil.putShort( m_buffer, m_offset, length );
		m_fragmentLength = (short)(length - m_headerLength);
		}

	short getFragmentHeaderLength()
		{
		return m_headerLength;
		}

	long getObjectLength()
		{
		if (!m_lead)
			throw new Error( "Not Lead" );

		if (!m_last)
			return BitUtil.getLong( m_buffer, m_offset + TOTAL_OBJECT_SIZE_OFFSET );
		else
			return m_fragmentLength;
		}

	long getNextFragmentDbkey()
		{
		if (m_last)
			throw new Error( "Last fragment" );

		return BitUtil.getLong( m_buffer, m_offset + NEXT_FRAGMENT_OFFSET );
		}

	void setNextFragmentDbkey( long dbkey )
		{
		if (m_last)
			throw new Error( "Last fragment" );

		BitUtil.putLong( m_buffer, m_offset + NEXT_FRAGMENT_OFFSET, dbkey );
		}

	int getClassType()
		{
		if (!m_lead)
			throw new Error( "Not lead fragment" );

		return BitUtil.getInt( m_buffer, m_offset + CLASS_TYPE_OFFSET );
		}

	void updateData( byte[] newData, int startPosInNewData )
		{
		// Copies exactly getFragmentLength() bytes, so newData must hold that many from
		// startPosInNewData.
		System.arraycopy( newData, startPosInNewData, m_buffer, m_offset + m_headerLength, m_fragmentLength );
		}

	int getPayloadOffset()
		{
		return m_offset + m_headerLength;
		}

	int getData( byte[] newData, int startPosInNewData )
		{
		// Copies no more than fits in newData, so a short destination gets part of the payload,
		// and the caller advances by the returned count.
		int bytesMoved = Constants.MIN( newData.length - startPosInNewData, m_fragmentLength );
		if (bytesMoved > 0)
			System.arraycopy( m_buffer, m_offset + m_headerLength, newData, startPosInNewData, bytesMoved );
		return bytesMoved;
		}
	}
