/*
 * Wraps a directory service created in-process from an XML configuration and exposes it through
 * the admin service interface by forwarding calls to that single delegate. The constructor parses
 * the configuration, turns its attributes into an environment table for DirectoryServiceFactory,
 * and keeps the resulting service in m_ds. Nearly every method then passes its arguments straight
 * through and returns the delegate's result unchanged. close ends the delegate and clears m_ds.
 * After that, handler registration throws, handler removal silently does nothing, and the plain
 * pass-through methods expect the proxy to still be open.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Provides a proxy implementation of an IDirectoryAdminService interface that
 * can be used to access and manipulate a locally-connected Directory Service.
 */
public final class LocalDirectoryServiceProxy implements IDirectoryAdminService 
{
    /**
     * The IDirectoryAdminService delegate to call methods on
     */
    private IDirectoryAdminService m_ds;

    /**
     * Constructs a LocalDirectoryServiceProxy, using the configuration information of a Directory Service 
     * configuration.
     * 
     * @param configurationXML                      the configuration of a Directory Service
     * 
     * @exception Exception                         thrown on error
     */
    public LocalDirectoryServiceProxy(String configurationXML) throws Exception
    {
    	// The same XML is tried first as a live service element and, when that yields null, again
    	// as a backup service element, so this constructor accepts either kind of configuration.
    	IDirElement dsConfig = ElementFactory.importElementFromXML(configurationXML, null, "MF_DIRECTORY_SERVICE");
    	if(dsConfig == null)
    	{
    	    dsConfig = ElementFactory.importElementFromXML(configurationXML, null, "MF_BACKUP_DIRECTORY_SERVICE");
    	}
    	
        // read the configuration attributes
        IAttributeSet dsAttributes = dsConfig.getAttributes();
        // The top-level HOST_DIRECTORY is optional; a null value simply leaves the matching
        // environment key out below.
        String hostDir = (String)dsAttributes.getAttribute("HOST_DIRECTORY");
        
        String domainName = (String)dsAttributes.getAttribute("DOMAIN_NAME");
        Object fsStorageValue = dsAttributes.getAttribute("FILE_SYSTEM_STORAGE");
        
        // DOMAIN_NAME picks which domain the factory opens and FILE_SYSTEM_STORAGE holds the
        // storage settings, so both are mandatory and a missing one stops construction with
        // MFRuntimeException.
        if(domainName == null || fsStorageValue == null)
        {
            throw new MFRuntimeException("Bad Directory Service Configuration - must contain " 
                    + "DOMAIN_NAME" + " and " 
                    + "FILE_SYSTEM_STORAGE" + ".");         		        
        }

        // The storage settings are read as nested attributes, so a scalar value here is rejected
        // before the cast below could fail with ClassCastException.
        if(!(fsStorageValue instanceof IAttributeSet))
        {
            throw new MFRuntimeException("Bad Directory Service Configuration - " 
                    + "FILE_SYSTEM_STORAGE" + " must be an attribute set.");    	    
        }

        IAttributeSet fsStorage = (IAttributeSet)fsStorageValue;
        // A HOST_DIRECTORY nested inside the storage set is passed under its own key,
        // FS_HOST_DIRECTORY_ATTRIBUTE, separate from the top-level one; when both are set, both
        // keys go into the environment.
        String hostDirDepricated = (String)fsStorage.getAttribute("HOST_DIRECTORY");        
        String password = (String)fsStorage.getAttribute("PASSWORD");        
        
        Hashtable directoryEnv = new Hashtable();
        // The storage type is fixed; only the directory and password entries depend on the
        // configuration.
        directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        if(hostDirDepricated != null)
        {
            directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", hostDirDepricated);
        }
        if(hostDir != null)
        {
            directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", hostDir);
        }
        // An empty password counts as none: for example, a PASSWORD of "" adds no entry, and the
        // environment matches the one built when the attribute is absent.
        if ( password != null && password.length() != 0 )
        {
            directoryEnv.put("PASSWORD", password);
        }
        DirectoryServiceFactory factory  = new DirectoryServiceFactory(directoryEnv);
        // The factory's service becomes the sole delegate; if creation throws, the exception
        // leaves the constructor and no proxy is produced.
        m_ds = factory.createDirectoryService(domainName);
    }
    
    /**
     * Implements the corresponding IDirectoryService method
     */
    public void registerElementChangeHandler(IElementChangeHandler elementChangeHandler)
    {
    	// Registering on a closed proxy fails with a RuntimeException rather than reaching the
    	// cleared delegate.
    	if (m_ds == null)
    		throw new RuntimeException("The DS is closed.");
        m_ds.registerElementChangeHandler(elementChangeHandler);
    }
    /**
     * Implements the corresponding IDirectoryService method
     */
    public void registerElementChangeHandler(String element, IElementChangeHandler elementChangeHandler)
    {
    	if (m_ds == null)
    		throw new RuntimeException("The DS is closed.");
        m_ds.registerElementChangeHandler(element, elementChangeHandler);
    }
    
