package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A validation plugin of the directory service: checks the changes of the element types it
 * names before they are stored, and reacts to deletions.
 */
public interface IValidator
{
    public String getReleaseVersion();

    /**
     * Throws to refuse the changes.
     */
    public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception;

    /**
     * Only changes of these element types are handed to validate.
     */
    public String[] getElementTypesValidated();

    /**
     * Gets the elements being deleted and may change others through dsContext.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] changes) throws DirectoryServiceException;
}
