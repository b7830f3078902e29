package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads of the container's configuration cache: the configuration elements the container got
 * from the directory service (by storage name and by logical name), the files of archives, and the
 * cache's bookkeeping for reconciling with the directory service.
 */
public interface IConfigCacheView
{
    /** The element, or null when it is not cached. */
    public IElement getElement(String storageName) throws CacheClosedException;

    /**
     * Unlike getElement, a lookup by logical name can fail on the persistent store.
     */
    public IElement getElementByLogicalName(String logicalName) throws CacheClosedException, PersistentCacheException;

    /** The elements of a directory the cache holds entirely (see getInterestInDir). */
    public IDirElement[] getAllElements(String dirName) throws CacheClosedException, PersistentCacheException;

    /** The identities of the cached elements, less those already in processedIds. */
    public IElementIdentity[] getAllIdentities(ArrayList processedIds) throws CacheClosedException, PersistentCacheException;

    /** True when the cache holds the whole directory and follows its changes. */
    public boolean getInterestInDir(String dirName) throws CacheClosedException, PersistentCacheException;

    /**
     * The directories recorded through setInterestInDir.
     */
    public String[] getAllInterestDirs() throws CacheClosedException, PersistentCacheException;

    /** storage name -> logical name of the cached elements. */
    public HashMap getStorageToLogicalMap() throws CacheClosedException, PersistentCacheException;

    /** Applies the logical names the directory service corrected (storage name -> logical name). */
    public void applyCorrections(HashMap corrections) throws CacheClosedException, PersistentCacheException;

    /** The DS backup version the cache was filled from, or null. */
    public Long getDSBackupVersion() throws CacheClosedException, PersistentCacheException;

    /**
     * The file of the latest version of the blob or archive with this logical name.
     * @param nativeFile the file is a native library, kept in the native library directory
     * @throws LatestVersionMissingException when only an older version, or none, is cached
     */
    public File getFileByLogicalName(String logicalName, boolean nativeFile) throws CacheException;

    /** The cached file of that logical name, whatever its version, or null. */
    public File getAvailableFileByLogicalName(String logicalName) throws CacheException;

    /** True when the blob's element asks not to be kept in the cache. */
    public boolean isDoNotCache(IDirElement blobElement);
}
