package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.BackupStatus;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.directory.IClassLoaderUtility;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{
	public static final String SYSTEM_DIRECTORY_PATH = "/_MFSystem"; //$NON-NLS-1$
	public static final int DS_STORAGE_STRUCTURE_VERSION = 8;

	public static final int DS_API_VERSION = 4;
	
	private static final String VIRTUAL_DIRECTORY = "_MFVirtual"; //$NON-NLS-1$
	private static final String VIRTUAL_DIRECTORY_PATH = "/" + VIRTUAL_DIRECTORY; //$NON-NLS-1$
	public static final String DOMAIN_PATH = "/domain"; //$NON-NLS-1$
	public static final String PERMISSIONS_PATH = "/permissions"; //$NON-NLS-1$
	private static final String DS_VERSION_INFO = "ds_version_info"; //$NON-NLS-1$
	private static final String BLOB_COPIES_DIR = "blob_copies"; //$NON-NLS-1$
	private static final String BLOB_COPIES_PREFIX = "_MFCP"; //$NON-NLS-1$
	static final String MF_CONFING_VERSION = "100"; //$NON-NLS-1$
        
    public final static String LOCK_ELEMENT = "lock"; //$NON-NLS-1$
    public final static String BACKUP_ELEMENT = "backup_state"; //$NON-NLS-1$
    public final static String OPEN_ELEMENT = "dsisopen"; //$NON-NLS-1$
	public final static String SUBSCRIBERS_ELEMENT = "subscribers"; //$NON-NLS-1$
	public final static String SUBSCRIBERS_COLLECTION_NAME = "ds_subscribers"; //$NON-NLS-1$
    public final static String BACKUP_VERSION_ELEMENT = "backup_version"; //$NON-NLS-1$
	public final static String BACKUP_STATUS_ELEMENT = "backup_status"; //$NON-NLS-1$
    public final static String BACKUP_STATUS_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + BACKUP_STATUS_ELEMENT; //$NON-NLS-1$
	public final static String BACKUP_VERSION_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + BACKUP_VERSION_ELEMENT; //$NON-NLS-1$
	public final static String DS_VERSION_INFO_PATH = VIRTUAL_DIRECTORY_PATH + "/" + DS_VERSION_INFO; //$NON-NLS-1$
	public final static String VERSION_ELEMENT = "version"; //$NON-NLS-1$
	public final static String VERSION_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + VERSION_ELEMENT; //$NON-NLS-1$
    static final String VIEW_ELEMENT = "/_MFSchema/view"; //$NON-NLS-1$
	static final String STORAGE_HINTS_ELEMENT = "/_MFSchema/storage_hints"; //$NON-NLS-1$
    private static final String HINTS_ATT = "HINTS_ATTRIBUTE"; //$NON-NLS-1$
    private static final String LOCK_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + LOCK_ELEMENT; //$NON-NLS-1$
    private static final String BACKUP_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + BACKUP_ELEMENT; //$NON-NLS-1$
	private static final String OPEN_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + OPEN_ELEMENT; //$NON-NLS-1$
	private static final String IDCACHE_ELEMENT = SYSTEM_DIRECTORY_PATH + "/idcache"; //$NON-NLS-1$
	private static final String SUBSCRIBERS_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + SUBSCRIBERS_ELEMENT; //$NON-NLS-1$
	private static final String SUSPEND_NOTIFICATIONS_ELEMENT_PATH = SYSTEM_DIRECTORY_PATH + "/" + "suspend_notifications"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String RESERVED_CHARACTERS = "\\|"; //$NON-NLS-1$
    private static final String DOMAIN_ELEMENT_PATH = DOMAIN_PATH + "/domain"; //$NON-NLS-1$
	private static final String MANAGE_PERMISSIONS_PATH = PERMISSIONS_PATH + "/manage"; //$NON-NLS-1$
	private static final String CONFIGURE_PERMISSIONS_PATH = PERMISSIONS_PATH + "/configure"; //$NON-NLS-1$
	
	private static EntityName VIEW_ELEMENT_ENTITY_NAME = null;
	private static EntityName SYSTEM_DIRECTORY_PATH_ENTITY_NAME = null;
	private static EntityName LOCK_ELEMENT_ENTITY_NAME = null;
	private static EntityName BACKUP_ELEMENT_ENTITY_NAME = null;
	private static EntityName OPEN_ELEMENT_ENTITY_NAME = null;
	private static EntityName VERSION_ELEMENT_ENTITY_NAME = null;
	private static EntityName IDCACHE_ELEMENT_ENTITY_NAME = null;
	private static EntityName SUBSCRIBERS_ELEMENT_ENTITY_NAME = null;
	private static EntityName BACKUP_VERSION_ELEMENT_ENTITY_NAME = null;
	private static EntityName BACKUP_STATUS_ELEMENT_ENTITY_NAME = null;
	private static EntityName DOMAIN_PATH_ENTITY_NAME = null;
	private static EntityName DOMAIN_ELEMENT_ENTITY_NAME = null;
	private static EntityName PERMISSIONS_PATH_ENTITY_NAME = null;
	private static EntityName MANAGE_PERMISSIONS_ELEMENT_ENTITY_NAME = null;
	private static EntityName CONFIGURE_PERMISSIONS_ELEMENT_ENTITY_NAME = null;
	
	private static final int PERMISSION_CONFIGURE_FOLDER = 0;
	private static final int PERMISSION_CONFIGURE_ELEMENT = 1;
	private static final int PERMISSION_MANAGE_FOLDER = 2;
	private static final int PERMISSION_MANAGE_CONTAINER = 3;
	private static final int PERMISSION_MANAGE_COMPONENT = 4;
	private static EntityName SUSPEND_NOTIFICATIONS_ENTITY_NAME = null;
	private static final String GLOBAL_PERMISSIONS_GROUP_NAME = "Administrators"; //$NON-NLS-1$
	private static final String ROOT_DIRECTORY = "/"; //$NON-NLS-1$
	private static final String PERMISSIONS_VALUE_ATTRIBUTE_NAME = "VALUE"; //$NON-NLS-1$
    private static final String DOMAIN_ELEMENT_NAME = "/domain/domain"; //$NON-NLS-1$
	private static final String POLICIES_DIRECTORY = "/policies"; //$NON-NLS-1$
	private static SimpleDateFormat SIMPLE_DATE_FORMAT;

	static 
	{
		try {
            VIEW_ELEMENT_ENTITY_NAME = new EntityName(VIEW_ELEMENT);
			SYSTEM_DIRECTORY_PATH_ENTITY_NAME = new EntityName(SYSTEM_DIRECTORY_PATH);
            LOCK_ELEMENT_ENTITY_NAME = new EntityName(LOCK_ELEMENT_PATH);
            BACKUP_ELEMENT_ENTITY_NAME = new EntityName(BACKUP_ELEMENT_PATH);
            OPEN_ELEMENT_ENTITY_NAME = new EntityName(OPEN_ELEMENT_PATH);
			VERSION_ELEMENT_ENTITY_NAME = new EntityName(VERSION_ELEMENT_PATH);			
			IDCACHE_ELEMENT_ENTITY_NAME = new EntityName(IDCACHE_ELEMENT);			
			SUBSCRIBERS_ELEMENT_ENTITY_NAME = new EntityName(SUBSCRIBERS_ELEMENT_PATH);
			BACKUP_VERSION_ELEMENT_ENTITY_NAME = new EntityName(BACKUP_VERSION_ELEMENT_PATH);
			BACKUP_STATUS_ELEMENT_ENTITY_NAME = new EntityName(BACKUP_STATUS_ELEMENT_PATH);
			DOMAIN_PATH_ENTITY_NAME = new EntityName(DOMAIN_PATH);
			DOMAIN_ELEMENT_ENTITY_NAME = new EntityName(DOMAIN_ELEMENT_PATH);
			PERMISSIONS_PATH_ENTITY_NAME = new EntityName(PERMISSIONS_PATH);
			MANAGE_PERMISSIONS_ELEMENT_ENTITY_NAME = new EntityName(MANAGE_PERMISSIONS_PATH);
			CONFIGURE_PERMISSIONS_ELEMENT_ENTITY_NAME = new EntityName(CONFIGURE_PERMISSIONS_PATH);
			SUSPEND_NOTIFICATIONS_ENTITY_NAME = new EntityName(SUSPEND_NOTIFICATIONS_ELEMENT_PATH);
		}
		catch(ConfigException e)
		{
			e.printStackTrace();
			throw new Error(e.toString());
		}
		SIMPLE_DATE_FORMAT = new SimpleDateFormat();
		SIMPLE_DATE_FORMAT.applyPattern( "yy/MM/dd HH:mm:ss" ); //$NON-NLS-1$
	}


	private String m_domain = null;
    private File m_domainDir = null;
	private File m_blobCopiesDir = null;
	private IStorage m_storage = null;
	private IStorage m_blobStorage = null;
	private IStorage m_systemStorage = null;
	private Hashtable m_startup_properties = null;
	private boolean m_open;
	private IDCache m_idCache;
	private com.bradetec.mf.framework.ILogger m_logger;
	private Object m_subscribers_lock = new Object();
	private ImportManager m_importManager = null;
	private NotificationManager m_notificationManager = null;
    private long m_backupVersion = 0;
	private String m_hostDir;
	private TriggerValidator m_validator;
	private DSHandlers m_dsHandlers;
	private IClassLoaderUtility m_loader;
	private IFrameworkComponentContext m_context = null;
	private AuthenticationConfigManager m_authentication = null;
	private int m_traceMask;
	private LocalListener m_localListener = null;
    private boolean m_noContainer;
    private boolean m_ciFirstPhase;
	private LogicalNameSpace m_logicalNameSpace;
    private boolean m_FSInterfaceIsUsed;
    private long m_copySequenceNum;
    private String m_storageType;
    private boolean m_useFS_STORAGE;
    private boolean m_usePSE_STORAGE;
	
	ReadWriteLock m_lock;
	
	TransactionManager m_trManager = null;
	BackReferenceMgr m_backRefMgr = null;
	BackupStatus m_backupStatus = new BackupStatus();
    HashMap m_hierarchicalTypes = null;
	HashMap m_suspendNotifications = null;
	private int m_zipFileCounter = 0;
	
	public DirectoryService(Hashtable properties, String domain, com.bradetec.mf.framework.ILogger logger)
			throws DirectoryServiceException
	{
        this(properties, domain, logger, true, null, null);
	}

    public DirectoryService(Hashtable properties, String domain, com.bradetec.mf.framework.ILogger logger, boolean noContainer, IClassLoaderUtility loader, IFrameworkComponentContext context)
			throws DirectoryServiceException
	{
		m_startup_properties = properties;
        m_domain = domain;
        
        // A missing IS_RESTRICTED_BACKUP entry counts as false, both for the lock mode and for the
        // write block at the end of the constructor.
        Boolean isRestrictedBackupDS = (Boolean)properties.get("IS_RESTRICTED_BACKUP"); //$NON-NLS-1$
        
        Boolean tmp = (Boolean) properties.get("CI_FIRST_PHASE"); //$NON-NLS-1$
		if ( tmp != null && tmp.booleanValue() )
			m_ciFirstPhase = true;
		else
			m_ciFirstPhase = false;
		
        m_lock = new ReadWriteLock( isRestrictedBackupDS==null ? false : isRestrictedBackupDS.booleanValue() ); 
        
		m_notificationManager = new NotificationManager(this);
		
		m_logger = logger;
		m_loader = loader;
		m_context = context;
        m_noContainer = noContainer;
        m_logicalNameSpace = null;
        m_FSInterfaceIsUsed = false;
        m_copySequenceNum = 0;

		Integer traceMaskObject = (Integer)properties.get("TRACE_MASK"); //$NON-NLS-1$
		m_traceMask = traceMaskObject == null ? 0 : traceMaskObject.intValue();
		
		m_storageType = (String)properties.get("STORAGE_TYPE_ATTRIBUTE"); 
		m_useFS_STORAGE = "FS_STORAGE".equals( m_storageType );
		m_usePSE_STORAGE = "PSE_STORAGE".equals( m_storageType );
		
		// Any STORAGE_TYPE_ATTRIBUTE other than exactly "FS_STORAGE" or "PSE_STORAGE" fails
		// construction before any directory or storage is touched.
		if ( m_storageType == null || (m_useFS_STORAGE == false && m_usePSE_STORAGE == false) )
		{
	        throw new DirectoryServiceException("Only FILE_SYSTEM_STORAGE and PSE_STORAGE storage types are currently supported."); //$NON-NLS-1$
		}

		Boolean testAuthentication = (Boolean)properties.get("TEST_AUTHENTICATION_ATTRIBUTE"); //$NON-NLS-1$
		Boolean testAuthenticationUpdate = (Boolean)properties.get("TEST_AUTHENTICATION_UPDATE_5SEC_ATTRIBUTE"); //$NON-NLS-1$
		String hostDir = null;

		String hostDirDepricated = (String)properties.get("FS_HOST_DIRECTORY_ATTRIBUTE"); //$NON-NLS-1$
		hostDir = (String)properties.get("HOST_DIRECTORY_ATTRIBUTE"); //$NON-NLS-1$

		// the password is left out of the logged startup properties
		Hashtable loggedProperties = new Hashtable(properties);
		loggedProperties.remove("PASSWORD"); //$NON-NLS-1$
		logDebugMessage(16,"STARTUP: " + loggedProperties.toString()); //$NON-NLS-1$

		// The value under FILE_SYSTEM_STORAGE is used only when HOST_DIRECTORY_ATTRIBUTE is
		// absent; supplying both is rejected rather than letting one silently win.
		if (hostDirDepricated != null)
		{
   			logMessage("Warning: The HOST_DIRECTORY attribute under the FILE_SYSTEM_STORAGE attribute set is depricated."); //$NON-NLS-1$
   			logMessage("The HOST_DIRECTORY attribute should be placed at the top level of the Directory Service configuration."); //$NON-NLS-1$
   			if (hostDir != null)
			    throw new DirectoryServiceException("Found two HOST_DIRECTORY attributes. Please remove the one under the FILE_SYSTEM_STORAGE attribute set."); //$NON-NLS-1$
			else
				hostDir = hostDirDepricated;
		}
		m_hostDir = hostDir;
		
        // Must run before cleanupBlobCopies, which builds its path from m_domainDir set here.
        createDomainDir(hostDir, domain, noContainer);

		// clean up any temporary files that we would have left in the blob copies dir
		cleanupBlobCopies();
		
		String password = null;
		password = (String)properties.get("PASSWORD"); //$NON-NLS-1$

		try
		{
		    if ( m_useFS_STORAGE )
		    {
				// An empty password is treated the same as no password, so both pick the
				// unencrypted storage constructor.
				if ( password != null && password.length() != 0 )
				{
					m_storage = new FSStorage( hostDir, domain, "data", password, true); //$NON-NLS-1$
				}
				else
				{
					m_storage = new FSStorage( hostDir, domain, "data", true ); //$NON-NLS-1$
				}
				m_systemStorage	= new FSStorage( hostDir, domain, "data" ); //$NON-NLS-1$
				m_blobStorage	= new FSStorage( hostDir, domain, "blobs", true ); //$NON-NLS-1$
		    }
			else
		    if ( m_usePSE_STORAGE )
		    {
		    	HashMap ftProps = new HashMap( m_startup_properties );
		    	if ( password != null && password.length() != 0 )
		    	{
					m_storage = new PSEStorage( hostDir, domain, "data", password, ftProps ); //$NON-NLS-1$
		    	}
		    	else
					m_storage = new PSEStorage( hostDir, domain, "data", null, ftProps ); //$NON-NLS-1$
                // With PSE storage the system storage is built from the data storage and the blob
                // storage is the same object, so closing or configuring one affects the others.
                m_systemStorage = new PSEStorage((PSEStorage)m_storage);
				m_systemStorage.createCollectionIfNotCreated(SUBSCRIBERS_COLLECTION_NAME);
				m_blobStorage = m_storage;
		    }
            // Loggers are set before openStorage so messages raised while opening reach this
            // service.
            m_storage.setLogger(this);
            m_systemStorage.setLogger(this);
            m_blobStorage.setLogger(this);            
            
            openStorage();
            // m_open is set only after openStorage returns, so a failure while opening leaves it
            // false when close() runs in the catch blocks.
            m_open = true;
            
            createSchemaElements();
            
            createJNDIContext();

            // initLogicalNameSpace uses m_trManager, so it has to follow the steps above;
            // m_trManager is not set in the constructor itself.
            initLogicalNameSpace();
            
            initSuspendNotifications();

        }
        catch (StorageException se)
        {
            // Notice: normal exceptions - just close
            close();
            throw convertException(se);
        }
        catch(DirectoryServiceException dse)
        {
            // A locked directory or a decryption failure closes abnormally; any other
            // DirectoryServiceException closes normally. The original exception is rethrown in
            // both cases.
            boolean normalClose = true;
            if ( dse instanceof DirLockedException || dse instanceof DecryptionException )
				normalClose = false;
            	
			// Notice: abnormal closing
            close(normalClose);
            throw dse;
        }
        
        // In the first CI phase no validator or handlers are built, so runValidationTriggers and
        // runDeleteTriggers skip validation and m_validator stays null.
        if ( !m_ciFirstPhase )
        {
	        // Construct the trigger validator and handler factory.
	        m_validator = new TriggerValidator(this);
	        m_dsHandlers = new DSHandlers(this);
        }
        logDebugMessage(16,"Created the trigger validator."); //$NON-NLS-1$
        
		// Authentication is managed whenever running inside a container; standalone it is created
		// only when TEST_AUTHENTICATION_ATTRIBUTE is true.
		if ( !noContainer || (testAuthentication!=null&&testAuthentication.booleanValue()) )
		{
	        boolean testUpdate = testAuthenticationUpdate==null?false:testAuthenticationUpdate.booleanValue();
	        m_authentication = new AuthenticationConfigManager (this, this, testUpdate);
			logDebugMessage(16,"Created the authentication manager."); //$NON-NLS-1$
		}
		

        // Restricted backup DS: stop async authentication updates and disallow writes
        if ( isRestrictedBackupDS!=null && isRestrictedBackupDS.booleanValue() )
        {
            if ( m_authentication != null )
            	m_authentication.stopAsyncUpdates();
            // Writes are blocked last, after all startup steps that may themselves write to
            // storage have finished.
            m_lock.noWriteLock();
        }
	}
	
	public synchronized void setReadOnly()
	{
		m_lock.noWriteLock();
	}


	/**
	 Leaves the transaction if it was joined, releases the lock and then rethrows
	 any failure that occurred while leaving the transaction.
	 */
	
	private void leaveTransactionAndReleaseLock( boolean joinedTransaction, boolean transactOK ) 
	throws DirectoryServiceException
	{
		// exceptions resulting in the commit can also be triggered
		DirectoryServiceException commitException = null;
		Throwable otherThrowable = null;
	
		// The lock is released even if leaving the transaction throws, and it is released before
		// the failure is rethrown so callers never see an exception while still holding it.
		if ( joinedTransaction )
		{
			try {
				m_trManager.leave( transactOK );
			}
			catch ( DirectoryServiceException e )
			{
				commitException = e;
			}
			catch ( Throwable t )
			{
				otherThrowable = t;
			}			
		}
		
		m_lock.releaseLock();
		
		// A DirectoryServiceException from the commit takes priority; other Throwables are
		// rethrown unchanged when unchecked, and checked ones are wrapped in an Error.
		if ( commitException != null )
			throw commitException;
		
		if ( otherThrowable != null )
		{
			// Wrap as needed
			if (otherThrowable instanceof Error)
			    throw (Error)otherThrowable;
			else
			if (otherThrowable instanceof RuntimeException)
			    throw (RuntimeException)otherThrowable;
			else
				throw new Error(otherThrowable.toString());
		}
	}
	
	/**
	 Marks the descriptor links under the authentication domains and policies
	 directories as complex, and stores the view if it was changed.
	 */
	private void convertLogicalNamesV5toV6() {
		// Any failure is only logged, so a conversion problem never stops the caller.
		try {
			IView view = getView();
			boolean viewMod1 = convertLogicalNamesV5toV6(view, "/authentication/domains", "_MFDomainDescriptor");
			boolean viewMod2 = convertLogicalNamesV5toV6(view, POLICIES_DIRECTORY, null);
			// Both directories are converted before deciding, and the view is stored once and only
			// if either of them changed it.
			if (viewMod1 || viewMod2) {
				setView(view.doneUpdate());
			}
		} catch (Exception e) {
			e.printStackTrace();
			logDebugMessage(1024, "convertLogicalNamesV5toV6 failed: "+e.toString());
		}
	}
	
	/**
	 * Returns true when at least one link was marked complex. It returns false as soon as it finds
	 * a link that is already complex, even if links before it were changed; those changes stay in
	 * the view object but the caller will not store them.
	 */
	private boolean convertLogicalNamesV5toV6(IView view, String topDirName, String descriptorBaseName) throws Exception {
		
		if (directoryExists(topDirName)) {
			IDirIdentity[] domainIDs = listDirectories(topDirName);
			
			boolean viewHasModified = false;
			
			for (int i = 0; i < domainIDs.length; i++ ) {
				
				EntityName dirNameE = new EntityName(domainIDs[i].getName());
				// With a null descriptor base name the base name of the first subdirectory is
				// used, and that same name is then kept for every later subdirectory. For example,
				// with /policies/p1 and /policies/p2 both descriptors become ".../p1".
				if (descriptorBaseName == null) {
					descriptorBaseName = dirNameE.getBaseName();
				}
				String descriptorName = dirNameE.getName() + '/' + descriptorBaseName;
				String[] logicalNames = view.lookupLink(descriptorName);
				// Subdirectories whose descriptor has no logical name in the view are skipped.
				if (logicalNames.length == 0) {
				    continue;
				} 
				// Only the first logical name bound to the descriptor is checked and marked.
				ILink link = (ILink)view.getElement(logicalNames[0]);
				if ( link.isComplex() ) {
					return false;
				}
				viewHasModified = true;
				
				link.setComplex();
			}
			return viewHasModified;
		} 
		return false;
	}
	
	
	/**
	 Create the logical name space object.
	 */	
	private void initLogicalNameSpace() throws DirectoryServiceException {
		
		m_logicalNameSpace = new LogicalNameSpace();
        m_logicalNameSpace.init( this, STORAGE_HINTS_ELEMENT, HINTS_ATT );
		m_trManager.setLogicalNameSpace( m_logicalNameSpace );
		
		return;
	}

	
	public int getDirectoryServiceVersion()
	{
        return DS_API_VERSION;
	}

	public String getDirectoryServiceReleaseVersion()
	{
	    return Version.getReleaseName();
	}

	public void setTraceMask(int traceMask)
	{
		this.m_traceMask = traceMask;
	}
	
	void runValidationTriggers(ArrayList modificationList, boolean isImportTransaction) throws DirectoryServiceException
	{
		// Validation runs before back references are updated, so a change the validator rejects
		// with an exception never reaches the back reference manager.
		if (m_validator != null)
			m_validator.validate(modificationList, isImportTransaction); 
		
		IValidationElementChange[] changes = (IValidationElementChange[]) modificationList.toArray(new IValidationElementChange[0]);

		if ( m_backRefMgr != null )
			m_backRefMgr.updateBackReferences(changes);
	}

	void runDeleteTriggers(ArrayList modificationList) throws DirectoryServiceException
	{
		if (m_validator != null)
			m_validator.runDeleteTriggers(modificationList); 
	}

	boolean hasConsumer()
	{
		return m_notificationManager.hasConsumer();
	}


	/**
	 * The host directory must already exist. The domain directory is created only in standalone
	 * mode outside the first CI phase; in every other case it must already be present.
	 */
	private void createDomainDir( String hostDirName, String domainName, boolean noContainer )
												throws DirectoryServiceException
	{
		if (domainName == null || domainName.length() == 0)
			throw new DirectoryServiceException("A domain name is missing."); //$NON-NLS-1$

		if (hostDirName == null || hostDirName.length() == 0)
			throw new DirectoryServiceException("The HOST_DIRECTORY attribute is missing."); //$NON-NLS-1$

		File hostDir = new File( hostDirName );
		
		if ( !hostDir.exists() ) 
		{
			throw new DirectoryServiceException( "Directory \"" + hostDirName + "\", does not exist." );
		}
		
		m_domainDir = new File( hostDir, domainName );
		if (!m_domainDir.exists())
		{
		    if( noContainer && !m_ciFirstPhase )
		    {
	        	if (!m_domainDir.mkdir())
	        		throw new DirectoryServiceException( "Cannot create the root directory \"" + m_domainDir.getPath() + "\"." ); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    else
		    {
		    	throw new DirectoryServiceException("Domain directory \"" + m_domainDir.getPath() + "\" was not found." ); } //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Write access is checked even when the directory was just created, because storage and
		// blob copies are written below it.
		if ( !m_domainDir.canWrite() ) {
			throw new DirectoryServiceException( "No write permission in directory \"" + m_domainDir.getPath() + "\"." );
		}

	}
	
	private void cleanupBlobCopies() throws DirectoryServiceException
	{
		m_blobCopiesDir = new File(m_domainDir, BLOB_COPIES_DIR);
		// The directory is created only when missing, and startup fails if that creation fails.
		if ((!m_blobCopiesDir.exists()) && (!m_blobCopiesDir.mkdir())) {
			throw new DirectoryServiceException(
				"Cannot create the directory \"" + getCanonicalPath(m_blobCopiesDir) + "\"."); //$NON-NLS-1$
		}
		// listFiles returns null when the path cannot be listed, for example when it is not a
		// directory.
		File[] deletionList = m_blobCopiesDir.listFiles();
		// If we cannot find the contents of the directory, abort the startup.
		if(deletionList == null)
			throw new DirectoryServiceException(getCanonicalPath(m_blobCopiesDir) + " is corrupt. Remove it and restart the program."); //$NON-NLS-1$
		// Failed deletes are ignored, so leftovers only survive until the next start. Only plain
		// entries are removed here; delete fails on a non-empty subdirectory, which is then left
		// in place.
		for (int i = 0; i < deletionList.length; i++) {
			deletionList[i].delete();
		}
	}

	public String getDomainDirectoryName()
	{
		// "?" when no domain directory has been set up
		if ( m_domainDir != null )
			return getCanonicalPath(m_domainDir);
		else
			return "?"; //$NON-NLS-1$
	}

}
