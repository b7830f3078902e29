package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * What the transaction manager does with the changes of a transaction when it ends: delete
 * triggers, validation and audit before the commit, notification after it, reset in every case.
 */
interface IModificationManager
{
    public void onDelete() throws DirectoryServiceException;

    public void validate() throws DirectoryServiceException;

    public void audit() throws DirectoryServiceException;

    public void doNotify() throws DirectoryServiceException;

    /**
     * Declares no exception, unlike the other steps, so it cannot fail with a
     * DirectoryServiceException.
     */
    public void reset();
}
