/*
 * Gives directory handlers a narrow view of the DirectoryService. Each method forwards to one
 * DirectoryService call, fixing any extra arguments the service needs, and the class holds no
 * state besides the service reference.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IDSHandlerContext;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

final class DSHandlerContext implements IDSHandlerContext {

    /**
     * Set once by the constructor; every method goes through it.
     */
    private DirectoryService m_ds;
    
    DSHandlerContext (DirectoryService ds) {
        m_ds = ds;
    }
    
    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#getElement(String)
     */
    public IDirElement getElement( String elementName ) 
        throws DirectoryServiceException{
            // Both extra flags are fixed to false, so handlers cannot choose them.
            return m_ds.getElement( elementName, false, false );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#getElements(Query)
     */
    public IDirElement[] getElements(Query query) 
        throws DirectoryServiceException {
        // Same fixed false flags as getElement.
        return m_ds.getElements( query, false, false );
    }
    public IDirElement[] getAllElements(String dirName) throws DirectoryServiceException {
        return m_ds.getAllElements( dirName, false );
    }
    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#directoryExists(String)
     */
    public boolean directoryExists(String dirName)
        throws DirectoryServiceException {
            return m_ds.directoryExists( dirName );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#listElements(String)
     */
    public IElementIdentity[] listElements(String dirName)
        throws DirectoryServiceException {
            return m_ds.listElements( dirName );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#listDirectories(String)
     */
    public IDirIdentity[] listDirectories( String dirName )
        throws DirectoryServiceException {
            return m_ds.listDirectories( dirName );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#listAll(String)
     */
    public IIdentity[] listAll( String dirName )
        throws DirectoryServiceException {
            return m_ds.listAll( dirName );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#createFSElement(IDirElement)
     */
    public void createFSElement(IDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException {
            // Calls the single-argument createFSElement, not the storage-name variant used by
            // ClientTransaction.
            m_ds.createFSElement( element );
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#setElement(IDirElement)
     */
    public void setElement(IDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException {
            // The second argument is always null for handler calls.
            m_ds.setElement( element, null );
    }

    public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException {
    	return m_ds.getDefinedFolderMetaAttributes();
    }
    public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException {
    	return m_ds.getDefinedElementMetaAttributes();
    }

    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#deleteElement(String)
     */
    public void deleteElement(String elName )
        throws DirectoryServiceException {
            // The second argument is fixed to null, as in setElement.
            m_ds.deleteElement(elName, null);
    }
    
    /**
     * @see com.bradetec.mf.common.config.IDSHandlerContext#createDirectory(String)
     */
    public void createDirectory( String dirName ) throws DirectoryServiceException {
        m_ds.createDirectory( dirName );
    }
}
