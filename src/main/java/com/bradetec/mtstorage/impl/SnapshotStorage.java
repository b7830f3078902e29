/*
 * Runs a throwaway Storage in a snapshot subdirectory. open wipes any old directory and opens a
 * fresh Storage with logging and checkpointing off, synchronous page writes and small caches. It
 * then begins one transaction, which getTransaction returns for the storage's whole life. close
 * destroys the storage and ignores I/O errors.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

final class SnapshotStorage
{
	private static String SNAPSHOT_DIR = "snapshot";
	
	private Storage m_storage;
	private Long m_transaction;
	
		
	/**
	 * Must run before getTransaction or getBTreeManager, which otherwise see null fields.
	 */
	void open(File rootDir)
	    throws IOException
	{
		File snapshotDir = new File(rootDir, SNAPSHOT_DIR);
		//delete the snapshot directory if it is already there.
		cleanup(snapshotDir);
		
		m_storage = new Storage();
				
		HashMap paramers = new HashMap();
		//no logging to commit transactions
		paramers.put("NO_LOGGING", Boolean.TRUE);
		
		//never checkpoint it 
		paramers.put("NO_CHECKPOINT", Boolean.TRUE); 
		
		//sync page writing
		paramers.put("ASYNC_PAGE_WRITING", Boolean.FALSE);
		
		paramers.put("SNAPSHOT_STORAGE_PARAMETER", Boolean.TRUE);
		
		//give just the minimum size for the caches.
		paramers.put("INDEX_CACHE_SIZE", new Integer(1));	
		paramers.put("BLOBS_CACHE_SIZE", new Integer(1));	
		paramers.put("HEADERS_CACHE_SIZE", new Integer(1));
		paramers.put("FREE_PAGES_CACHE_SIZE", new Integer(500));
		paramers.put("BTREE_CACHE_SIZE", new Integer(500));
		paramers.put("WRITE_DIRTY_PAGES_THRESHOLD", new Integer(1000));
		
		m_storage.open(snapshotDir.getAbsolutePath(), true, paramers);	
		
		m_transaction = m_storage.begin();
		
	}
	
	Long getTransaction()
	{
		return m_transaction;
	}
	
	
	void close()
	{
		try
		{
			m_storage.destroy();
		}
		catch(IOException ignored)
		{
		}
		
	}
	
	//expose the b tree manager
	BTreeManager getBTreeManager()
	  throws IOException
	{
		return (BTreeManager)m_storage.getBTreeManager();
	}
		
	/**
	 * Recursive delete that ignores failed deletes; a plain file is deleted directly.
	 */
	private static void cleanup(File file)
	{
		if(!file.exists())
		{
			return;
		}
		
		if(!file.isDirectory())
		{
			file.delete();
			return;
		}
		
		File[] files = file.listFiles();
		for(int i = 0; i < files.length; i++)
		{
			cleanup(files[i]);
		}
		file.delete();
	}
}
