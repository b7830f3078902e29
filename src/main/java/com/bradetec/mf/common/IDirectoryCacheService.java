package com.bradetec.mf.common;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.view.IView;

/**
 * Directory service operations used inside the service's own process.
 */
public interface IDirectoryCacheService
{
    /**
     * Stores the changes of the view and returns the stored view.
     */
    public IView storeViewInternal(IView view) throws DirectoryServiceException;
}
