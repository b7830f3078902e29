/*
 * Reads and writes fixed-length pages of a RandomAccessFile. It runs in synchronous mode, with
 * each call going straight to disk, until startAsyncMode starts a daemon writer thread. After
 * that, write puts a separate Page holding the data on a PageWriterQueue, and read checks that
 * queue first so a page not yet on disk is still seen. sync waits for the queue to empty and then
 * flushes to the device when doSync is set. Every direct file access is synchronized on this
 * object, so the writer thread and callers never interleave a seek with another thread's read or
 * write.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

final class AsyncFile
{
	private RandomAccessFile m_file;
	private PageWriterQueue m_pageQueue;
	private boolean m_syncMode;
	/**
	 * When false, sync skips the file descriptor sync and only waits for queued pages to be
	 * written.
	 */
	private boolean m_doSync;
	private boolean m_newFile;
	private PageWriterThread m_writer;
	private int m_writeFrequency;

	final class PageWriterThread extends Thread
	{
		volatile Throwable m_failure = null;
		volatile boolean m_done = false;

		PageWriterThread()
		{
			super("Sonic DB Data Page Writer"); //$NON-NLS-1$
		}

		/**
		 * Restarts the full sleep after an interrupt, so an interrupt never shortens the pause
		 * between page writes.
		 */
		private void sleep(int time)
		{
			boolean interrupted;

			do
			{
				interrupted = false;
				try
				{
					Thread.sleep(time);
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			} while (interrupted);
		}

		public void run()
		{
			try
			{
				while (!m_done)
				{
					// A write frequency of 0 means no pause between pages.
					if (m_writeFrequency > 0)
						sleep(m_writeFrequency);
					// might get null if done
					Page page = m_pageQueue.getFirstPageForWriting();
					if (page != null)
					{
						// write page
						writeInternal(page);
						m_pageQueue.acknowledgePageWritten();
					}
				}
			}
			catch (Throwable e)
			{
				// Stored instead of thrown. sync raises it through validateOK.
				m_failure = e;
			}
		}

		void terminate() throws InterruptedException
		{
			m_done = true;
			m_pageQueue.terminate();
			join();
		}

		void validateOK() throws IOException
		{
			if (m_failure == null)
				return;
			if (m_failure instanceof IOException)
				throw (IOException)m_failure;
			throw new IOException(m_failure.toString()); //$NON-NLS-1$
		}
	}

	AsyncFile(String fileName, boolean createIfDoesntExist,
						int pageQueueSize, boolean doSync) throws IOException
	{
		m_pageQueue = new PageWriterQueue(pageQueueSize);
		m_syncMode = true;
		m_doSync = doSync;
		m_writer = null;

		File f = new File(fileName);
		// A file that exists but has length 0 counts as new. createIfDoesntExist=true requires a
		// new file, and false requires an existing, nonempty one.
		m_newFile = !f.exists() || f.length() == 0;
		if (!m_newFile && createIfDoesntExist)
			throw new IOException(fileName + " already exists."); //$NON-NLS-1$
		if (m_newFile && !createIfDoesntExist)
			throw new IOException(fileName + " is empty or missing."); //$NON-NLS-1$

		m_file = new RandomAccessFile(f, READ_WRITE);
	}

	boolean isNew()
	{
		return m_newFile;
	}

	void write(Page page) throws IOException
	{
		if (m_syncMode)
		{
			writeInternal(page);
			return;
		}

		// The queued page is a separate Page filled by copyBufferAndPageNum, not the caller's own
		// object.
		Page pageToWrite = new Page();
		pageToWrite.copyBufferAndPageNum(page);
		m_pageQueue.queue(pageToWrite);
	}

	void read(Page page) throws IOException
	{
		if (m_syncMode)
		{
			readInternal(page);
			return;
		}

		Page found = m_pageQueue.lookup(page.getPageKey());
		if (found == null)
			readInternal(page);
		else
			page.copyBufferAndPageNum(found);
	}

	void startAsyncMode(Integer writeFrequency)
	{
		// A null frequency leaves the file in synchronous mode with no writer thread.
		if (writeFrequency == null)
			return;
		// The writer is created before the mode switch because sync and close use m_writer once
		// m_syncMode is false.
		m_writer = new PageWriterThread();
		m_syncMode = false;
		m_writeFrequency = writeFrequency.intValue();
		if (m_writeFrequency < 0)
			m_writeFrequency = 0;
		m_writer.setDaemon(true);
		m_writer.start();
	}

	// returns true once ALL pages are written, including this one and any pending writes
    // if in sync mode, this will always return true
	boolean sync() throws IOException
	{
		boolean allWritten = true;
		if (!m_syncMode)
		{
			m_writer.validateOK();
			// While not everything has reached the file, the sync to disk is skipped and false is
			// returned.
			allWritten = m_pageQueue.waitForAllPagesToBeWritten();
		}

		// now need to make sure all written pages are synced to disk
		if (allWritten)
			syncInternal();
		return allWritten;
	}

	// must be called in synchronous mode with no other threads running on this AsyncFile
	long getAllocatedCount() throws IOException
	{
		if (!m_syncMode)
			throw new Error("getAllocatedCount should not be called when not in synchronous mode");

		// Integer division, so a partial trailing page is not counted.
		return m_file.length()/Page.PAGE_LENGTH;
	}

	// must be called in synchronous mode; other writers should not be running on this AsyncFile
	void deallocate(long pageCount) throws IOException
	{
		if (!m_syncMode)
			throw new Error("getAllocatedCount should not be called when not in synchronous mode");
		// Sets the file to exactly pageCount pages, cutting off any pages past that point.
		m_file.setLength(pageCount * Page.PAGE_LENGTH);
	}

	private static String READ_WRITE = "rw";

	private synchronized void syncInternal() throws IOException
	{
		if (m_doSync)
			m_file.getFD().sync();
	}

	private synchronized void writeInternal(Page page) throws IOException
	{
		// compute the offset into the DB file
		long offset = Page.PAGE_LENGTH * page.getPageNum();

		boolean retry;

		int count = 0;
		do
		{
			retry = false;
			try
			{
				// now write the page to the disk.
				m_file.seek(offset);
				// The CRC is stored just before the write, so the bytes on disk carry a checksum
				// of their current contents.
				page.storeCRC();
				m_file.write(page.getBuffer());
			}
			catch (InterruptedIOException ex)
			{
				// An interrupted write repeats from the seek, which puts the whole page back at
				// the same offset.
				retry = true;
			}
		}
		while (retry);
	}

	private synchronized void readInternal(Page page) throws IOException
	{
		// compute the offset into the DB file
		long offset = Page.PAGE_LENGTH * page.getPageNum();

		boolean retry;
		int count = 0;

		do
		{
			retry = false;
			try
			{
				m_file.seek(offset);
				m_file.read(page.getBuffer());
				// The page is checked right after its bytes are read, so a damaged page is
				// detected during the read.
				page.validateNotCorrupt();
			}
			catch (InterruptedIOException ex)
			{
				retry = true;
			}
		} while (retry);
	}

	private synchronized void closeInternal() throws IOException
	{
		m_file.close();
	}

	synchronized long getFileSize() throws IOException
	{
		return m_file.length();
	}

	void close() throws IOException
	{
		try
		{
			// The writer is stopped and joined before the file is closed so it cannot write to a
			// closed file. An InterruptedException from the join is rethrown as an IOException.
			if (!m_syncMode)
				m_writer.terminate();
			closeInternal();
		}
		catch (InterruptedException e)
		{
			throw new IOException(e.toString());
		}
	}
}
