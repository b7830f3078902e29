package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;

/**
 * This class orchestrates the work that needs to be done when
 * a transaction is started / stopped
 */
public final class TransactionManager
{
    /**
     * for debugging - set to true, only when you know what you are doing
     */
    public static boolean _for_testing_only_error_before_commit=false;

    /**
     * for debugging - set to true, only when you know what you are doing
     */
    public static boolean _for_testing_only_error_after_commit=false;

    /**
     * the name of the transaction file that allows us to
     * recover from partial commits
     */
    public static final String TRANSACTION_FILE = "tr";

    /**
     * Distinct ints written at offset 0 of the transaction file; on startup anything other than
     * COMMIT_NOTE is treated as rollback.
     */
    private static final int COMMIT_NOTE = 2;
    private static final int ROLLBACK_NOTE = 1;

    private File            m_dsLocation;
    private IStorage[]           m_storages;
    private int             m_numParticipants=0;
    private boolean         m_doSync;   // do disk syncs
    private RandomAccessFile m_trFile;
    private FileDescriptor  m_trFileDesc;   // used to do disk syncs
    private IModificationManager m_modManager;     // default modification manager

    private IDCache         m_idCache;
    private LogicalNameSpace       m_logicalNameSpace;
    private String m_dsStorageType;

    /**
     * Constructor
     * @param storages an array of storages, participating in the
     * transactions
     */
    TransactionManager(File dsLocation, IStorage[] storages, boolean doSync, IModificationManager modManager, String dsStorageType)
    throws DirectoryServiceException
    {
        m_storages = storages;
        m_dsStorageType = dsStorageType;
        m_doSync = doSync;
        m_dsLocation = dsLocation;
        m_modManager = modManager;

        // Only file-system storage keeps the transaction file; other storage types do no recovery
        // here.
        if (m_dsStorageType.equals("FS_STORAGE")) {
	        createCommitFile (dsLocation);
	        // A commit note left on disk means the crash happened after the decision to commit, so
	        // storages are rolled forward; otherwise partial work is discarded.
	        if (hasCommitNote ())
	            doCommit(true);        // crash happened during commit - commit data found
	        else
	            doRollback(true);      // we crashed or rollback was called - rollback
        }
    }

    /**
     * Sets the LogicalNameSpace cache to be used for transactions
     */
    void setLogicalNameSpace(LogicalNameSpace logicalNameSpace)
    {
        m_logicalNameSpace = logicalNameSpace;
    }
    
    /**
     * sets the id cache to be used for transactions
     */
    void setCache(IDCache idCache)
    {
        m_idCache = idCache;
    }

