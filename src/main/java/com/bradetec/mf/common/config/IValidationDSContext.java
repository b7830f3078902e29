package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Read access to the directory service for a validator, as it stands before the changes.
 */
public interface IValidationDSContext
{
    /**
     * True when the changes come from an import.
     */
    public boolean isImportTransaction();

    /**
     * Reads the element as stored before the changes being validated.
     */
    public IElement getElement(String elementName) throws DirectoryServiceException;

    public IElement[] getElements(Query query) throws DirectoryServiceException;

    /**
     * Maps a storage name to its logical name.
     */
    public String getLogicalName(String storageName) throws DirectoryServiceException;

    public IBlob getFSBlob(String blobName) throws DirectoryServiceException;
}
