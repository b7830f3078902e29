/*
 * Opens or creates a physical storage file through the process-wide DatabasesTable and returns a
 * handle that remembers the canonical path; close hands that path back to release the file. Plain
 * and replicated factories differ only in what they forward, with true for create and false for
 * open. Any IOException becomes an ObjectStoreException carrying its message text.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.Storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PhysicalStorage extends Storage {

	/**
	 * Canonical path from the factory, or the raw name when the public constructor is used
	 * directly.
	 */
	private String m_path;

	public PhysicalStorage( String pathName )
	{
		super();
		m_path = pathName;
	}

	static public PhysicalStorage createPhysicalStorage( String pathName, HashMap storageOptions ) throws com.zenvenix.ObjectStoreException
	{
		try {
			// Canonicalising gives one pathname for the same file, so close releases the entry
			// this open registered.
			String dataFilePathname = new File( pathName ).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage( dataFilePathname, true, storageOptions );
			return new PhysicalStorage( dataFilePathname );
		} catch( IOException e ) {
			throw new com.zenvenix.ObjectStoreException( e.toString() );
		}
	}

	static public PhysicalStorage openPhysicalStorage( String pathName, HashMap storageOptions ) throws com.zenvenix.ObjectStoreException
	{
		try {
			String dataFilePathname = new File( pathName ).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage( dataFilePathname, false, storageOptions );
			return new PhysicalStorage( dataFilePathname );
		} catch( IOException e ) {
			throw new com.zenvenix.ObjectStoreException( e.toString() );
		}
	}

	static public PhysicalStorage createPhysicalStorage(
			com.zenvenix.ReplicationController controller,
			com.zenvenix.ReplicationStateHandler handler,
			String pathName,
			HashMap storageOptions,
			boolean replicaCheck,
			boolean replicaSync,
			boolean replicaLog,
			HashMap[] replicaOptions )
	throws com.zenvenix.ObjectStoreException
	{
		try {
			String dataFilePathname = new File( pathName ).getCanonicalPath();
			// Replication settings go straight through; the fifth argument is true for create, as
			// in the plain factory.
			DatabasesTable.m_databases.openPhysicalStorage(
					controller,
					handler,
					dataFilePathname,
					storageOptions,
					true,
					replicaCheck,
					replicaSync,
					replicaLog,
					replicaOptions );
			return new PhysicalStorage( dataFilePathname );
		} catch( IOException e ) {
			throw new com.zenvenix.ObjectStoreException( e.toString() );
		}
	}

	static public PhysicalStorage openPhysicalStorage(
			com.zenvenix.ReplicationController controller,
			com.zenvenix.ReplicationStateHandler handler,
			String pathName,
			HashMap storageOptions,
			boolean replicaCheck,
			boolean replicaSync,
			boolean replicaLog,
			HashMap[] replicaOptions )
	throws com.zenvenix.ObjectStoreException
	{
		try {
			String dataFilePathname = new File( pathName ).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage(
					controller,
					handler,
					dataFilePathname,
					storageOptions,
					false,
					replicaCheck,
					replicaSync,
					replicaLog,
					replicaOptions );
			return new PhysicalStorage( dataFilePathname );
		} catch( IOException e ) {
			throw new com.zenvenix.ObjectStoreException( e.toString() );
		}
	}
	
	static public void setReplicationTracing(boolean loggingflag, boolean cycletrace) {
		// Tracing is set globally on the replication manager, not per storage.
		com.bradetec.mtstorage.replication.ReplicationManager.setTracing(loggingflag, cycletrace) ;
	}

	public void close() throws com.zenvenix.ObjectStoreException
	{
		DatabasesTable.m_databases.closePhysicalStorage( m_path );
	}

}
