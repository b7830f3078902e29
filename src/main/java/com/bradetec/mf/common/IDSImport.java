package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * A directory service that takes the elements of an XML import one by one.
 */
public interface IDSImport
{
    /**
     * Stores one imported element (a new element, or the delta of a changed one).
     */
    public void importedElement(IBasicElement element) throws DirectoryServiceException;
}