    /**
     * A new client joins the current transaction.
     * @throws a DirectoryServiceException if something goes wrong with the transaction support
     */
    void join ()
    throws DirectoryServiceException
    {
        try {
        	// Only the first participant starts the transaction on the cache and storages; nested
        	// joins only count.
        	if (m_numParticipants++ == 0) {
        		m_idCache.startTransaction ();

        		//inform all storages
				for (int i=0;i<m_storages.length;i++)
					m_storages[i].startTransaction();
        	}
        } catch (StorageException e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

    /**
     * This method will call leave with our default modification manager 
     * @param ok
     * @throws DirectoryServiceException
     */
    void leave (boolean ok )
    throws DirectoryServiceException
    {
    	leave(ok,null);
    }
    
    /**
     * A client leaves. If this is the last client, it will either commit the transaction
     * (if <tt>ok == true</tt>) or roll it back (if <tt>ok == false</tt>).
     * @throws a DirectoryServiceException if something goes wrong with the transaction support
     */
    void leave (boolean ok, IModificationManager otherManager)
    throws DirectoryServiceException
    {

		IModificationManager modManager = (otherManager != null)? otherManager:m_modManager;
		
		// Leaving with no participants is a caller bug and fails hard.
		if (m_numParticipants == 0)
            throw new Error();

        if (m_numParticipants == 1)
        {
    		DirectoryServiceException exception = null;

            if (ok)
            {
                try
                {
                    // Validation happens before the commit note so a validation failure can still
                    // roll back.
                    modManager.onDelete();
                    modManager.validate();

                    if (_for_testing_only_error_before_commit &&
                        m_dsStorageType.equals("FS_STORAGE"))     // testing only
                        throw new Error ("_for_testing_only_error_before_commit = true");

                    // The commit note is the durable commit point: once written, recovery will
                    // commit even if the process dies before doCommit.
                    if (m_dsStorageType.equals("FS_STORAGE"))
                        writeCommitNote();
    
                    if (_for_testing_only_error_after_commit &&
                        m_dsStorageType.equals("FS_STORAGE"))     // testing only
                        throw new Error ("_for_testing_only_error_after_commit = true");
                } catch (DirectoryServiceException e)
                {
                    exception = e;
                    ok = false;
                } finally {
                    // Reset in finally so a failed commit attempt cannot leave the counter stuck
                    // at one.
                    m_numParticipants = 0; // transaction is OVER!
                }
                
                if (ok)
                {
                    modManager.audit();
                    if (m_logicalNameSpace != null)
                        m_logicalNameSpace.storeUpdates();

                    // Past the note there is no way back; doCommit rewrites the rollback note only
                    // when all storages succeed.
                    doCommit (false);       // after the commit note is written, it is always necessary to commit

                    if (m_logicalNameSpace != null)
                        m_logicalNameSpace.doNotify();

                    modManager.doNotify();
                }
            }

            if (ok == false)
            {
                try
                {
                    modManager.reset();

					doRollback(false);

                    if (m_logicalNameSpace != null)
                        m_logicalNameSpace.reset();

					// A validation failure is rethrown only after the rollback has completed.
					if (exception != null)
                        throw exception;
                } finally {
                    m_numParticipants = 0; // transaction is OVER!
                }
            }
        }
        else
            // just leave
            m_numParticipants--;
    }

    /**
     * after a call to close(), must be followed by a call to openFiles()
     * before anything can happen
     */
    void openFiles ()
    throws DirectoryServiceException
    {
        if (m_dsStorageType.equals ("FS_STORAGE"))
            this.createCommitFile (m_dsLocation);  // after close()
    }

    /**
     * after a call to closeFiles() you can call openFiles()
     */
    void closeFiles ()
    throws DirectoryServiceException
    {
        if (m_dsStorageType.equals ("FS_STORAGE"))
            this.closeCommitFile();
    }

    /**
     * call this before the system restarts (later you will call openFiles())
     * @throws a DirectoryServiceException if something goes wrong with the transaction support
     */
    void close ()
    throws DirectoryServiceException
    {
        if (m_dsStorageType.equals("FS_STORAGE"))
            closeCommitFile();
            
		try {
			for (int i=0;i<m_storages.length;i++)
				m_storages[i].closeTransactionManager();
		} catch (StorageException e) {
			throw new DirectoryServiceException (e.toString());
		}

    }

    /**
     * Called from leave - rollbacks all changes that occured so far
     * @throws a DirectoryServiceException if something goes wrong with the transaction support
     */
    private void doRollback(boolean recovery)
    throws DirectoryServiceException
    {
		// During recovery the id cache has no in-memory transaction, so only storages are rolled
		// back.
		if (!recovery)
            m_idCache.rollBackTransaction ();   
	
		try 
		{
			for (int i=0;i<m_storages.length;i++)
				m_storages[i].rollbackTransaction();
		} catch (StorageException e) {
			throw new DirectoryServiceException (e.toString());
		}
                
    }

    /**
     * Called from leave - commits all changes that occured so far
     * @throws a DirectoryServiceException if something goes wrong with the transaction support
     */
    private void doCommit(boolean recovery)
    throws DirectoryServiceException
    {
        if (_for_testing_only_error_before_commit &&
            m_dsStorageType.equals("PSE_STORAGE"))     // testing only
            throw new Error ("_for_testing_only_error_before_commit = true");

        if (!recovery)
		        m_idCache.commitTransaction ();

		try 
		{
			for (int i=0;i<m_storages.length;i++)
				m_storages[i].commitTransaction();
		} catch (StorageException e) {
			throw new DirectoryServiceException (e.toString());
		}


        if (_for_testing_only_error_after_commit &&
            m_dsStorageType.equals("PSE_STORAGE"))     // testing only
            throw new Error ("_for_testing_only_error_after_commit = true");

        // Resetting to a rollback note marks the commit complete, so a later crash does not
        // recommit.
        if (m_dsStorageType.equals("FS_STORAGE"))
            writeRollbackNote();

    }

    /**
     * closes the commit file
     */
    private void closeCommitFile()
    throws DirectoryServiceException
    {
        try {
            m_trFile.close();
        } catch (Exception e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

    /**
     * Create the commit file that is used to
     * recover from partial commits
     */
    private void createCommitFile(File dsLocation)
    throws DirectoryServiceException
    {
        try {
            File trFilePath = new File (dsLocation, TRANSACTION_FILE);
            boolean fileExists = trFilePath.exists ();

            m_trFile = new RandomAccessFile (trFilePath, "rw");
            m_trFileDesc = m_trFile.getFD();

            // An existing file is reused as is so its note can be read for recovery; a new file
            // starts with a rollback note.
            if (fileExists == true) {
                m_trFile.seek (0);
                return;
            } else
                this.writeRollbackNote();
        } catch (Exception e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

    /**
     * write a commit note to the note file
     */
    private void writeCommitNote ()
    throws DirectoryServiceException
    {
        writeNote (COMMIT_NOTE);
    }

    /**
     * write a rollback note to the note file
     */
    private void writeRollbackNote ()
    throws DirectoryServiceException
    {
        writeNote (ROLLBACK_NOTE);
    }

    /**
     * write the note - to the TRANSACTIONS file
     */
    private void writeNote (int note)
    throws DirectoryServiceException
    {
        try {
            m_trFile.writeInt (note);
            // Sync forces the note to disk, so the commit point survives a crash; without m_doSync
            // durability depends on the OS.
            if (m_doSync)
                m_trFileDesc.sync();
            // Notes always overwrite the same four bytes at offset 0.
            m_trFile.seek (0);
        } catch (Exception e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

    /**
     * @return do we have a commit note in the transaction file ?
     */
    private boolean hasCommitNote ()
    throws DirectoryServiceException
    {
        try {
            // Reads the int at offset 0; a short or empty file makes readInt fail and is reported
            // as a DirectoryServiceException.
            boolean hasCommit = m_trFile.readInt() == COMMIT_NOTE;
            m_trFile.seek (0);
            return hasCommit;
        } catch (Exception e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

}