    /*
     * De-registers an element change handler.
     */
    public void unregisterElementChangeHandler(IElementChangeHandler elementChangeHandler)
    {
    	// Removing a handler after close is allowed and does nothing, so shutdown code can
    	// unregister before or after closing the proxy.
    	if (m_ds == null)
    		return;
        m_ds.unregisterElementChangeHandler(elementChangeHandler);
    }
    
    /*
     * De-registers an element change handler for an specific element 
     */
    public void unregisterElementChangeHandler(String element, IElementChangeHandler elementChangeHandler)
    {
    	if (m_ds == null)
    		return;
        m_ds.unregisterElementChangeHandler(element, elementChangeHandler);
    }
    /**
     * Implements the corresponding IDirectoryService method
     */
    public void close() 
    {
    	// The delegate is closed through IDirectoryService; any exception from the cast or from
    	// close is swallowed so that m_ds is still cleared below.
    	try {
    		if (m_ds != null)
        		((IDirectoryService)m_ds).close();
    	}
    	catch (Exception e) {
    		// ds should always be closed.
    	}
    	// Clearing the field marks the proxy closed, and a second close skips the delegate call.
    	// Methods without their own null check must not be used after this point.
    	m_ds = null;
    }
    
    public String getDomain() 
    { 
    	// The domain name read in the constructor is a local variable and is not kept, so this
    	// returns null.
    	return null;
    }
    
    public int getDirectoryServiceVersion()
    {
        // From here on, methods forward directly to m_ds with no closed check, so they require an
        // open proxy.
        return m_ds.getDirectoryServiceVersion();
    }
    
    public String getDirectoryServiceReleaseVersion()
    {
        return m_ds.getDirectoryServiceReleaseVersion();
    }
    
    public IView getView()
    throws DirectoryServiceException
    {
        return m_ds.getView();
    }
    
