/*
 * Exposes a DirectoryService to triggers through ITriggerDSContext by forwarding each element
 * lookup, query, update and directory listing to that one service, fixing some of its extra
 * arguments along the way.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * The DSContext passed to triggers
 */
final class TriggerDSContext implements ITriggerDSContext
{
    /**
     * Each method delegates here; it is set once in the constructor.
     */
    private DirectoryService m_ds;

    TriggerDSContext (DirectoryService ds)
    {
        m_ds = ds;
    }

    public IDirElement getElement(String elementName)
    throws DirectoryServiceException
    {
        // Both extra flags are fixed to true for every trigger lookup, so a trigger cannot choose
        // them.
        return m_ds.getElement (elementName, true, true);
    }    
    
    public IDirElement[] getElements(Query query , boolean forUpdate)
    throws DirectoryServiceException
    {
        // Only forUpdate comes from the caller; the last argument is always true.
        return m_ds.getElements (query, forUpdate, true);
    }

    public void setElement(IDeltaElement elementDelta)
    throws DirectoryServiceException
    {
        // The second argument is always null for trigger updates.
        m_ds.setElement (elementDelta, null);
    }

    public boolean directoryExists(String directoryName)
    throws DirectoryServiceException
    {
        return m_ds.directoryExists (directoryName);
    }

    public IElementIdentity[] listElements(String directory)
    throws DirectoryServiceException
    {
        return m_ds.listElements (directory);
    }

    public IDirIdentity[] listDirectories(String directory)
    throws DirectoryServiceException
    {
        return m_ds.listDirectories (directory);
    }
}
