package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility,
        IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{
    public static final String MF_DIR_SEPARATOR_STRING;

    private IDirectoryService m_ds;
    private SubscriptionRegistry m_registry;

    public void sendChangedElements(
        IDirElement[] elements,
        String target,
        boolean doDebug)
    {
        try
        {
            if ( m_ds.areNotificationsSuspended(target) )
            {
                if ( 0 < (m_traceMask & 0x100) )
                {
                    for ( int i = 0; i < elements.length; i++ )
                    { logDebugMessage(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + elements[i].getIdentity().getName() + "\" modification"); }
                }
                return;
            }
            
            CanonicalName cName = new CanonicalName(target);
            CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName(), cName.getContainerName(), "AGENT");
            m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElements", new Object[] { elements },
            		new String[] { elements.getClass().getName() }, false, 0L);
            if ( 0 < (m_traceMask & 1) )
            { logDebugMessage(256, "Notified \"" + target + "\" about \"" + elements.length + "\" modifications"); }
        }
        catch ( Throwable t )
        {
            if ( doDebug )
            { super.m_context.logMessage("Failed to send configurations change to container " + target + ", trace follows...", t, 7); }
        }
    }
    
    public void sendChangedElement(final IBasicElement element, final String target[],
        final boolean tellThisContainerDSstarted,
    	final boolean doDebug )
    {
        Runnable invoker = new Runnable()
        {
            public void run()
            {
                try
                { 
                    for (int i=0; i < target.length; ++i)
                    {
                    	sendChangedElement(element, target[i], tellThisContainerDSstarted, doDebug);
                    }
                 }
                catch (Exception e) { };
            }
        };
        super.m_context.scheduleTask(invoker, new Date());
    }
    
    // ----------------------- Directory Service-related methods
    public String getDomain() throws MFException
    {
        validateStarted();
        return m_ds.getDomain();
    }

    public HashMap getStorageToLogicalMap() throws MFException
    {
        validateStarted();
        HashMap map = m_ds.getStorageToLogicalMap();
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        return map;
    }

    /**
     * returns the directory elements for a given list of names and subscribes
     * the subscriber to them.
     * @param elementNames array table names of configuration elements
     * @return array of elements corresponding to <code>elementNames</code>
     * @throws MFException if configuration store is not started, access is denied, or object does not exist
     */
    public IDirElement[] getElements(String subscriber, String[] elementNames) throws MFException
    {
        if ( 0 < (super.m_traceMask & 0x80) )
        {
            logDebugMessage(subscriber + ": getElements - ");
            for ( int i = 0; i < elementNames.length; i++ )
            { logDebugMessage(elementNames[i]); }
        }
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, elementNames);

        FromElementList f = new FromElementList(elementNames);
        Query q = new Query().setFrom(f);
        return m_ds.getElements(q, false);
    }

    public IElement[] getCreateContainerConfiguration(String containerPath, String activationPath, String hostManagerPath, Hashtable defaultContainerParams, Hashtable defaultConnectionParams) throws MFException
    {
        validateStarted();
        validateActive();

        IDirElement containerConfig = (IDirElement)m_ds.getElementByLogicalName(containerPath);
        if(containerConfig != null)
        {
        	configurePermissionReadCheck(containerPath, containerConfig.getIdentity().getName(), true);
        }
        if (containerConfig == null )
        {
            // no configuration yet: create the container with its activation daemon and host manager
            String activationName = null;
            String hostManagerName = null;
            try
            {
                if (activationPath != null)
                    activationName = new EntityName(activationPath).getBaseName();
                if (hostManagerPath != null)
                    hostManagerName = new EntityName(hostManagerPath).getBaseName();
            }
            catch (Exception e){};

            try
            {
                createContainerWithADandHM( containerPath, activationPath, activationName, hostManagerPath, hostManagerName );

                String containerStorageName = m_ds.logicalToStorage(containerPath);
                containerConfig = m_ds.getElement(containerStorageName, true); //really need an extra instance for update
                IDeltaDirElement delta = Container.initializeNewContainer(containerConfig, defaultContainerParams, defaultConnectionParams);
                m_ds.setElement(delta, null);
            }
            catch (ConfigurePermissionDeniedException denied)
            {
                throw denied;
            }
            catch (Exception e)
            {
                if (e instanceof MFException)
                {
                    throw (MFException)e;
                }
                else
                {
                    throw new MFException(e.toString());
                }
            }
            containerConfig = (IDirElement)m_ds.getElementByLogicalName(containerPath);
        }

        IElement[] retConfigurations = { containerConfig };
        return retConfigurations;
    }

    /**
     * returns the directory element for a given pathname
     * @param logicalName pathname of configuration element
     * 
     * @return the directory element that corresponds to <code>logicalName</code>, null if no such element exists
     * 
     * @throws MFException if configuration store is not started or access is denied
     */
    public IElement getElementByLogicalName(String subscriber, String logicalName) throws MFException
    {
        logDebugMessage(128, subscriber + ": getElementByLogicalName - " + logicalName);
        return getElementByLogicalNameInternal(subscriber, logicalName);

    }
    public IElement[] getElementsByLogicalNames(String subscriber, String[] logicalNames) throws MFException {
        logDebugMessage(128, subscriber + ": getElementsByLogicalNames");
        return getElementsByLogicalNamesInternal(subscriber, logicalNames);
    }

    /**
     * returns the element if it was updated since the caller's backup version
     * 
     * @param elementName expected element name (storage name)
     *  
     * @param id identity of the caller's copy
     * 
     * @throws MFException if configuration store is not started or access is denied
     */
    public IDirElement[] getElementIfUpdated(Long callerBackupVersion, String elementName, IElementIdentity id) throws MFException
    {
        logDebugMessage(128, "getElementIfUpdated");
        try
        {
	        IDirElement[] eArray = m_ds.getElementIfUpdated(callerBackupVersion, elementName, id);

    	    String logicalName = m_ds.storageToLogical(elementName);
        	if (logicalName != null)
        	{
	        	configurePermissionReadCheck(logicalName, elementName, true);
    	    }
        	else
        	{
        		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	        }
    	    return eArray;
        }
        catch(NullPointerException e)
        {
        	e.printStackTrace();
        	System.out.println("m_ds="+m_ds);
        	System.out.println("callerBackupVersion="+callerBackupVersion);
        	System.out.println("elementName="+elementName);
        	System.out.println("id="+id);
        	
        	throw e;
        }
    }

    /**
     * returns the directory elements for a given list of logical paths
     * @param logicalNames array of a pathname of configuration elements
     * @return array of elements corresponding to <code>logicalName</code>
     * @throws MFException if configuration store is not started, access is denied, or object does not exist
     */
    public IElement[] getElementsByLogicalNames(String[] logicalNames) throws MFException
    {
        logDebugMessage(128, "getElementsByLogicalNames");
        return getElementsByLogicalNamesInternal(null, logicalNames);
    }

    private IElement[] getElementsByLogicalNamesInternal(String subscriber, String[] logicalNames) throws MFException
    {
        validateStarted();
        validateActive();
        IElement[] elements = m_ds.getElementsByLogicalNames(logicalNames);
        if ( subscriber == null )
        {
            ArrayList returnElements = new ArrayList();
            for ( int i = 0; i < elements.length; i++ )
            {
                try
                {
                    if ( elements[i] != null )
                    {
                        String storageName = elements[i].getIdentity().getName();
                        configurePermissionReadCheck(storageName, storageName, true);
                        returnElements.add(elements[i]);
                    }
                }
                catch (ConfigurePermissionDeniedException denied){}
            }
            IElement[] prunedArray = new IElement[returnElements.size()];
            returnElements.toArray(prunedArray);
            return prunedArray;
        }
        else
        {
            for ( int i = 0; i < elements.length; i++ )
            {
                if ( elements[i] != null )
                {
                    m_registry.subscribe(subscriber, elements[i].getIdentity().getName());
                    m_registry.addLogicalSubscriber(logicalNames[i], subscriber);
                }
            }
        }
        return elements;
    }

    /**
     * registers for a notification of changes to an element with logicalName
     * @param subscriber canonical name of the subscribing VM (ConfigurationListener)
     * @param logicalName pathname of configuration element
     * @throws MFException if configuration store is not started or access is denied
     */
    public void registerInterestInChanges(String subscriber, String logicalName) throws MFException
    {
        logDebugMessage(128, subscriber + ": registerInterestInChanges for " + logicalName);
        getElementByLogicalNameInternal(subscriber, logicalName);
    }

    /**
     * returns the directory element for a given pathname
     * @param logicalName pathname of configuration element
     * 
     * @return the directory element that corresponds to <code>logicalName</code>, null if no such element exists
     * @throws MFException if configuration store is not started or access is denied
     */
    private IElement getElementByLogicalNameInternal(String subscriber, String logicalName) throws MFException
    {
        validateStarted();
        validateActive();
        IElement element = m_ds.getElementByLogicalName(logicalName);
        if ( element == null )
        { return null; }
        String archiveName = getArchiveName(element);
        m_registry.subscribe(subscriber, element.getIdentity().getName());
        if ( archiveName != null )
        { m_registry.addLogicalSubscriber(archiveName, subscriber); }
        else
        { m_registry.addLogicalSubscriber(logicalName, subscriber); }
        return element;
    }

    private String getArchiveName(IElement el)
    {
        String archiveName = null;
        IAttributeSet topSet = el.getAttributes();
        IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");

        if ( systemAttrs != null )
        { archiveName = (String)systemAttrs.getAttribute("ARCHIVE_NAME"); }
        return archiveName;
    }
    
    public IBlob getBlobByLogicalName(String logicalName) throws MFException
    {
        logDebugMessage(128, "getBlobByLogicalName - " + logicalName);
        validateStarted();
        validateActive();
        IBlob blob = m_ds.getBlobByLogicalName(logicalName);
        if(blob != null)
        {
        	configurePermissionReadCheck(logicalName, blob.getElement().getIdentity().getName(), true);
        }
        return blob;
    }

    /**
     * returns the blob for an element with logicalName
     * @param subscriber canonical name of the subscribing VM (ConfigurationListener)
     * @param logicalName pathname of configuration element
     * 
     * @return the blob that corresponds to <code>logicalName</code>, null if no such element exists
     * 
     * @throws MFException if configuration store is not started or access is denied
     */
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws MFException
    {
        logDebugMessage(128, subscriber + ": getBlobByLogicalName - " + logicalName);
        if (m_ds.isHandlerPath(logicalName))
        {
        	return m_ds.getBlobByLogicalName(logicalName);
        }
        
        IElement element = getElementByLogicalNameInternal(subscriber, logicalName);
        if ( element == null )
        { return null; }
        String archiveName = getArchiveName(element);
        IBlob blob = null;

        // containers that cannot read blobs in chunks get the entire blob at once
        if (ContainerCompatibility.isNonChunkingContainer(subscriber))
        {
            blob = getEntireBlob(element.getIdentity().getName(), Boolean.FALSE);
        }
        else
        {
        	blob = getBlob(element.getIdentity().getName(), Boolean.FALSE);
        }
        element = blob.getElement();
        if ( archiveName != null )
        {
            try
            { Blob.markBlobState((Element)element, archiveName, "ARCHIVE_NAME"); }
            catch (Exception e)
            { throw new MFException(e.toString()); }
        }

        return blob;
    }    

    /**
     * Get element given its storage Name.. not its logical name
     * @param subscriber name of subscribing entity 
     * @param elementName storage name of configuration element
     * @throws MFException
     */
    public IDirElement getElement(String subscriber, String elementName) throws MFException
    {
        logDebugMessage(128, subscriber + ": getElement - " + elementName);
        validateStarted();
        validateActive();

        m_registry.subscribe(subscriber, elementName);
        return m_ds.getElement(elementName, false);
    }
    
    /**
     * Get element given its storage Name.. not its logical name
     * @param elementName storage name of configuration element
     * @param forUpdate whether the element is meant to be updated or just read
     * @throws MFException
     */
    public IDirElement getElement(String elementName, Boolean forUpdate) throws MFException
    {
        validateStarted();
        validateActive();
        IDirElement el = m_ds.getElement(elementName, forUpdate.booleanValue());
        String logicalName = m_ds.storageToLogical(elementName);
        if (logicalName != null)
        {
        	configurePermissionReadCheck(logicalName, elementName, true);
        }
        else
        {
        	if(!elementName.startsWith("/mx/configTypes/"))
        	{
        		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	        }
        }
        return el;
    }
    
    public String logicalToStorage(String path) throws MFException
    {
    	validateStarted();
    	validateActive();
    	String storage = m_ds.logicalToStorage(path);
    	configurePermissionReadCheck(path, storage, true);
    	return storage;
    }
    
    public String storageToLogical(String storageName) throws MFException
    {
    	validateStarted();
    	validateActive();
    	String logical = m_ds.storageToLogical(storageName);
    	if (logical != null)
        {
        	try
        	{
            	EntityName eName = new EntityName(logical);
            	String parent = eName.getParent();
            	if(!parent.endsWith(MF_DIR_SEPARATOR_STRING))
            	{
            		parent += MF_DIR_SEPARATOR_STRING;
            	}
	            configurePermissionReadCheck(parent, storageName, true);
	        }
	        catch (ConfigException configE)
	        { throw new DirectoryServiceException("Unable to check permissions in storageToLogical for " + storageName); }
        }
        else
        {
        	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
    	return logical;
    }

    /**
     * Get element given its storage Name.. not its logical name
     * @param elementName storage name of configuration element
     * @param forUpdate whether the element is meant to be updated or just read
     * @param getSubclassingDelta whether to ask for the subclassing delta of the element
     * @throws MFException
     */
    public IDirElement getElement(String elementName, Boolean forUpdate, Boolean getSubclassingDelta) throws MFException
    {
        validateStarted();
        validateActive();
        IDirElement el = m_ds.getElement(elementName, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
        String logicalName = m_ds.storageToLogical(elementName);
        if (logicalName != null)
        {
        	configurePermissionReadCheck(logicalName, elementName, true);
        }
        else
        {
        	if(!elementName.startsWith("/mx/configTypes/"))
        	{
        		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        	}
        }

        return el;
    }

    
    /**
     * returns the directory elements for a given query, leaving out those the caller may not read
     * @param query query to execute
     * @return array of elements obtained as a result of executing <code>query</code>
     * @throws MFException if configuration store is not started
     */
    public IDirElement[] getElements(Query query, Boolean forUpdate) throws MFException
    {
        validateStarted();
        validateActive();
        IDirElement[] elements = m_ds.getElements(query, forUpdate.booleanValue());
        ArrayList prunedList = new ArrayList();
        for ( int i = 0; i < elements.length; i++ )
        {
            try
            {
                String storageName = elements[i].getIdentity().getName();
                String logicalName = m_ds.storageToLogical(storageName);
                if (logicalName != null)
                {
                	configurePermissionReadCheck(logicalName, storageName, true);
                }
                else
                {
                	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
                }
                prunedList.add(elements[i]);
            }
            catch (ConfigurePermissionDeniedException denied){}
        }
        IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
        return prunedElements;

    }

    /**
     * returns the directory elements for a given query, leaving out those the caller may not read
     * @param query query to execute
     * @param forUpdate boolean value to specify if the element is meant to be updated
     * or just read
     * @param getSubclassingDelta whether to ask for the subclassing deltas of the elements
     * @return array of elements obtained as a result of executing <code>query</code>
     * @throws MFException if configuration store is not started
     */
    public IDirElement[] getElements(Query query, Boolean forUpdate, Boolean getSubclassingDelta) throws MFException
    {
        validateStarted();
        validateActive();
        IDirElement[] elements = m_ds.getElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
        ArrayList prunedList = new ArrayList();
        for ( int i = 0; i < elements.length; i++ )
        {
            try
            {
                String storageName = elements[i].getIdentity().getName();
                String logicalName = m_ds.storageToLogical(storageName);
                if (logicalName != null)
                {
                	configurePermissionReadCheck(logicalName, storageName, true);
                }
                else
                {
                	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
                }
                prunedList.add(elements[i]);
            }
            catch (ConfigurePermissionDeniedException denied){}
        }
        IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
        return prunedElements;
    }

    /**
     * retrieve the blob of an element and subscribe the subscriber to it
     * @param subscriber name of subscribing entity
     * @param elementName storage name of the element
     * @return datastore-specific blob corresponding to <code>elementName</code>
     * @throws MFException if configuration store is not started
     */
    public IBlob getBlob(String subscriber, String elementName) throws MFException
    {
        logDebugMessage(128, subscriber + ": getBlob - " + elementName);
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, elementName);
        return m_ds.getBlob(elementName, false);
    }

    private IBlob getEntireBlob(String elementName, Boolean forUpdate) throws MFException
    {
        validateStarted();
        validateActive();
        IBlob blob = null;
        try
        { blob = m_ds.getEntireBlob(elementName, forUpdate); }
        catch (MFException mfE)
        { throw mfE; }
        catch (Exception e)
        { throw new MFException(e.toString()); }
        String logicalName = m_ds.storageToLogical(elementName);
        if (logicalName != null)
        {
        	configurePermissionReadCheck(logicalName, elementName, true);
        }
        else
        {
        	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        return blob;
    }

    /**
     * retrieve the blob of an element, starting at offset 0
     * @param elementName storage name of the element
     * @param forUpdate whether the blob is meant to be updated or just read
     * @return datastore-specific blob corresponding to <code>elementName</code>
     * @throws MFException if configuration store is not started or access is denied
     */
    public IBlob getBlob(String elementName, Boolean forUpdate) throws MFException
    {
        return getBlob(elementName, forUpdate, new Integer(0));
    }
    /**
     * retrieve the blob of an element, starting at the given offset
     * @param elementName storage name of the element
     * @param forUpdate whether the blob is meant to be updated or just read
     * @param offset offset to start reading the blob from
     * @return datastore-specific blob corresponding to <code>elementName</code>
     * @throws MFException if configuration store is not started or access is denied
     */
    public IBlob getBlob(String elementName, Boolean forUpdate, Integer offset) throws MFException
    {
        validateStarted();
        validateActive();
        IBlob blob = null;
        try  
        { blob = m_ds.getBlob(elementName, forUpdate.booleanValue(), offset.intValue()); }
        catch (MFException mfE)  
        { throw mfE; }
        catch (Exception e)  
        { throw new MFException(e.toString()); }
        String logicalName = m_ds.storageToLogical(elementName);
        if (logicalName != null)
        {
        	configurePermissionReadCheck(logicalName, elementName, true);
        }
        else
        {
        	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        return blob;
    }

    /**
     * returns identity for a named object
     * @param name unique name of element (or blob or table)
     * @return identity of an object specified by <code>name</code>(independent of a storage platform)
     * @throws MFException if configuration store is not started or access is denied
     */
    public IIdentity getIdentity(String name) throws MFException
    {
        validateStarted();
        validateActive();
        IIdentity id = m_ds.getIdentity(name);
        // name should be a storageName
        String logicalName = null;
        try
        { logicalName = m_ds.storageToLogical(name); }
        catch (DirectoryServiceException e)
        {} //let's pretend it's a non element identity
        if (logicalName != null)
        {
            try
            {
            	EntityName eName = new EntityName(logicalName);
    	    	String parent = eName.getParent();
            	if(!parent.endsWith(MF_DIR_SEPARATOR_STRING))
            	{
            		parent += MF_DIR_SEPARATOR_STRING;
            	}
	            configurePermissionReadCheck(parent, name, true);
	        }
	        catch (ConfigException configE)
	        { throw new DirectoryServiceException("Unable to check permissions in getIdentity for " + name); }
        }
        else
        {
        	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, name, false);
        }
        return id;
    }

    // --------------------------------
    /**
     * returns all the elements in the given Directory dirName that the caller may read
     * @param dirName name of the directory
     * @param forUpdate whether the elements are meant to be updated or just read
     */
    public IDirElement[] getAllElements(String dirName, Boolean forUpdate) throws MFException
    {
        validateStarted();
        validateActive();
        //find all elements in this Directory
        IDirElement[] elements = m_ds.getAllElements(dirName, forUpdate);
        ArrayList prunedList = new ArrayList();
        for ( int i = 0; i < elements.length; i++ )
        {
            try
            {
                String storageName = elements[i].getIdentity().getName();
                String logicalName = m_ds.storageToLogical(storageName);
                if (logicalName != null)
                {
                	configurePermissionReadCheck(logicalName, storageName, true);
                }
                else
                {
                	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
                }
                prunedList.add(elements[i]);
            }
            catch (ConfigurePermissionDeniedException denied){}
        }
        IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
        return prunedElements;
    }

    /**
     * returns all the elements in the given Directory dirName that the caller may read,
     * as a byte[] containing the elements compressed
     * 
     * @param dirName name of the directory
     * @param forUpdate whether the elements are meant to be updated or just read
     */
    public byte[] getAllElementsCompressed(String dirName, Boolean forUpdate) throws MFException
    {
        validateStarted();
        validateActive();
        
        IDirElement[] prunedElements  = getAllElements(dirName, forUpdate);
        
        try
        {
            return ZipUtils.asZippedBytes(prunedElements);
        }
        catch (IOException e)
        { throw new DirectoryServiceException("Failed to compress elements in " + dirName);}
    }
    /**
     * returns all the elements in the given Directory dirName and subscribes the subscriber to it
     * @param subscriber name of subscribing entity
     * @param dirName name of the directory
     */
    public IDirElement[] getAllElements(String subscriber, String dirName) throws MFException
    {
        logDebugMessage(128, subscriber + ": getAllElements - " + dirName);
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, dirName);
        return m_ds.getAllElements(dirName, false);
    }

    /**
     * Given a logical name of a dir, get a list of identities in that dir.
     */
    public IIdentity[] listAll(String dirName) throws MFException
    {
        validateStarted();
        validateActive();
        IIdentity[] all = m_ds.listAll(dirName);
        /**
         *  We'll do some Permission filtering here.
         */
        ArrayList prunedList = new ArrayList();
        if(checkPermissions(dirName))
        {//leave out the identities the caller may not read
	        for ( int i = 0; i < all.length; i++ )
	        {
	        	String id = all[i].getName();
	        	String logicalName = null;
	        	String folderName = null;
	        	if(all[i] instanceof IElementIdentity)
	        	{
	        		logicalName = m_ds.storageToLogical(id);
	        	}
	        	try
	            {
	            	if (logicalName != null)
	            	{
		            	EntityName eName = new EntityName(logicalName);
		            	folderName = eName.getParent();
	            	}
	        	}
	        	catch(Exception e)
		        { throw new DirectoryServiceException("Unable to check permissions while executing listAll " + e.toString()); }
	            try
	            {
	                if (folderName != null)
	                {
	                    if(folderName.equals(MF_DIR_SEPARATOR_STRING))
	                    {
	                        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id, true);
	                    }
	                    else
	                    {
		                	configurePermissionReadCheck(folderName + MF_DIR_SEPARATOR_STRING, id, true);
		                }
	                }
	                else
	                {
	                	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id, false);
	                }
	            }
	            catch (ConfigurePermissionDeniedException denied){continue;}
	            prunedList.add(all[i]);
	        }
	        IIdentity[] prunedArray = new IIdentity[prunedList.size()];
	        prunedList.toArray(prunedArray);
	        return prunedArray;
        }
    	return all;
    }// listAll   
}