    /**
     * The view returned is whatever the delegate produces, and a VersionOutofSyncException from
     * the delegate propagates unchanged to the caller.
     */
    public IView setView(IDeltaView viewChanges)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.setView(viewChanges);
    }
    
    public INextVersionToken setViewGetToken(IDeltaView viewChanges)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.setViewGetToken(viewChanges);
    }
    
    /**
     * The caller's backup version, element name and identity are handed over as given; what counts
     * as updated is decided by the delegate.
     */
    public IDirElement[] getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id)
    throws DirectoryServiceException
    {
        return m_ds.getElementIfUpdated(callerBackupVersion, elementName, id);
    }

    public IDirElement getElement(String identity, boolean withSubclassingDelta)
    throws DirectoryServiceException
    {
        return m_ds.getElement(identity, withSubclassingDelta);
    }
    
    public IDirElement getElement(String identity, boolean withSubclassingDelta, boolean forReplication)
    throws DirectoryServiceException
    {
        return m_ds.getElement(identity, withSubclassingDelta, forReplication);
    }
    
    public IDirElement[] getElements(Query query, boolean withSubclassingDelta)
    throws DirectoryServiceException
    {
        return m_ds.getElements(query, withSubclassingDelta);
    }
    
    public IDirElement[] getElements(Query query, boolean withSubclassingDelta, boolean forReplication)
    throws DirectoryServiceException
    {
        return m_ds.getElements(query, withSubclassingDelta, forReplication);
    }
    
    public IBlob getBlob(String identityName, boolean withSubclassingDelta)
    throws DirectoryServiceException
    {
        return m_ds.getBlob(identityName, withSubclassingDelta);
    }
    public void detachBlob( IDeltaDirElement element, IDeltaView deltaView )
	    throws DirectoryServiceException
    {
    	m_ds.detachBlob(element, deltaView);
    }
    /*
     * Implements the corresponding IDirectoryAdminService method
     */
    public IDirElement[] getAllElements(String directoryName, boolean withSubclassingDelta)
    throws DirectoryServiceException
    {
        return m_ds.getAllElements(directoryName, withSubclassingDelta);
    }
    
    /*
     * Implements the corresponding IDirectoryAdminService method
     */
    public IDirElement[] getAllElementsCompressed(String directoryName, boolean withSubclassingDelta)
    throws DirectoryServiceException
    {
        return m_ds.getAllElementsCompressed(directoryName, withSubclassingDelta);
    }
    
    public void setElementReleaseVersion(String identity, String version)
    throws DirectoryServiceException
    {
        m_ds.setElementReleaseVersion(identity, version);
    }
    
    /**
     * Writes and their version tokens come entirely from the delegate; the proxy adds no locking
     * or validation of its own.
     */
    public INextVersionToken setElement(IBasicElement delta, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        return m_ds.setElement(delta, deltaView);
    }
    
    public INextVersionToken setElements(IBasicElement[] elementArray, String[] deleteVersions, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        return m_ds.setElements(elementArray, deleteVersions, deltaView);    
    }
    
    public void attachBlob(IBasicElement elementName, InputStream inStream, IDeltaView deltaView)
    throws DirectoryServiceException
    {
    	// stream-based blobs are ignored by this proxy
    }
    
    public void attachBlob(IBasicElement delta, byte[] bytes, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        // Only the byte-array variant checks its payload: a null array is rejected with
        // DirectoryServiceException before any call reaches the delegate.
        if (bytes == null)
        {
           throw new DirectoryServiceException("The blob object cannot be null.");       
        }
        m_ds.attachBlob(delta,bytes, deltaView);
    }
    
    public IElementIdentity deleteElement(String identity, IDeltaView deltaView)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.deleteElement(identity, deltaView);
    }
    
    public void unSubclassElement(String identity, IDeltaView deltaView)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        m_ds.unSubclassElement(identity, deltaView);
    }
    
    public IDirElement cloneElement(String sourceIdentity, String targetIdentity, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        return m_ds.cloneElement(sourceIdentity, targetIdentity, deltaView);
    }
    
    public IDirElement cloneElement(IBasicElement sourceIdentity, String targetIdentity, IDeltaView deltaView)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.cloneElement(sourceIdentity, targetIdentity, deltaView);
    }
    
    /**
     * The IDElements flag is passed through unchanged, and its meaning is defined by the delegate.
     */
    public IDirElement cloneElement(String sourceIdentity, String targetIdentity, boolean IDElements, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        return m_ds.cloneElement(sourceIdentity, targetIdentity, IDElements, deltaView);
    }
    
    public IDirElement cloneElement(IBasicElement sourceIdentity, String targetIdentity, boolean IDElements, IDeltaView deltaView)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.cloneElement(sourceIdentity, targetIdentity, IDElements, deltaView);
    }
    
    public IDirElement subclassElement(IBasicElement sourceIdentity, String baseIdentity, IDeltaView deltaView)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        return m_ds.subclassElement(sourceIdentity, baseIdentity, deltaView);
    }
    
    public IIdentity getIdentity(String identity) 
    throws DirectoryServiceException
    {
        return m_ds.getIdentity(identity);
    }
    
    public IIdentity[] listAll(String directory) 
    throws DirectoryServiceException
    {
        return m_ds.listAll(directory);
    }

    public IDirIdentity[] listDirectories(String directory)
    throws DirectoryServiceException
    {
        return m_ds.listDirectories(directory);
    }

    public IElementIdentity[] listElements(String directory)
    throws DirectoryServiceException
    {
        return m_ds.listElements(directory);
    }
    

    public void createDirectory(String directoryName)
    throws DirectoryServiceException
    {
        m_ds.createDirectory(directoryName);
    }

    public void deleteDirectory(String directoryName)
    throws DirectoryServiceException
    {
        m_ds.deleteDirectory(directoryName);
    }
    
    public void deleteDirectory(String directoryName, IDeltaView deltaView)
    throws DirectoryServiceException
    {
        m_ds.deleteDirectory(directoryName, deltaView);
    }
    
    
    public String exportElementToXML(String identity) 
    throws DirectoryServiceException
    {
        return m_ds.exportElementToXML(identity);
    }
    
    public String exportDSBootFileString(String identity) 
    throws DirectoryServiceException
    {
    	return m_ds.exportDSBootFileString(identity);
    }
    
    public String exportDirectoryToXML(String identity) 
    throws DirectoryServiceException
    {
        return m_ds.exportDirectoryToXML(identity);
    }
    
    public void dumpContentsToXML() 
    {
        m_ds.dumpContentsToXML();
    }
    
    public void importFromXML(String xmlFile) 
    throws DirectoryServiceException, InvalidXMLException
    {
        m_ds.importFromXML(xmlFile);
    }
    
    public String[] listExternalDomainWithManagementSPI() 
    	throws DirectoryServiceException {
    	return m_ds.listExternalDomainWithManagementSPI();
    }
    
    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) 
    	throws DirectoryServiceException {
    	return m_ds.reloadExternalAuthenticationDomain(mfDomainDescriptor);
    }
    
    public void upgrade5to6( String _5dsDirectory, String _6orgDSname )
    	throws DirectoryServiceException {
    	m_ds.upgrade5to6(_5dsDirectory, _6orgDSname);
    }

    public IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException 
    {
        return m_ds.getElementsByLogicalNames(logicalNames);
    }
	/**
	 * Logical-name blob lookups resolve through the delegate's single-argument method.
	 */
	public com.bradetec.mf.common.config.IBlob getBlobByLogicalName(String in_logicalName) throws DirectoryServiceException {
		return m_ds.getBlobByLogicalName( in_logicalName );
	}
    
    
    public IBlob getBlobByLogicalName( String in_subscriberName, String in_logicalBlobName)
            throws DirectoryServiceException {
        return m_ds.getBlobByLogicalName( in_logicalBlobName );
    }
    
    /**
     * The backup path and verify flag go straight to the delegate; getBackupStatus below reads
     * status from the same delegate.
     */
    public void startBackup( String in_backupPath, boolean in_verifyDSCopy ) 
    		throws DirectoryServiceException
    {
        m_ds.startBackup( in_backupPath, in_verifyDSCopy );
    }    
    
    public IBackupStatus getBackupStatus() throws DirectoryServiceException
    {
    	return m_ds.getBackupStatus();
    }
    
}
