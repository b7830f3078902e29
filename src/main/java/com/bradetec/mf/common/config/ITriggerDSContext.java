package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * Access to the directory service for a validator's delete trigger.
 */
public interface ITriggerDSContext
{
    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException;

    /**
     * Applies a delta to a stored element from within the delete trigger.
     */
    public void setElement(IDeltaElement elementDelta) throws DirectoryServiceException;

    public boolean directoryExists(String directoryName) throws DirectoryServiceException;

    /**
     * Identities of the elements in directory.
     */
    public IElementIdentity[] listElements(String directory) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String directory) throws DirectoryServiceException;
}
