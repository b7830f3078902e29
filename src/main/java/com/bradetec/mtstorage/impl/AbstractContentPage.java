package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * A page that is linked on one of the master page's chains and holds a content buffer.
 * Layout after the page header: previous page (8 bytes), next page (8 bytes), chain number
 * (1 byte), then the content buffer up to the end of the page. Page number 0 (the master page)
 * ends a chain, and chain number -1 means the page is on no chain.
 */
abstract class AbstractContentPage extends Page
{
	private static final short CHAIN_PREV_OFFSET = 10;
	private static final short CHAIN_NEXT_OFFSET = CHAIN_PREV_OFFSET + 8;
	private static final short CHAIN_NUM_OFFSET = CHAIN_NEXT_OFFSET + 8;
	/**
	 * 10 + 8 + 8 + 1 = 27: the content buffer starts right after the one-byte chain number.
	 */
	static final short CONTENT_OFFSET = CHAIN_NUM_OFFSET + 1;
	/**
	 * The cast needs PAGE_LENGTH - 27 to fit in a short, or the capacity wraps to a wrong value.
	 */
	static final short CONTENT_BUFFER_CAPACITY = (short) (PAGE_LENGTH - CONTENT_OFFSET);

	protected AbstractContentBuffer m_contentBuffer;

	/**
	 * Builds the content buffer over the page's bytes; recovered pages are new and initialized.
	 */
	abstract void createBuffer(boolean recovered, Logger logger);

	AbstractContentBuffer getContentBuffer()
	{
		return m_contentBuffer;
	}

	/**
	 * A fresh page is on no chain and points to page 0 both ways, which ends a chain.
	 */
	void initValues()
	{
		super.initValues();
		setChainPrev(0);
		setChainNext(0);
		setChainNum((byte) -1);
	}

	void setPageType(byte pageType)
	{
		super.setPageType(pageType);
		// The buffer exists only after createBuffer, so the type is passed on only once it does.
		if (m_contentBuffer != null)
			m_contentBuffer.setPageType(pageType);
	}

	long getChainPrev()
	{
		return BitUtil.getLong(m_buffer, CHAIN_PREV_OFFSET);
	}

	void setChainPrev(long pageNum)
	{
		BitUtil.putLong(m_buffer, CHAIN_PREV_OFFSET, pageNum);
	}

	long getChainNext()
	{
		return BitUtil.getLong(m_buffer, CHAIN_NEXT_OFFSET);
	}

	void setChainNext(long pageNum)
	{
		BitUtil.putLong(m_buffer, CHAIN_NEXT_OFFSET, pageNum);
	}

	byte getChainNum()
	{
		return m_buffer[CHAIN_NUM_OFFSET];
	}

	void setChainNum(byte chainNum)
	{
		m_buffer[CHAIN_NUM_OFFSET] = chainNum;
	}

	/**
	 * These reorg calls go straight to the buffer and need createBuffer to have run first.
	 */
	boolean needsReorg()
	{
		return m_contentBuffer.getNeedsReorg();
	}

	boolean canReorg(long transactionNum)
	{
		return m_contentBuffer.canReorg(transactionNum);
	}

	void doReorg() throws IOException
	{
		m_contentBuffer.doReorg();
	}
}
