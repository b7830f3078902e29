package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements logical name to storage name mapping.
 * <p>
 * Persists its state and thread safe. Note that mutators are blocking.
 */
public final class LogicalStorageNameMapper implements Serializable
{
    /**
     * Serialized form is only the storage-to-logical map; writeObject and readObject define the
     * stream, and the reverse map is rebuilt on read.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Authoritative state: storage path to logical path. It is the only field written on
     * serialization, and every rebuild of the logical-side map starts from it.
     */
    private HashMap<String, String> m_storageToLogical;
    /**
     * Logical-path index derived from m_storageToLogical; it supports subtree scan, rename and
     * delete, and is always rebuilt rather than serialized.
     */
    private transient NameMapper m_logicalToStorage;

    /**
     * Guards both maps together so readers never see one map updated without the other.
     */
    private transient ReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Exercises set, corrections, scan, rename and both deletes, printing results to standard
     * output.
     */
    public static void main(String[] args) throws Exception {

        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();

        String E1 = "/a1/b1/l1";
        String E2 = "/a1/b1/l2";
        String E3 = "/a1/b2/l3";
        String oldEr = "/a1";
        String newEr = "/x1";

        mapper.set(E1, "/V1");
        mapper.set(E2, "/V2");
        mapper.set(E3, "/V3");

        // The first correction points /V1 at a new logical name; the second maps it back to E1,
        // leaving the original pairs.
        HashMap<String, String> corrections = new HashMap<String, String>();
        corrections.put("/V1", "/xxx");
        mapper.applyCorrections(corrections);

        corrections = new HashMap<String, String>();
        corrections.put("/V1", E1);
        mapper.applyCorrections(corrections);

        System.out.println(mapper.storageToLogical("/V1") + " logical: " + mapper.logicalToStorage(E1));
        System.out.println(mapper.storageToLogical("/V2") + " logical: " + mapper.logicalToStorage(E2));
        System.out.println(mapper.storageToLogical("/V3") + " logical: " + mapper.logicalToStorage(E3));

        String fullList[] = mapper.scan("/a1/b1"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println(fullList[i]);
        System.out.println();
        String[] renamedList = mapper.rename(oldEr, newEr);
        for (int i = 0; i < renamedList.length; i++) 
            System.out.println(renamedList[i]);
        System.out.println();
        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V1"));
        System.out.println();
        fullList = mapper.scan("/"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println(fullList[i]);
        System.out.println();
        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V2"));
        System.out.println();
        fullList = mapper.scan("/"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println(fullList[i]);
        System.out.println();
        System.out.println("REMOVE: " + mapper.deleteByStorageName("/V3"));
        System.out.println();
        fullList = mapper.scan("/"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println(fullList[i]);

        System.out.println();

        E1 = "/a1/b1/l1";
        E2 = "/a1/b1/l2";
        E3 = "/a2/b2/l3";
        oldEr = "/a1/b1/l1";
        newEr = "/a1/b1/x1";

        mapper.set(E1, "/V1");
        mapper.set(E2, "/V2");
        mapper.set(E3, "/V3");

        System.out.println(mapper.logicalToStorage(E1) + " " + mapper.storageToLogical("/V1"));
        System.out.println(mapper.logicalToStorage(E2) + " " + mapper.storageToLogical("/V2"));
        System.out.println(mapper.logicalToStorage(E3) + " " + mapper.storageToLogical("/V3"));
        System.out.println();

        fullList = mapper.scan("/"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println(fullList[i] + " " + mapper.storageToLogical(fullList[i]));
        System.out.println();
        renamedList = mapper.rename(oldEr, newEr);
        for (int i = 0; i < renamedList.length; i++) 
            System.out.println("RENAMED: " + renamedList[i] + " " + mapper.storageToLogical(renamedList[i]));

        System.out.println();
        System.out.println("REMOVING...");
        fullList = mapper.scan("/a1/b1"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println("NAME: " + fullList[i] + " " + mapper.storageToLogical(fullList[i]));
        System.out.println();
        renamedList = mapper.deleteByLogicalName("/a1/b1");
        for (int i = 0; i < renamedList.length; i++) 
            System.out.println("REMOVED ITEM: " + renamedList[i]);
        System.out.println();
        fullList = mapper.scan("/"); 
        for (int i = 0; i < fullList.length; i++) 
            System.out.println("NAME: " + fullList[i] + " " + mapper.storageToLogical(fullList[i]));
    }

    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Constructor.
     */
    public LogicalStorageNameMapper()
    {
        init();
    }

    /**
     * Returns the number of name-mapping pairs.
     * 
     * @return the number of name-mapping pairs
     */
    public int size()
    {
        m_lock.readLock().lock();
        try
        {
            // The null check covers a call made before init has run.
            return m_storageToLogical == null ? 0 : m_storageToLogical.size();
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    private void init()
    {
        m_storageToLogical = new HashMap<String, String>();
        m_logicalToStorage = new NameMapper();
    }

    /**
     * Returns a name-mapping map storage-to-logical.
     * The returned map may be changed but changing it has no effect on this instance.
     *
     * @return non-null HashMap
     */
    public HashMap<String, String> getStorageToLogicalMap()
    {
        m_lock.readLock().lock();
        try
        {
            // Shallow clone; the String keys and values are shared, but the map itself is
            // independent of this instance.
            return (HashMap<String, String>)m_storageToLogical.clone();
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    /**
     * Applies name-mapping entry corrections.
     *
     * @param corrections non-null Map (Storage, Logical) where Logical can be null.
     */
    public void applyCorrections(HashMap<String, String> corrections)
    {
        m_lock.writeLock().lock();
        try
        {
            // Edits a copy of the live map; init then replaces the fields, and the edited copy is
            // installed by constructFromStorageLogicalMap.
            HashMap<String, String> saveStorageToLogical = (HashMap<String, String>)m_storageToLogical.clone();
            Iterator<Map.Entry<String, String>> storageIterator = corrections.entrySet().iterator();
            while (storageIterator.hasNext())
            {
                Map.Entry<String, String> entry = storageIterator.next();

                String storageName = entry.getKey();
                String newLogicalName = entry.getValue();
                // A null logical name removes the storage entry instead of storing a null value.
                if (newLogicalName != null)
                    saveStorageToLogical.put(storageName, newLogicalName);
                else
                    saveStorageToLogical.remove(storageName);
            }

            // Both maps are rebuilt from the corrected storage map, so stale logical entries left
            // by the corrections do not survive.
            HashMap<String, String> oldStorageToLogical = m_storageToLogical;
            NameMapper oldLogicalToStorage = m_logicalToStorage;
            try
            {
                init();
                constructFromStorageLogicalMap(saveStorageToLogical);
            }
            catch (RuntimeException e)
            {
                m_storageToLogical = oldStorageToLogical;
                m_logicalToStorage = oldLogicalToStorage;
                throw e;
            }
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Sets a name-mapping pair of logical to storage name.
     * 
     * @param logicalPath non-null logical path
     * @param storagePath non-null storage path
     * @throws RuntimeException if the operation causes a one-to-many relation
     */
    public void set(String logicalPath, String storagePath)
    {
        set(logicalPath, storagePath, false);
    }

    /**
     * Sets a name-mapping pair of logical to storage name.
     * 
     * @param logicalPath non-null logical path
     * @param storagePath non-null storage path
     * @param replaceMap if true, an existing mapping of the logical path is replaced;
     *                   if false, an existing mapping must match the new pair
     * @throws RuntimeException if the operation causes a one-to-many relation
     */
    public void set(String logicalPath, String storagePath, boolean replaceMap)
    {
        m_lock.writeLock().lock();
        try
        {
            // Built before the null check so the exception text shows the rejected pair.
            String insertMessage = NEWLINE + "Inserting LOGICAL: " + logicalPath + " STORAGE: " + storagePath + NEWLINE;

            if (logicalPath == null || storagePath == null)
                throw new RuntimeException("Storage and logical must not be null. " + insertMessage);

            EntityName logicalPathE = getEntityName(logicalPath);
            // One lookup from each side; a consistent pair must be found in both maps or in
            // neither.
            String existingLogical = m_storageToLogical.get(storagePath);
            String existingStorage = (String)m_logicalToStorage.get(logicalPathE);

            // If replaceMap
            //   Replace the existing simple value
            // Else
            //   Validate the existing simple value
            if (!replaceMap && (existingLogical != null || existingStorage != null))
            {
                // check for exist
                if (existingLogical == null || existingStorage == null)
                    throw new RuntimeException(insertMessage +
                                               existingErrorMessage(existingLogical, existingStorage));
                // check for one-to-one violation
                if (!existingLogical.toLowerCase().equals(logicalPath.toLowerCase()) ||
                    !existingStorage.equals(storagePath))
                    throw new RuntimeException(insertMessage +
                                               existingErrorMessage(existingLogical, existingStorage));
            }
            else
            {
                // Replacing drops the storage entry that the logical path used to point to, so no
                // orphan remains. A different logical path already mapped to storagePath is
                // removed from the logical index.
                if (replaceMap && existingStorage != null)
                {
                    m_storageToLogical.remove(existingStorage);
                }
                if (replaceMap && existingLogical != null && !existingLogical.equalsIgnoreCase(logicalPath))
                {
                    m_logicalToStorage.remove(getEntityName(existingLogical));
                }
                m_storageToLogical.put(storagePath, logicalPath);
                m_logicalToStorage.set(logicalPathE, storagePath);
            }
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Renames the entry subtree specified by oldPath and deeper 
     * to the newPath and fixes the reverse map if needed.
     *  
     * @param oldPath entry logical subtree being renamed
     * @param newPath new logical subtree renaming to
     * @return non-null array of storage name that has been renamed
     */
    public String[] rename(String oldPath, String newPath)
    {
        m_lock.writeLock().lock();
        try
        {
            // The logical index moves the subtree; each returned payload is a storage path, and
            // its name is the new logical path.
            INamedPayload[] list = m_logicalToStorage.rename(getEntityName(oldPath), getEntityName(newPath));
            if (list == null)
                return IEmptyArray.EMPTY_STRING_ARRAY;
            String[] result = new String[list.length];
            for (int i = 0; i < list.length; i++)
            {
                result[i] = (String)list[i].getPayload();
                // Overwrites the storage-side entry with the renamed logical path so both maps
                // agree.
                m_storageToLogical.put(result[i], list[i].getName());
            }
            return result;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Deletes this name-mapping storage-logical pair.
     *
     * @param storagePath storage path being deleted
     * @return logical path corresponding to deleted storage path, or null if no entry was there
     */
    public String deleteByStorageName(String storagePath)
    {
        m_lock.writeLock().lock();
        try
        {
            // The storage map is consulted first; an unknown storage path changes nothing and
            // returns null.
            String logicalPath = m_storageToLogical.remove(storagePath);
            if (logicalPath != null)
                m_logicalToStorage.remove(getEntityName(logicalPath));
            return logicalPath;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Deletes entries under but including this logical name.
     *
     * @param logicalPath logical path being deleted
     * @return non-null array of storage names that has been deleted from the reverse map
     */
    public String[] deleteByLogicalName(String logicalPath)
    {
        m_lock.writeLock().lock();
        try
        {
            // Removes the whole logical subtree from the index; the storage paths it returns are
            // then cleared from the forward map.
            INamedPayload[] list = m_logicalToStorage.remove(getEntityName(logicalPath));
            if (list == null)
                return IEmptyArray.EMPTY_STRING_ARRAY;
            String[] result = new String[list.length];
            for (int i = 0; i < list.length; i++)
            {
                result[i] = (String)list[i].getPayload();
                m_storageToLogical.remove(result[i]);
            }
            return result;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Finds the logical name corresponding to this storage name.
     *
     * @param storagePath non-null storage path
     * @return logical path corresponding to this storage path, or null if none
     */
    public String storageToLogical(String storagePath)
    {
        m_lock.readLock().lock();
        try
        {
            return m_storageToLogical.get(storagePath);
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    /**
     * Finds the storage name corresponding to this logical name.
     *
     * @param logicalPath non-null logical path
     * @return storage path corresponding to this logical path, or null if none
     */
    public String logicalToStorage(String logicalPath)
    {
        m_lock.readLock().lock();
        try
        {
            Object node = m_logicalToStorage.get(getEntityName(logicalPath));
            // Any non-String node, including null or an interior node, is reported as unmapped.
            if (!(node instanceof String))
                return null;
            return (String) node;
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    /**
     * Lists this logicalName-aware subtree of elements. 
     * 
     * @param logicalPath non-null path of the first element of the tree structure to scan.
     * @return non-null array of storage paths
     */
    public String[] scan(String logicalPath)
    {
        m_lock.readLock().lock();
        try
        {
            INamedPayload[] list = m_logicalToStorage.scan(getEntityName(logicalPath));
            if (list == null)
                return IEmptyArray.EMPTY_STRING_ARRAY;
            String[] result = new String[list.length];
            for (int i = 0; i < list.length; i++)
                result[i] = (String)list[i].getPayload();
            return result;
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    /**
     * Clones this instance.
     *
     * @return clone object
     */
    @Override
    public Object clone()
    {
        m_lock.readLock().lock();
        try
        {
            // The new instance gets its own lock; only the map contents are copied.
            LogicalStorageNameMapper lsnm = new LogicalStorageNameMapper();
            // The clone gets its own copy of the stored map
            lsnm.constructFromStorageLogicalMap((HashMap<String, String>) this.m_storageToLogical.clone());
            return lsnm;
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException
    {
        // Only the storage map is written; the logical index and the lock are transient.
        m_lock.readLock().lock();
        try
        {
            s.writeObject(m_storageToLogical);
        }
        finally
        {
            m_lock.readLock().unlock();
        }
    }

    @SuppressWarnings({"unchecked"})
        private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException
    {
        // The transient lock is not restored by deserialization
        m_lock = new ReentrantReadWriteLock();
        init();
        // Replays every pair through set so the one-to-one checks also apply to deserialized data.
        constructFromStorageLogicalMap((HashMap<String, String>) s.readObject());
    }

    private void constructFromStorageLogicalMap(HashMap<String, String> storageToLogical)
    {
        // Starts from an empty index; m_storageToLogical still holds the fresh empty map from
        // init, so each set call validates against the pairs added so far.
        m_logicalToStorage = new NameMapper();

        Iterator<Map.Entry<String, String>> iterator = storageToLogical.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();
            set(entry.getValue(), entry.getKey());
        }
        // The passed map becomes the live state and is not copied, so callers must not keep
        // modifying it.
        m_storageToLogical = storageToLogical;
    }

    /**
     * Converts the checked ConfigException for an invalid path into an unchecked RuntimeException,
     * keeping only its text.
     */
    private EntityName getEntityName(String path)
    {
        try
        {
            return new EntityName(path);
        }
        catch (ConfigException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    private static String existingErrorMessage(String existingLogical, String existingStorage)
    {
        return "One-to-One relation violation - existing LOGICAL:  " +
               existingLogical + " existing STORAGE: " + existingStorage;
    }
}
