package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * A directory service opened on its storage outside a container (tools, upgrade).
 */
public interface IContainerlessDS
{
    /**
     * IDirectoryService extends this, so it has both this close() and close(boolean).
     */
    public void close() throws DirectoryServiceException;
}
