/*
 * Tracks active update and read-only transactions and the slots they reserve. Update, read-only
 * and snapshot IDs all come from one shared counter. Each slot reservation is recorded twice: in
 * the owning TransactionContext and in a page-wide set in m_pages. transactionEnd uses the
 * context's copy to clear the page-wide bits. Serialization keeps update transactions, page
 * reservations and the counter, but read-only transactions start empty after reading.
 */
package com.bradetec.mtstorage.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class contains all infomation regarding each transaction,
 * also the slots that have been "reserved" by each transaction.
 */
final class TransactionManager
	implements Serializable
{
	static private final long serialVersionUID = 0;

	/**
	 * Read-only transactions are not written by writeObject, so they do not survive serialization.
	 */
	private HashMap m_readonlyTransactions;
	private HashMap m_transactions;
	/**
	 * Maps a Long page number to a BitSetUtil of the slots reserved by any active update
	 * transaction; pages whose set becomes empty are removed.
	 */
	private HashMap m_pages;
	private long m_lastTransactionID;

	TransactionManager()
	{
		m_transactions = new HashMap();
		m_readonlyTransactions = new HashMap();
		m_pages = new HashMap();
	}

	/**
	 * Writes the whole manager through the custom writeObject and wraps any failure in an Error.
	 */
	synchronized byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bao);
			out.writeObject(this);
			byte[] data = bao.toByteArray();
			out.close();
			return data;
		}
		catch (final Throwable thr)
		{
			throw new Error("TransactionManager serialize failure: " + thr.toString());
		}
	}

	/**
	 * Reads from offset to the end of the array; any failure becomes an Error.
	 */
	static TransactionManager deSerialize(final byte[] data, final int offset)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			return (TransactionManager)in.readObject();
		}
		catch (final Exception e)
		{
			throw new Error("TransactionManager deSerialize failure: " + e.toString());
		}
	}

	synchronized boolean activeUpdateTransaction(final Long transactionID)
	{
		return m_transactions.containsKey(transactionID);
	}

	synchronized boolean hasActiveUpdateTransaction()
	{
		return m_transactions.size() > 0;
	}

	synchronized boolean writeTransaction(final Long transactionID)
	{
		return (transactionID != null) && m_transactions.containsKey(transactionID);
	}

	/**
	 * An ID found in neither map is treated as inactive and raises an IOException.
	 */
	synchronized boolean isReadonly(final Long transactionID)
		throws IOException
	{
		if (m_readonlyTransactions.containsKey(transactionID))
			return true;
		else if (m_transactions.containsKey(transactionID))
			return false;
		else
			throw new IOException("Transaction " + transactionID + " is not active.");
	}

	synchronized Long transactionBegin()
	{
		++m_lastTransactionID;
		final Long transactionID = new Long(m_lastTransactionID);
		m_transactions.put(transactionID, new TransactionContext(false));
		return transactionID;
	}

	/**
	 * After this call the counter continues from the given ID. For example, transactionBegin(50)
	 * returns 50, and the next transactionBegin returns 51, whatever the counter held before.
	 */
	synchronized Long transactionBegin(final long transactionID)
	{
		// rewind the transaction generator so that the new transaction gets transactionID
		m_lastTransactionID = transactionID - 1;
		return transactionBegin();
	}

	synchronized Long readonlyTransactionBegin()
	{
		++m_lastTransactionID;
		final Long transactionID = new Long(m_lastTransactionID);
		m_readonlyTransactions.put(transactionID, new TransactionContext(true));
		return transactionID;
	}

	/**
	 * Consumes a value from the same counter as transactions, so a snapshot ID never equals a
	 * transaction ID issued by this manager's counter.
	 */
	synchronized long getNextSnapshotID()
	{
		++m_lastTransactionID;
		return m_lastTransactionID;
	}

	/**
	 * The ID must name an active update transaction; otherwise the context is null and the call
	 * throws NullPointerException.
	 */
	synchronized void setLogTransactionStartID(final Long transactionID, final long id)
	{
		final TransactionContext tc = (TransactionContext)m_transactions.get(transactionID);
		tc.setTransactionStartLogID(id);
	}

	/**
	 * Returns the smallest start log ID among active update transactions, or null when there are
	 * none; read-only transactions are not considered.
	 */
	synchronized Long getOldsetLogTransactionID()
	{
		Long oldeastID = null;
		for (final Iterator itr = m_transactions.values().iterator(); itr.hasNext();)
		{
			final TransactionContext tc = (TransactionContext)itr.next();
			final long transactionStartLogID = tc.getTransactionStartLogID();

			if ((oldeastID == null) || (transactionStartLogID < oldeastID.longValue()))
				oldeastID = new Long(transactionStartLogID);
		}
		return oldeastID;
	}

	/**
	 * A read-only transaction just leaves its map. An update transaction's reserved bits are
	 * removed from each page-wide set. For example, if page 7 holds {3,5} and the ending
	 * transaction reserved {3}, then {5} remains; if it reserved {3,5}, the page entry is dropped.
	 */
	synchronized void transactionEnd(final Long transactionID)
	{
		if (null != m_readonlyTransactions.remove(transactionID))
			return;

		final TransactionContext tc = (TransactionContext)m_transactions.remove(transactionID);
		if (tc == null)
			return;

		final HashMap transactionPages = tc.getTransactionPages();
		if (transactionPages == null)
			return;

		// for all pages "reserved" by this transaction
		for (final Iterator itr = transactionPages.keySet().iterator(); itr.hasNext();)
		{
			final Long pageNum = (Long)itr.next();
			final BitSetUtil transactionSlots = (BitSetUtil)transactionPages.get(pageNum);
			final BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);
			if (pageSlots == null)
				continue;
			pageSlots.andNot(transactionSlots);
			if (pageSlots.cardinality() == 0)
				m_pages.remove(pageNum);
		}
	}

	/**
	 * Splits the dbkey into page and slot, then records the slot both for the transaction and
	 * page-wide.
	 */
	synchronized void reserveDBK(final Long transactionID, final long dbkey)
	{
		final Long pageNum = new Long(Dbkey.getPageNumber(dbkey));
		final byte slot = Dbkey.getSlot(dbkey);
		transactionReserveDBK(transactionID, pageNum, slot);
		pageReserveDBK(pageNum, slot);
	}

	/**
	 * Only update transactions have contexts in m_transactions; a read-only or unknown ID throws
	 * NullPointerException here.
	 */
	private void transactionReserveDBK(final Long transactionID, final Long pageNum, final byte slot)
	{
		final TransactionContext tc = (TransactionContext)m_transactions.get(transactionID);
		tc.reserveDBK(pageNum, slot);
	}

	private void pageReserveDBK(final Long pageNum, final byte slot)
	{
		BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);
		if (pageSlots == null)
		{
			pageSlots = ObjectsBuffer.createEmptySlots();
			m_pages.put(pageNum, pageSlots);
		}

		pageSlots.set(slot);
	}

	/**
	 * Clears only the page-wide bit; the transaction's own record keeps the slot, so the later
	 * andNot in transactionEnd finds it already cleared.
	 */
	synchronized void pageUnreserveDBK(final long dbkey)
	{
		pageUnreserveDBK(new Long(Dbkey.getPageNumber(dbkey)), Dbkey.getSlot(dbkey));
	}

	private void pageUnreserveDBK(final Long pageNum, final byte slot)
	{
		final BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);
		if (pageSlots == null)
			return;
		pageSlots.clear(slot);
		if (pageSlots.cardinality() == 0)
			m_pages.remove(pageNum);
	}

	/**
	 * Returns the live set held in m_pages, or null when no slot on the page is reserved.
	 */
	synchronized BitSetUtil reservedSlots(final long pageNum)
	{
		final BitSetUtil set = (BitSetUtil)m_pages.get(new Long(pageNum));

		return set;
	}

	private void writeObject(final ObjectOutputStream os)
		throws IOException
	{
		os.writeObject(m_transactions);
		os.writeObject(m_pages);
		os.writeLong(m_lastTransactionID);
	}

	/**
	 * Fields must be read in the order writeObject wrote them; the read-only map is recreated
	 * empty.
	 */
	private void readObject(final ObjectInputStream is)
		throws IOException,
			ClassNotFoundException
	{
		m_transactions = (HashMap)is.readObject();
		m_pages = (HashMap)is.readObject();
		m_lastTransactionID = is.readLong();
		m_readonlyTransactions = new HashMap();
	}

}
