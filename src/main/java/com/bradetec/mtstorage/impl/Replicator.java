/*
 * Copies a live database into a replica directory, and also rebuilds one from a stream of pages
 * and log notes. For an online backup, replicate runs prepareReplication, replicateData,
 * replicateLog, unPinDownNotes and reconcileData in that order, and takes the storage's shared
 * lock only for short steps rather than for the whole copy. A backup_in_progress marker file
 * exists from preparation until reconcileData returns, so isBackupInProgress reports a copy that
 * has not finished. The receiving side, built with the other constructor, needs writePage calls,
 * then endDataReplication, then replicateLog calls, then endLogReplication.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public final class Replicator
{
	/**
	 * Number of pages copied per shared-lock hold in replicateData.
	 */
	private static final int DATA_PAGE_BATCH_SIZE_DEFAULT = 100;
	/**
	 * Name of the marker file that isBackupInProgress looks for.
	 */
	private static final String BACKUP_IN_PROGRESS_FILE = "backup_in_progress";
	
	/**
	 * Receiving-side constructor: opens the replica's data file read-write at offset 0, so pages
	 * land in the order writePage is called, and replaces any old diagnostics dump.
	 */
	Replicator(File dir, long deepSyncCheckpointID) throws IOException
	{
	  	this.m_replicatedDBDir = dir;
	  	m_dataFile = new RandomAccessFile(new File(m_replicatedDBDir,"data"), READ_WRITE);
	  	this.m_deepSyncCheckpointID = deepSyncCheckpointID;
	  	m_diagnosticsDump =  new DiagnosticsDump(m_replicatedDBDir);
	  	m_currentPageID = 0;
	}

	long getDeepSyncCheckpointID()
	{
		return m_deepSyncCheckpointID;
	}
	
	long getDeepSyncLastNoteWrittenAfterPageReplication()
	{
		return m_deepSyncLastNoteWrittenAfterPageReplication;
	}

	/**
	 * Writes one page at the current file position, then logs its sequence number and the note ID
	 * taken from the page into the diagnostics buffer; m_currentPageID counts calls from 0.
	 */
	void writePage(byte[] buffer, int offset, int length) throws IOException
	{
		m_dataFile.write(buffer, offset, length);
		m_diagnosticsDump.addPageInfo(m_currentPageID++, Page.getNoteID(buffer, offset));
	}

	/**
	 * Closes the data file, writes the final diagnostics line and records the last note ID. It
	 * creates the VirtualLogFile only here, so a replicateLog call made before this finds
	 * m_virtualLogFile null.
	 */
	void endDataReplication(long lasNoteID) throws IOException
	{
		m_dataFile.close();
		m_diagnosticsDump.done(m_deepSyncCheckpointID, lasNoteID);
		m_deepSyncLastNoteWrittenAfterPageReplication = lasNoteID;
		m_virtualLogFile = new VirtualLogFile(m_replicatedDBDir);
	}

	void replicateLog(long noteID, byte[] buffer, int offset, int length, int noteType) throws IOException
	{
		m_virtualLogFile.replicateLog(noteID, buffer, offset, length, noteType);
	}
	
	void endLogReplication() throws IOException
	{
		m_virtualLogFile.endLogReplication();
	}
	
	 /**
	  * Source-side constructor used by replicate; no data file or diagnostics dump is opened, and
	  * m_oldestNoteNeeded stays -1 until prepareReplication reads it.
	  */
	 Replicator(String replicatedDBDirPath, Storage storage, PageManager pm, Logger logger) 
	 {
	  	m_replicatedDBDir = new File(replicatedDBDirPath);
		
	  	m_storage = storage;
	  	m_pageManager = pm;
	  	m_logger = logger;
	  	
	  	m_pageBatchSize = DATA_PAGE_BATCH_SIZE_DEFAULT;
	  	m_oldestNoteNeeded = -1L;
	 }

	 /**
	  * True while the marker file exists, which covers any replicate run that has not reached the
	  * marker delete, including one that threw.
	  */
	 static boolean isBackupInProgress(File replicatedDBDir)
	 {
	 	return new File(replicatedDBDir, BACKUP_IN_PROGRESS_FILE).exists();
	 }

	 private long prepareReplication() throws IOException
	 {
		//clean the replica, then create a file indicating that backup is in progress.
		cleanupReplica();
		// The marker is created after cleanupReplica, which empties and recreates the directory.
		File inProgressFile = new File (m_replicatedDBDir, BACKUP_IN_PROGRESS_FILE);
	  	new FileOutputStream(inProgressFile).close();
	 	
		long lastPageNum = -1;

		try
		{
			//we grab the shared lock which guarantees that we do 
			//not go though a check point or a shut down.
			m_storage.m_accessSemaphore.sharedLock();

			// The page count, oldest note, checkpoint ID and pin are all taken in one lock hold,
			// so they describe the same checkpoint state; the pin lasts until unPinDownNotes.
			lastPageNum = m_pageManager.getHighestAllocatedPageNum();

			m_oldestNoteNeeded = m_storage.getOldestNoteNeededAtLastCheckpoint();
			m_lastCheckpointID = m_storage.getLastCheckpointID();
			m_storage.pinDownNotes(m_oldestNoteNeeded);

		}
		finally
		{
			m_storage.m_accessSemaphore.releaseLock();
		}
		
		return lastPageNum ;
	 }

	 /**
	  * Copies pages 0..lastPageNum in batches, each under its own lock hold: with lastPageNum 250
	  * and batch size 100 the batches are 0-99, 100-199 and 200-250. A batch that meets a missing
	  * page ends the loop early, and a lastPageNum of -1 copies nothing but still creates the data
	  * file.
	  */
	 private void replicateData(long lastPageNum) throws IOException
	 {
		long lastPageNumReplicated = -1;

		RandomAccessFile replicaDataFile = new RandomAccessFile (new File(m_replicatedDBDir, "data"), READ_WRITE);

		//copy all the pages 
		while(lastPageNumReplicated < lastPageNum)
		{
			//copy pages one batch at the time. You do not want to 
			//hold the lock for too long.
			long startBatchPageNum = lastPageNumReplicated+1;
			long upperBoundPageNum = lastPageNumReplicated +m_pageBatchSize;
			// Caps the final batch at lastPageNum.
			long endBatchPageNum = Constants.MIN(lastPageNum, upperBoundPageNum);
			lastPageNumReplicated = endBatchPageNum;
			if(!copyPages(startBatchPageNum, endBatchPageNum, replicaDataFile))
			{
				break;
			}
		}

		replicaDataFile.close();
	}

	/**
	 * Reads the last written note ID under the lock, then, outside it, has the logger copy notes
	 * from m_oldestNoteNeeded through that ID into the replica directory.
	 */
	private void replicateLog() throws IOException
	{
		//we grab the shared lock which guarantees that we do 
		//not go though a check point or a shutdown.
		m_latestNoteNeeded = -1L;
		try
		{
			m_storage.m_accessSemaphore.sharedLock();
			m_latestNoteNeeded = m_logger.getLastWrittenNoteID();
		}
		finally
		{
			m_storage.m_accessSemaphore.releaseLock();
		}

		m_logger.replicateLog(m_replicatedDBDir, m_oldestNoteNeeded, m_latestNoteNeeded);
	}
	
	/**
	 * Opens and closes the replica as a Storage, passing under the two backup keys the checkpoint
	 * ID read in prepareReplication and the last note ID read in replicateLog.
	 */
	private void reconcileData() throws IOException
	{
		//reopen the replica with the reconcile flags set
		Storage storage = new Storage();
		HashMap map = new HashMap();
		map.put("_SONIC_BACKUP_CHECKPOINT_NOTE_ID", new Long(m_lastCheckpointID));
		map.put("_SONIC_BACKUP_LAST_NOTE_ID", new Long(m_latestNoteNeeded));
		storage.open(m_replicatedDBDir.getAbsolutePath(), false, map);
		storage.close();
	} 

	 /**
	  * Each step uses fields set by the one before it (lastPageNum, m_oldestNoteNeeded,
	  * m_lastCheckpointID, m_latestNoteNeeded), so the order cannot change. The marker is deleted
	  * only on success, while the finally unpins notes even when a step throws.
	  */
	 void replicate() throws IOException
	 {
	 	try
	 	{
		 	//grab the last alloc page and plug the last required log note .
		 	long lastPageNum = prepareReplication();
		 	replicateData(lastPageNum);
		 	replicateLog();
		 	unPinDownNotes();
			reconcileData();
			
			File inProgressFile = new File (m_replicatedDBDir, BACKUP_IN_PROGRESS_FILE);
			inProgressFile.delete();
		}
		finally
		{
			unPinDownNotes();
		}
	 }
	 
	 /**
	  * Releases the note pin taken in prepareReplication, under the shared lock.
	  */
	 void unPinDownNotes()
	 {
		try
		{
			m_storage.m_accessSemaphore.sharedLock();
			m_storage.unPinDownNotes();
		}
		finally
		{
			m_storage.m_accessSemaphore.releaseLock();
		}
	 }
	 
	 /**
	  * Recursively copies a directory tree file by file, creating each destination directory; no
	  * storage lock is taken here.
	  */
	 static void replicateOffLine(File source, File destination) throws IOException
	 {
	 	destination.mkdir();
	 	String[] fileNames = source.list();
	 	for (int i = 0; i < fileNames.length; i++) {
			
	 		File sourceFile = new File(source, fileNames[i]);
			if (sourceFile.isDirectory())
			{
				replicateOffLine(sourceFile, new File(destination, fileNames[i]));
			}
			else
			{
				copyFile(sourceFile, new File(destination, fileNames[i]));
			}
		}
	 }
	 
	 /**
	  * Copies in page-sized chunks and stops after the first read that returns fewer bytes than
	  * the buffer, including -1 at end of file. For a file of 2.5 pages the reads return full,
	  * full and half, and the loop then ends.
	  */
	 private static void copyFile(File source, File destination) throws IOException
	 {
	 	byte[] buffer = new byte[Page.PAGE_LENGTH];
	 	RandomAccessFile src = new RandomAccessFile(source, "r");
	 	RandomAccessFile dest = new RandomAccessFile(destination, "rw");
	 	
	 	int numBytesRead = -1;
	 	do
	 	{
	 		numBytesRead = src.read(buffer);
	 		if (numBytesRead > 0)
	 		{
				dest.write(buffer, 0, numBytesRead);
	 		}
	 	} while (numBytesRead >= buffer.length);
	 	src.close();
		dest.close();
	 }
	 
	 /**
	  * Copies pages startPageNum..endPageNum into memory under the shared lock, then stores a CRC
	  * in each copy and writes it after the lock is released, so disk writes never hold the lock.
	  * Returns false when getForRead gave null; pages read before that are still written. For
	  * pages 200..250 the array has 51 slots.
	  */
	 private boolean copyPages(long startPageNum, long endPageNum, RandomAccessFile dataFile) throws IOException
	 {
		Page[] pages = new Page[(int) (endPageNum - startPageNum) + 1];
		boolean allPagesRead = true;
		try
		{
	 		m_storage.m_accessSemaphore.sharedLock();
			for (long i = startPageNum ; i <= endPageNum ; i++)
			{
				Page roPage = m_pageManager.getForRead(i);
				if(roPage == null)
				{
					//if one page is null this means that the next allocated page is a new one.
					//so you should break.
					allPagesRead = false;
					break;
				}
				// Slot index relative to the batch start, e.g. page 205 in batch 200..250 goes to
				// slot 5.
				int pageIndex = (int) (i - startPageNum);
				pages[pageIndex] = new Page() ;
				pages[pageIndex].copyBufferAndPageNum(roPage);
				
				//stamp the copy of the master page with the current time.
				if(i == 0)
				{
					// The master page wrapper is built over the copy in pages[pageIndex], not over
					// roPage.
					MasterPage masterPage = new MasterPage();
					masterPage.useSameBufferAndPageNum(pages[pageIndex]);
					masterPage.setDBTimestamp(System.currentTimeMillis());
				}
				
			}
		}
		finally
		{
			m_storage.m_accessSemaphore.releaseLock();
		}
		
		//all the pages are in stored in memory the copy of the pages can now run with out the lock.
		for(int i = 0; i < pages.length; i++)
		{
			// A null slot marks where reading stopped; nothing after it was filled.
			if(pages[i] == null)
			{
				break;
			}
			pages[i].storeCRC();
			dataFile.write(pages[i].getBuffer());
		}
		return allPagesRead;
	 }

	 //delete existing files in the backup directory
	 private void cleanupReplica() throws IOException
	 {
	 	// cleanupDir removes the directory itself, which is why it is recreated below.
	 	cleanupDir(m_replicatedDBDir);
		
		//just in case it did not exist
		m_replicatedDBDir.mkdir();
		
		//sets the persistent state to BACKUP in PROCESS
		m_storage.setPersistentReplicationState(m_replicatedDBDir.getAbsolutePath(), (short) 2);
	 }
	 
	 /**
	  * Recursively deletes dir, checking every entry name first, subdirectories included; a
	  * missing dir is a no-op, while an unknown name, a non-directory or a failed delete throws
	  * IOException.
	  */
	 private void cleanupDir(File dir) throws IOException
	 {
	 	if(!dir.exists())
	 	{
	 		return ;
	 	}
	 	
	 	if(!dir.isDirectory())
	 	{
	 		throw new IOException(dir.getCanonicalPath() + " is not a directory");
	 	}
	 	
	 	String[] fileNames = dir.list();
	 	for (int i = 0; i < fileNames.length; i++) {
			
	 		verifyStorageFileName(fileNames[i], dir);
	 		
	 		File f = new File(dir,fileNames[i]);
			if (f.isDirectory())
			{
				cleanupDir(f);
			}
			else if(!f.delete())
			{
				throw new IOException("Could not delete  the old backup storage file: " + f.getCanonicalPath());
			}
		}
		
		if(!dir.delete())
		{
			throw new IOException("Could not delete the old backup storage directory  " + dir.getCanonicalPath());
		}
	 }
	 
	 /**
	  * Accepts names starting with LOG, the fixed storage file names and the diagnostics dump
	  * name; any other name throws, so an unrecognised file is never deleted.
	  */
	 private void verifyStorageFileName(String name, File currentDir) throws IOException
	 {
	 	if(name.startsWith("LOG"))
	 	{
	 		return;
	 	}
	 
	 	if(name.equals("data"))
	 	{
	 		return;
	 	}

		if(name.equals("snapshot"))
	 	{
	 		return;
	 	}
	 	
		if(name.equals("lock"))
	 	{
	 		return;
	 	}

		if(name.equals("replication_state"))
	 	{
	 		return;
	 	}
	 	
	 	if(name.equals("replication_state_2"))
	 	{
	 		return;
	 	}
	 	if(name.equals(DiagnosticsDump.DIAGNOSTICS_DUMP_FILE_NAME))
	 	{
	 		return;
	 	}
	 		 	
	 	throw new IOException("Non PSE storage file found in backup directory " + currentDir.getCanonicalPath());
	 }
	 
	private static String getCanonicalPath(File f)
	{
		try 
		{
			return f.getCanonicalPath();
		} 
		catch (Exception e) 
		{
			//fall back to the absolute path
		}
		return f.getAbsolutePath();
	}


	/**
	 * Mode string that opens a RandomAccessFile read-write.
	 */
	static String READ_WRITE = "rw";
	
	private RandomAccessFile m_dataFile;
	private VirtualLogFile m_virtualLogFile;

	private Logger m_logger;
	
	private Storage m_storage;
	private PageManager m_pageManager;
	 
	/**
	 * Oldest note the replica needs, as recorded at the last checkpoint; -1 until
	 * prepareReplication sets it.
	 */
	private long m_oldestNoteNeeded;
	/**
	 * Upper end of the copied log range, read in replicateLog.
	 */
	private long m_latestNoteNeeded;
	private int m_pageBatchSize;
	
	private File m_replicatedDBDir;
	
	private long m_lastCheckpointID;
	
	/**
	 * Set by endDataReplication on the receiving side.
	 */
	private long m_deepSyncLastNoteWrittenAfterPageReplication;
	private long m_deepSyncCheckpointID;

	private DiagnosticsDump m_diagnosticsDump;
	/**
	 * Sequence number for the next writePage call, used only in diagnostics lines.
	 */
	private long m_currentPageID;
	
	/**
	 * Buffers one text line per replicated page and appends the lines to the
	 * replication_diagnostics file in the replica directory, flushing every 100 lines and on done.
	 */
	private class DiagnosticsDump
	{
		private final static String DIAGNOSTICS_DUMP_FILE_NAME = "replication_diagnostics";
		private final static int MAX_DIAGNOSTICS_BUFFER_SIZE = 100;
		
		DiagnosticsDump(File replicatedDBDir)
		{
			m_dumpFile = new File(replicatedDBDir, DIAGNOSTICS_DUMP_FILE_NAME);
			//delete the file
			m_dumpFile.delete();
			m_pageInfoBuffer = new ArrayList();
		}
		
		
		/**
		 * Line format is pageID, the word ID, then noteID, e.g. "5 ID 1234".
		 */
		void addPageInfo(long pageID, long noteID)
		{
			String value = pageID + " ID " + noteID;
			m_pageInfoBuffer.add(value);
			if(m_pageInfoBuffer.size() >= MAX_DIAGNOSTICS_BUFFER_SIZE)
			{
				flushBuffer();
			}
		}
		
		void done(long deepSyncCheckpointID, long deepSyncLastNoteWrittenAfterPageReplication)
		{
			String value = "deepSyncCheckpointID " + deepSyncCheckpointID + 
			" deepSyncLastNoteWrittenAfterPageReplication " + deepSyncLastNoteWrittenAfterPageReplication;
			m_pageInfoBuffer.add(value);
			flushBuffer();
		}
		
		/**
		 * Appends the buffered lines to the dump file. On an IOException the trace is printed and
		 * the lines are lost, because the buffer is replaced in finally either way.
		 */
		void flushBuffer()
		{
			if ( m_pageInfoBuffer.size() == 0)
			{
				return;
			}
			
			PrintWriter writer = null;
			
			try
			{
				
				try
				{
					writer = new PrintWriter(new FileOutputStream(m_dumpFile, true));
					for (int i = 0; i < m_pageInfoBuffer.size(); i++) 
					{ 
						writer.println(m_pageInfoBuffer.get(i));
					}
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			finally
			{
				m_pageInfoBuffer = new ArrayList();
				if(writer != null)
				{
					writer.close();
				}
			}
		}

		private File m_dumpFile;
		private ArrayList m_pageInfoBuffer;
	}

}
