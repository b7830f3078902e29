package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mx.util.IEmptyArray;
import java.io.File;
import java.util.ArrayList;

public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{
    private static EntityName SYSTEM_DIRECTORY_PATH_ENTITY_NAME;
    private static EntityName LOCK_ELEMENT_ENTITY_NAME;
    private static EntityName BACKUP_ELEMENT_ENTITY_NAME;
    private static EntityName OPEN_ELEMENT_ENTITY_NAME;
    private static EntityName VERSION_ELEMENT_ENTITY_NAME;
    private static EntityName IDCACHE_ELEMENT_ENTITY_NAME;
    
	private static EntityName SUBSCRIBERS_ELEMENT_ENTITY_NAME;
    private static EntityName BACKUP_VERSION_ELEMENT_ENTITY_NAME;
    private static EntityName BACKUP_STATUS_ELEMENT_ENTITY_NAME;

    private String m_domain;
    private File m_domainDir;
    private IStorage m_storage;
    private IStorage m_blobStorage;
    private IStorage m_systemStorage;
    private IDCache m_idCache;
    private com.bradetec.mf.framework.ILogger m_logger;
    private Object m_subscribers_lock = new Object();
    private NotificationManager m_notificationManager = null; 
    private long m_backupVersion = 0; 
    private int m_traceMask;
    private boolean m_noContainer;
    private LogicalNameSpace m_logicalNameSpace;
    private boolean m_FSInterfaceIsUsed;
    private String m_storageType;
    private boolean m_useFS_STORAGE;
    private boolean m_usePSE_STORAGE;
    TransactionManager m_trManager = null;
    ReadWriteLock m_lock;
    BackReferenceMgr m_backRefMgr = null;
        
    private class BeforeAfterPair
    {
        IDirElement m_before;
        IDirElement m_after;
        
        BeforeAfterPair(IDirElement before, IDirElement after)
        {
            m_before = before;
            m_after = after;
        }
    }

    private void openStorage() throws DirectoryServiceException
    {
		boolean firstTime = false;

        logDebugMessage(1024, "Checking system elements...");

        // Check for system elements.
        try
        {
            // The system directory is created only when it is absent; firstTime records that this
            // storage is brand new, so a missing ID cache later is expected and does not trigger
            // recovery.
            if (!m_storage.directoryExists(SYSTEM_DIRECTORY_PATH_ENTITY_NAME))
            {
                // PSE storage requires every write to be wrapped in an explicit transaction; file
                // system storage writes directly.
                if (m_usePSE_STORAGE)
                {
                    m_storage.startTransaction();
                }

                m_storage.createDirectory(SYSTEM_DIRECTORY_PATH_ENTITY_NAME);

                if (m_usePSE_STORAGE)
                {
                    m_storage.commitTransaction();
                }

                firstTime = true;
            }
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }

        // Check for/set version.
        try
        {
            // Get the version "/_MFSystem/version".
            IDirElement versionElement = m_storage.getElement(VERSION_ELEMENT_ENTITY_NAME);
            if (versionElement == null)
            {
                // No version set, so set version.
                versionElement = ElementFactory.createElement("/_MFSystem/version", "version", "100");
                IAttributeSet attributes = versionElement.getAttributes();
                // The stored version must equal 8 on every later open; a new store is stamped with
                // that same value so the check below passes on the next start.
                attributes.setIntegerAttribute("VERSION", new Integer(8));

                if (m_usePSE_STORAGE)
                {
                    m_storage.startTransaction();
                }

                // Store the version.
                m_storage.setElement(VERSION_ELEMENT_ENTITY_NAME, (IDirElement) versionElement.doneUpdate());

                if (m_usePSE_STORAGE)
                {
                    m_storage.commitTransaction();
                }
            }
            else
            {
                // Check version.
                IAttributeSet attributes = versionElement.getAttributes();
                Integer dsVersion = (Integer) attributes.getAttribute("VERSION");
                // Any other storage version stops startup rather than reading a layout the
                // software does not match.
                if (dsVersion.intValue() != 8)
                {
                    throw new DirectoryServiceException(
                        new StringBuilder()
                        .append("The directory service storage version of domain \"")
                        .append(m_domain)
                        .append("\" mismatches the ")
                        .append("version of the software.\n")
                        .append("Storage version is: ")
                        .append(dsVersion)
                        .append(". Software version is: ")
                        .append(8)
                        .append(".")
                        .toString()
                    );
                }
            }
        }
        catch (DSEncryptionException e)
        {
            // Encryption failures are reported separately from other storage errors so the caller
            // can tell a decryption problem from a damaged store.
            throw new DecryptionException(e.getMessage());
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }
        catch (ReadOnlyException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }
        catch (AttributeSetTypeException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }
        catch (ConfigException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }

        // Check for an existing backup element.
        try
        {
            // Get the backup element "/_MFSystem/backup".
            IDirElement backupElement = m_storage.getElement(BACKUP_ELEMENT_ENTITY_NAME);
            // A backup element means the store is mid-backup or is an unprepared backup copy;
            // either way startup is refused before the lock is taken.
            if (backupElement != null)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("The domain storage reflects that either the store is currently being backed up or it is a backup copy that must be prepared for use.");
                msg.append(IContainer.NEWLINE);
                msg.append("You must either shutdown the currently running Directory Service (if appropriate) or run the dsAdmin script with the prepare_backup_image_for_restore option before restarting this container.");
                throw new DirLockedException(msg.toString());
            }

            // Only file system storage uses a lock element.
            if (m_useFS_STORAGE)
            {
                // Check if we're locked.
                IDirElement lockElement = m_storage.getElement(LOCK_ELEMENT_ENTITY_NAME);
                if (lockElement != null)
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("A lock was found on the \"").append(m_domain).append("\" domain storage.");
                    msg.append(IContainer.NEWLINE);
                    msg.append("There is either a Directory Service running already or the previous session was not properly terminated. ");
                    msg.append("If you are sure there is no other Directory Service running then you may remove the ");
                    // The path is built with '/' and then converted to the platform separator so
                    // the message names the real lock file under the domain's data directory.
                    msg.append(new StringBuilder().append(getCanonicalPath(m_domainDir)).append('/').append("data").append(LOCK_ELEMENT_ENTITY_NAME.getName()).toString().replace('/', File.separatorChar));
                    msg.append(" file and restart this program.");
                      throw new DirLockedException(msg.toString());
                }

                lockElement = ElementFactory.createElement("/_MFSystem/lock", "lock", "100");

                if (m_usePSE_STORAGE)
                {
                    m_storage.startTransaction();
                }

                m_storage.setElement(LOCK_ELEMENT_ENTITY_NAME, (IDirElement) lockElement.doneUpdate());

                if (m_usePSE_STORAGE)
                {
                    m_storage.commitTransaction();
                }

            }
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }
        catch (ReadOnlyException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }

        // Backup version and backup status elements.
        try
        {
            // Get the backup_version "/_MFSystem/backup_version".
            IDirElement backupVersionElement = m_storage.getElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME);

            if (backupVersionElement == null)
            {
                // No version set, so set version.
                backupVersionElement = ElementFactory.createElement("/_MFSystem/backup_version", "backup_version", "100");
                IAttributeSet attributes = backupVersionElement.getAttributes();

                // The first backup version is the current time in milliseconds; afterwards it is
                // read back from storage so it stays fixed across restarts.
                m_backupVersion = System.currentTimeMillis();
                logDebugMessage(16, "Creating an initial backup version " + m_backupVersion);
                attributes.setLongAttribute("BACKUP_VERSION", new Long(m_backupVersion));

                if (m_usePSE_STORAGE)
                {
                    m_storage.startTransaction();
                }

                // Store the version.
                m_storage.setElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME, (IDirElement) backupVersionElement.doneUpdate());

                if (m_usePSE_STORAGE)
                {
                    m_storage.commitTransaction();
                }
            }
            else
            {
                IAttributeSet attributes = backupVersionElement.getAttributes();
                m_backupVersion = ((Long) attributes.getAttribute("BACKUP_VERSION")).longValue();
                logDebugMessage(16, "The backup version is " + m_backupVersion);
            }

            IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
            // A missing backup status element is created and saved; an existing one is loaded into
            // this instance's state.
            if (backupStatus == null)
            {
                // Write a new value into the backup_status element
                backupStatus = ElementFactory.createElement("/_MFSystem/backup_status", "1", "100");
                saveBackupStatusAttrs(backupStatus);
            }
            else
            {
                readBackupStatusAttrs(backupStatus);                
            }
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }
        catch (ReadOnlyException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }
        catch (AttributeSetTypeException e)
        {
            throw new Error(e.toString());
        }
        catch (ConfigException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }

        // m_idCache is cleared here so a null value below reliably means the stored cache could
        // not be loaded.
        IDirElement cacheElement = null;
        m_idCache = null;

        try
        {
            // Get the "open" element.
            IDirElement openElement = m_storage.getElement(OPEN_ELEMENT_ENTITY_NAME);
            // The "open" element acts as a running marker: when it is already present, the
            // previous run did not remove it, so the stored ID cache is not loaded and recovery
            // follows.
            if (openElement == null)
            {
                // Set up the open element.
                openElement = ElementFactory.createElement("/_MFSystem/dsisopen", "dsisopen", "100");

                if (m_usePSE_STORAGE)
                {
                    m_storage.startTransaction();
                }

                m_storage.setElement(OPEN_ELEMENT_ENTITY_NAME, (IDirElement) openElement.doneUpdate());

                if (m_usePSE_STORAGE)
                {
                    m_storage.commitTransaction();
                }

                // Load the stored ID cache.
                try
                {
                    cacheElement = m_storage.getElement(IDCACHE_ELEMENT_ENTITY_NAME);
                    m_idCache = new IDCache(cacheElement);
                }
                catch (Throwable t)
                {
                    if ( !firstTime )
                    {
                        logMessage("The Directory Service storage is damaged - automatic recovery will be performed");
                    }
                }
            }
            else
            {
                logMessage("Prior shutdown did not execute correctly - automatic recovery will be performed");                
            }
            boolean needsRecovery = false;
            // Recovery is reported only for an existing store; on a new store the absent cache is
            // normal.
            if ((m_idCache == null) && !firstTime)
            {
                needsRecovery = true;
            }

            if (needsRecovery)
            {
                logMessage("Starting Directory Service recovery...");
            }

            // Setup the transaction manager (recover, too).
            if (m_usePSE_STORAGE)
            {
                m_trManager = new TransactionManager(m_domainDir, new IStorage[] {m_storage}, true, m_notificationManager, m_storageType);
            }
            else
            {
                m_trManager = new TransactionManager(m_domainDir, new IStorage[] {m_storage, m_blobStorage}, true, m_notificationManager, m_storageType);
            }
            logDebugMessage(16, "Created the transaction manager");

            // The ID cache could not be loaded or is empty, so it is
            // rebuilt from the directory contents.
            if ((m_idCache == null) || m_idCache.isEmpty())
            {
                logDebugMessage(16, "reading the ID cache...");
                m_idCache = new IDCache(this);
                logDebugMessage(16, "...reading of ID cache done");
            }

            m_trManager.setCache(m_idCache);

            if (needsRecovery)
            {
                logMessage("...Directory Service recovery complete");
            }
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }
        catch (ReadOnlyException e)
        {
            // We should never see this one.
            throw new Error(e.toString());
        }
    }
    
    /**
     * All subscriber access is serialized on m_subscribers_lock so the collection and the
     * subscribers element are never read mid-update.
     */
    public String[] getCollectionSubscribers() throws DirectoryServiceException
    {
        String[] result;
    	try{
    		synchronized (m_subscribers_lock)
            {
                result = m_systemStorage.collectionToStringArray("ds_subscribers");
            }
    		return result;
    	}
    	catch (Exception e){
    		e.printStackTrace();
    		throw new DirectoryServiceException(e.getMessage());
    	}
    }
    
    /**
     * Failures are logged and swallowed, so a caller cannot tell whether the removal took effect.
     */
    public void removeSubscribers(String[] subscribers)
    {
        try
        {
            synchronized (m_subscribers_lock)
            {
                m_systemStorage.removeFromCollection("ds_subscribers", subscribers);
            }
        }
        catch (Exception e)
        {
            logMessage(e.getMessage() +" caused by...");
            e.printStackTrace();
        }
    }
    
    public void addSubscriber(String subscriber)
    {
    	try{
    	    synchronized (m_subscribers_lock)
            {
                m_systemStorage.addToCollection("ds_subscribers", subscriber);
            }
    	}
    	catch (Exception e)
    	{
    	    logMessage(e.getMessage() +" caused by...");
    		e.printStackTrace();
    	}
    }
    /**
     * Returns an empty array, not null, when no subscribers element has been stored.
     */
    public String[] getSubscribers() throws DirectoryServiceException
    {
        String [] result;
        
        try
        {
            IDirElement e;
            synchronized (m_subscribers_lock)
            {
                e = m_systemStorage.getElement(SUBSCRIBERS_ELEMENT_ENTITY_NAME);
            
                if (e == null)
                {
                    return IEmptyArray.EMPTY_STRING_ARRAY;
                }
            
                result = (String [])
                                unwrapFromElement(e);
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString() );
        }
    }
    
    public void setSubscribers(String[] subList) throws DirectoryServiceException
    {
        try
        {
            synchronized (m_subscribers_lock)
            {
                // The old element is deleted before the new one is written; both steps run under
                // the subscribers lock so readers never see the gap.
                m_systemStorage.deleteElement(SUBSCRIBERS_ELEMENT_ENTITY_NAME);
                
                m_systemStorage.setElement(SUBSCRIBERS_ELEMENT_ENTITY_NAME, 
                        wrapObjectAsElement(subList, "/_MFSystem/subscribers", "subscribers"));
            }
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }
    
    
    
    private void createSchemaElements() throws DirectoryServiceException
    {
        try
        {
            // The write lock covers both the existence checks and the creates, so two callers
            // cannot both find an entry missing and create it twice.
            m_lock.writeLock();
        // Create an _MFSchema directory if it does not exist. This directory
        // is used by the directory service itself to hold things like the view
        // schema definition. 
        
        if (this.getIdentity("/_MFSchema") == null)
        {
            createDirectory("/_MFSchema");
        }

        IDirElement e;
        // The back-reference manager is created here, after the schema directory exists and before
        // the first element is stored through setElement.
        m_backRefMgr = new BackReferenceMgr(this);

        // Create a view schema definition if it is not there yet. 
        try
        {
            if (getIdentity("/_MFSchema/view") == null)
            {
                logDebugMessage(16, "Creating the initial view element");
                e = ElementFactory.createElement("/_MFSchema/view", "_MFview", "2.0");
                // Passing null as the old element makes setElement read the before-image from
                // storage itself.
                setElement(e.doneUpdate(), null);
            }            
        }
        catch (ReadOnlyException e1)
        {
            // Can't happen.
            throw new Error(e1.toString());
        }
        catch (VersionOutofSyncException e2)
        {
            // Can't happen.
            throw new Error(e2.toString());
        }
        }
        finally
        {
        	m_lock.releaseLock();
        }
    }
    
    private void createHintsElement() throws DirectoryServiceException
    {
        // Create a storage hints element if it is not there yet.

        if (getIdentity("/_MFSchema/storage_hints") != null)
        {
            return;
        }
                
        try
        {
            logDebugMessage(16, "Creating the initial storage hints element");
            IDirElement e = ElementFactory.createElement("/_MFSchema/storage_hints", "storage_hints", "100");
            IAttributeSet atts = e.getAttributes();
            // The hints element starts with an empty HINTS_ATTRIBUTE set so later hint updates can
            // be applied as deltas to it.
            atts.createAttributeSet("HINTS_ATTRIBUTE");
            setElement(e.doneUpdate(), null);            
        }
        catch (ReadOnlyException e1)
        {
            // Can't happen.
            throw new Error(e1.toString());
        }
        catch (VersionOutofSyncException e2)
        {
            // Can't happen.
            throw new Error(e2.toString());
        }
        catch (AttributeSetTypeException e)
        {
            throw new Error(e.toString());
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString());
        }
    }
    
    private void createJNDIContext() throws DirectoryServiceException
    {
        logDebugMessage(16, "Creating the initial JNDI context");
        try
        {
        	m_lock.writeLock();
	    	if (getIdentity("/_MFContext") == null)
	        {
	            createDirectory("/_MFContext");
	        }
        }
        finally
        {
        	m_lock.releaseLock();      
        }
    }
    
    private void storeInternal (EntityName name, IDirElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        storeInternal(name, element, false);
    }
    
    private void storeInternal (EntityName name, IDirElement element, boolean byLogicalViewer) throws DirectoryServiceException, VersionOutofSyncException
    {
        // An update of the view element outside the logical viewer invalidates the logical name space.
        if (name.getName().equals("/_MFSchema/view") && !byLogicalViewer && m_logicalNameSpace != null && !System.getProperty("MQ_UPGRADE", "false").equals("true"))
        {
            if (m_FSInterfaceIsUsed && !m_noContainer)
            {
                throw new DirectoryServiceException("The DS admin API cannot be used to update the view concurrently with FS API clients.");
            }
            m_logicalNameSpace.setNotConsistent();
        }

        try
        {
            // The element is written to storage first; the ID cache is updated only after that
            // succeeds, so a storage failure leaves the cache unchanged.
            m_storage.setElement(name, element);
            m_idCache.addElement(name, element.getIdentity());
        }
        catch (StorageException e)
        {
            throw convertException(e);
        }
        
    }
    
    void notifyMods(Element element, boolean noBeforeImage)
    {
        notifyMods(new ModificationItem(element, noBeforeImage), null);
        m_notificationManager.doNotify();
    }
    
    void notifyMods(Element element)
    {
        notifyMods(new ModificationItem(element), null);
        m_notificationManager.doNotify();
    }
    
    void groupNotifyMods (ArrayList group, boolean hasDelete)
    {
        m_notificationManager.addGroupNotification(group, hasDelete);
        m_notificationManager.doNotify();
    }
    
    /**
     * modItem1 may be null, giving a one-item batch; with it, both items are queued together as
     * one notification.
     */
    void notifyMods(ModificationItem modItem0, ModificationItem modItem1)
    {
        // Full element images are made read-only before they are handed to the notification manager.
        IBasicElement mod0 = modItem0.getModification();
        IBasicElement mod1 = null;
        if (modItem1 != null)
            mod1 = modItem1.getModification();
        
        // Only full element images are made read-only; delta modifications are passed through as
        // they are.
        if (mod0 instanceof IDirElement) 
            (((Element) mod0)).setReadOnly(true);
        if (mod1 != null && mod1 instanceof IDirElement) 
            (((Element) mod1)).setReadOnly(true);

        int numMods = modItem1 == null? 1 : 2;
        
        ModificationItem[] modList = new ModificationItem[numMods];
        
        modList[0] = modItem0;
        if (modItem1 != null)
            modList[1] = modItem1;
        
        m_notificationManager.addNotifications (modList);
    }
    
    /**
     * Checks that a create or update is legal and returns the before-image with the computed
     * after-image. A full IDirElement must be new with version 0; a delta needs an existing
     * element whose identity has the same creation timestamp.
     */
    private BeforeAfterPair prepareToSet(IBasicElement element, IDirElement oldElement0) throws DirectoryServiceException, VersionOutofSyncException
    {
        String elementName = element.getIdentity().getName();
        
        // The system directory cannot be modified.
        if ( elementName.startsWith("/_MFSystem") )  
        {
            throw new DirectoryServiceException("It is illegal to modify the \"/_MFSystem\" directory.");
        }

        // Validate the element name before reading the old element from storage.
        EntityName eName = validateName(elementName);
        
        long elementVersion = element.getIdentity().getVersion();

        Element oldElement = (Element) oldElement0;

        // Get the before-image if it was not supplied by the caller.
        if (oldElement == null)  
        {
            try {
                oldElement = (Element) m_storage.getElement(eName);
                
                // An element that embeds an imported blob replaces the existing element,
                // so the old element is ignored.
                if ( element instanceof Element && oldElement != null )
                {
                	Boolean blobImport =  (Boolean) Blob.getBlobState( (Element) element, "BLOB_ENVELOPE_ELEMENT_IMPORT" );
                	if ( blobImport != null && blobImport )
                    {
                		oldElement = null;
                    }
                }
            }
            catch (StorageException e)
            {
                throw convertException(e);
            }
        }
        else {  // Work on a read-only clone of the supplied old element.
        	// A caller-supplied before-image is cloned and made read-only so later use cannot
        	// alter the caller's copy.
        	oldElement = (Element) oldElement.createClone();
        	oldElement.setReadOnly(true);
        }
        
        IDeltaDirElement delta = null;

        // Catch creating an existing element.
        if (oldElement != null && element instanceof IDirElement)
        {
            throwVersionException(elementName,
                    "Element \"" + elementName + "\" already exists.");
        }
        
        // Catch calling updateElement for nonexistent elements.
        if (oldElement == null && element instanceof IDeltaDirElement)
        {
            throwVersionException(elementName,
                    "Element \"" + elementName + "\" does not exist.");
        }

        boolean oldElementIsSubclassed = (oldElement != null && oldElement.getSuperElementName() != null);
            
        // Get delta and new element versions.
        if (element instanceof IDirElement)
        {
            // Directory elements must be new.
            if (elementVersion != 0)
                throwVersionException(elementName,
                        "Element \"" + elementName + "\" is new but "
                                + "its version is " + elementVersion);

         
        }
        if (element instanceof IDeltaElement)
        {
            // Without a container, the caller's delta is cloned before use; in a container it is
            // used directly.
            if (m_noContainer)
            {
                delta = ((DeltaElement) element).createClone();
            }
            else
            {
                delta = (DeltaElement) element;
            }
            if (delta.isDeleted())
                throw new Error("deleteElement should be used for deleting elements.");
            
            IElementIdentity deltaIdentity = delta.getIdentity();
            // oldElement is non-null here, because a delta for a missing element was rejected
            // above.
            IElementIdentity oldIdentity = oldElement.getIdentity();
            if (!oldIdentity.equalEntity(deltaIdentity))
                throwVersionException(deltaIdentity.getName(),
                        "Element \"" + deltaIdentity.getName() + "\" with creation timestamp "
                                + deltaIdentity.getCreationTimestamp() + " was not found." 
                                + " The creation timestamp in the directory"	
                                + " is " + oldIdentity.getCreationTimestamp());
            
            
        }

        IDirElement newElement = null;
        if (element instanceof IDirElement)
        {
            newElement = (IDirElement) ((IDirElement) element).createWritableClone();
            ElementIdentity id = (ElementIdentity) newElement.getIdentity();
            // A new element gets its initial version here, after the check that its supplied
            // version was 0.
            initializeElementVersion (id);
        }
        else
        {
            // Apply the delta to the old element to generate the new element.
            newElement = (IDirElement)oldElement.createWritableClone();
            try
            {
                ((Element)newElement).doApplyDelta((IDeltaElement) delta);
                
                boolean newElementIsSubclassed = (newElement.getSuperElementName() != null);
                // An update may not turn a plain element into a subclassed one; only a delta on an
                // element that was already subclassed may keep a super element.
                if (newElementIsSubclassed && !oldElementIsSubclassed)
                    throw new DirectoryServiceException("doneUpdateForSubclassing() was called rather than doneUpdate().");
                
                ((Element)newElement).setReadOnly(false);
            }
            catch (VersionMisMatchException e)
            {
                // A version mismatch means the delta was built against a different version than
                // the stored one; both versions are put in the message.
                throwVersionException(oldElement.getIdentity().getName(), 
                        "Directory version: " + oldElement.getIdentity().getVersion() 
                        + "  Delta version: " + delta.getIdentity().getVersion());
            }
            
        }
        
        return new BeforeAfterPair(oldElement, newElement);
    }
    
    // Allow other classes to log messages with the same logger and trace mask.
    void logMessage(String message)
    {
        logMessage(m_logger, message);
    }
    
    static void logMessage(com.bradetec.mf.framework.ILogger logger, String message)
    {
        logInformativeMessage(logger, message);
    }
    
    public void logInformativeMessage(String msg)
    {
        logInformativeMessage(m_logger, msg);
    }
    
    public void logDebugMessage(int mask, String msg)
    {
        logDebugMessage(m_traceMask, mask, m_logger, msg);
    }
    
    public void logDebugMessage(int mask, String msg, Throwable e)
    {
        logDebugMessage(m_traceMask, mask, m_logger, msg, e);
    }
    
    public void logWarningMessage(String msg)
    {
        logWarningMessage(m_logger, msg);
    }
    
}
