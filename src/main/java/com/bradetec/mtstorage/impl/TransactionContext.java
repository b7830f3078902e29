/*
 * Holds one transaction's state: whether it is read-only, the log ID at which it started, and the
 * slots it has reserved on each page. It is serialized by hand, so the fields written by
 * writeObject must be read back by readObject in the same order.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

final class TransactionContext implements Serializable
{

	static private final long serialVersionUID = 0;

	/**
	 * Maps a Long page number to a BitSetUtil of the slots this transaction reserved there; it
	 * stays null until the first reservation.
	 */
	private HashMap m_transactionPages;
	private long m_transactionStartLogID;
	private boolean m_readOnly;

	TransactionContext(final boolean readOnly)
	{
		m_readOnly = readOnly;
	}

	void setTransactionStartLogID(final long transactionStartLogID)
	{
		m_transactionStartLogID = transactionStartLogID;
	}

	long getTransactionStartLogID()
	{
		return m_transactionStartLogID;
	}

	/**
	 * Creates the page map and the page's slot set on demand, then marks the slot, so reserving
	 * the same slot twice leaves the same bits set.
	 */
	void reserveDBK(final Long pageNum, final byte slot)
	{
		if (m_transactionPages == null)
			m_transactionPages = new HashMap();

		BitSetUtil transactionSlots = (BitSetUtil)m_transactionPages.get(pageNum);
		if (transactionSlots == null)
		{
			transactionSlots = ObjectsBuffer.createEmptySlots();
			m_transactionPages.put(pageNum, transactionSlots);
		}

		transactionSlots.set(slot);
	}

	/**
	 * Returns the live map itself, or null if nothing was ever reserved.
	 */
	HashMap getTransactionPages()
	{
		return m_transactionPages;
	}

	private void writeObject(final ObjectOutputStream os)
		throws IOException
	{
		os.writeObject(m_transactionPages);
		os.writeLong(m_transactionStartLogID);
		os.writeBoolean(m_readOnly);
	}

	private void readObject(final ObjectInputStream is)
		throws IOException,
			ClassNotFoundException
	{
		m_transactionPages = (HashMap)is.readObject();
		m_transactionStartLogID = is.readLong();
		m_readOnly = is.readBoolean();
	}
}
