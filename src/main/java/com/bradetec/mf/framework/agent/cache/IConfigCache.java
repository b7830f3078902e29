package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.io.File;

/**
 * The container's configuration cache, kept in its cache directory (encrypted with the cache
 * password) so that a container can boot without the directory service.
 */
public interface IConfigCache
{
    /**
     * Reads go through the view, which throws CacheClosedException once the cache is closed.
     */
    public IConfigCacheView getCacheView() throws CacheClosedException;

    /**
     * Stores an element or applies a delta to the cached element.
     * @return what was stored (the new element or the applied delta)
     */
    public IBasicElement setElement(IBasicElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

    /**
     * Stores several elements in one call. A prepared cache is filled this way and then closed.
     */
    public IBasicElement[] setElements(IElement[] elements) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

    public void setElementByLogicalName(String logicalName, IElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

    /**
     * Deletes by storage name, not by logical name.
     */
    public void deleteElement(String storageName) throws CacheClosedException, PersistentCacheException;

    /** Renames a logical folder or file; @return the storage names of the cached elements under it. */
    public String[] rename(String oldLogicalName, String newLogicalName) throws CacheClosedException, PersistentCacheException;

    /** The logical name of a cached element, or null. */
    public String storageToLogical(String storageName);

    /** Records that the cache holds the whole directory. */
    public void setInterestInDir(String dirName) throws CacheClosedException, PersistentCacheException;

    /**
     * The view's getDSBackupVersion reads this back; it is null when never set.
     */
    public void setDSBackupVersion(Long backupVersion) throws CacheClosedException, PersistentCacheException;

    /** Stores the blob as the file of its logical name. */
    public void setBlobByLogicalName(String logicalName, IBlob blob, boolean nativeFile) throws CacheException;

    /** Writes a blob the cache is not to keep to a temporary file. */
    public File storeBlobTemporarily(IBlob blob) throws CacheException;

    /**
     * Copies the file at the location (a URL) into the cache under the logical name.
     * @return true when the cache now holds its latest copy
     */
    public boolean storeFile(String location, String logicalName) throws CacheException;

    /**
     * Root of the cache's files on disk.
     */
    public File getCacheRootDirectory();

    /** Sets the memory the cache keeps elements in (null: unchanged). */
    public void adjustSize(Integer maximumDataMemory);

    /** Empties the directory of native libraries of the previous run. */
    public void clearNativeLibraryDirectory();

    /**
     * Each writer in LaunchContainer closes the cache before the container opens the same
     * directory.
     */
    public void close() throws PersistentCacheException;
}
