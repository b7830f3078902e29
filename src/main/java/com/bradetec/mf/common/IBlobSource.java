package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Gives the blob (file content) stored in the directory under a logical name.
 */
public interface IBlobSource
{
    /**
     * @param subscriber  the container the blob is read for (its interest is recorded)
     * @param logicalName the logical path of the file
     * @return the blob, or null when there is none
     */
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws DirectoryServiceException;
}
