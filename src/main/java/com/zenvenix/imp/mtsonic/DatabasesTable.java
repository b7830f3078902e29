/*
 * Keeps one shared table, keyed by database name, that tracks the physical and logical storage of
 * every open database. A database's physical layer is opened first, either standalone through
 * Storage or replicated through a ReplicationManager, and at most one of the two may be open at a
 * time. openStorage and createStorage then build a StorageObject on top of that layer. The
 * StorageObject is shared by reference count until closeStorage releases the last reference. Slow
 * open and close work for one name runs under that name's StorageEntry monitor. Brief reads and
 * writes of entry fields run under the table's own monitor, and the code always takes the entry
 * lock before the table lock.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Session;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DatabasesTable
{
        /**
         * The single instance that the package uses to reach every database's storage state.
         */
        static DatabasesTable m_databases = new DatabasesTable();
        /**
         * Maps each database name to its StorageEntry. Entries are created on first use by
         * getSynchObject, and nothing in this class removes them, so a name keeps the same entry
         * object and that object can serve as the name's monitor.
         */
        HashMap m_table = new HashMap();

        DatabasesTable()
        {
        }

        /**
         * Adds the metrics of each known database to values, holding the table monitor for the
         * whole walk. Names whose logical StorageObject is not open, so the entry holds null, add
         * nothing.
         */
        synchronized void getMetrics(Properties values)
        {
                Set set = m_table.keySet();
                for (Iterator it = set.iterator(); it.hasNext(); )
                {
                        String database = (String) it.next();
                        StorageObject storage = getStorage(database);

                        if (storage != null)
                        {
                                storage.getMetrics(values);
                        }
                }
        }

        /**
         * Holds the per-database state. m_counter counts the callers sharing m_storage.
         * m_physicalStorage is set for standalone databases and m_replicationManager for
         * replicated ones.
         */
        private class StorageEntry
        {
                ReplicationManager m_replicationManager = null;
                StorageObject m_storage = null;
                int m_counter = 0;
                IStorage m_physicalStorage = null;
        }

        /**
         * Returns the entry for a name, creating it if absent. Callers lock on the returned entry
         * to serialize work on one database while other databases proceed. The accessors below
         * read the entry without a null check, so one of these calls must come first for any name.
         */
        private synchronized Object getSynchObject(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                if (entry == null)
                {
                        entry = new StorageEntry();
                        m_table.put(database, entry);
                }
                return entry;
        }

        private synchronized int incCounter(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return ++entry.m_counter;
        }

        /**
         * Returns the count after the decrement; closeStorage closes the database when this
         * reaches 0.
         */
        private synchronized int decCounter(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return --entry.m_counter;
        }

        private synchronized StorageObject getStorage(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return entry.m_storage;
        }

        private synchronized void resetCounter(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                entry.m_counter = 0;
        }

        private synchronized void setStorage(String database, StorageObject storageObject)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                entry.m_storage = storageObject;
        }

        private synchronized void setPhysicalStorage(String database, IStorage storage)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                entry.m_physicalStorage = storage;
        }

        private synchronized IStorage getPhysicalStorage(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return entry.m_physicalStorage;
        }

        private synchronized void setReplicationManager(String database, ReplicationManager replicationManager)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                entry.m_replicationManager = replicationManager;
        }

        private synchronized ReplicationManager getReplicationManager(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return entry.m_replicationManager;
        }

        /**
         * Resolves the IStorage a StorageObject will use. A replicated database gives its
         * manager's active storage and fails with ObjectStoreException when there is none. A
         * standalone database gives whatever openPhysicalStorage recorded, which is null if it was
         * never called.
         */
        private synchronized IStorage getPhysicalStorageFromRepOrStandalone(String database) throws ObjectStoreException
        {
                ReplicationManager rm = getReplicationManager(database);
                IStorage storage = null;
                if (rm != null)
                {
                        //replication enabled database
                        storage = rm.getActiveStorage();
                        if (storage == null)
                        {
                                throw new ObjectStoreException("Database " + database + " is not in active replication state.");
                        }
                }
                else
                {
                        //standalone
                        storage = getPhysicalStorage(database);
                }
                return storage;
        }

        /**
         * Judges openness by the count rather than by m_storage: a count above zero means a shared
         * StorageObject is already open.
         */
        private synchronized boolean hasStorage(String database)
        {
                StorageEntry entry = (StorageEntry) m_table.get(database);
                return entry.m_counter > 0;
        }

        /**
         * Opens the database in replicated mode. It fails if either mode is already open for the
         * name. The ReplicationManager is built while only the entry lock is held, so other
         * databases are not blocked, and a second opener of the same name waits at the entry lock.
         * An IOException is rethrown as ObjectStoreException carrying only its message.
         */
        void openPhysicalStorage(ReplicationController replicationController,
                                 ReplicationStateHandler replicationStateHanlder,
                                 String databaseName,
                                 HashMap storageProperties,
                                 boolean setDurable,
                                 boolean transactionDefaultIsHeuristicReadOnly,
                                 boolean disableBatchWrite,
                                 boolean checkIsolation,
                                 HashMap[] repStatusProps) throws ObjectStoreException
        {
                synchronized (getSynchObject(databaseName))
                {
                        synchronized (this)
                        {
                                if (getPhysicalStorage(databaseName) != null || getReplicationManager(databaseName) != null)
                                {
                                        throw new ObjectStoreException("Storage " + databaseName + " is already open");
                                }
                        }

                        ReplicationManager rm = null;

                        try
                        {
                                rm = new ReplicationManager(replicationController,
                                                            replicationStateHanlder,
                                                            databaseName,
                                                            storageProperties,
                                                            setDurable,
                                                            transactionDefaultIsHeuristicReadOnly,
                                                            disableBatchWrite,
                                                            checkIsolation,
                                                            repStatusProps);
                        }
                        catch (IOException e)
                        {
                                throw new ObjectStoreException(e.getMessage());
                        }

                        synchronized (this)
                        {
                                // The manager is recorded only after it is built successfully. On
                                // failure the entry stays empty, so a later open can try again.
                                setReplicationManager(databaseName, rm);
                        }
                }
        }

        /**
         * Opens the database in standalone mode with a new Storage, passing an empty map when no
         * properties are given. It keeps the same one-mode-per-name rule and the same error
         * wrapping as the replicated overload.
         */
        void openPhysicalStorage(String databaseName,
                                 boolean create,
                                 HashMap storageProperties) throws ObjectStoreException
        {
                synchronized (getSynchObject(databaseName))
                {
                        synchronized (this)
                        {
                                if (getPhysicalStorage(databaseName) != null || getReplicationManager(databaseName) != null)
                                {
                                        throw new ObjectStoreException("Storage " + databaseName + " is already open");
                                }
                        }

                        IStorage storage = new Storage();

                        try
                        {
                                storage.open(databaseName, create, storageProperties != null ? storageProperties : new HashMap());
                        }
                        catch (IOException e)
                        {
                                throw new ObjectStoreException(e.getMessage());
                        }

                        synchronized (this)
                        {
                                setPhysicalStorage(databaseName, storage);
                        }
                }
        }

        /**
         * Closes whichever physical layer is open, with standalone storage taking precedence, and
         * does nothing when neither is open. References are cleared only after close succeeds, so
         * after an IOException the entry still shows the database as open.
         */
        void closePhysicalStorage(String databaseName) throws ObjectStoreException
        {
                synchronized (getSynchObject(databaseName))
                {
                        IStorage storage = null;
                        ReplicationManager rm = null;

                        synchronized (this)
                        {
                                storage = getPhysicalStorage(databaseName);

                                rm = getReplicationManager(databaseName);
                                if (storage == null && rm == null)
                                {
                                        return;
                                }
                        }

                        try
                        {
                                if (storage != null)
                                {
                                        storage.close();
                                }
                                else
                                {
                                        rm.close();
                                }
                        }
                        catch (IOException e)
                        {
                                throw new ObjectStoreException(e.getMessage());
                        }
                        synchronized (this)
                        {
                                setPhysicalStorage(databaseName, null);
                                setReplicationManager(databaseName, null);
                        }
                }
        }

        /**
         * Opens the database with reference counting. Example: the first caller finds a count of
         * 0, builds and opens a StorageObject and leaves the count at 1. A second caller finds 1,
         * raises it to 2 and gets the same object back.
         */
        StorageObject openStorage(String database,
                                  ObjectAccess8ByteObjRefFormat oaIntel,
                                  SchemaManager sm,
                                  boolean enforceSynchronousWrites,
                                  HashMap storageProperties,
                                  int pageCacheSize,
                                  boolean openReadOnly) throws ObjectStoreException, DatabaseException
        {
                synchronized (getSynchObject(database))
                {
                        synchronized (this)
                        {
                                if (hasStorage(database))
                                {
                                        incCounter(database);
                                        return getStorage(database);
                                }
                        }

                        // The object is built and opened under the entry lock only. A concurrent
                        // opener of the same name blocks at that lock and then takes the shared
                        // path above.
                        StorageObject it = new StorageObject();
                        it.init(getPhysicalStorageFromRepOrStandalone(database), sm, oaIntel, null);

                        try
                        {
                                it.openDatabase(database,
                                                enforceSynchronousWrites,
                                                storageProperties,
                                                pageCacheSize,
                                                openReadOnly);
                        }
                        catch (IOException e)
                        {
                                throw new ObjectStoreException(e.getMessage());
                        }

                        // The object and the count are published together, so hasStorage and
                        // getStorage agree for later callers.
                        synchronized (this)
                        {
                                setStorage(database, it);
                                incCounter(database);
                        }

                        return it;
                }
        }

        /**
         * Creates a new database on the resolved physical storage and registers the object with
         * the count raised by one. It does not check whether a StorageObject is already open for
         * the name.
         */
        StorageObject createStorage(String database,
                                    ObjectAccess8ByteObjRefFormat oaIntel,
                                    SchemaManager sm,
                                    HashMap storageProperties) throws ObjectStoreException, DatabaseException
        {
                synchronized (getSynchObject(database))
                {
                        StorageObject it = new StorageObject();
                        IStorage storage = getPhysicalStorageFromRepOrStandalone(database);

                        // Null storage occurs only for a standalone database whose physical
                        // storage was never opened. In that case an existing file or directory at
                        // the database path means the database already exists.
                        if (storage == null)
                        {
                                if ((new File(database)).exists())
                                {
                                        throw new DatabaseAlreadyExistsException(database);
                                }
                        }

                        it.init(storage, sm, oaIntel, null);

                        try
                        {
                                it.createDatabase(database, storageProperties);
                        }
                        catch (IOException e)
                        {
                                throw new ObjectStoreException(e.getMessage());
                        }

                        synchronized (this)
                        {
                                setStorage(database, it);
                                incCounter(database);
                        }

                        return it;
                }
        }

        /**
         * Releases one reference. The snapshot for the transaction is deleted before the entry
         * lock is taken. When the count reaches 0, the database is closed with the given session
         * and the entry is cleared, so the next openStorage builds a fresh object.
         */
        void closeStorage(String database, Session session, StorageObject storageObject, Long transactionCounter) throws IOException
        {
                if (transactionCounter != null)
                {
                        // Get rid of the snapshot for this transaction counter.
                        storageObject.deleteSnapshot(transactionCounter);
                }

                synchronized (getSynchObject(database))
                {
                        if (decCounter(database) == 0)
                        {
                                storageObject.closeDatabase(session);
                                setStorage(database, null);
                        }
                }
        }

        /**
         * Destroys the database and resets the entry. The count goes to 0 and the logical and
         * standalone physical references are cleared, however many callers had the database open.
         */
        void destroyStorage(String database, StorageObject storagePool) throws IOException
        {
                synchronized (getSynchObject(database))
                {
                        storagePool.destroyDatabase();
                        resetCounter(database);
                        setStorage(database, null);
                        setPhysicalStorage(database, null);
                }
        }
}
