/*
 * Holds object IDs marked for deletion in a transaction until that transaction ends, then deletes
 * them in the background. markDeleted files each ID under its transaction in TransContexts. A
 * commit moves that transaction's IDs into the shared DeletionList, and a rollback discards them.
 * A daemon DeletionThread drains the list in storage transactions of up to ten deletes each.
 * Custom writeObject/readObject persist the pending list and per-transaction IDs but not the
 * thread, and recovery replays notes through redo and transEnd before startAsyncDeletion.
 */
package com.bradetec.mtstorage.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

final class AsyncDeleteManager implements Serializable
{
	private static final long serialVersionUID = 0;	// prevents stupid serialver warning message

	private static final int DELETIONS_PER_TRANSACTION = 10;
	private static final long MILLIS_TO_SLEEP_WHEN_NO_OBJECTS = 30000;

	private final class TransContexts implements Serializable
	{
		private static final long serialVersionUID = 0;	// prevents stupid serialver warning message

		/**
		 * Maps a transaction Long to an ArrayList of Long object IDs, all guarded by this object's
		 * monitor.
		 */
		private HashMap m_transactions = new HashMap();
		/**
		 * Not written by writeObject; the outer readObject sets it again after deserialization.
		 */
		private AsyncDeleteManager m_delManager;

		void setDelManager(AsyncDeleteManager delManager)
		{
			m_delManager = delManager;
		}

		synchronized void addObjectID(Long trans, long objID)
		{
			ArrayList ids = (ArrayList)m_transactions.get(trans);
			if (ids == null)
			{
				ids = new ArrayList();
				m_transactions.put(trans, ids);
			}
			ids.add(new Long(objID));
		}

		synchronized void transRollback(Long trans)
		{
			m_transactions.remove(trans);
		}

		synchronized void transCommit(Long trans)
		{
			// A transaction that marked nothing has no entry, so commit passes nothing on.
			ArrayList ids = (ArrayList)m_transactions.remove(trans);
			if (ids != null)
				m_delManager.addIDs(ids);
		}

		private void writeObject(java.io.ObjectOutputStream out) throws IOException
		{
			out.writeObject(m_transactions);
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			m_transactions = (HashMap)(in.readObject());
			if (m_transactions == null)
				m_transactions = new HashMap();
		}
	}

	private final class DeletionList implements Serializable
	{
		private static final long serialVersionUID = 0;	// prevents stupid serialver warning message

		private ArrayList m_list = new ArrayList();

		/**
		 * Transient, so it is null after deserialization until startAlreadyDeletedCollection runs;
		 * alreadyDeleted and undoAlreadyDeleted depend on that call coming first.
		 */
		transient private HashSet m_alreadyDeleted;

		void startAlreadyDeletedCollection()
		{
			m_alreadyDeleted = new HashSet();
		}

		void alreadyDeleted(Long id)
		{
			m_alreadyDeleted.add(id);
		}

		void undoAlreadyDeleted(Long id)
		{
			m_alreadyDeleted.remove(id);
		}

		void endAlreadyDeletedCollection()
		{
			// Drops every pending ID recorded as already deleted. For example, list [5, 7, 9] with
			// set {7} leaves [5, 9].
			m_list.removeAll(m_alreadyDeleted);
		}

		synchronized int size()
		{
			return m_list.size();
		}

		synchronized void addIDs(ArrayList ids)
		{
			m_list.addAll(ids);
		}

		// returns null when there is nothing left to delete
		synchronized Long getNext()
		{
			if (m_list.size() == 0)
				return null;
			// Removes from the front, so IDs are deleted in the order their commits added them.
			return (Long)(m_list.remove(0));
		}

		private void writeObject(java.io.ObjectOutputStream out) throws IOException
		{
			out.writeObject(m_list);
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			m_list = (ArrayList)(in.readObject());
			if (m_list == null)
				m_list = new ArrayList();
		}
	}

	private final class DeletionThread extends Thread
	{
		volatile Throwable m_failure = null;
		volatile boolean m_done = false;

		DeletionThread()
		{
			super("Sonic DB object async deletion thread");
			setDaemon(true);
			start();
		}

		synchronized void wakeUp()
		{
			notifyAll();
		}

		public void run()
		{
		  	 try
		  	{
				while (!m_done)
				{
					// After a batch that deleted anything, pause 1 ms and try again at once. After
					// an empty pass, wait up to 30 seconds or until wakeUp.
					if (deleteObjects())
						doSleep(1);
					else
						waitForObjectsToDelete(MILLIS_TO_SLEEP_WHEN_NO_OBJECTS);
				}
			}
			catch (Throwable e)
			{
				// During shutdown the failure is only recorded, not printed. validateOK rethrows
				// it on the next markDeleted.
				if (!m_closingStorage)
					e.printStackTrace();
				m_failure = e;
			}
		}

		private boolean deleteObjects() throws IOException
		{
			Long transaction = null;

			// Begins a storage transaction only when the first ID arrives. For 23 pending IDs,
			// calls delete 10, 10 and 3 and then one empty pass that returns false.
			for (int i = 0; i < DELETIONS_PER_TRANSACTION; i++)
			{
				Long ID = m_deletionList.getNext();
				if (ID == null)
				{
					if (transaction != null)
						m_st.commit(transaction);
					return i != 0;	// indicates whether we should sleep
				}

				if (i == 0)
					transaction = m_st.begin();
				m_st.delete(transaction, ID.longValue(), false, true);

				// Checked after each delete so terminate takes effect mid-batch. The break still
				// reaches the commit below, so deletes already made are not left open.
				if (m_done)
					break;
			}

			m_st.commit(transaction);
			return true;
		}

