package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

/**
 * The directory service as seen by a storage handler (IDSHandler).
 */
public interface IDSHandlerContext
{
    /**
     * Lets a handler read elements, including by query, and check which directories exist.
     */
    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    public IDirElement[] getElements(Query query) throws DirectoryServiceException;

    public IDirElement[] getAllElements(String dirName) throws DirectoryServiceException;

    public boolean directoryExists(String dirName) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException;

    public IIdentity[] listAll(String dirName) throws DirectoryServiceException;

    /**
     * Writes may throw VersionOutofSyncException. deleteElement declares only
     * DirectoryServiceException.
     */
    public void createFSElement(IDirElement element) throws DirectoryServiceException, VersionOutofSyncException;

    public void setElement(IDirElement element) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Names of the meta attributes defined for folders and for elements, as used in listings.
     */
    public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException;

    public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException;

    public void deleteElement(String elName) throws DirectoryServiceException;

    public void createDirectory(String dirName) throws DirectoryServiceException;
}
