/*
 * Gives one session access to a shared storage database by forwarding each B-tree and object call
 * to the storage object, together with the session's context. That context is the transaction ID
 * in normal mode or the snapshot in MVCC mode. openDatabase or createDatabase must run first,
 * because they set the storage handle. begin, commit and abort then start and end the transaction
 * or snapshot. Writes are refused in MVCC mode, and object reads take a storage lock first unless
 * MVCC mode is on. GC marks the objects reachable from the header OID and deletes the rest.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;
import com.bradetec.mtstorage.AbstractBTreeIterator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class ObjectTable {

	/**
	 * Null until openDatabase or createDatabase, and null again after closeDatabase or
	 * destroyDatabase; most methods dereference it without a check, so they need an open database.
	 */
	private StorageObject m_storageObject;
	/**
	 * Canonical path of the data file, handed back to DatabasesTable on close and destroy and
	 * shown in the message backup throws when no database is open.
	 */
	private String m_dataFilePathname;
	private SchemaManager m_schemaManager;
	private ObjectAccess8ByteObjRefFormat m_objectAccess;
	/**
	 * Only held here: databaseSetHeader stores it without writing to storage, and it stays 0 until
	 * set. GC starts its reachability walk from it.
	 */
	private long m_databaseHeaderOID;

	/**
	 * When true, reads go to m_snapShot without taking locks, and every write path throws
	 * IOException.
	 */
	private boolean m_mvccMode;
	/**
	 * Exactly one of these is used, chosen by getTransactionalContext; both stay null until begin
	 * runs, or until a database is opened inside an active Transaction.
	 */
	private Long m_snapShot;
	private Long m_transactionID;
	
	/**
	 * Passed to every B-tree call and object lock; it stays -1 until setLockTimeout is called.
	 */
	private long m_lockTimeout = -1;
	
	/**
	 * Set true for the length of a storage call and cleared in each finally block, so it is false
	 * again on return or exception.
	 */
	private volatile boolean m_isUseByThisSession;

    /**
     * Must run before openDatabase or createDatabase, which pass m_objectAccess and
     * m_schemaManager to DatabasesTable; it leaves m_storageObject untouched.
     */
    public void init( SchemaManager schemaManager, ObjectAccess8ByteObjRefFormat objectAccess, Properties info )
    {
        m_schemaManager = schemaManager;
        m_objectAccess = objectAccess;
        m_mvccMode = false;
        m_snapShot = null;
        m_transactionID = null;
        m_isUseByThisSession = false;
    }

	public static void getMetrics( Properties props )
	{
		// Metrics come from the process-wide DatabasesTable, not from this session's storage.
		DatabasesTable.m_databases.getMetrics( props );
	}

	/**
	 * B-tree calls convert storage lock exceptions to the com.zenvenix equivalents; writes are refused
	 * in MVCC mode because a snapshot has no transaction to write under.
	 */
	long createBTree( boolean allowDuplicates, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			// The flag is set before this check, so the finally block clears it even when the MVCC
			// refusal throws; the refusal's IOException passes through convertLockException
			// unchanged.
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			return m_storageObject.createBTree( m_transactionID, allowDuplicates, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return 0;		// won't happen
	}

	byte[] put( long m_btreeID, byte[] key, byte[] value, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			return m_storageObject.put( m_transactionID, m_btreeID, key, value, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return null;		// won't happen
	}

	void clear( long m_btreeID, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			m_storageObject.clear( m_transactionID, m_btreeID, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void delete( long m_btreeID, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			m_storageObject.delete( m_transactionID, m_btreeID, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void remove( long m_btreeID, byte[] key, byte[] value, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			m_storageObject.remove( m_transactionID, m_btreeID, key, value, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	byte[] remove( long m_btreeID, byte[] key, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			return m_storageObject.remove( m_transactionID, m_btreeID, key, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return null;		// won't happen
	}

	void advance( AbstractBTreeIterator it, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			// Reads use getTransactionalContext, so in MVCC mode they see the snapshot and in
			// normal mode the transaction; unlike writes, they are allowed in both modes.
			m_storageObject.advance( getTransactionalContext(), it, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	byte[] get( long m_btreeID, byte[] key, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.get( getTransactionalContext(), m_btreeID, key, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return null;		// won't happen
	}

	byte[] getFirstKey( long m_btreeID, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getFirstKey( getTransactionalContext(), m_btreeID, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return null;		// won't happen
	}

	byte[] getLastKey( long m_btreeID, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getLastKey( getTransactionalContext(), m_btreeID, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return null;		// won't happen
	}

	boolean contains( long m_btreeID, byte[] key, byte[] value, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.contains( getTransactionalContext(), m_btreeID, key, value, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return false;		// won't happen
	}

	boolean containsKey( long m_btreeID, byte[] key, String where ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.containsKey( getTransactionalContext(), m_btreeID, key, m_lockTimeout, where );
		} catch( Exception e ) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
		return false;		// won't happen
	}

	/**
	 * Maps the three storage lock exceptions to their com.zenvenix counterparts, keeping only the
	 * message text. It rethrows IOException and RuntimeException unchanged and wraps any other
	 * exception in an IOException. Every path throws, so the callers' trailing returns are never
	 * reached. The timeout exception gets null and 0 for its extra arguments.
	 */
	private void convertLockException(Exception e) throws IOException
	{
		if( e instanceof com.bradetec.mtstorage.DeadlockException ) {
			throw new com.zenvenix.DeadlockException( e.toString() );
		}
		if( e instanceof com.bradetec.mtstorage.LockTimeoutException ) {
			throw new com.zenvenix.LockTimeoutException( e.toString(), null, 0 );
		}
		if( e instanceof com.bradetec.mtstorage.LockWaitInterruptedException ) {
			throw new com.zenvenix.LockWaitInterruptedException( e.toString() );
		}
		if( e instanceof IOException ) {
			throw (IOException)e;
		}
		if( e instanceof RuntimeException ) {
			throw (RuntimeException)e;
		}
		throw new IOException( e.toString() );
	}

	long allocateObject( int classID, int oidCount, int oidDensity ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_mvccMode ) {
				throw new IOException( "Cannot modify the database in an MVCC session." );
			}
			// There is no catch here, so exceptions from allocation reach the caller without
			// lock-exception conversion.
			return m_storageObject.allocateObject( m_transactionID,
												   classID,
												   oidCount,
												   oidDensity );
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void deleteObject( long oid, boolean largeOid ) throws IOException
	{
		if( m_mvccMode ) {
			throw new IOException( "Cannot modify the database in an MVCC session." );
		}
		// The MVCC refusal and the mode-7 lock, the mode writeObject uses too, come before the
		// try, so a lock failure propagates as thrown by acquireLock.
		m_storageObject.acquireLock( getLockOwnerContext(), oid, 7, m_lockTimeout );
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			m_storageObject.deleteObject( m_transactionID, oid, largeOid );
		} catch( IOException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	int getObjectSize( long oid ) throws IOException
	{
		int size = 0;
		// Outside MVCC mode, a mode-6 lock is taken on the OID under the transaction ID before
		// reading; the other object reads in this class follow the same pattern.
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getObjectSize( getTransactionalContext(), oid );
		} catch( IOException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void readObject( long oid, byte[] buffer, int offset ) throws IOException
	{
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			m_storageObject.readObject( getTransactionalContext(), oid, buffer, offset );
		} catch( IOException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void writeObject( long oid, int offset, byte[] buffer, int bufferOffset, int length ) throws IOException
	{
		if( m_mvccMode ) {
			throw new IOException( "Cannot modify the database in an MVCC session." );
		}
		// Runs after the MVCC refusal and before the lock, so a subclass check can reject the
		// write before any lock is held.
		checkWrite();
		m_storageObject.acquireLock( getLockOwnerContext(), oid, 7, m_lockTimeout );
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			m_storageObject.writeObject( m_transactionID, oid, offset, buffer, bufferOffset, length );
		} catch( IOException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Empty here; protected so that a subclass can add a check to writeObject.
	 */
	protected void checkWrite() {}

	void begin( int isolationLevel ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			// Without an open database this returns quietly; openDatabase later starts the
			// transaction itself if a Transaction is active.
			if( m_storageObject == null ) {
				return;
			}
			if( m_mvccMode ) {
				// In MVCC mode isolationLevel is ignored and a snapshot is created instead.
				m_snapShot = m_storageObject.createSnapshot();
			} else {
				m_transactionID = m_storageObject.begin( isolationLevel );
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void commit() throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_storageObject == null ) {
				return;
			}
			if( m_mvccMode ) {
				m_storageObject.deleteSnapshot( m_snapShot );
				m_snapShot = null;
			} else {
				// Commit comes before releasing the locks owned by the transaction ID, so those
				// locks are held until the commit call returns.
				m_storageObject.commit( m_transactionID );
				m_storageObject.releaseAllLocks( getLockOwnerContext(), false );
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void abort() throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_storageObject == null ) {
				return;
			}
			if( m_mvccMode ) {
				// Same shape as commit: the snapshot is dropped in MVCC mode, otherwise the
				// transaction is aborted and then its locks are released.
				m_storageObject.deleteSnapshot( m_snapShot );
				m_snapShot = null;
			} else {
				m_storageObject.abort( m_transactionID );
				m_storageObject.releaseAllLocks( getLockOwnerContext(), false );
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void openDatabase( String path, boolean readOnly, boolean mvccMode, HashMap storageOptions, int pageSize, boolean recover ) throws IOException
	{
		// One database per session: a second open throws until closeDatabase clears the handle.
		if( m_storageObject != null ) {
			throw new DatabaseException( "Opening multiple databases in one session is not supported." );
		}
		// Canonicalising means different spellings of the same file give one pathname.
		m_dataFilePathname = new File( path ).getCanonicalPath();
		m_storageObject = DatabasesTable.m_databases.openStorage( m_dataFilePathname,
																  m_objectAccess,
																  m_schemaManager,
																  readOnly,
																  storageOptions,
																  pageSize,
																  recover );
		m_mvccMode = mvccMode;
		// If a Transaction is already active, the session joins it at once, with a snapshot or a
		// transaction of its type, so no separate begin call is needed.
		if( Transaction.inTransaction() ) {
			if( m_mvccMode ) {
				m_snapShot = m_storageObject.createSnapshot();
			} else {
				m_transactionID = m_storageObject.begin( ((Transaction) Transaction.current()).type );
			}
		}
	}

	void backup( String backupPath ) throws IOException
	{
		try {
			// A session that never opened a database reports an empty name in quotes.
			if( m_storageObject == null ) {
				throw new IOException( "The \""
									   + (m_dataFilePathname == null? "" : m_dataFilePathname)
									   + "\" database is closed." );
			}
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			m_storageObject.backup( backupPath );
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void closeDatabase() throws IOException
	{
		// Closes on behalf of the ObjectManager's current session.
		closeDatabase( ObjectManager.getCurrent() );
	}

	void closeDatabase( Session obmSession ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			if( m_storageObject == null ) {
				return;
			}
			// Hands the storage and any current snapshot to DatabasesTable, then clears the
			// snapshot, the mode and the handle so that another database can be opened.
			DatabasesTable.m_databases.closeStorage( m_dataFilePathname, obmSession, m_storageObject, m_snapShot );
			m_snapShot = null;
			m_mvccMode = false;
			m_storageObject = null;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void resync() {}

	void createDatabase( String path, HashMap storageOptions ) throws IOException
	{
		if( m_storageObject != null ) {
			throw new DatabaseException( "Creating a database while a database is open is not supported." );
		}
		m_dataFilePathname = new File( path ).getCanonicalPath();
		m_storageObject = DatabasesTable.m_databases.createStorage( m_dataFilePathname,
																	m_objectAccess,
																	m_schemaManager,
																	storageOptions );
		// Creation always starts a transaction, never a snapshot, and does so only if a
		// Transaction is active.
		if( Transaction.inTransaction() ) {
			m_transactionID = m_storageObject.begin( ((Transaction) Transaction.current()).type );
		}
	}

	String getPathname()
	{
		return m_storageObject.getPathname();
	}

	void destroyDatabase() throws IOException
	{
		// There is no in-use flag or null check here; the handle is dropped after DatabasesTable
		// destroys the storage.
		DatabasesTable.m_databases.destroyStorage( m_dataFilePathname, m_storageObject );
		m_storageObject = null;
	}

	long databaseGetSizeInBytes()
	{
		return m_storageObject.databaseGetSizeInBytes();
	}

	long databaseGetHeader()
	{
		return m_databaseHeaderOID;
	}

	void checkLive( long oid )
	{
		// Locks and then checks, without setting the in-use flag.
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			m_storageObject.checkLive( getTransactionalContext(), oid );
		} catch( RuntimeException e ) {
			throw e;
		}
	}

	void databaseSetHeader( long oid )
	{
		m_databaseHeaderOID = oid;
	}

	ObjectReference getObjRef( long oid, Placement placement, MutatingObjRef mutatingObjRef ) throws IOException
	{
		ObjectReference or = null;
		if( !m_mvccMode ) {
			// The lock is taken before the reference is built; placement and mutatingObjRef go
			// straight through to the storage.
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getObjRef( getTransactionalContext(), oid, placement, mutatingObjRef );
		} catch( IOException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	long nextValidOid( long oid ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			// Unlike the two-argument form, this passes no transactional context; GC steps it from
			// -1 until it returns -1.
			return m_storageObject.nextValidOid( oid );
		} finally {
			m_isUseByThisSession = false;
		}
	}

	long nextValidOid( long oid, int[] spaceSize ) throws IOException
	{
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.nextValidOid( getTransactionalContext(), oid, spaceSize );
		} finally {
			m_isUseByThisSession = false;
		}
	}

	public boolean hasLock( com.zenvenix.Session session )
	{
		if( m_mvccMode ) {
			// Since MVCC mode takes no locks, the storage is not asked.
			return false;		// MVCC sessions never hold locks
		}
		return m_storageObject.hasLock( session );
	}

	int getArrayElementCount( long oid, int size )
	{
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getArrayElementCount( getTransactionalContext(), oid, size );
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Garbage collection within the current update transaction: marks every object reachable from
	 * the database header (through the references in object contents and the values of storage
	 * B-trees) and deletes the others. The counts go into the returned properties as
	 * "Unreferenced Objects" and "Reachable Objects".
	 */
	java.util.Properties GC( java.util.Properties info )
	{
		// When the caller passes Properties, the two counts are added to that object and it is
		// returned.
		java.util.Properties result = ( info != null ) ? info : new java.util.Properties();
		ObjectManager om = ObjectManager.assureCurrent();
		// The current database's cluster serves as the placement for every getObjRef in the walk.
		Placement place = ( (Server) om.sv ).currentDatabase.theSegment.theCluster;
		java.util.HashSet marked = new java.util.HashSet();
		java.util.LinkedList pending = new java.util.LinkedList();
		// Breadth-first marking: pending may hold duplicates, and marked.add returning false skips
		// OIDs already visited.
		pending.add( Long.valueOf( m_databaseHeaderOID ) );
		try {
			while( !pending.isEmpty() ) {
				Long oid = (Long) pending.removeFirst();
				if( !marked.add( oid ) ) {
					continue;
				}
				// Fetching the reference gives the type code and element count; outside MVCC mode
				// it also locks the object.
				ObjectReference or = getObjRef( oid.longValue(), place, om.objRefFactory.createMutating() );
				int aft = or.getAFTypeCode();
				byte[] rep = new byte[getObjectSize( oid.longValue() )];
				readObject( oid.longValue(), rep, rep.length );
				ObjectReferencesEnumeration refs =
					m_schemaManager.getObjectReferencesEnumeration( aft, or.getArrayElementCount() );
				while( refs != null && refs.hasMoreElements() ) {
					int offset = refs.nextElement();
					// Lazy references are decoded through their ReferenceType; plain ones are
					// followed only when neither null nor immediate.
					if( refs.isLazyRef() ) {
						ReferenceType type = refs.getLazyRefType();
						if( !type.isNullEncoding( rep, offset, m_objectAccess ) ) {
							pending.add( Long.valueOf( type.decode( rep, offset, m_objectAccess ).getOID() ) );
						}
					} else if( !m_objectAccess.isNull( rep, offset ) && !m_objectAccess.isImmediateObject( rep, offset ) ) {
						pending.add( Long.valueOf( m_objectAccess.decodeObjRefLocation( rep, offset ) ) );
					}
				}
				// For a storage B-tree object, each value in its tree is also followed as an OID.
				if( aft >= 200 && !Utilities.isArrayTypeCode( aft )
						&& "com.zenvenix.util.StorageBTreeImpl".equals( m_schemaManager.getTypeName( aft ) ) ) {
					// field 23 is the tree's id; the tree's values are 8-byte object locations
					long treeID = ObjectAccess.decodeLong( rep, m_schemaManager.getMappingTable( aft )[23] );
					AbstractBTreeIterator it = AbstractBTreeIterator.createIterator( treeID );
					while( true ) {
						advance( it, "GC" );
						if( it.getAfterLast() ) {
							break;
						}
						// Each value's first eight bytes, read as a long, are queued as an OID;
						// the loop ends once the iterator reports after-last.
						pending.add( Long.valueOf( ObjectAccess.decodeLong( it.getCurrentValue(), 0 ) ) );
					}
				}
			}
			java.util.ArrayList garbage = new java.util.ArrayList();
			// Sweep: with header 10 referencing 11, and storage holding 10, 11 and 12, marked is
			// {10, 11} and garbage is [12], giving 1 unreferenced and 2 reachable.
			for( long oid = nextValidOid( -1 ); oid != -1; oid = nextValidOid( oid ) ) {
				if( !marked.contains( Long.valueOf( oid ) ) && !garbage.contains( Long.valueOf( oid ) ) ) {
					garbage.add( Long.valueOf( oid ) );
				}
			}
			for( int i = 0; i < garbage.size(); i++ ) {
				// Each deletion takes its own mode-7 lock and uses largeOid false.
				deleteObject( ( (Long) garbage.get( i ) ).longValue(), false );
			}
			result.put( "Unreferenced Objects", Integer.toString( garbage.size() ) );
			result.put( "Reachable Objects", Integer.toString( marked.size() ) );
			return result;
		} catch( IOException e ) {
			// Only IOException is wrapped here; runtime exceptions from locking propagate
			// unchanged.
			throw new com.zenvenix.ObjectStoreException( "Garbage collection failed: " + e );
		}
	}

	public long getStorageOffset(long oid) {
		long offset = 0;
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			return m_storageObject.getStorageOffset( getTransactionalContext(), oid );
		} catch( RuntimeException e ) {
			throw e;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	void doInstanceBecome(long oid1, long oid2) {
		// Always throws; in this class neither upgrade method does any work.
		throw new Error("Used only for object schema upgrades.");
	}

	void upgradeComplete() throws IOException {
		throw new Error("Used only upgrades.");
	}

	int getUpgradeType() {
		// This class reports no upgrade type, no counters and no dead entries.
		return 0;
	}

	void getCounters(Properties props, boolean isReset) {
	}

	int getNDeadOTEs() {
		return 0;
	}

	void validate(long oid, int code) throws IOException {
		// Same lock-then-check pattern as checkLive, passing the code through to the storage.
		if( !m_mvccMode ) {
			m_storageObject.acquireLock( getLockOwnerContext(), oid, 6, m_lockTimeout );
		}
		try {
			m_storageObject.validate( getTransactionalContext(), oid, code );
		} catch( RuntimeException e ) {
			throw e;
		}
	}

	private void validateNoConcurrentUse()	{ }

	private Long getTransactionalContext()
	{
		// Null when neither begin nor a transactional open has run.
		return m_mvccMode? m_snapShot : m_transactionID;
	}

	private Object getLockOwnerContext()
	{
		// Locks are owned by the same Long as the context, so releaseAllLocks in commit and abort
		// frees exactly the locks taken under the transaction ID.
		return getTransactionalContext();
	}

	public void acquireLock(long lockUnitId, int intentionAcquireType, long timeout, boolean check)
	{
		if( !m_mvccMode ) {
			// Uses the timeout argument, not m_lockTimeout, and the caller's intention type rather
			// than a fixed mode.
			m_storageObject.acquireLock(getLockOwnerContext(), lockUnitId, intentionAcquireType, timeout);
		}
		try {
			if( check ) {
				m_storageObject.checkLive( getTransactionalContext(), lockUnitId );
			}
		} catch( RuntimeException e ) {
			throw e;
		}
	}
	
	public void setLockTimeout( int lockTimeout )
	{
		// Stored as a long; getLockTimeout casts it back to int.
		m_lockTimeout = (long)lockTimeout ;
	}
	
	public int getLockTimeout()
	{
		return (int) m_lockTimeout;
	}

}