		void terminate()
		{
			// Set before notifying so that waitForObjectsToDelete, which tests m_done under the
			// same monitor, cannot start a fresh wait after termination.
			m_done = true;
			wakeUp();
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
			}
		}

		void validateOK() throws IOException
		{
			if (m_failure == null)
				return;
			if (m_failure instanceof IOException)
				throw (IOException)m_failure;
			throw new IOException(m_failure.toString()); //$NON-NLS-1$
		}

		private synchronized void waitForObjectsToDelete(long time)
		{
			try
			{
				// terminate may have set m_done and notified before this thread got here
				if (!m_done)
					wait(time);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private Storage m_st;
	transient private DeletionThread m_deletionThread;
	private DeletionList m_deletionList;
	private TransContexts m_transContexts;
	/**
	 * Set by stopAsyncDeletion. While true, startAsyncDeletion refuses to start a thread and run
	 * suppresses the stack trace of a failure.
	 */
	private boolean m_closingStorage = false;

	AsyncDeleteManager()
	{
		m_deletionThread = null;
		m_deletionList = new DeletionList();
		m_transContexts = new TransContexts();
		m_transContexts.setDelManager(this);
	}

	void startAlreadyDeletedCollection()
	{
		m_deletionList.startAlreadyDeletedCollection();
	}

	void alreadyDeleted(Long d)
	{
		m_deletionList.alreadyDeleted(d);
	}

	void undoAlreadyDeleted(Long d)
	{
		m_deletionList.undoAlreadyDeleted(d);
	}

	void endAlreadyDeletedCollection()
	{
		m_deletionList.endAlreadyDeletedCollection();
	}

	synchronized void startAsyncDeletion()
	{
		if (m_closingStorage)
			return;
		// The DeletionThread constructor starts the thread itself, so deletion begins here.
		m_deletionThread = new DeletionThread();
	}

	void setStorage(Storage st)
	{
		m_st = st;
	}

	void markDeleted(Long trans, long objID) throws IOException
	{
		try
		{
			// Surfaces a failure from the background thread to the caller before more IDs are
			// queued.
			m_deletionThread.validateOK();
		}
		catch (NullPointerException e)
		{
			// could be null during recovery processing, have to handle that
		}
		m_transContexts.addObjectID(trans, objID);
	}

	void redo(AsyncDeleteNote noteInfo) throws IOException
	{
		markDeleted(new Long(noteInfo.getTransID()), noteInfo.getDbk());
	}

	void transEnd(TransactionEndNote note) throws IOException
	{
		transEnd(new Long(note.getTransactionNum()), note.m_committed);	// not an auto-box!!
	}

	void transEnd(Long transID, boolean committed) throws IOException
	{
		if (committed)
		{
			m_transContexts.transCommit(transID);
			try
			{
				// Without this notify, newly committed IDs could wait up to the 30-second idle
				// timeout.
				m_deletionThread.wakeUp();
			}
			catch (NullPointerException e)
			{
				// may be null during recovery processing, ignore it in that case
			}
		}
		else
		{
			m_transContexts.transRollback(transID);
		}
	}

	// returns whether we actually did any stopping of the async deletion; if there was no deletion
	// thread, false is returned
	synchronized boolean stopAsyncDeletion(boolean closingDown)
	{
		m_closingStorage = closingDown;
		if (m_deletionThread == null)
			return false;
		// Blocks until the thread has finished its current batch and exited.
		m_deletionThread.terminate();
		m_deletionThread = null;
		return true;
	}

	private void doSleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (Exception e)
		{
		}
	}

	void addIDs(ArrayList ids)
	{
		m_deletionList.addIDs(ids);
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		out.writeObject(m_deletionList);
		out.writeObject(m_transContexts);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		m_deletionList = (DeletionList)(in.readObject());
		if (m_deletionList == null)
			m_deletionList = new DeletionList();
		m_transContexts = (TransContexts)(in.readObject());
		if (m_transContexts == null)
			m_transContexts = new TransContexts();

		m_transContexts.setDelManager(this);
	}

	byte[] serialize()
	{
		try
		{

			// Writes the whole manager through Java serialization into a byte array. Any failure
			// is turned into an Error, so callers see no checked exception.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			java.io.ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(this);

			// The byte array is taken before close; the object stream is flushed first so the
			// whole object has been pushed through to the byte stream.
			out.flush();
			byte[] bytes = bout.toByteArray();
			out.close();
			return  bytes;
		}
		catch (final Throwable e)
		{
			throw new Error("AsyncDeletionManager serialize failure: " + e.toString()); //$NON-NLS-1$
		}
	}

	static AsyncDeleteManager deSerialize(byte[] b, int off)
	{
		try
		{
			// Reads from off to the end of b, so the serialized manager must be the last data in
			// the array.
			ObjectInputStream in = new ObjectInputStream(
										new ByteArrayInputStream(b, off, b.length - off));
			return (AsyncDeleteManager)in.readObject();
		}
		catch (final Exception e)
		{
			throw new Error("TransactionManager deSerialize failure: " + e.toString()); //$NON-NLS-1$
		}
	}
}
