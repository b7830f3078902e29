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
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.config.query.impl.ElementEvaluation;
import com.bradetec.mf.common.config.query.impl.ElementSelection;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.Convert5to6;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.impl.DeltaView;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.impl.CannotAdjustToSuperModificationException;
import com.bradetec.mf.common.config.impl.EnvelopeElement;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.impl.View;
import com.bradetec.mf.framework.directory.SizedArrayList;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.mf.framework.elementversion.NotificationConsumer;
import java.util.Iterator;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceClosedException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.xml.DirectoryBuilder;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.common.xml.ElementListBuilder;
import com.bradetec.mf.common.xml.Validator;
import com.bradetec.mf.common.xml.XMLStringWriter;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INameChangeHandler;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import com.bradetec.mf.common.config.impl.ICanReplaceRef;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mx.config.util.SonicFSFile;
import java.net.URL;
import java.util.List;
import com.bradetec.mf.common.view.ViewException;
import java.util.Map;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.OrderedBy;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.config.query.impl.ReferenceReplacer;
import com.bradetec.mf.common.dirconfig.ElementInPathException;
import com.bradetec.mf.framework.agent.TaskScheduler;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.dirconfig.BackupAlreadyInProgress;
import com.bradetec.mf.common.dirconfig.BackupPathExists;
import com.bradetec.mf.common.dirconfig.InvalidBackupPath;
import com.bradetec.mf.framework.directory.RepairNoStorageReferences;
import java.util.Date;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.dirconfig.InvalidPathException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.common.security.ManagementPermissionFactory;
import java.util.Set;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.common.config.query.ElementComparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
    

    String getBlobCopiesDir()
        {
        return getCanonicalPath(m_blobCopiesDir);
    }
    
    public String getDomain() {
        return m_domain;
    }    
    

    public IDirElement getElement(String elementName, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
        {
        logDebugMessage(1024, "getElement " + elementName + " for update " + forUpdate);
        
        /* intercept "/_MFVirtual/ds_version_info" */
        if (elementName.startsWith("/_MFVirtual"))
            {
            if (forUpdate)
                {
                throw new DirectoryServiceException("Cannot update virtual data.");
                }
            String[] nameComp = validateName(elementName).getNameComponents();
            if (nameComp.length > 1 && 
                nameComp[0].equals("_MFVirtual") &&
                nameComp[1].equals("ds_version_info")
                )
                {
                // Built fresh on each call, so BACKUP_VERSION reflects m_backupVersion at the time
                // of the request.
                IDirElement infoElement = 
                    ElementFactory.createElement("/_MFVirtual/ds_version_info",
                        "ds_info",
                        "100");
                IAttributeSet attributes = infoElement.getAttributes();
                try
                    {
                    attributes.setLongAttribute("BACKUP_VERSION", new Long(m_backupVersion));
                    }
                catch(ReadOnlyException e)
                    {
                    // A newly created element is writable and the attribute is new, so these
                    // exceptions are treated as impossible and raised as Errors.
                    throw new Error(e.toString());
                    }
                catch(AttributeSetTypeException e)
                    {
                    throw new Error(e.toString());
                    }
                catch(ConfigException e)
                    {
                    throw new Error(e.toString());
                    }
                return infoElement;        
                }
            else
                return null;
            }
        
        // The asIs flag is false here, so subclassed elements are realized and super elements
        // cleaned before return.
        return getElementInternal(elementName, forUpdate, false, getSubclassingDelta);
    }

    public IDirElement getElement(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        return getElement(elementName, forUpdate, false);
    }

    /**
     * Get an element exactly as it is in persistent store.
     * @param elementName path of the element to fetch
     * @param forUpdate if true, mark returned element as modifyable
     * @return element as it is in persistent store or null if not found
     */
    public IDirElement getElementAsIs(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getElementAsIs " + elementName + " for update " + forUpdate);

        // asIs skips realization of subclassed elements and cleanup of super elements; only the
        // read-only flag is set.
        return getElementInternal(elementName, forUpdate, true, false);
    }


    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException
        {
        return getElements(query, forUpdate, false);
        }
    
    
    
    public IDirElement[] getElements(Query query, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException 
        {

        logDebugMessage(1024, "getElements " + query + " for update " + forUpdate);

        if (query == null)
            {
            throw new DirectoryServiceException("The query parameter of the getElements call cannot be null.");
            }
        
        if ((m_traceMask & 1) > 0)
            {
            logDebugMessage(1024, query.toString());
            }

        //get the SELECT clause of the query
        Select  select          =   query.getSelect();                
        // A SELECT trims attributes, so a trimmed element must never come back writable.
        if (select != null && forUpdate)
            {
            throw new DirectoryServiceException("Elements from a query that contains a SELECT clause must be fetched for read-only.");
            }
        
        //get the FROM clause of the query
        From    from            =   query.getFrom();
        if (from == null)
            {
            throw new DirectoryServiceException("The query must contain a FROM clause.");
            }
        
        try
            {
            // The read lock is taken inside the try so the finally releases it on every path,
            // including the exceptions thrown while reading the FROM clause.
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
    
            String[] elementList = null;
            if (from instanceof FromDirectory)
                {
                //get all element names minus the directories
                IElementIdentity[] ids = listElements(((FromDirectory)from).getDirectoryName());
                // put "names" into an array
                elementList = new String[ids.length];
                for (int i = 0; i < elementList.length; i++)
                    {
                    elementList[i] = ids[i].getName();
                    }
                }
            else
                {
                // A FROM that is not a directory is cast to FromElementList below; FromElementType
                // is rejected first.
                if ((Object)from instanceof FromElementType)
                    {
                    throw new DirectoryServiceException("'From Type' queries are not supported by the IDirectoryAdminService interface.");
                    }
                elementList = ((FromElementList)from).getElementNames();
                }
                
            //get the WHERE clause of the query - null is ok
            Where where = query.getWhere();
            
            //create an ArrayList to keep the elements that are selected out.
            ArrayList qualifiedElement    =   new ArrayList();
            //we need to keep track of which ones we have considered
            HashMap alreadyConsideredTable = new HashMap();
            
            ElementSelection selector = null;
            //prepare table for selection if select is selected.
            if (select != null)
                {
                selector = new ElementSelection(select);
                }
            
            for (int i = 0; i < elementList.length; i++)
                {
                // Skips names already covered by an earlier fetch; under a packed directory one
                // name can return several elements, and each returned name is marked so duplicates
                // in the FROM list are not fetched or returned twice.
                if (alreadyConsideredTable.get(elementList[i]) == null)
                    {
                    // A SELECT prunes attributes from the candidate in place, so it is fetched
                    // writable here; addQueryCandidate then hands back a read-only clone instead
                    // of the fetched element.
                    boolean getForUpdate = (select != null)?true:forUpdate;
                    // Goes through the name-based getElements so packed directories, handlers and
                    // subclass realization are applied to each candidate the same way as for a
                    // direct fetch.
                    IDirElement[] candidates = getElements(elementList[i], getForUpdate, getSubclassingDelta);
                    for (int j = 0; j < candidates.length; j++)
                        {
                        alreadyConsideredTable.put(candidates[j].getIdentity().getName(), Boolean.TRUE);
                        addQueryCandidate(candidates[j], qualifiedElement, where, selector);
                        }
                    }
                }
            IDirElement[] result = new IDirElement[qualifiedElement.size()];
            for (int i = 0; i < qualifiedElement.size(); i++)
                {
                result[i] = (IDirElement)qualifiedElement.get(i);
                }

            if ((m_traceMask & 1) > 0)
                {
                for (int i = 0; i < result.length; i++)
                    {
                    logDebugMessage(1024, result[i].toString());
                    }
                }
            return result;
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }


    private void addQueryCandidate(IDirElement candidate, ArrayList selectedList, Where where, ElementSelection selector)
        {
        //if where is null or if the where condition is true
        if (where == null || where != null &&  ElementEvaluation.evaluate(candidate, where))
            {
            if(selector != null)
                {
                try
                    {
                    // Removing attributes needs a writable element, which is why the query loop
                    // fetched it for update.
                    selector.removeUnselectedAttributes(candidate);            
                    }
                catch(Exception e)
                    {
                    e.printStackTrace();
                    logMessage(e.toString());
                    // A failure while pruning attributes is logged and then turned into an Error,
                    // so it does not arrive at the caller as a DirectoryServiceException.
                    throw new Error(e.toString());
                    }
                // The clone is marked read-only, matching the rule in getElements that SELECT
                // results are never returned for update.
                candidate = (IDirElement)((Element)candidate).createClone();
                ((Element)candidate).setReadOnly(true);
                }
                
            selectedList.add(candidate);
            } 
        }

    /**
     * Return the storage to logical mapping.
     * @return a HashMap whose keys are storage names and whose values are logical names
     */
    public HashMap    getStorageToLogicalMap()
        {
        
        logDebugMessage(1024, "getStorageToLogicalMap");
        
        try
            {
            m_lock.readLock();
            return m_logicalNameSpace.getStorageToLogicalMap();
            }
        finally
            {
            m_lock.releaseLock();
            }

    }

    
    public void newTriggerValidator()
        {
        logDebugMessage(1024, "newTriggerValidator");        
        
        try{
            m_lock.readLock();
            m_validator = new TriggerValidator(this);
           }
        finally
            {
            m_lock.releaseLock();
            }
        }
    
    public  void newDSHandlers()
        {
        logDebugMessage(1024, "newDSHandlers");        
        
        try{
            m_lock.readLock();
            m_dsHandlers = new DSHandlers(this);
            }
        finally
            {
            m_lock.releaseLock();
            }
        }
    

    public void upgrade5to6(String configType, String configLogicalPath) throws DirectoryServiceException {
        boolean transactOK              =   false;
        boolean joinedTransaction       =   false;

        try {
                m_lock.writeLock();
                // The write lock is taken before joining the transaction;
                // leaveTransactionAndReleaseLock leaves it only if the join succeeded and commits
                // only if transactOK was reached.
                m_trManager.join();
                joinedTransaction = true;

                Convert5to6.doUpgrade5to6(this, configType, configLogicalPath);

                // to get here, all must of gone well
                transactOK = true;
            } catch (Exception e) {
                // Every failure, including storage ones, is rewrapped with only its message, so
                // the original cause is not kept.
                throw new DirectoryServiceException(e.getMessage());
            }finally {
                leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            }
        
    }
    
    public void    setElementReleaseVersion( String elementName, String newVersion ) throws DirectoryServiceException
        {
        
        EntityName eName = validateName(elementName);

        boolean transactOK              =   false;
        boolean joinedTransaction       =   false;

        try
            {
            m_lock.writeLock(); // use try/finally to assure that the lock release occurs
            
            // conditionally join a transaction
            m_trManager.join();
            joinedTransaction = true;
            
            IDirElement element = m_storage.getElement(eName); 
            ElementIdentity id = (ElementIdentity)element.getIdentity();
            // The type name is kept and only the release version changes.
            id.setType(id.getType(), newVersion);
            storeInternal(eName, element);
            
            String logicalName = null;
            // Updating the logical counterpart is best effort; any failure here is swallowed so
            // the storage change still commits.
            try
                {
                logicalName = m_logicalNameSpace.logicalFromStorage(eName.getName());
                if (logicalName != null)
                    {
                    Element logicalElement = (Element)getFSElement(logicalName, true);
                    logicalElement.addReleaseVersion(newVersion);
                    updateFSElement((IDeltaDirElement)logicalElement.doneUpdate());
                    }
                }
            catch (Exception ex)
                {
                }
            
            // Reached only if storeInternal succeeded; otherwise the finally leaves the
            // transaction without committing.
            transactOK = true;
            }
        catch (StorageException se)
            {
            throw convertException(se);
            }
        finally
            {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            }
        }

    private IDirElement getElementInternal(String elementName, boolean forUpdate, boolean asIs, boolean attachDelta) throws DirectoryServiceException 
        {
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName eName = validateName(elementName);
    
            // A registered handler for the name takes priority over storage and the ID cache.
            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(eName);
                if (handler != null)
                    {
                    return m_dsHandlers.getElement(handler, elementName);
                    }
                }
            // The ID cache is checked first, so an unknown name returns null without a storage
            // read.
            if (m_idCache.get(eName) == null)
                {
                return null;
                }
            try 
                {
                return prepareForShipment(m_storage.getElement(eName), forUpdate, asIs, attachDelta);
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }

    
    public IDirElement[] getElements(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        return getElements(elementName, forUpdate, false);
        }

    public IDirElement[] getElements(String elementName, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getElements " + elementName + " for update " + forUpdate);
        validateOpen();
        EntityName eName = validateName(elementName);
        // Names under a packed directory bypass realization and may return several elements at
        // once.
        if (PackedDirUtil.underPackedDir(eName))
            {
            return getElementsAsIs(eName, forUpdate);
            }
        IDirElement element = getElement(elementName, forUpdate, getSubclassingDelta);
        if (element != null)
            {
            return new IDirElement[] {element};
            }
        // Not found yields an empty array, never null.
        return new IDirElement[0];
        }

    
    private DirectoryServiceException convertException(StorageException se)
        {
        DirectoryServiceException e;
        if (se instanceof ParentDirDoesNotExistException)
            {
            // A missing parent directory gets its own exception subtype so callers can tell it
            // apart; the storage exception is kept as the cause in both cases.
            e = new DirectoryDoesNotExistException("Parent directory problem: see cause");
            }
        else
            {
            e = new DirectoryServiceException("Storage exception: see cause");
            }
        e.initCause(se);
        return e;
        }

    
    private IDirElement[] getElementsAsIs(EntityName eName, boolean forUpdate) throws DirectoryServiceException
        {
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            try
                {
                IDirElement[] elements = m_storage.getElements(eName);
                // Storage may answer null; callers always receive an array.
                if (elements == null)
                    {
                    return new IDirElement[0];
                    }
                for (int i = 0; i < elements.length; i++)
                    {
                    ((Element)elements[i]).setReadOnly(! forUpdate);
                    }
                return elements;
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }

    
    public boolean isExpandableBlob(EntityName    eName)
        {
        m_lock.readLock();
        try
            {
            File blobFile = m_blobStorage.blobToFile(eName);
            boolean expandable = Blob.isExpandableFile(blobFile);
            // With PSE storage the blob is materialized into a temporary file, which is removed
            // once it has been checked.
            if (m_blobStorage instanceof PSEStorage)
                {
                blobFile.delete();
                }
            return expandable;
            }
        finally 
            { 
            m_lock.releaseLock(); 
            }
        }

    
    private IDirElement prepareForShipment(IDirElement element, boolean forUpdate, boolean asIs, boolean attachDelta) throws DirectoryServiceException 
        {
        // Null passes through so a missing element stays null rather than failing on the casts
        // below.
        if (element == null) { return null; }
        if ( asIs )
            {
            //getting as is - no processing to do
            }
        else
            {
            String superReference = element.getSuperElementName();
            boolean isSuper = ((Element)element).isSuperElement();
            if (superReference != null) 
                {
                // subclassed element
                element = realizeSubClassedElement(element.getIdentity(), superReference, attachDelta);
                }
            else if (isSuper) 
                {
                // return superelement as a clone with any remnants of subclassing stripped
                element = cleanupSuperElement((Element)element, false, false);
                }    
            }

        ((Element)element).setReadOnly(! forUpdate);
        return element;
        }

    private Element cleanupSuperElement(Element element, boolean deleteAll, boolean clearTemplate) 
        {
        // The stored element may be read-only; it is made writable so its subclassing attributes
        // can be stripped, and a clone is returned.
        element.setReadOnly(false);
        element.cleanupSuperAttributes(deleteAll, clearTemplate);
        return (Element)element.createClone();
        }

    
    private IDirElement realizeSubClassedElement(IElementIdentity id, String superReference, boolean attachDelta) throws DirectoryServiceException 
        {
        // use getElementAsIs for performance
        Element superElement = (Element)getElementAsIs(superReference, false);
        if (superElement == null) 
            {
            // A subclassed element whose super element is gone cannot be realized, so this is
            // reported as an error instead of returning a partial element.
            throw new DirectoryServiceException('"' + superReference +'"' + " was deleted.");
            }
        return realizeSubClassedElement(superElement, id, attachDelta);
        }

    
    private IDirElement realizeSubClassedElement(Element superElement, IElementIdentity id, boolean attachDelta)
        {
        byte[] deltaBytes = superElement.getSubclassedDelta(id.getName());
        //this looks bad but it is called realize SUB with sub as the ID.
        return doRealizeSub(superElement, attachDelta?deltaBytes:null, DeltaElement.fromBytes(deltaBytes), id.getName(), id);
    }

    
    public IIdentity getIdentity( String name )  throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getIdentity " + name);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            validateOpen();
            return m_idCache.get(validateName(name));
            }
        finally
            {
            m_lock.releaseLock();
            }
        }

    
    public IDirElement[] getAllElements(String dirName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getAllElements " + dirName + " for update " + forUpdate);
        try
            {
            try
                {
                m_lock.readLock(); // use to assure release
                validateOpen();            
                EntityName dirNameE = validateName(dirName);
                if (m_dsHandlers != null)
                    {
                    IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                    if (handler != null)
                        {
                        // A handler answers for the whole directory, and its elements skip
                        // prepareForShipment.
                        return m_dsHandlers.getAllElements(handler, dirName);
                        }
                    }
                IDirElement[] elements = m_storage.getAllElements(dirNameE);
                for (int i = 0; i < elements.length; i++)
                    {
                    // Each element is realized or cleaned just as in a single-element fetch.
                    elements[i] = prepareForShipment(elements[i], forUpdate, false, false);
                    }
                return elements;
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }
        }


    public IDirElement[] getAllElementsCompressed(String dirName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getAllElementsCompressed " + dirName + " for update " + forUpdate);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
                // Same result as getAllElements; the extra read lock here is nested inside the one
                // that getAllElements takes.
                return getAllElements(dirName, forUpdate);
            }
        finally
            {
            m_lock.releaseLock();
            }
        }



    boolean directoryExists(String dirName) throws DirectoryServiceException 
        {
        try
                {
                m_lock.readLock();
                validateOpen();
                Object id = null;
                try
                    {
                    // A name that fails validation counts as not existing rather than as an error.
                    id = m_idCache.get(validateName(dirName));
                    }
                catch(DirectoryServiceException e)
                    {
                    //not found!
                    }
                if (id == null)
                    {
                    return false;
                    }
        
                // Only a directory identity counts; an element with that name gives false.
                if (id instanceof IDirIdentity)
                    {
                    return true;
                    }
                else
                    {
                    return false;
                    }
                }
        finally
            {
            m_lock.releaseLock();
            }
        }




    public IIdentity[] listAll(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listAll " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);
    
            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listAll(handler, dirName);
                    }
                }
            return m_idCache.list(dirNameE, true, true);
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listDirectories " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);

            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listDirectories(handler, dirName);
                    }
                }
            
            // The two flags pick directories only, so every identity can be cast to IDirIdentity.
            IIdentity[] ids = m_idCache.list(dirNameE, true, false);
            IDirIdentity[] dirIds = new IDirIdentity[ids.length];
            for (int i = 0; i < ids.length; i++)
                {
                dirIds[i] = (IDirIdentity)ids[i];
                }
            return dirIds;
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }
    

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listElements " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);

            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listElements(handler, dirName);
                    }
                }

            
            // The flags pick elements only, so every identity can be cast to IElementIdentity.
            IIdentity[] ids = m_idCache.list(dirNameE, false, true);
            IElementIdentity[] elementIds = new IElementIdentity[ids.length];
            for (int i = 0; i < ids.length; i++)
                {
                elementIds[i] = (IElementIdentity)ids[i];
                }
            return elementIds;
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }

    public  void setElements(IDirElement[] elements) throws DirectoryServiceException 
        {
        logDebugMessage(1056, "setElements: " + elements.length + " are set." );
        if ((m_traceMask & 1) > 0)
            {
            for (int i = 0; i < elements.length; i++)
                {
                logDebugMessage(1056, elements[i].toString());
                }
            }

        validateOpen();

        // An empty array does nothing, but validateOpen has already run.
        if (elements.length == 0) return;
        
        // Only allowed while the notification manager is in throw-away mode, which the message
        // ties to the import manager.
        if (! m_notificationManager.inThrowAway())
            {
            throw new DirectoryServiceException("setElements() must be called from the import manager.");
            }
        // The first element sets the parent directory, the packed-directory choice and the
        // authorization check for the whole batch.
        EntityName firstName = validateName(elements[0].getIdentity().getName());
        String parentDir = firstName.getParent();
        boolean packerDir = PackedDirUtil.underPackedDir(firstName);
        if (m_authentication != null)
            m_authentication.okToModify(firstName);

        try
            {
            m_lock.writeLock(); // use try/finally to assure that the lock release occurs

            EntityName[] eNames = new EntityName[elements.length];
            for (int i = 0; i < elements.length; i++)
                {
                eNames[i] = validateName(elements[i].getIdentity().getName());
                // Every element must share the first element's parent; one mismatch rejects the
                // batch before anything is written.
                if (!eNames[i].getParent().equals(parentDir))
                    {
                    throw new DirectoryServiceException("All the elements must be under the same directory.");
                    }
                }
            boolean transactOK              =   false;
            try 
                {
                m_trManager.join();
                if (packerDir)
                    {
                    // Packed directories are written as one batch, and the ID cache is updated
                    // afterwards to match.
                    m_storage.setElements(elements, false);
                    for(int i=0; i< eNames.length; i++)
                        {
                        m_idCache.addElement(eNames[i], elements[i].getIdentity());
                        }
                    }
                else
                    {
                    for (int i = 0; i < elements.length; i++)
                        {
                        storeInternal(eNames[i], elements[i]);
                        }
                    }
                // to get here, all must of gone well
                transactOK = true;
                }
            catch (StorageException se)
                {
                throw convertException(se);
                }
            finally
                {
                // Commits only if every store succeeded; otherwise the joined transaction is left
                // without committing.
                m_trManager.leave(transactOK);
                }
            }
        finally
            {
            m_lock.releaseLock();
            } 
        }

    
    






public void deleteElements(String[] elementNames) throws DirectoryServiceException 
    {
    // The flag tells commonDeleteElements whether the call is an ordinary delete or an import
    // delete.
    commonDeleteElements(elementNames, false);
    }


public void importDeleteElements(String[] elementNames) throws DirectoryServiceException 
    {
    commonDeleteElements(elementNames, true);
    }

   /**
    * Keeps the before and after image of an element.
    */

   private class BeforeAfterPair {
      IDirElement m_before;
      IDirElement m_after;

      BeforeAfterPair( IDirElement before, IDirElement after ) {
         m_before = before;
         m_after = after;
      }
   }
   
    /**
     * Deletes a batch of elements that must share one parent directory. A packed directory is
     * removed in a single storage call; otherwise each name goes through the single-element
     * delete.
     */
    private void commonDeleteElements( String [] elementNames, boolean importDelete ) throws DirectoryServiceException { 
        logDebugMessage( 0x420, 
                         "deleteElements: " + elementNames.length + " are deleted."  );
        validateOpen();

        // An empty array returns before any name is validated or the lock is taken, so
        // elementNames[0] below is never read out of range.
        if (elementNames.length == 0) {
            return;
        }
        
        // The first name fixes the parent directory; every later name must match it or the whole
        // call fails before anything is deleted.
        EntityName firstName = validateName(elementNames[0]);      
        String parentDir = firstName.getParent();
      
        boolean packedDir = PackedDirUtil.underPackedDir( firstName );


        try {
            m_lock.writeLock();

            ArrayList nameList = new ArrayList();
            for (int i = 0; i < elementNames.length; i++) {

                EntityName eName = validateName(elementNames[i]);
                if (!eName.getParent().equals(parentDir)) {
                    throw new DirectoryServiceException(
                        "All deleted elements must be under the same directory.");
                }

                if (packedDir && m_authentication != null) {
                    m_authentication.okToModify(eName);
                }

                // Names missing from the cache are skipped silently, matching deleteElement; a
                // directory name fails the whole batch.
                Object id = m_idCache.get(eName);
                if (id == null) {
                    // ignore deleting something that doesn't exist. Same as
                    // deleteElement.
                } else if (!(id instanceof IElementIdentity)) {
                    throw new DirectoryServiceException('"' + elementNames[i]
                        + "\" is not an element.");
                } else {
                    nameList.add(eName);
                }
            }

            // was everything defined?
            if (nameList.size() == 0) {
                // Returning here skips the transaction entirely, so a batch of only missing names
                // changes nothing and notifies nothing.
                return;
            }
            
            EntityName[] eNames = new EntityName[nameList.size()];
            nameList.toArray(eNames);

            boolean transactOK = false;
            try {
                try {
                    m_trManager.join();

                    if (packedDir) {

                        ArrayList modifications = new ArrayList();
                        for (int i = 0; i < eNames.length; i++) {

                            // need to get the before image.
                            IElementIdentity id = (IElementIdentity)m_idCache.get(eNames[i]);
                            // Before images are read while the elements still exist, since storage
                            // deleteElements runs after this loop.
                            Element beforeImage = (Element) getElementAsIs(id.getName(), false);
                            Element deletedElement = (Element)Element.createDeletedElement(id);
                            String logicalName = storageToLogical(id.getName());
                            ModificationItem modItem = new ModificationItem(beforeImage, deletedElement,
                                logicalName, true);
                            modifications.add(modItem);
                        }

                        // Cache entries are removed only after the storage delete and notification
                        // succeed; a StorageException leaves the cache as it was.
                        m_storage.deleteElements(eNames);
                        m_notificationManager.addGroupNotification(modifications, true);

                        // only clear the cache on a successful storage deletion.
                        for (int i = 0; i < eNames.length; i++) {
                            m_idCache.remove(eNames[i]);
                        }

                    } else { // do it one at a time.
                        // The original name array is used here, so missing names are passed on and
                        // each returns null from the single delete.
                        for (int i = 0; i < elementNames.length; i++) {
                            commonDeleteElement(elementNames[i], null, importDelete );
                        }
                    }
                } catch (StorageException e) {
                    // convertException also logs the message.
                    throw convertException(e);
                }
            } catch (Throwable e) {
                m_trManager.leave(transactOK);
                throw e;
            }
            transactOK = true;
            m_trManager.leave(transactOK);
        } finally {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Deletes a single element, optionally storing a view change with it.
     * Returns the identity of the deleted element, or null if it doesn't exist.
     */
    private IElementIdentity  commonDeleteElement(String elementName, IDeltaView view, boolean importDelete )
        throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage( 0x420, "deleteElement " + elementName + " view " + view  );
        ModificationItem modItem = null;
        // The write lock is taken before joining the transaction and released only after leaving
        // it, so the delete and the view store are done inside one locked transaction.
        try {// the lock must be outside the transaction when the delete occurs.
            m_lock.writeLock();
            validateOpen();

            IDirElement viewElement = null;
            BeforeAfterPair pair = null;
            if (view != null) {
                // the view is sent as part of a transaction.
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                viewElement = pair.m_after;
            }

            EntityName eName = validateName(elementName);

            if (m_authentication != null) {
                m_authentication.okToModify(eName);
            }
            // see if the element specified exits.
            IIdentity id = m_idCache.get(eName);
            // A missing element returns null instead of failing, so deleting a directory's
            // contents and then the directory does not trip over names already gone.
            if (id == null) {
                // don't throw an Exception since we may have no-op'd a dir when
                // deleting its contents.
                return null;
            }
            if (!(id instanceof IElementIdentity)) {
                throw new DirectoryServiceException('"' + elementName
                    + "\" is not an element.");
            }

            IElementIdentity elementId = (IElementIdentity)id;
            // Read without realizing, so the subclass and super flags and the system attributes
            // come from the stored element itself.
            Element oldElement = (Element) getElementAsIs(eName.getName(), false);
            Element oldRealized = null;
            Element beforeImage = oldElement;
            String logicalName = null;
            boolean transactOK = false;
            try {
                m_trManager.join();

                // A super element is refused before anything is changed, so its subclassed
                // elements are never left pointing at a missing super.
                if (oldElement.isSuperElement()) {
                    throw new DirectoryServiceException('"'
                        + elementName
                        + "\" is a super element, it can be deleted only after "
                        + "its sub-classed elements are unSubclassed or deleted.");
                }

                // a subclassed element is removed from its super first.
                if (oldElement.isSubclassedElement()) {
                    oldRealized = (Element) getElement(id.getName(), false);
                    beforeImage = oldRealized;
                    // The super element is updated before the storage delete; its notification is
                    // sent ahead of the deleted element's notice.
                    modItem = removeSubclassedFromSuper(oldElement.getSuperElementName(),
                        eName.getName());
                }

                // when importing, a large file element is left in the storage.
                boolean importingBlob = false;
                // Only an import delete checks for a large file state; an ordinary delete always
                // removes the element from storage.
                if ( importDelete ) {
                    IAttributeSet topSet = oldElement.getAttributes();
                    IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
                    if (systemAttrs != null ) {
                        // a large file state marks a large file element.
                        Integer state = (Integer) systemAttrs.getAttribute( "LARGE_FILE_STATE" );      
                        if ( state != null ) {
                            importingBlob = true;
                        }
                    }
                }

                // A large file element being deleted for import keeps its storage data, but its id
                // is still dropped from the cache below.
                if (!importingBlob) {
                    m_storage.deleteElement(eName);
                }
                
                m_idCache.remove(eName);

                if (m_logicalNameSpace != null) {
                    logicalName = storageToLogical(elementName);
                    if (logicalName != null) {
                        // delete this just to clean things up.
                        removePermissions(logicalName);
                    }
                }
                if (viewElement != null) {
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
                }
                transactOK = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            } finally {
                // This runs in finally, so notifications are queued even when the storage delete
                // fails; the transaction outcome is passed to leave separately.
                if (modItem != null) {
                    // the super element change is notified first.
                    notifyMods(modItem, null);
                }
                // The deletion notice carries the realized before image when the element was
                // subclassed, so listeners see its inherited attributes rather than only its own.
                Element deletedElement = (Element)Element.createDeletedElement(elementId);
                ModificationItem modification = new ModificationItem(beforeImage, deletedElement,
                    logicalName, false);
                notifyMods(modification, createViewMod(view, pair) );
                m_trManager.leave(transactOK);
            }
            return elementId;
        } finally {
            m_lock.releaseLock();
        }
    }
    
    public IElementIdentity importDeleteElement(String elementName, IDeltaView view ) throws DirectoryServiceException,
         VersionOutofSyncException {
        return commonDeleteElement( elementName, view, true );
    }
    
    public IElementIdentity deleteElement(String elementName, IDeltaView view ) throws DirectoryServiceException,
        VersionOutofSyncException {
        return commonDeleteElement( elementName, view, false );
    }
    
    private ModificationItem createViewMod(IDeltaView view, BeforeAfterPair pair ) {
        if (view == null) {
           return null;
        }
        // create the view mod.
        return createViewMod(view, (Element) pair.m_before);
    }
    
    private ModificationItem createViewMod(IDeltaView view, Element beforeImage ) {
    
        if (view == null) {
            return null;
        }
        // create the view mod.
        return new ModificationItem((DeltaElement) ((DeltaView) view).getElement(), beforeImage);
    }
    

    public void createDirectory(String dirName) throws DirectoryServiceException {
        logDebugMessage( 0x420, "createDirectory " + dirName  );
        boolean transactionOk = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            validateOpen();

            // Backslash and vertical bar are rejected for directory names before the generic name
            // check.
            if (EntityName.containsAnyChar(dirName, "\\|")) {
                throw new DirectoryServiceException("Invalid name \"" + dirName + "\". "
                        + "Directory names cannot contain the characters: " + "\\|"  );
            }
            EntityName dName = validateName(dirName);

            if (m_dsHandlers != null && m_dsHandlers.getHandler(dName) != null) {
                throw new DirectoryServiceException(
                    dirName
                        + " is associated with a DS handler: "
                        + " Cannot create "
                        + dirName
                        + " - DS handlers are read-only."  );
            }

            IIdentity id = m_idCache.get(dName);
            // An existing element or directory of the same name is refused; this check runs under
            // the write lock so two creators cannot both pass it.
            if (id != null) {
                throw new DirectoryServiceException('"' + dirName + "\" already exists.");
            }
            try {
                m_trManager.join();
                joinedTransaction = true;
                m_storage.createDirectory(dName);
                m_idCache.addDirectory(dName);
                transactionOk = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            }
        } finally {
            // The helper is told whether join ran, so a failure before joining only releases the
            // lock.
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOk);
        }

    }

    public void deleteDirectory(String dirName, IDeltaView view ) throws DirectoryServiceException {
        deleteDirectory( dirName, view, true );
    }
    
    /**
     * Recursive delete. topLevel is true only for the public entry point, so the domain closing is
     * started and ended once, not for each subdirectory.
     */
    private void deleteDirectory(String dirName, IDeltaView view, boolean topLevel ) throws DirectoryServiceException {
        logDebugMessage( 0x420, "deleteDirectory " + dirName + " view " + view  );
        validateOpen();
        EntityName dName = validateName(dirName);
        try {
            if (m_authentication != null) {
                // Permission to delete is checked before the write lock is taken; a refusal throws
                // before any state changes.
                m_authentication.okToDeleteDir(dName);
                if (topLevel) {
                    m_authentication.startClosingDomain(dName.getName());
                }
            }
            m_lock.writeLock();

            IDirElement viewElement = null;
            BeforeAfterPair pair = null;
            if (view != null) {
                // the view is sent as part of a transaction.
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                viewElement = pair.m_after;
            }
            
            boolean transactOK = false;
            try {
                m_trManager.join();
                // this will check if things exist - so we do this operation
                // after the transaction is joined.
                IIdentity[] ids = listAll(dirName);
                ArrayList elementsToDelete = new ArrayList();
                ArrayList dirsToDelete = new ArrayList();
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] instanceof IElementIdentity) {
                        elementsToDelete.add(ids[i].getName());
                    } else {
                        dirsToDelete.add(ids[i].getName());
                    }
                }

                String[] elementNames = new String[elementsToDelete.size()];
                elementsToDelete.toArray(elementNames);
                // Elements go first, then subdirectories recursively, then the now empty directory
                // itself through the non-recursive delete, which fails if anything is left.
                deleteElements(elementNames);
                for (int i = 0; i < dirsToDelete.size(); i++) {
                    deleteDirectory((String) dirsToDelete.get(i), null, false);
                }
                deleteDirectory(dirName);
                if (viewElement != null) {
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
                }
                if (view != null) {
                    notifyMods(createViewMod(view, pair), null);
                }
            } catch (Throwable e) {
                m_trManager.leave(transactOK);
                throw e;
            }
            transactOK = true;
            m_trManager.leave(transactOK);
        } finally {
            m_lock.releaseLock();
            // The domain closing ends in finally so it is never left open, even when the delete
            // fails.
            if (m_authentication != null && topLevel) {
                m_authentication.endClosingDomain();
            }
        }
    }

    /**
        This one is not recursive.
    */
    public void deleteDirectory(String dirName) throws DirectoryServiceException {
        logDebugMessage( 0x420, "deleteDirectory " + dirName  );
        boolean transactionOk = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            validateOpen();
            EntityName dName = validateName(dirName);

            IIdentity[] ids = listAll(dirName);

            // Any child, element or directory, makes this delete fail; callers must empty the
            // directory first.
            if (ids.length > 0) {
                throw new DirectoryServiceException(dirName + " is not empty.");
            }
            try {
                m_trManager.join();
                joinedTransaction = true;
                m_storage.deleteDirectory(dName);
                m_idCache.remove(dName);

                transactionOk = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            }
            
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOk);
        }
    }

    /**
        Creates a next version token from the ids remembered by the
        notification manager, or an empty one when there is no
        notification manager.
     */
    NextVersionToken createNextVersionToken(boolean replaceToLogicalNames) {
        
        HashMap tokenTable = null;
        
        if (m_notificationManager != null) {
           // The remembered ids are taken and reset in one call, so each token holds only ids
           // created since the last token.
           tokenTable = m_notificationManager.getAndResetNewIds();
        } else {
           tokenTable = new HashMap();
        }
        
        NextVersionToken token = new NextVersionToken(tokenTable);
        if (replaceToLogicalNames) {
            // m_logicalNameSpace must be set when replaceToLogicalNames is true; it is
            // dereferenced without a check.
            return token.replaceReferences(m_logicalNameSpace.createNameReplacer(false) );
        } else {
            return token;
        }
        
        
    }


    public INextVersionToken setElements(IBasicElement[] elements, String[] deleteList,
        IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException {
        return setElements(elements, deleteList, view, false);
    }
    
    
    /**
     * Returns clones of the elements when the whole array can be written in one bulk import, else
     * null. Every entry must be a whole element under the same packed directory as the first; one
     * delta or one other parent turns the bulk path off.
     */
    private IDirElement [] canBeDoneInBulk( IBasicElement [] elements ) throws DirectoryServiceException {
              
        boolean bulkImport = true;

        // a bulk write is possible only for whole elements in one packed directory.
        IDirElement [] dirElements = null;
        if (elements != null && elements.length > 0) {

            EntityName firstName = validateName(elements[0].getIdentity().getName());
            String parentDir = firstName.getParent();
            boolean packerDir = PackedDirUtil.underPackedDir( firstName );

            if (packerDir) {

                // Only the first name is checked for modify permission; the rest share its parent
                // directory.
                if (m_authentication != null) {
                    m_authentication.okToModify(firstName);
                }

                dirElements = new IDirElement[elements.length];


                for (int i = 0; i < elements.length; i++) {
                   
                    EntityName eName = validateName(elements[i].getIdentity().getName());

                    if (!(elements[i] instanceof IDirElement) || !eName.getParent().equals(parentDir)) {
                        bulkImport = false;
                        break;
                    } else {
                        // clone all the element so we have that cached for the storage write.
                        dirElements[i] = (IDirElement)((Element)elements[i]).createClone();
                    }
                }
                
            } else {
                bulkImport = false;
            }

        } else {
            bulkImport = false;
        }

        if (bulkImport ) { 
            return dirElements;
        }
        
        return null;
    }
    
    /**
     * Looser test than the private one: only checks that every element shares the packed parent of
     * the first. Null or empty gives false.
     */
    boolean canBeDoneInBulk( IDirElement [] elements  ) throws DirectoryServiceException {
              
        if (elements != null && elements.length != 0) {
            EntityName firstName = validateName(elements[0].getIdentity().getName());
            String parentDir = firstName.getParent();
            boolean packerDir = PackedDirUtil.underPackedDir( firstName );
            if (!packerDir) {
                return false;
            }
            for (int i = 0; i < elements.length; i++) {
                EntityName eName = validateName(elements[i].getIdentity().getName());
                if (!eName.getParent().equals(parentDir)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    INextVersionToken setElements(IBasicElement[] elements, String[] deleteList,
            IDeltaView view, boolean noBulk ) throws DirectoryServiceException,
            VersionOutofSyncException {
        
        IDirElement [] dirElements = null;
        
        // A delete list forces the per-element path, since the bulk import only writes elements.
        if ( !noBulk  && (deleteList == null || deleteList.length == 0) ) {
            dirElements =  canBeDoneInBulk( elements );
        }

        // these are all normal path based elements try doing a bulk 
        // conversion.
        if (dirElements != null ) { 
           
            HashMap idList = importFromList(dirElements, null, true);

            INextVersionToken viewToken = null;

            if (view != null) {
                viewToken = setViewGetToken(view);
            }

            // The bulk token merges the imported ids with the view's token when a view was given.
            return new NextVersionToken(idList, (NextVersionToken) viewToken);
        }

        boolean transactOK = false;
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        boolean joinedTransaction = false;
        try {
           m_lock.writeLock();
           
           if (m_notificationManager != null) {
              // Only the call that started remembering ids builds the token, so nested calls do
              // not reset ids an outer call is collecting.
              startedRememberIDs = m_notificationManager.rememberNewIds();
           } 
          
            m_trManager.join(); 
            joinedTransaction = true;
            
            if (deleteList != null) {
                for (int i = 0; i < deleteList.length; i++) {
                    if (deleteList[i] != null) {
                        // Deletes run before sets, so an element both deleted and set in one call
                        // ends up set.
                        deleteElement( deleteList[i], null );
                    }
                }
            }
    
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] != null) {
                        setElement(elements[i], null, true );
                    }
                }
            }
            
            if (view != null) {
               setView(view);
            }
    
            transactOK = true;
            
        } finally {
            if (startedRememberIDs) {
               // The token is built even when the transaction fails, which also resets the
               // remembered ids for the next caller.
               token = createNextVersionToken(false);
            } 

            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);

        }

        // Null when the notification manager is absent or another caller had already started
        // remembering ids.
        return token;
        
    }

    public INextVersionToken setElement(IBasicElement element, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        try {
            m_lock.writeLock();
            
            if (m_notificationManager != null) {
               startedRememberIDs = m_notificationManager.rememberNewIds();
            }
            
            setElement(element, view, true);
            
        } finally {

            if (startedRememberIDs) {

                token = createNextVersionToken(false);
            } 

            m_lock.releaseLock();
            
        }
        return token;
        
    }
    
    /**
     * notifySubclassSetting is passed to the subclassed path only; whole elements and super
     * elements ignore it.
     */
    private void setElement(IBasicElement element, IDeltaView view, boolean notifySubclassSetting)
            throws DirectoryServiceException, VersionOutofSyncException { 
        validateOpen();
        logDebugMessage( 0x420, "setElement " + element + " view " + view  );

        if (element == null) {
            throw new DirectoryServiceException("The element must not be null.");
        }

        try {
            m_lock.writeLock();

            if (m_authentication != null) {
                m_authentication.okToModify(element.getIdentity().getName());
            }
            IDirElement oldElement = null;
            boolean isSubClassed = false;
            boolean isSuper = false;

            if (element instanceof IDirElement) {
                if (((Element) element).isSuperElement()
                    || ((Element) element).isSubclassedElement()) {
                    // Whole elements reaching here are expected to be neither super nor subclassed
                    // elements; such a flag is treated as an internal error rather than a request
                    // failure.
                    throw new Error("should never happen.");
                }
                EntityName nameE = validateName(element.getIdentity().getName());

                if (m_dsHandlers != null && m_dsHandlers.getHandler(nameE) != null) {
                    throw new DirectoryServiceException(
                        nameE.getName()
                            + " is associated with a DS handler: "
                            + " Cannot set "
                            + nameE.getName()
                            + " - DS handlers are read-only."  );
                }
                IIdentity id = m_idCache.get(nameE);
                if (id != null && id instanceof DirIdentity) {
                    throw new DirectoryServiceException('"'
                        + element.getIdentity().getName() + "\" directory exists.");
                }
                // a request to subclass is handled on the DS side.
                if (((Element) element).getSuperToSubclassFrom() != null) {
                    subclassOnDSSide((Element) element, view);
                    return;
                }
            } else {

                // A delta is matched against the stored element; a null result falls through to
                // setElementInternal with no old element.
                oldElement = getElementAsIs(element.getIdentity().getName(), true);
                if (oldElement != null) {
                    IElementIdentity deltaIdentity = element.getIdentity();
                    IElementIdentity oldIdentity = oldElement.getIdentity();
                    // if they do not match by both name and creation time then we won't use it
                    // the element may have been deleted.
                    if (!oldIdentity.equalEntity(deltaIdentity)) {
                        throwVersionException(deltaIdentity.getName(),
                            "Element \"" + deltaIdentity.getName()
                                        + "\" with creation timestamp "
                                        + deltaIdentity.getCreationTimestamp()
                                        + " was not found."
                                        + " The creation timestamp in the directory is "
                                        + oldIdentity.getCreationTimestamp());
                    }
                    isSuper = ((Element) oldElement).isSuperElement(); 
                    isSubClassed = ((Element) oldElement).isSubclassedElement();
                }
            }

            if (isSubClassed) {
                setSubclassedElement((DeltaElement) element, (Element) oldElement, view, notifySubclassSetting );
            } else if (isSuper) {
                
                boolean transactOK = false;
                HashMap allNotifications = null;
                // The super element and its subclassed elements change in one transaction;
                // notifications are queued only after it commits, so a failure sends none.
                try {
                    m_trManager.join();
                    allNotifications = setSuperElement( (DeltaElement)element, (Element)oldElement, view);
                    transactOK = true;
                } finally {
                    m_trManager.leave(transactOK);
                }
                m_notificationManager.addNotifications( allNotifications );
                   
            } else {
                setElementInternal(element, oldElement, view, true);
            }
        } finally {
            m_lock.releaseLock();
        }
     
    }


    private void setSubclassedElement(DeltaElement delta, Element oldElement, IDeltaView view, boolean notify)
    throws DirectoryServiceException, VersionOutofSyncException {

        if (delta.isDeleted()) {
            throw new Error("deleteElement should be used for deleting elements.");
        }

        String superName = oldElement.getSuperElementName();
        Element superElement = (Element) getElementAsIs(superName, true);
        IElementIdentity deltaIdentity = delta.getIdentity();
        IElementIdentity oldIdentity = oldElement.getIdentity();
        if (superElement == null) {
            throw new DirectoryServiceException("The super element \"" + superName
                    + "\" of \"" + deltaIdentity.getName() + "\" is missing.");
        }

        byte[] deltaBytes = superElement.getSubclassedDelta(deltaIdentity.getName());
        if (deltaBytes == null) {
            throw new DirectoryServiceException("The super element \"" + superName
                    + "\" of \"" + deltaIdentity.getName()
                    + "' does not contain the sub-classing information.");
        }

        // realize the element
        DeltaElement subclassingDelta = DeltaElement.fromBytes(deltaBytes);

        // The caller's delta must carry the version of the stored element; otherwise the update is
        // rejected as out of sync before anything is written.
        if (deltaIdentity.getVersion() != oldIdentity.getVersion()) {
            throwVersionException(deltaIdentity.getName(), deltaIdentity.getName() + " was modified by another application.");
        }

        Element realizedOld = (Element) realizeSubClassedElement(superElement, oldIdentity, false);
        // make a copy of the delta.
        if (m_noContainer && delta != null) {
            delta = delta.createClone();
        }
        // The sub-classing delta kept inside the super element absorbs the change, and the super
        // element, not the subclassed element, is what is persisted here.
        subclassingDelta.adjustToSubclassedModification(delta);
        superElement.addSubclassedElement(deltaIdentity.getName(), subclassingDelta.toBytes());

        boolean transactOK = false;
        BeforeAfterPair pair = null;
        try {
            m_trManager.join();
            storeInternal(validateName(superName), superElement);
            // Calling doneUpdate on the stored subclassed element gives it a new version, so
            // caches see the change even though its own data did not change.
            setElementAsIs(oldElement.doneUpdate(), null, false);
            if (view != null) {
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
            }

            transactOK = true;
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
        finally {
            // Notification runs in finally, so it is sent even when storing threw, before the
            // transaction is left with the outcome.
            if (notify) {
                notifyMods(new ModificationItem(delta, realizedOld), createViewMod(view, pair));
            }
            m_trManager.leave(transactOK);
        }

    }


    /**
     * Writes the super element back to the backend storage after making necessary updates to all
     * its subclassed elements.
     *
     * @param superDelta
     * @param originalSuperElement
     * @param view
     * @return A hashmap including all the modifications.
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    private HashMap setSuperElement(DeltaElement superDelta, Element originalSuperElement, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException {
        // The clone is passed because prepareToSet may consume the delta, while superDelta itself
        // is still needed later for the super element's notification.
        BeforeAfterPair pair = prepareToSet(superDelta.createClone(), originalSuperElement);
        Element newSuperElement = (Element) pair.m_after;

        // adjust all the sub-classed element's delta
        String subList[] = originalSuperElement.getSubclassedList();
        HashMap allNotifications = new HashMap();
        for (int i = 0; i < subList.length; i++) {
            String subclassedName = subList[i];
            Element subclassed = (Element) getElementAsIs(subclassedName, true);
            if (subclassed == null) {
                throw new DirectoryServiceException("Subclassed element \"" + subclassedName + "\" is missing.");
            }

            try {
                DeltaElement delta = superDelta;

                // Each subclassed element gets its own copy of the delta when there is no
                // container, because adjusting it can change it.
                if (m_noContainer && superDelta != null) {
                    delta = superDelta.createClone();
                }

                ModificationItem modItem = updateSubClassed(originalSuperElement, newSuperElement, delta, subclassed);

                // Subclassed elements whose realized form did not change are left out of the
                // notification map.
                if (!modItem.m_delta.emptyDelta()) {
                    allNotifications.put(subclassedName, modItem);
                }
            }
            catch (CannotAdjustToSuperModificationException e) {
                // If any subclassed element's overrides conflict with the super change, the whole
                // operation fails with a version exception before the super element is stored.
                String problematicAttribute = e.getFailingAttribute();
                throwVersionException(originalSuperElement.getIdentity().getName(),
                        "Cannot modify super element \"" + originalSuperElement.getIdentity().getName()
                        + "\" " + "because of the \"" + problematicAttribute + "\" attribute of subclassed element \""
                        + subclassedName + "\". Please unSubclass \"" + subclassedName + "\" first.");

            }
        }

        // finally, write the new super element to file, together with the possible new delta.
        EntityName superName = validateName(newSuperElement.getIdentity().getName());
        // The new super element is stored only after every subclassed delta has been adjusted, so
        // it carries the updated sub-classing data added in updateSubClassed.
        storeInternal(superName, newSuperElement);

        // add this modification to the list
        allNotifications.put(originalSuperElement.getIdentity().getName(),
                new ModificationItem(superDelta, (Element) pair.m_before));

        if (view != null) {
            BeforeAfterPair viewPair = prepareToSet(((DeltaView) view).getElement(), null);
            storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewPair.m_after);

            allNotifications.put(VIEW_ELEMENT_ENTITY_NAME.getName(),
                    new ModificationItem((DeltaElement) ((DeltaView) view).getElement(), (Element) viewPair.m_before));
        }

        return allNotifications;
    }


    /**
     * adjust a subclassed element's delta and write the updates to the storage.
     *
     * @param originalSuperElement
     * @param newSuperElement
     * @param superDelta
     * @param subclassed
     * @return The property is set with delta element and the relatively realzied element.
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     * @throws CannotAdjustToSuperModificationException
     */
    private ModificationItem updateSubClassed(Element originalSuperElement, Element newSuperElement, DeltaElement superDelta,
            Element subclassed)
    throws CannotAdjustToSuperModificationException, DirectoryServiceException, VersionOutofSyncException {

        IElementIdentity subclassedID = subclassed.getIdentity();
        String subClassedName = subclassedID.getName();

        // Both the old and new realized forms are built so their difference is exactly what a
        // subscriber of the subclassed element sees.
        DeltaElement oldSubclassingDelta = DeltaElement.fromBytes(originalSuperElement.getSubclassedDelta(subClassedName));
        Element oldRealized = doRealizeSub(originalSuperElement, null, oldSubclassingDelta, subClassedName, subclassedID);

        DeltaElement newSubclassedDelta = oldSubclassingDelta.createClone();
        newSubclassedDelta.adjustToSuperclassModification(superDelta);
        Element newRealized = doRealizeSub(newSuperElement, null, newSubclassedDelta, subClassedName, subclassed.getIdentity());
        newSuperElement.addSubclassedElement(subClassedName, newSubclassedDelta.toBytes());

        DeltaElement notificationDelta = oldRealized.createDelta(newRealized);
        // only if there are changes to be notified.
        if (!notificationDelta.emptyDelta()) {
            try {
                // modify the subclassed element and set its version to a new one.
                setElementAsIs(subclassed.doneUpdate(), null, false);
            }
            catch (ReadOnlyException e) {
                throw new Error(e.toString());
            }
        }

        return new ModificationItem(notificationDelta, oldRealized);
    }


    /**
     * For internal use only.
     */
    private void setElementAsIs(IBasicElement element, IDeltaView view, boolean notifyMods)
    throws DirectoryServiceException, VersionOutofSyncException {
        validateOpen();

        logDebugMessage(1056, "setElementAsIs " + element + " view " + view + "notify " + notifyMods);

        try {
            // The write lock covers the whole store-and-notify sequence; it is released in finally
            // even when setElementInternal throws.
            m_lock.writeLock();
            setElementInternal(element, null, view, notifyMods);
        }
        finally {
            m_lock.releaseLock();
        }
    }


    /**
     * @param element
     * @param oldElement original element with no dirty data.
     * @param view
     * @param notifyMods
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    private void setElementInternal(IBasicElement element, IDirElement oldElement, IDeltaView view, boolean notifyMods)
    throws DirectoryServiceException, VersionOutofSyncException {
        IDirElement viewElement = null;
        BeforeAfterPair viewPair = null;

        // The view element is prepared before the main element so that a failure in either happens
        // before the transaction is joined.
        if (view != null) {
            viewPair = prepareToSet(((DeltaView) view).getElement(), null);
            viewElement = viewPair.m_after;
        }

        BeforeAfterPair pair = prepareToSet(element, oldElement);
        IDirElement newElement = pair.m_after;

        boolean transactOK = false;
        try {
            m_trManager.join();
            storeInternal(validateName(element.getIdentity().getName()), newElement);
            if (viewElement != null) {
                storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
            }

            transactOK = true;
        }
        finally {
            if (notifyMods) {
                ModificationItem modItem = null;

                // A full element is notified as a whole replacement; a delta is notified together
                // with its prior state.
                if (element instanceof IDirElement) {
                    modItem = new ModificationItem((Element) newElement);
                }
                else {
                    modItem = new ModificationItem((DeltaElement) element, (Element) pair.m_before);
                }

                notifyMods(modItem, createViewMod(view, viewPair));
            }
            m_trManager.leave(transactOK);
        }

    }


    /**
     * For internal use only.
     *
     * @throws DirectoryServiceException
     */
    public IDirElement[] getUpdatedList(IElementIdentity[] identities, HashMap deletedConfs, long callerBackupVersion)
    throws DirectoryServiceException {
        logDebugMessage(1152, "getUpdatedList " + identities.length + " identities");
        try {
            m_lock.readLock();

            // A caller version of 0 never counts as a mismatch; any other value that differs from
            // this service's backup version forces every requested element to be resent as
            // replaced.
            boolean backupVersionMismatch = callerBackupVersion != 0 && callerBackupVersion != m_backupVersion;
            if (backupVersionMismatch) {
                logDebugMessage(1152, "caller backup version: " +
                        callerBackupVersion + " DS backup version: " + m_backupVersion);
            }

            SizedArrayList resultList = new SizedArrayList();
            return buildUpdateList(resultList, backupVersionMismatch, identities, deletedConfs);
        } finally {
            m_lock.releaseLock();
        }
    }


    /**
     * Flags a truncated result by setting "RNF" on the first entry, wrapping it in an envelope
     * first if needed; the list must hold at least one element.
     */
    private void markListUnfinished(SizedArrayList resultList) {
        Object o = (Element) resultList.get(0);
        if (!(o instanceof IEnvelope)) {
            o = new EnvelopeElement((IElement) o);
            resultList.set(0, o);
        }
        ((IEnvelope) o).setProperty("RNF", "true");
    }


    /**
     * For internal user only.
     */
    public IDirElement[] getNewElements(String dirName, IElementIdentity[] identities) throws DirectoryServiceException {
        logDebugMessage(1152, "getNewElements from " + dirName
                + " - " + identities.length + " identities ");

        try {
            m_lock.readLock();
            SizedArrayList resultList = new SizedArrayList();
            IDirElement[] elements = buildNewList(resultList,
                    1048576,
                    identities, new String[]{dirName});

            if (elements == null) {
                elements = new IDirElement[0];
            }
            return elements;
        } finally {
            m_lock.releaseLock();
        }
    }


    public IDirElement[] getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id)
    throws DirectoryServiceException {
        // A missing identity or a backup version mismatch always returns the full element without
        // checking the cache.
        if (id == null || callerBackupVersion != 0 && callerBackupVersion != m_backupVersion) {
            return new IDirElement[] { getElement(elementName, false) };
        }

        EntityName elementNameE = validateName(elementName);
        IIdentity cacheObj = null;
        try {
            cacheObj = m_idCache.get(elementNameE);
        }
        catch (DirectoryDoesNotExistException e) {
            // fall through: cacheObj will be null
        }

        // A missing entry or a directory yields a one-slot array holding null, a matching version
        // yields null, and otherwise a one-element array with the current element is returned.
        if (cacheObj == null || !(cacheObj instanceof IElementIdentity)) {
            // the element does not exist or it is an empty directory
            return new IDirElement[1];
        }
        else {
            IElementIdentity cacheID = (IElementIdentity) cacheObj;
            if (cacheID.equalVersion(id)) {
                // cache up to date
                return null;
            }
            else {
                return new IDirElement[] { getElement(elementName, false) };
            }
        }
    }


    public IDirElement[][] getCacheElements(long callerBackupVersion, IElementIdentity[] identities,
            HashMap deletedConfigurations, String[] dirNames) throws DirectoryServiceException {
        logDebugMessage(1152, "getCacheElements "
                + identities.length + " identities, "
                + (deletedConfigurations == null ? "<null>" : Integer.toString(deletedConfigurations.size())) + " deletedConfigurations, "
                + (dirNames == null ? "<null>" : Integer.toString(dirNames.length)) + " dirNames");

        // [0]: updated elements, [1]: new elements of the listed directories
        IDirElement elements[][] = new IDirElement[2][];

        try {
            m_lock.readLock();

            boolean backupVersionMismatch = callerBackupVersion != 0 && callerBackupVersion != m_backupVersion;
            if (backupVersionMismatch) {
                logDebugMessage(1152, "caller backup version: " +
                        callerBackupVersion + " DS backup version: " + m_backupVersion);
            }

            validateOpen();

            SizedArrayList resultList = null;
            int estimatedContentSize = 0;

            if (deletedConfigurations != null) {
                // The first list is for the result of by-name requested.
                resultList = new SizedArrayList();
                elements[0] = buildUpdateList(resultList, backupVersionMismatch, identities, deletedConfigurations);
                estimatedContentSize = resultList.getEstimatedContentSize();

                // if the incremental list is too long, then don't try for new "name-only" list
                if (estimatedContentSize >= 1048576) {
                    elements[1] = new IDirElement[0];
                    return elements;
                }
            }

            if (dirNames != null) {
                resultList = new SizedArrayList();

                // replace the identities of deleted and replaced elements with the new ones
                int elementsLength = elements[0] != null ? elements[0].length : 0;
                for (int i = 0; i < elementsLength; i++) {
                    // A "DRE" entry is always followed by its replacement, so ++i steps onto that
                    // replacement and the loop skips it; the caller's identity for the old entity
                    // is swapped for the new one so buildNewList does not report the replacement
                    // again as a new element.
                    if (elements[0][i] instanceof IEnvelope &&
                            ((IEnvelope) elements[0][i]).getProperty("DRE") != null) {
                        IElementIdentity oldID = ((IEnvelope) elements[0][i]).getEnvelopedElement().getIdentity();
                        IElementIdentity newID = ((IEnvelope) elements[0][++i]).getEnvelopedElement().getIdentity();

                        for (int j = 0; j < identities.length; j++) {
                            if (identities[j].equalEntity(oldID)) {
                                identities[j] = newID;
                                break;
                            }
                        }
                    }
                }

                // the new list gets the content size left over by the updated list
                elements[1] = buildNewList(resultList, 1048576 - estimatedContentSize,
                        identities, dirNames);
            }
        } finally {
            m_lock.releaseLock();
        }

        return elements;
    }


    /**
     * @param resultList
     * @param availableElementsContentSize
     * @param identities Identities of existing cache.
     * @param dirNames Directories to be listed.
     * @return
     * @throws DirectoryServiceException
     */
    private IDirElement[] buildNewList(SizedArrayList resultList, int availableElementsContentSize,
            IElementIdentity[] identities, String[] dirNames) throws DirectoryServiceException {

        try {
        for (int i = 0; i < dirNames.length; i++) {

            // workaround for empty aggregated dir
            IElementIdentity elementIds[] = null;
            // A missing directory is treated as empty rather than failing the whole request.
            try {
                elementIds = listElements(dirNames[i]);
            }
            catch (DirectoryDoesNotExistException e) {
                elementIds = new IElementIdentity[0];
            }
            HashMap oldIds = new HashMap();
            EntityName dName = new EntityName(dirNames[i]);
            // Cached identities are matched to this directory by parent name, so only children of
            // dirNames[i] are compared.
            for (int j = 0; j < identities.length; j++) {
                EntityName eName = new EntityName(identities[j].getName());
                if (dName.isParent(eName)) {
                    oldIds.put(eName.getName(), identities[j]);
                }
            }

            // check new list against old list and create an ArrayList with new elements.
            // Use the name to compare first.
            ArrayList newIds = new ArrayList();

            for (int j = 0; j < elementIds.length; j++) {
                IElementIdentity oldId = (IElementIdentity) oldIds.get(elementIds[j].getName());
                // An element is new when its name is unknown to the caller or the name now refers
                // to a different entity.
                if (oldId == null || !oldId.equalEntity(elementIds[j])) {
                    newIds.add(elementIds[j]);
                }
            }

            for (int j = 0; j < newIds.size(); j++) {
                // The size is checked before each addition, so at most one element past the budget
                // is added before truncating; the break only ends the current directory, and the
                // remaining directories are still processed.
                if (resultList.getEstimatedContentSize() > availableElementsContentSize) {
                    markListUnfinished(resultList);
                    break;
                }
                IElementIdentity id = (IElementIdentity) newIds.get(j);
                resultList.add(getElement(id.getName(), false));
            }
        }

        // convert the arraylist to array
        int resultSize = resultList.size();
        // An empty result is returned as null; getNewElements turns that into an empty array.
        if (resultSize == 0) {
            return null;
        }

        IDirElement result[] = new IDirElement[resultSize];
        resultList.toArray(result);

        if ((m_traceMask & 1) > 0) {
            for (int i = 0; i<result.length; i++) {
                logDebugMessage(1152, result[i].toString());
            }
        }
        return result;
        }
        catch (ConfigException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }


    private IDirElement[] buildUpdateList(SizedArrayList resultList, boolean backupVersionMismatch,
            IElementIdentity[] identities, HashMap deletedConfs) throws DirectoryServiceException {
        validateOpen();

        // Updated entries are collected only while the estimated size stays under 1048576;
        // identities left after that are not examined, and the list is flagged unfinished further
        // down.
        for (int i = 0; i < identities.length && resultList.getEstimatedContentSize() < 1048576; i++) {
            EntityName elementName = validateName(identities[i].getName());
            IIdentity cacheObj = null;
            try {
                cacheObj = m_idCache.get(elementName);
            }
            catch (DirectoryDoesNotExistException e) {
                // fall through: obj will be null
            }

            if (cacheObj == null) {
                // the element no longer exists: report it as deleted
                resultList.add(Element.createDeletedElement(identities[i]));
            }
            else if (!(cacheObj instanceof IElementIdentity)) {
                throw new Error(elementName.getName() + " is not an element.");
            }
            else {
                IElementIdentity cacheID = (IElementIdentity) cacheObj;

                if (cacheID.equalVersion(identities[i]) && !backupVersionMismatch) {
                    continue;
                }

                // need to update
                boolean wasDeleted = false;
                // When the identity names another entity, or the caller's backup version differs,
                // the cached copy cannot be patched: a deleted marker tagged "DRE" is emitted
                // first and the current element follows it tagged "R", so the pair always occupies
                // two consecutive slots.
                if (!cacheID.equalEntity(identities[i]) || backupVersionMismatch) {
                    wasDeleted = true;
                    IEnvelope envelope = new EnvelopeElement(Element.createDeletedElement(identities[i]));
                    envelope.setProperty("DRE", "true");
                    resultList.add(envelope);
                }

                Object element = getElement(elementName.getName(), false);
                if (wasDeleted) {
                    element = new EnvelopeElement((IElement) element);
                    ((IEnvelope) element).setProperty("R", "true");
                }
                resultList.add(element);
            }
        }

        // append all elements which exist in local list (use name only)
        Iterator iterator = deletedConfs.keySet().iterator();
        while (iterator.hasNext() && resultList.getEstimatedContentSize() <= 1048576) {
            IDirElement newElement = getElement((String) iterator.next(), false);
            if (newElement != null) {
                resultList.add(newElement);
            }
        }

        // check if the list is too long and insert RNF in that case
        if (resultList.getEstimatedContentSize() > 1048576) {
            markListUnfinished(resultList);
        }

        // convert the arraylist to array
        int resultSize = resultList.size();
        // On a backup version mismatch, one extra slot is reserved at the end for the
        // "/_MFVirtual/ds_version_info" element.
        if (backupVersionMismatch) {
            ++resultSize; // add one element, the virtual element for DS version info.
        }

        IDirElement result[] = new IDirElement[resultSize];
        for (int i = 0; i < resultList.size(); i++) {
            result[i] = (IDirElement) resultList.get(i);
        }

        if (backupVersionMismatch) {
            result[resultSize - 1] = getElement("/_MFVirtual/ds_version_info", false);
        }

        if ((m_traceMask & 1) > 0) {
            for (int i = 0; i < result.length; i++) {
                logDebugMessage(1152, result[i].toString());
            }
        }

        return result;
    }


    public HashMap getUpdatedLogicalNames(HashMap names) {
        logDebugMessage(1152, "getUpdatedLogicalNames: " + names.size() + " names");
        try {
            m_lock.readLock();

            HashMap correctionMap = new HashMap();
            Iterator iterator = names.keySet().iterator();
            while (iterator.hasNext()) {
                String storageName = (String) iterator.next();
                String logicalName = null;
                try {
                    logicalName = m_logicalNameSpace.logicalFromStorage(storageName);
                } catch (Exception e) {
                    // may throw if mapping is not found - ok, since just checking
                }

                // Names are compared case-insensitively; an unmapped storage name is reported with
                // a null logical name.
                if (logicalName == null ||
                        !((String)names.get(storageName)).toLowerCase().equals(logicalName.toLowerCase())) {
                    // the logical name is unknown or differs from the caller's: report it
                    correctionMap.put(storageName, logicalName);
                }
            }
            return correctionMap;
        }
        finally {
            m_lock.releaseLock();
        }
    }


    public void unsubscribeNaming() {
        m_logicalNameSpace.unsubscribe();
    }


    public void subscribeNaming(INamingListener listener) {
        m_logicalNameSpace.subscribe(listener);
        m_dsHandlers.subscribe(listener);
    }


    public INotificationConsumer subscribeAll(IArrayElementNotificationListener listener) {
        NotificationConsumer consumer = new NotificationConsumer(listener);
        m_notificationManager.setConsumer(consumer);
        return consumer;
    }



    public IView getView() throws DirectoryServiceException {
        logDebugMessage(1024, "getView");
        try {
            m_lock.readLock();
            return new View(getElement("/_MFSchema/view", true));
        } finally {
            m_lock.releaseLock();
        }
    }


    public IView storeViewInternal(IView view) throws DirectoryServiceException {
        logDebugMessage(1056, "setView");
        try {
            // Writes directly to storage without taking the lock or checking the version.
            storeInternal(VIEW_ELEMENT_ENTITY_NAME, ((View) view).getConfigElement(), true);
            return new View(m_storage.getElement(VIEW_ELEMENT_ENTITY_NAME));
        }
        catch (StorageException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }


    public IView setView(IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage(1056, "setView");
        try {
            m_lock.writeLock();
            setElement(((DeltaView) view).getElement(), null);
            return getView();
        } finally {
            m_lock.releaseLock();
        }

    }

    public INextVersionToken
    setViewGetToken(IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage(1056, "setViewGetToken");
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        try {
            // The write lock is taken before remembering ids so that no other writer's new ids get
            // mixed into this token.
            m_lock.writeLock();
            if (m_notificationManager != null)
                startedRememberIDs = m_notificationManager.rememberNewIds();
            setElement(((DeltaView)view).getElement(), null);
        } finally {
            // The token is built in finally, so it is created even if setElement throws, but only
            // when this call started remembering new ids. If another caller had already started,
            // null is returned.
            if (startedRememberIDs)
                token = createNextVersionToken(false);
            m_lock.releaseLock();
        }
        return token;
    }



    /**
     * Copies an element under a new name, optionally applying a delta
     * and optionally marking the copy as a template.
     */
    public IDirElement
    cloneElement(String elementName, String newName,boolean createTemplate,
            IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(null, elementName, newName, createTemplate, view);
    }

    public IDirElement
    cloneElement(IBasicElement delta, String newName,boolean createTemplate,
            IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(delta, null, newName, createTemplate, view);
    }

    public IDirElement
    cloneElement(String elementName, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(null, elementName, newName, false, view);
    }

    public IDirElement
    cloneElement(IBasicElement delta, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(delta, null, newName, false, view);
    }

    /**
     * Exactly one of delta and oldName is non-null. When a delta is given, its identity names the
     * source element.
     */
    private IDirElement
    cloneElementInternal(IBasicElement delta, String oldName, String newName,
                         boolean createTemplate, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {

        String elementName = (delta != null)? delta.getIdentity().getName() : oldName;
        // Only the output of doneUpdate() is accepted. Any other IBasicElement is rejected before
        // the lock is taken.
        if ((delta != null) && !(delta instanceof IDeltaElement)) {
            throw new DirectoryServiceException("The delta parameter must be the" +
                                                " modified result of IDirElement.doneUpdate().");
        }
        logDebugMessage(1056, "cloneElement from " + elementName + " to " + newName);
        try {
            m_lock.writeLock();
            // Authorization is checked against the target name, not the source name.
            if (m_authentication != null)
                m_authentication.okToModify(newName);

            // A null here means the source was removed after the caller read it.
            Element original = (Element)getElementAsIs(elementName, false);
            if (original == null)
                throw new DirectoryServiceException('"' + elementName + "\" was deleted.");


            DeltaElement deltaClone = null;
            // Without a container the caller's delta object is not modified, because applying and
            // re-identifying work on a private copy.
            if (m_noContainer && delta != null) {
                // Work on a copy of the caller's delta
                deltaClone = ((DeltaElement) delta).createClone();
            } else {
                deltaClone = (DeltaElement)delta;
            }

            // Sub-classed elements are rebuilt from their super element's stored subclassing delta
            // rather than copied directly. For that reason they cannot become templates.
            if (original.isSubclassedElement()) {
                if (createTemplate) {
                    throw new DirectoryServiceException(
                        "Cannot create a template from sub-classed element \""
                                                        + elementName + "\".");
                }
                return cloneSubclassedElement(original, deltaClone, newName, view);
            }

            boolean cloningSuper = original.isSuperElement();
            boolean isTemplate = original.isTemplate();
            Element newElement = (Element)original.createWritableClone();
            if (deltaClone != null) {
                newElement.doApplyDelta(deltaClone);
                if (createTemplate && !isTemplate) {
                    newElement.setTemplate();
                }
                // A delta that carries a super element name came from doneUpdateForSubclassing(),
                // which cannot be used to clone.
                if (newElement.getSuperElementName() != null) {
                    throw new DirectoryServiceException(
                       "doneUpdateForSubclassing() was called rather than doneUpdate().");
                }
                newElement.setReadOnly(false);
            } else if (createTemplate && !isTemplate) {
                newElement.setTemplate();
            }

            Identity id = (Identity)newElement.getIdentity();
            id.setName(newName);
            ((ElementIdentity)id).setVersion(0L);
            // A cloned super element is passed through cleanupSuperElement before it is stored.
            if(cloningSuper)
            	newElement = cleanupSuperElement(newElement, true, false);
            setElement(newElement, view);
            // The stored copy is re-read, so the caller gets what setElement actually persisted.
            return getElement(newName, true);
        } catch (VersionMisMatchException e) {
            throwVersionException(elementName,
                                  elementName + " was modified by another application.");
            return null;
        } finally {
            m_lock.releaseLock();
        }
    }

    private IDirElement
    cloneSubclassedElement(Element original, DeltaElement delta, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {

        IElementIdentity originalID = original.getIdentity();

        // The view is captured before any change so that createViewMod can compute the view
        // difference afterwards.
        Element oldView = (Element)getElement("/_MFSchema/view", false);

        String originalName = originalID.getName();
        // The caller's delta must have been made against the current version of the original.
        // Otherwise it is rejected before anything is written.
        if (delta != null
            && delta.getIdentity().getVersion() != originalID.getVersion()) {
            throwVersionException(originalName,
                                  originalName + " was modified by another application.");
        }

        String superName = original.getSuperElementName();
        Element superElement = (Element)getElementAsIs(superName, true);
        if (superElement == null) {
            throw new DirectoryServiceException("The super element \"" + superName +
                                                "\" of \"" + originalName + "\" is missing.");

        }
        byte[] deltaBytes = superElement.getSubclassedDelta(originalName);
        if (deltaBytes == null) {
            throw new DirectoryServiceException("The super element \"" + superName +
                                                "\" of \"" + originalName +
                                                "\" does not contain the sub-classing information.");
        }
        DeltaElement subclassingDelta = null;
        DeltaElement subclassingDeltaCopy;
        subclassingDelta = DeltaElement.fromBytes(deltaBytes);
        // Copy the stored subclassing delta and give it the super element's current version
        subclassingDeltaCopy = subclassingDelta.createClone();
        ((ElementIdentity) subclassingDeltaCopy.getIdentity()).setVersion(superElement.getIdentity().getVersion());

        // With no extra delta, the subclass is realized in one step that handles its own
        // notifications (last argument true).
        if (delta == null) {
            return (Element)subclassElement(subclassingDeltaCopy, newName, view, true);
        }
        boolean transactOK = false;
        Element realizedElement = null;
        try {
            // The two steps (realize, then apply the caller's delta) run in one transaction. If
            // either fails, leave(false) undoes both.
            m_trManager.join();
            Element realizedFirstPhase =
                (Element)subclassElement(subclassingDeltaCopy, newName, view, false);
            DeltaElement deltaCopy = delta.createClone();
            // The caller's delta gets the new element's identity, so it applies to the copy and
            // not to the original.
            deltaCopy.setIdentity(((ElementIdentity) realizedFirstPhase.getIdentity()).createClone());
            setElement(deltaCopy, null, false);
            transactOK = true;
        } finally {
            // Notifications are sent only on success and before leave, so listeners see a single
            // modification for the combined change.
            if (transactOK) {
                realizedElement = (Element)getElement(newName, false);
                // reproduce the needed notifications
                notifyMods(new ModificationItem(realizedElement),
                           createViewMod(view, oldView));
            }
            m_trManager.leave(transactOK);
        }
        return (IDirElement)realizedElement.createWritableClone();
    }

    private Element
    doRealizeSub(Element superElement, byte[] deltaBytes, DeltaElement delta, String newName, IElementIdentity subID) {
        try {
        	return doRealizeSub0(superElement, deltaBytes, delta, newName, subID);
        } catch (VersionOutofSyncException e) {
            // This overload is used where no out-of-sync error is expected. If one occurs, it is
            // escalated to an unchecked Error.
            throw new Error(e.toString());
        }
    }

    private Element
    doRealizeSub(Element superElement, DeltaElement delta, String newName) throws VersionOutofSyncException {
         return doRealizeSub0(superElement, null, delta, newName, null);
     }
    
    private Element
    doRealizeSub0(Element superElement, byte[] deltaBytes, DeltaElement delta, String newName, IElementIdentity subID)
         throws VersionOutofSyncException {
        // Without a container the delta is copied so the caller's instance is left unchanged.
        if (m_noContainer)
            delta = delta.createClone();
        try {
        	Element newElement = (Element)superElement.createWritableClone();
        	newElement = cleanupSuperElement(newElement, true, true);
            Identity id = (Identity)newElement.getIdentity();
            // When an identity is supplied, the new element takes the delta's version so
            // doApplyDelta matches. That identity later replaces the whole identity.
            if (subID != null) {
                ((ElementIdentity)id).setVersion(delta.getIdentity().getVersion());
            }
            newElement.doApplyDelta(delta);
            id.setName(newName);
            if (deltaBytes != null) {
                newElement.setSubclassingDelta(deltaBytes);
            }
            // A brand-new subclass starts at version 1 with the current time as its creation
            // timestamp.
            if (subID == null) {
                initializeElementVersion((ElementIdentity)id);
            }
            if (subID != null) {
                newElement.setNewIdentity(((ElementIdentity)subID).createClone());
            }
            return newElement;
        } catch (VersionMisMatchException e) {
            throwVersionException(delta.getIdentity().getName(),
                                  delta.getIdentity().getName() + " was modified by another application.");
            return null;
        }
    }

    static void initializeElementVersion(ElementIdentity id) {
        id.setVersion(1L);
        id.setCreationTimestamp(System.currentTimeMillis());
    }

    public void close() throws DirectoryServiceException {
        logDebugMessage(1024, "close");
        close(true);
    }

    public void
    close(boolean normalClose) throws DirectoryServiceException {
        close(normalClose, false);
    }

    /**
     * Calling close again has no effect, because m_storage is nulled at the end. An abnormal close
     * keeps the open/lock markers unless forceDeleteLock removes the FS lock element.
     */
    public synchronized void
    close(boolean normalClose, boolean forceDeleteLock) throws DirectoryServiceException {
        if (m_storage == null)
            return;


        if (m_authentication != null)
            m_authentication.close();
        boolean storageClosed = false;
        boolean systemClosed = false;
        try {
        	// The write lock is taken only when none is held yet. The finally block always
        	// releases it.
        	if (!m_lock.hasNoWriteLock())
        		m_lock.writeLock();


        	try {


                if (m_trManager != null)
                    m_trManager.close();


                // With PSE storage, the marker updates below are grouped into one transaction, but
                // only when something will be written.
                if (m_usePSE_STORAGE)
                    if (normalClose || forceDeleteLock)
                        m_storage.startTransaction();
                if (normalClose) {
                    // The old id cache element is deleted before the current cache is saved in its
                    // place, so a stale copy does not survive.
                    m_storage.deleteElement(IDCACHE_ELEMENT_ENTITY_NAME, true);
                    if (m_idCache != null)
                        m_storage.setElement(IDCACHE_ELEMENT_ENTITY_NAME,
                                          m_idCache.wrapAsElement("/_MFSystem/idcache"));


                    m_storage.deleteElement(BACKUP_ELEMENT_ENTITY_NAME, true);

                    if (m_useFS_STORAGE)
                        m_storage.deleteElement(LOCK_ELEMENT_ENTITY_NAME, true);
                    // The open marker is removed last among the markers. A later open that still
                    // finds it would see an abnormal shutdown.
                    m_storage.deleteElement(OPEN_ELEMENT_ENTITY_NAME, true);
                }
                if (!normalClose && forceDeleteLock && m_useFS_STORAGE) {
                    m_storage.deleteElement(LOCK_ELEMENT_ENTITY_NAME, true);
                }
                if (m_usePSE_STORAGE)
                    if (normalClose || forceDeleteLock)
                        m_storage.commitTransaction();


                m_storage.close();
                storageClosed = true;
                if (m_useFS_STORAGE && m_blobStorage != null)
                    m_blobStorage.close();
                if (m_systemStorage != null)
                    m_systemStorage.close();
            } catch (StorageException e) {
    			e.printStackTrace();
    			logMessage(e.toString());
                String addErrorMessage = "";
                try {
                    if (!storageClosed)
                        m_storage.close();
                    if (!systemClosed && m_systemStorage != null)
                        m_systemStorage.close();

                } catch (Exception e2) {
                    addErrorMessage = " Also unable to close the underlying DS storage: " + e2.toString();
                }
    			throw new Error(e.toString() + addErrorMessage);
    		}
    		
            systemClosed = true;
            m_open = false;

            // This assumes a notification manager exists, even though other methods check it for
            // null.
            m_notificationManager.setConsumer(null);
	        m_localListener = null;

	        // Clearing m_storage marks the service closed for the early return at the top.
	        m_storage = null;
        } finally {
        	m_lock.releaseLock();
        }
    }

    private void
    closeFiles() throws DirectoryServiceException {
        try {
            if (m_useFS_STORAGE) {
                if (m_trManager != null)
                	m_trManager.closeFiles();
                if (m_blobStorage != null)
                    m_blobStorage.closeFiles();
            }
            if (m_storage != null)
                m_storage.closeFiles();
        } catch (StorageException e) {
            // Storage failures are converted to the service's exception type.
            throw convertException(e);
        }
    }


    private void
    openFiles() throws DirectoryServiceException {
        try {
            if (m_useFS_STORAGE){
                if (m_trManager != null)
                    m_trManager.openFiles();
                if (m_blobStorage != null)
                    m_blobStorage.openFiles();
            }

            if (m_storage != null)
                m_storage.openFiles();
        } catch (StorageException e) {
            throw convertException(e);
        }
    }

    IStorage
    getStorage() {
        return m_storage;
    }

    static EntityName
    validateName(String name) throws DirectoryServiceException {
        try {
            return new EntityName(name);
        } catch (ConfigException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }

    private void
    validateOpen() throws DirectoryServiceException {
        // Throws the closed-specific subtype, so callers can tell a closed service apart from
        // other failures.
        if (!m_open)
            throw
                new DirectoryServiceClosedException("The Directory Service object is closed.");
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
                attributes.setIntegerAttribute("VERSION", new Integer(DS_STORAGE_STRUCTURE_VERSION));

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
                if (dsVersion.intValue() != DS_STORAGE_STRUCTURE_VERSION)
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
                        .append(DS_STORAGE_STRUCTURE_VERSION)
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

    /**
     * Invoked to log a warning message -  informs the user of a potentially
     * bad condition that probably will not prevent data or functional loss
     */
    public void logWarningMessage(String msg, Throwable e)
    {
        logWarningMessage(m_logger, msg, e);
    }
    
    /**
    * Invoked to log an error message - informs the user of a problem that
    * is detrimental to the application
    */
    public void logErrorMessage(String msg)
    {
        logErrorMessage(m_logger, msg);
    }
    public void logErrorMessage(String msg, Throwable e)
    {
        logErrorMessage(m_logger, msg, e);
    }
    
    /**
     * Invoked to log an informative message.
     */
    static void logInformativeMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 3);
        }
        else
        {
            System.err.println("(info) " + msg);
        }
    }

    /**
     * Invoked to log a debug message
     */
    static void logDebugMessage(int currentTraceMask, int mask, com.bradetec.mf.framework.ILogger logger, String message) {
        boolean shouldBeLogged = (currentTraceMask & mask) != 0;
        if (!shouldBeLogged) {
            return;
        }
        if (logger != null) {
            logger.logMessage(message, 7);
        } else {
            System.err.println("(trace) " + message);
        }
    }
    
    /**
     * Invoked to log a debug message
     */
    static void logDebugMessage(int currentTraceMask, int mask, com.bradetec.mf.framework.ILogger logger, String message, Throwable e) {
        boolean shouldBeLogged = (currentTraceMask & mask) != 0;
        if (!shouldBeLogged) {
            return;
        }
        if (logger != null) {
            logger.logMessage(message, e, 7);
        } else {
            System.err.println("(trace) " + message);
            e.printStackTrace();
        }
    }

    /**
     * Invoked to log a warning message - informs the user of a potentially
     * bad condition that probably will not prevent data or functional loss
     */
    static void logWarningMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 2);
        }
        else
        {
            System.err.println("(warning) " + msg);
        }
    }
    static void logWarningMessage(com.bradetec.mf.framework.ILogger logger, String msg, Throwable e)
    {
        if (logger != null)
        {
            logger.logMessage(msg, e, 2);
        }
        else
        {
            System.err.println("(warning) " + msg);
            e.printStackTrace();
        }
    }

    /**
     * Invoked to log an error message - informs the user of a problem that
     * is detrimental to the application
     */
    static void logErrorMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 1);
        }
        else
        {
            System.err.println("(severe) " + msg);
        }
    }
    static void logErrorMessage(com.bradetec.mf.framework.ILogger logger, String msg, Throwable e)
    {
        if (logger != null)
        {
            logger.logMessage(msg, e, 1);
        }
        else
        {
            System.err.println("(severe) " + msg);
            if (e != null)
            {
                e.printStackTrace();
            }
        }
    }
    
    void throwVersionException(String elementName, String message) throws VersionOutofSyncException
    {
        throw new VersionOutofSyncException("[" + elementName + "] " + message);
    }
    
    private Object unwrapFromElement(IDirElement element) throws DirectoryServiceException
    {
        try
        {
            byte[] cacheData = (byte[])element.getAttributes().getAttribute("DATA_ATTRIBUTE");
            ByteArrayInputStream in = new ByteArrayInputStream(cacheData);
            ObjectInputStream objectIn = new ObjectInputStream(in);
            return objectIn.readObject();
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    private IDirElement wrapObjectAsElement(Object o, String elementName, String elementType)
    {
        try
        {
            IDirElement cacheElement = ElementFactory.createElement(elementName, elementType, "100");
            IAttributeSet attributes = cacheElement.getAttributes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(o);

            byte[] bytes = out.toByteArray();
            objectOut.close();
            attributes.setBytesAttribute("DATA_ATTRIBUTE", bytes);

            return (IDirElement)cacheElement.doneUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logMessage(e.toString());
            throw new Error(e.toString());
        }
    }

    /**
     * Creates a XML dump from a list of elements
     */
    public String exportElementsToXML(IDirElement[] elements  )
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportElementsToXML");

        try
        {
            m_lock.readLock();
            ElementListBuilder builder = new ElementListBuilder(elements);
            builder.setDirectoryService(this);
            builder.init();

            return builder.getXMLString();
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * This method is to be called if we are exporting an element that needs to 
     * boot a DS. It requires special handling if the DS is FT, that is, the
     * element is MF_BACKUP_DIRECTORY_SERVICE or an MF_DIRECTORY_SERVICE w/ FT
     * attributes: the element and its replication connections element are
     * exported without system attributes and element references.
     */
    public String exportDSBootFileString(String elementName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportDSBootFileString " + elementName);
        try {
            m_lock.readLock();
            IDirElement el = getElement(elementName, false);
            if (el == null) {
                throw new DirectoryServiceException(elementName + " doesn't exist.");
            }
    
            IDirElement[] ftDSElements = checkFTDS(el);
            if (ftDSElements != null) {
                for (int i = 0; i < ftDSElements.length; i++) {
                    ftDSElements[i] = removeAttributesNotNeededForBoot(ftDSElements[i]);
                }
                return exportElementsToXML(ftDSElements);
            }
    
            ElementBuilder builder = new ElementBuilder(el, (XMLStringWriter) null);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }

    }
    
    private static IDirElement removeAttributesNotNeededForBoot (IDirElement srcElement)
    {
        if (srcElement == null) return null;
        
        try
        {
            // work on a writable clone of the element
            IDirElement writableCopy = (IDirElement) srcElement.createWritableClone();
            ((Element)writableCopy).removeSystemAttributes();
            writableCopy.getAttributes().deleteAttribute("CONFIG_ELEMENT_REFERENCES");
            writableCopy.doneUpdate();

            return writableCopy;
        }
        catch (ReadOnlyException e)
        {
            throw new Error(e.toString());
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString());
        }
    }

    /**
     * Creates a XML dump of a single element
     */
    public String exportElementToXML(String elementName)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportElementToXML " +  elementName);
        try {
            m_lock.readLock();
            IDirElement el = getElement(elementName, false);
            if (el == null) {
                throw new DirectoryServiceException(elementName + " doesn't exist.");
            }
    
            ElementBuilder builder = new ElementBuilder(el, (XMLStringWriter) null);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }
    }
    
    /**
     * checks if element is an FT Directory Service and if it is return the
     * element and its replication connection element
     *
     * returns: {IDirElement el, IDirElement replicationConnectionsEl}
     *          null, if element is not an FT DS
     */
    private IDirElement[] checkFTDS(IDirElement el)
        throws DirectoryServiceException
    {
        IDirElement replConnectionsEl = null;
    
        boolean ftDS = false;
        String elType = el.getIdentity().getType();
        if (elType.equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            // get the element for update and copy the shared attributes
            // of the primary onto it
            el = getElement(el.getIdentity().getName(), true);
    
            copySharedAttributes(el);
        }
        
        String replConnections = getReplicationConnectionsElementID(el);
    
        if (replConnections != null) {
            replConnectionsEl = getElement(replConnections, false);
            if (replConnectionsEl == null) {
                throw new DirectoryServiceException(
                    "Could not find the replication connections element while "
                        + "exporting the DS element " + el.getIdentity().getName());
            }
            ftDS = true;
        }
    
        if (ftDS) {
            return new IDirElement[] { el, replConnectionsEl };
        } else {
            return null;
        }
    }

    /**
     * given the ds element, return the connections element reference if
     * the element has the FT params stored
     */
    private String getReplicationConnectionsElementID(IDirElement dsElement)
        throws DirectoryServiceException
    {
        IAttributeSet dsAttributes = dsElement.getAttributes();
        IAttributeSet references = (IAttributeSet)
            dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
        if ((references != null) &&
            dsElement.getIdentity().getType().equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            Reference primary = (Reference) references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            if (primary != null) {
                IAttributeSet primaryAttrs = getElement(primary.getElementName(), false).getAttributes();
                references = (IAttributeSet) primaryAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
            }
        }
    
        if (references != null) {
            Reference ref = (Reference) references.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
            if (ref != null) {
                return ref.getElementName();
            }
        }
        
        return null;
    }
    
    private void copySharedAttributes(IDirElement backupDS)
        throws DirectoryServiceException
    {
        String backupId = backupDS.getIdentity().getName();
        IAttributeSet backupAttrs = backupDS.getAttributes();
        IAttributeSet references = (IAttributeSet)
            backupAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        if (references == null) {
            throw new DirectoryServiceException(
                "Backup DS configuration " + backupId +
                " does not reference a primary configuration");
        }
    
        // Get the Directory Service Element corresponding to the primary configuration
        Reference primaryRef = (Reference)
            references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        if (primaryRef == null) {
            throw new DirectoryServiceException(
                "Backup DS configuration " + backupId +
                " does not reference a primary configuration");
        }
        
        IElement primaryEl = getElement(primaryRef.getElementName(), false);
        if (primaryEl != null) 
        {
            IAttributeSet primaryAttrs = primaryEl.getAttributes();
    
            try 
            {
                IAttributeSet primaryReplAttrs = (IAttributeSet)
                    primaryAttrs.getAttribute("REPLICATION_PARAMETERS");
                IAttributeSet backupReplAttrs = backupAttrs.createAttributeSet("REPLICATION_PARAMETERS");
                if (primaryReplAttrs == null)
                {
                    // the primary has no replication parameters - merge an empty set
                    IElement tmpPrimaryEl = primaryEl.createWritableClone();
                    IAttributeSet tmpPrimaryAtts = tmpPrimaryEl.getAttributes();
                    primaryReplAttrs = tmpPrimaryAtts.createAttributeSet("REPLICATION_PARAMETERS");
                }
                MergeUtil.mergeAddAndSet(backupReplAttrs, primaryReplAttrs);
    
                backupAttrs.setStringAttribute("DOMAIN_NAME", 
                        (String)primaryAttrs.getAttribute("DOMAIN_NAME"));
    
                IAttributeSet primaryReferences = (IAttributeSet)
                    primaryAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
                if (primaryReferences != null) 
                {
                    Object attrValue = primaryReferences.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
                    
                    references.setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF", (Reference)attrValue);
                }
                
                IAttributeSet fileSystem = backupAttrs.createAttributeSet("FILE_SYSTEM_STORAGE");
                IAttributeSet primaryFileSystem = (IAttributeSet)primaryAttrs.getAttribute("FILE_SYSTEM_STORAGE");
                String hostDeprecated = (String)primaryFileSystem.getAttribute("HOST_DIRECTORY");
                String password = (String)primaryFileSystem.getAttribute("PASSWORD");
                fileSystem.setStringAttribute("HOST_DIRECTORY", hostDeprecated);
                fileSystem.setStringAttribute("PASSWORD", password);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                throw new DirectoryServiceException(
                    "Unable to copy the replication attributes onto the " +
                    "backup DS configuration " + backupId + ": " + e.toString());
            }
        }   
        else
        {
            throw new DirectoryServiceException(
                "Unable to find primary configuration for " + backupId);
        }
    }
        
    /**
     * Creates the XML dump of a named part of Directory
     */
    public String exportDirectoryToXML(String dirName)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportDirectoryToXML " + dirName);
        try {
            m_lock.readLock();
            IIdentity dir = getIdentity(dirName);
            if (dir == null) {
                throw new DirectoryServiceException(dirName + " doesn't exist.");
            }
    
            DirectoryBuilder builder = new DirectoryBuilder(dirName);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }
    }

    public void dumpContentsToXML()
    {
        logDebugMessage(1024, "dumpContentsToXML");

        // We will run dump on a dedicated thread - no sense in holding up any other
        // operation
        Thread dumper = new Thread("DS dumper")
        {
            @Override
            public void run()
            {
                File cwd = new File(".");

                int newVersion = 0;

                // We need to append a version number to make sure that new logs won't
                // overwrite the old ones
                String prefix = "dump." + m_domain + '.';
                String suffix = ".xml";

                // first, we find out all the logs with the given domain name
                File[] existingDumps = cwd.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.startsWith(prefix) && name.endsWith(".xml");
                    }
                });

                if (existingDumps.length > 0)
                {
                    // we found log files - now we determine the new version of the dump
                    int latestVersion = -1;
                    String tmp;
                    int prefixLength = prefix.length();
                    int suffixLength = suffix.length();
                    int version;
                    for (int i = 0; i < existingDumps.length; i++)
                    {
                        tmp = existingDumps[i].getName().substring(prefixLength);
                        tmp = tmp.substring(0, tmp.length() - suffixLength);
                        if (tmp.length() >= 1)
                        {
                            try
                            {
                                version = Integer.parseInt(tmp);
                                if (version > latestVersion)
                                {
                                    latestVersion = version;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // we skip this log file - most likely inserted by user
                            }
                        }
                    }

                    if (latestVersion > -1)
                    {
                        latestVersion += 1;
                        newVersion = latestVersion;
                    }
                }

                File dumpFile = new File(cwd, prefix + newVersion + ".xml");

                try
                {
                    String contents = exportDirectoryToXML("/");
                    FileOutputStream fos = new FileOutputStream(dumpFile);
                    fos.write( contents.getBytes() );
                    fos.close();

                    logMessage("Dumped DS contents to " + dumpFile.getCanonicalPath());
                }
                catch (Exception e)
                {
                    logMessage("Failed to dump DS contents to " + getCanonicalPath(dumpFile));
                }
            }
        };

        dumper.setDaemon(true);
        dumper.start();
    }

    private Validator createParser(String XMLDocument, boolean validate)
    {
        Validator xmlValidator = new Validator(new StringReader(XMLDocument));

        xmlValidator.createSAXParser();
        
        xmlValidator.setDirectoryService(this);
        if (validate)
        {
            xmlValidator.setValidation(true);
        }
        
        return xmlValidator;
    }

    public void importFromList(IDirElement [] list, String [] deletionDirectories)
        throws DirectoryServiceException
    {
        importFromList(list, deletionDirectories, false);
    }

    private HashMap importFromList(IDirElement [] list, String [] deletionDirectories,
        boolean noReplace ) throws DirectoryServiceException
    {
        try
        {
            m_lock.writeLock();

            if (deletionDirectories == null)
            {
                deletionDirectories = IEmptyArray.EMPTY_STRING_ARRAY;
            }

            m_importManager = new ImportManager( this, deletionDirectories, noReplace);

            // blocking notifications during the import
            m_notificationManager.startThrowAway();

            boolean transactOK = false;
            try
            {
                m_trManager.join();
                int i;

                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }
                m_importManager.nextPhase();

                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }
                m_importManager.nextPhase();
                
                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }

                HashMap restList = m_importManager.createAllPackedElements();
                transactOK = true;
                return restList;
            }
            finally
            {
                m_notificationManager.stopThrowAway();

                m_trManager.leave(transactOK, m_importManager);
            }
        }
        catch(VersionOutofSyncException e)
        {
            e.printStackTrace();
            this.logMessage(e.toString());
            throw new Error();
        }
        finally
        {
            m_notificationManager.stopThrowAway();

            m_importManager = null;
                       
            m_lock.releaseLock();
        }
    }

    public void importFromXML(String  XMLDocument)
        throws DirectoryServiceException, InvalidXMLException
    {
        logDebugMessage(1056, "importFromXML");
        try
        {
            m_lock.writeLock();
            m_importManager = new ImportManager(this);

            // blocking notifications during the import
            m_notificationManager.startThrowAway();
            
            if (XMLDocument == null || XMLDocument.length() == 0)
            {
                throw new InvalidXMLException("XML file can't be empty");
            }

            boolean transactOK = false;
            try
            {                
                m_trManager.join();

                Validator xmlValidator = createParser(XMLDocument,true);
                xmlValidator.setContentHandler(getDomain());
                xmlValidator.parseData();

                // at this point, we know what we have
                m_importManager.nextPhase();

                // now we build new elements
                xmlValidator = createParser(XMLDocument,false);
                xmlValidator.setContentHandler(getDomain());
                xmlValidator.parseData();

                // at this point, we should procced with building all packed structures and linking
                m_importManager.nextPhase();

                // now we parse again with the same contentHandler object
                xmlValidator.resetXMLData( new StringReader(XMLDocument) );
                xmlValidator.parseData();

                m_importManager.createAllPackedElements();

                // A document without the view (a seed of storage directories and elements) is
                // linked into the logical name space under its own names, so the FS interface
                // (config server, ConfigAdmin list) sees what it seeded.
                if (XMLDocument.indexOf("\"" + VIEW_ELEMENT + "\"") < 0)
                    linkImportedNames(XMLDocument);
            
                transactOK = true;
            }
            finally
            {
                m_notificationManager.stopThrowAway();

                m_trManager.leave(transactOK, m_importManager);
            }
        }
        catch(VersionOutofSyncException e)
        {
            e.printStackTrace();
            this.logMessage(e.toString());
            throw new Error();
        }
        finally
        {
            m_notificationManager.stopThrowAway();

            if (m_importManager.wasLogicalNameSpaceModified())
            {
                m_logicalNameSpace.reset();
            }
            
            m_importManager = null;

            m_lock.releaseLock();
        }
    }

    /**
     * Links each Directory and ElementID of an imported document that the view does not hold yet
     * (system names under /_MF excepted): directories as folders, elements as links to the
     * storage element of the same name; missing parent folders are created first.
     */
    private void linkImportedNames(String XMLDocument) throws DirectoryServiceException
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(Directory|ElementID)\\s[^>]*?\\bname=\"([^\"]*)\"").matcher(XMLDocument);
        try
        {
            while (m.find())
            {
                EntityName name = new EntityName(m.group(2));
                if (name.isRoot() || name.getName().startsWith("/_MF") || m_logicalNameSpace.getNameSpaceType(name.getName()) != 0)
                    continue;
                String[] parts = name.getNameComponents();
                String folder = "";
                for (int i = 0; i < parts.length - 1; i++)
                {
                    folder += "/" + parts[i];
                    if (m_logicalNameSpace.getNameSpaceType(folder) == 0)
                        m_logicalNameSpace.createFolder(folder);
                }
                if (m.group(1).equals("Directory"))
                    m_logicalNameSpace.createFolder(name.getName());
                else
                    m_logicalNameSpace.addSimpleEntry(name.getName(), name.getName());
            }
        }
        catch (DirectoryServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    //
    // Blob handling
    //

    public void attachBlob(
        IBasicElement element,
        InputStream stream,
        IDeltaView    view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        if (stream == null)
        {
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        }

        try
        {
            BufferedInputStream bStream = new BufferedInputStream(stream, 1000000);

            int src = 0;
            int readIn = 0;
            // read the stream in chunks of at most 1000000 bytes and append each one
            while (readIn != -1)
            {
                int chunkIndex = 0;
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                while (chunkIndex < 1000000 && readIn != -1)
                {
                    readIn = bStream.read();

                    if(readIn != -1)
                    {
                        oStream.write(readIn);
                        ++ chunkIndex;
                    }
                }
                oStream.close();

                byte[] blobPiece = oStream.toByteArray();
                appendBlob(element, blobPiece, src, (readIn == -1), view);

                src+=blobPiece.length;
            }
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }

    }

    public IBlob getBlob(String elementName, boolean forUpdate, int offset)
        throws DirectoryServiceException
    {
        return getBlob(elementName, forUpdate, offset, null);
    }

    private IBlob getBlob(String elementName, boolean forUpdate, int offset, String logicalPath)
        throws DirectoryServiceException
    {
        validateOpen();
        EntityName eName = validateName(elementName);

        try
        {    
            m_lock.readLock();
            
            IDirElement element = getElement(elementName, forUpdate);

            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException(
                    "File " +
                    (logicalPath != null ? logicalPath : elementName) +
                    " is incomplete - it must be restored.");
            }

            byte [] fileByteArray = null;
            long blobSize = m_blobStorage.getBlobSize(eName);

            if (blobSize != 0)
            {
                Integer blobState;
                if (offset + 1000000 >= blobSize)
                {
                    blobState = IBlob.END;
                }
                else
                {
                    blobState = IBlob.PARTIAL;
                }

                fileByteArray = m_blobStorage.getBlob(eName, offset, 1000000);
                Blob.markBlobState((Element) element, blobState, "BLOB_TRANSFER_STATE");
                ((Element) element).setReadOnly(!forUpdate);
            }

            return new Blob(element, fileByteArray, this);
        }
        catch(Exception e)
        {
            if(e instanceof DirectoryServiceException)
                throw (DirectoryServiceException) e;
            else
                throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            
            m_lock.releaseLock();
        }

    }
    
    /**
     * Returns the container holding the entire blob.
     * 
     * @param elementName the backing element name
     * @param forUpdate true if the element and the blob will be modified, false otherwise
     * @return the blob container
     * @throws DirectoryServiceException thrown if storage fails, the element name is invalid or the blob is incomplete.
     */
    public IBlob getEntireBlob(String elementName, boolean forUpdate) throws DirectoryServiceException
    {
        validateOpen();
        
        EntityName eName = validateName(elementName);
        
        Element element = null;
        
        try
        {
            m_lock.readLock();
            
            element = (Element) getElement(elementName, forUpdate);
            
            // Blobs still marked incomplete from a chunked transfer are refused, because their
            // stored bytes are partial.
            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException("File " + elementName + " is incomplete - it must be restored.");
            }
            
            byte [] fileByteArray = null;
            
            Integer blobState = IBlob.END;
            
            // A size of zero leaves the byte array null and skips both state marking and the
            // read-only flag, so an empty blob yields a Blob with null content.
            long blobSize = m_blobStorage.getBlobSize(eName);
            
            if (blobSize != 0)
            {
                // The size is cast to int. This assumes the whole blob fits in one array of at
                // most Integer.MAX_VALUE bytes.
                fileByteArray = m_blobStorage.getBlob(eName, 0, (int) blobSize);
                
                Blob.markBlobState(element, blobState, "BLOB_TRANSFER_STATE");
                
                // The element is writable only when the caller asked for update.
                element.setReadOnly(!forUpdate);
            }
            
            return new Blob(element, fileByteArray, this);
        }
        catch (Exception e)
        {
            // DirectoryServiceException is rethrown as is, while any other exception is wrapped
            // using only its toString text.
            if (e instanceof DirectoryServiceException)
            {
                // don't loose the stack trace
                throw (DirectoryServiceException)e;
            }
            
            throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Returns the container holding the blob, starting at offset 0.
     * 
     * @param elementName the backing element name
     * @param forUpdate true if the element and the blob will be modified, false otherwise
     * @return the blob container
     * @throws DirectoryServiceException
     */
    public IBlob getBlob(String elementName, boolean forUpdate) throws DirectoryServiceException
    {
        return getBlob(elementName, forUpdate, 0);
    }
    
    /**
     * Returns a local file copy of a stored blob. The read lock is held across the copy, so
     * writers cannot change the blob mid-copy.
     */
    private File blobToFile(String blobName) throws DirectoryServiceException
    {
        validateOpen();
        
        EntityName eName = validateName(blobName);

        try
        {
            m_lock.readLock();
            
            // The element is fetched read-only only to check that the blob is complete before
            // copying. Copying an incomplete blob would produce a truncated archive.
            Element element = (Element) getElement(blobName, false);
            
            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException("File " + element.getIdentity().getName() + " is incomplete - it must be restored.");
            }
            
            return copyBlob(eName.getName());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    
    private File copyBlob(String blobName) throws DirectoryServiceException
    {
        try 
        {
            IBlob blob = getBlob(blobName, false);
            
            InputStream is = blob.getBlobStream();
            
            // The copy name combines the current time with a counter that is incremented per copy,
            // so two copies made in the same millisecond still get distinct names. For example,
            // "_MFCP1700000000000_3".
            File copyFile = new File (m_blobCopiesDir, "_MFCP" + (new Long(System.currentTimeMillis())).toString() + "_" + m_copySequenceNum++);
            
            FileOutputStream fos = new FileOutputStream(copyFile);
            
            byte [] bytes = new byte[4096];
            
            int bytesRead;
            
            while (true)
            {
                bytesRead = is.read(bytes);
                
                // read returns -1 at end of stream. A zero-length read is also treated as the end.
                if (bytesRead < 1)
                {
                    break;
                }
                
                fos.write(bytes, 0, bytesRead);
            }
            
            // The streams are closed only on success. If a read or write throws, both are left
            // open, and the IOException is rethrown as a DirectoryServiceException.
            is.close();
            
            fos.close();
            
            return copyFile;
        } 
        catch (IOException e) 
        {
            throw new DirectoryServiceException("Failed to create copy for: " + blobName + " :" + e.toString());
        }
    }
    
    /**
     * Unassociates a blob from an element.
     * 
     * @param delta The element from which the blob has been removed
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the NextVersionToken has illegal Version, the element does not exist
     * or the transaction is invalid
     */
    public void detachBlob(IDeltaDirElement delta, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        validateOpen();
        
        EntityName eName = validateName(delta.getIdentity().getName());
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
       
        try 
        {
            m_lock.writeLock();
            
            m_trManager.join();
            joinedTransaction = true;

            // The element is updated before the blob bytes are deleted, all in one joined
            // transaction. If either step fails, transactOK stays false and the transaction is
            // left unsuccessfully.
            setElement(delta, view);

            m_blobStorage.deleteBlob(eName);
            
            transactOK = true;
        } 
        catch(StorageException e)
        {
            throw convertException(e);
        }
        finally
        {
            // Leaves the transaction only if it was actually joined, then releases the write lock.
            // This also runs when join itself throws.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
    
    /**
     * Attaches a whole blob to an element.
     * @see IDirectoryService#appendBlob(IBasicElement, byte[], int, boolean, IDeltaView)
     */     
    public void attachBlob(IBasicElement element, byte[] blob, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }
        validateOpen();
        
        EntityName eName = validateName(element.getIdentity().getName()); 
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        
        try
        {
            try 
            {

                m_lock.writeLock();
                
                m_trManager.join();
                joinedTransaction = true;
                
                // The bytes are stored before the expand check, since isExpandableBlob reads the
                // stored blob by name.
                m_blobStorage.setBlob(eName, blob);
                
                boolean expandable = isExpandableBlob(eName);
                
                if (element instanceof IElement)
                {
                    Blob.markBlobState((Element) element, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                }
                
                setElement(element, view);
                
                // For a delta, the expand flag set on the delta is not enough. The stored full
                // element is re-read and marked expandable directly in storage.
                if (expandable && (element instanceof IDeltaElement))
                {
                    // we need to restore the element in cache to reflect the expandable state        
                    // if the element is an IDeltaElement
                    
                    IDirElement storedElement = m_storage.getElement(eName);

                    Blob.markBlobState((Element) storedElement, IBlob.EXPANDABLE, "SONIC_EXPAND_IN_CACHE");

                    storeInternal(eName, storedElement);
                }
            }
            catch (StorageException e)
            {
                throw convertException(e);
            }
            catch (DirectoryServiceException dirE)
            {
                throw dirE;
            }
            catch (Exception ex)
            {
                throw new DirectoryServiceException(ex.toString());
            }
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
        	
    /**
     * Appends a blob chunk to an element.
     * 
     * The chunk is written at position 'from'. End of file is marked by passing true as 'last' argument.
     * 
     * @param element The element to which the blob is being appended
     * @param blob a byte array with the chunk to append
     * @param from position of the chunk being transferred
     * @param last marks the end of file
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the element name is invalid, storage fails
     * or the transaction is invalid
     */
    public void appendBlob(IBasicElement element, byte[] blob, int from, boolean last, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }
        validateOpen();
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        
        try
        {
            try 
            {
                EntityName eName = validateName(element.getIdentity().getName()); 
            
                m_lock.writeLock();

                m_trManager.join();
                joinedTransaction = true;
                
                // For a delta, the stored element is marked COMPLETE or INCOMPLETE before each
                // chunk is written, so an interrupted transfer stays flagged as incomplete.
                if (element instanceof IDeltaElement)
                {               				
                    IDirElement storedElement = m_storage.getElement(eName);

                    Blob.markBlobState((Element) storedElement, last ? IBlob.COMPLETE : IBlob.INCOMPLETE, "LARGE_FILE_STATE");

                    storeInternal(eName, storedElement);
                }

                // The chunk is written at byte offset 'from'. Callers supply increasing offsets
                // for consecutive chunks.
                m_blobStorage.appendBlob(eName, blob, from);

                if (last && (element instanceof IElement))
                {
                    Blob.markBlobState((Element) element, IBlob.COMPLETE, "LARGE_FILE_STATE");
                }            

                // The element itself is stored and the expand state computed only on the final
                // chunk. Earlier chunks update only the stored state flag.
                if (last)
                {
                    boolean expandable = isExpandableBlob(eName);
                    
                    if (element instanceof IDeltaElement)
                    {
                        IDirElement storedElement = m_storage.getElement(eName);

                        Blob.markBlobState((Element) storedElement, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                    }
                    else
                    {
                        Blob.markBlobState((Element) element, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                    }
                    
                    setElement(element, view);
                }
            }
            catch (Exception e)
            {
                throw new DirectoryServiceException(e.toString());
            }
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
    
    
    /**
     * Builds a subclass from an element that names its template via getSuperToSubclassFrom. It
     * turns that element into a delta against the template at the template's current version, then
     * subclasses through the public path.
     */
    private IDirElement subclassOnDSSide(Element newInstanceSource, IDeltaView view) throws DirectoryServiceException
    {
        String newInstanceName = newInstanceSource.getIdentity().getName();

        String superName = newInstanceSource.getSuperToSubclassFrom();

        Element superElement = (Element)getElementAsIs(superName, true);

        if (superElement == null)
        {
            throw new DirectoryServiceException("Tried to subclass " + newInstanceName + " from non existent template " + superName);
        }

        if (!superElement.isTemplate())
        {
            throw new DirectoryServiceException("Tried to subclass " + newInstanceName + " from a non template element " + superName);
        }

        Element newInstance = (Element)newInstanceSource.createWritableClone();

        try
        {
            // System attributes are stripped from both sides, so the delta carries only
            // user-visible differences.
            newInstance.removeSystemAttributes();
            superElement.removeSystemAttributes();
        }
        catch(Exception e)
        {
            // A failure here is treated as impossible, so it is raised as an Error.
            throw new Error(e.toString());
        }

        newInstance.addSuperAttribute(superName, false);

        DeltaElement delta = superElement.createDelta(newInstance);
        ((ElementIdentity)delta.getIdentity()).setVersion(superElement.getIdentity().getVersion());

        return subclassElement(delta, newInstanceName, view);
    }
    
    /**
     * Subclasses a template element. The realized subclassed version is returned.
     * 
     * Subclassing can only be applied to a template, and the new element must reside in the same directory
     * as the template. An element that is itself sub-classed cannot be sub-classed again.
     * 
     * @param delta The template delta returned from IDirElement.doneUpdateForSubclassing()
     * @param newElementName The name of the new sub-classed element
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the arguments are invalid, the template does not exist,
     * the new element already exists or the transaction is invalid
     */
    public IDirElement subclassElement(IBasicElement delta, String newElementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        return subclassElement(delta, newElementName, view, true);
    }
    
    /**
     * @see IDirectoryService#registerElementChangeHandler(IElementChangeHandler)
     * @param handler
     */
    public void registerElementChangeHandler(IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalListener();
        
        m_localListener.registerElementChangeHandler(handler);
    }
    
    /**
     * @see IDirectoryService#registerElementChangeHandler(String, IElementChangeHandler)
     * @param elementName
     * @param handler
     */    
    public void registerElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalListener();
        
        m_localListener.registerElementChangeHandler(elementName, handler);
    }
    
    /**
     * @see IDirectoryService#unregisterElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void unregisterElementChangeHandler(IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(handler);
    }
    
    /**
     * @see IDirectoryService#unregisterElementChangeHandler(String, IElementChangeHandler)
     * @param elementName
     * @param handler
     */
    public void unregisterElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(elementName, handler);
    }
    
    /**
     * Registers the naming handler.
     * Naming changes are reported to the naming handler listed via this call.
     * 
     * @see IDirectoryService#registerNameChangeHandler(INameChangeHandler)
     * @param handler
     */
    public void registerNameChangeHandler(INameChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        // The cast assumes the listener was created as a LocalFSListener. If a plain listener was
        // created first, this cast fails.
        createLocalFSListener();
        
        ((LocalFSListener)m_localListener).registerNamingHandler(handler);
    }
    
    /**
     * Unregisters a naming handler.
     * 
     * @see IDirectoryService#unregisterNameChangeHandler(INameChangeHandler)
     * @param handler
     */
    public void unregisterNameChangeHandler(INameChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        ((LocalFSListener)m_localListener).unregisterNamingHandler(handler);
    }
    
    /**
     * Registers the modification handler.
     * Changes to entries made in the local file system are reported to the modification handler listed via this call.
     * 
     * @see IDirectoryService#registerFSElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void registerFSElementChangeHandler(IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalFSListener();
        
        m_localListener.registerElementChangeHandler(handler);
    }
    
    /**
     * Registers the modification handler.
     * Changes to entries of this element made in the local file system are reported to the modification handler 
     * listed via this call.
     * 
     * @see IDirectoryService#registerFSElementChangeHandler(String, IElementChangeHandler)
     * @param handler
     */
    public void registerFSElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalFSListener();
        
        m_localListener.registerElementChangeHandler(elementName, handler);
    }
    
    /**
     * Unregisters the modification handler.
     * 
     * @see IDirectoryService#unregisterFSElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(handler);
    }
    
    /**
     * Unregisters the modification handler of this element.
     * 
     * @see IDirectoryService#unregisterFSElementChangeHandler(String, IElementChangeHandler)
     * @param handler
     */
    public void unregisterFSElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(elementName, handler);
    }
    
    /**
     * Only one listener may exist per service. An existing listener is reused even if it was
     * created as the FS variant.
     */
    private void createLocalListener()
    { 
        if (m_localListener != null)
        {
            return;
        }
        
        // Another consumer already subscribed through the persist-subscribers interface blocks
        // creating this listener.
        if (hasConsumer())
        {
            // We do not support more than one client using the listener.
            throw new RuntimeException("Cannot have more than a single listener.");
        }
        
        m_localListener = new LocalListener();
        subscribeAll(m_localListener);
    }
    
    private void createLocalFSListener()
    { 
        if (m_localListener != null)
        {
            return;
        }
        
        if (hasConsumer())
        {
            // We do not support more than one client using the listener.
            throw new RuntimeException("Cannot have more than a single listener.");
        }
        
        m_localListener = new LocalFSListener();
        subscribeAll(m_localListener);           
        
        // Naming events are subscribed in addition to element events, so the FS listener receives
        // renames as well.
        subscribeNaming((LocalFSListener)m_localListener);
    }
    
    private IDirElement subclassElement(IBasicElement delta, String newElementName, IDeltaView view, boolean notifyModifications) throws DirectoryServiceException, VersionOutofSyncException
    {
        validateOpen();
        
        ModificationItem superMod, localMod, oemMod;
        superMod = localMod = oemMod = null;
        
        if ((delta == null) || (newElementName == null))
        {
            throw new DirectoryServiceException("A super element delta object and the name for the subclassed element must be specified.");
        }        
        
        EntityName newNameE = validateName(newElementName);
        
        if (m_authentication != null)
        {
            m_authentication.okToModify(newNameE);
        }
        
        String newName = newNameE.getName();     
        
        if (!(delta instanceof IDeltaElement))
        {
            throw new DirectoryServiceException("The delta parameter must be the modified result of IDirElement.doneUpdateForSubclassing().");
        }
        
        EntityName deltaNameE = validateName(delta.getIdentity().getName());
        String deltaName = deltaNameE.getName(); 
        
        if (deltaName.equals("/_MFSchema/view"))
        {
            throw new DirectoryServiceException("The view cannot be sub-classed.");
        }
        
        // The new element must be a sibling of the template, since both must have the same parent
        // directory.
        if (!deltaNameE.getParent().equals(newNameE.getParent()))
        {
            throw new DirectoryServiceException("The super element and the sub-classed element must reside in the same directory.");
        }
        
        if(PackedDirUtil.underPackedDir(deltaNameE))
        {
            throw new DirectoryServiceException("Packed element \"" + deltaName + "\" cannot be sub-classed.");
        }
        
        try 
        {
            m_lock.writeLock();
            
            // The existence check runs under the write lock, so no concurrent create can slip in
            // between the check and the store.
            IIdentity newID = m_idCache.get(newNameE);
              
            if (newID != null)     
            {
                throw new DirectoryServiceException("\"" + newName + "\" already exists.");
            }
          
            Element superElement = (Element)getElementAsIs(deltaName, true);
            
            if (superElement == null)
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" was deleted.");
            }
            
            if (!superElement.isTemplate())
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" is not a template - cannot be sub-classed.");
            }
                      
            // keep a cleaned-up copy of the super element as the before image for notification
            Element superElementOld = (Element) superElement.createClone();
            superElementOld = cleanupSuperElement(superElementOld, false, false);

            // Only one level of subclassing is allowed. A template that is itself a subclass is
            // rejected.
            if (superElement.isSubclassedElement()) 
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" is sub-classed from \"" + superElement.getSuperElementName() + "\". It cannot be sub-classed again.");
            }
 
            Element realizedSub = doRealizeSub(superElement, (DeltaElement)delta, newName);
            
            if (realizedSub.getSuperElementName() == null)
            {
                throw new DirectoryServiceException("The delta must be returned from a doneUpdateForSubclassing() call.");
            }
            
            byte [] serializedDelta = ((DeltaElement)delta).toBytes();
            
            // The super delta is computed before the subclass entry is added, so it describes
            // exactly the addition of newName.
            DeltaElement superDelta = Element.addSubToSuperDelta(newName, superElement);            
            superElement.addSubclassedElement(newName, serializedDelta);
            
            BeforeAfterPair pair = null;
            
            boolean transactOK = false;

            try
            {   
                m_trManager.join();
                
                // The updated template is written first, then the new element. The new element is
                // stored holding only its identity and super attribute, and it is realized from
                // the template when read.
                setElementAsIs((IDeltaElement)superElement.doneUpdate(), null, false);
            
                Element newSubClassed = new Element(realizedSub.getIdentity());
                newSubClassed.addSuperAttribute(deltaName);
                storeInternal(newNameE, (IDirElement)newSubClassed.doneUpdate());
                
                if (view != null)
                {
                    pair = prepareToSet(((DeltaView)view).getElement(), null);
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
                }
                
                transactOK = true;
            }
            finally
            {
                // Notifications are sent even when the transaction failed. The super's before
                // image is the clone taken before the update.
                if (notifyModifications)
                {
                    localMod = new ModificationItem(realizedSub);                
                    
                    oemMod = createViewMod(view, pair);
                    
                    notifyMods(localMod, oemMod);              
                }
                
                superMod = new ModificationItem(superDelta, superElementOld); 
                
                notifyMods(superMod, null);
                
                m_trManager.leave(transactOK);
            }
            
            // The caller gets a writable realized clone that carries the serialized subclassing
            // delta.
            IDirElement newElement = (IDirElement)realizedSub.createWritableClone();

            ((Element)newElement).setSubclassingDelta(serializedDelta);
           
            return newElement;
            
        }
        catch (ReadOnlyException e)
        {
            // ReadOnlyException cannot happen on elements fetched for update, so it is raised as
            // an Error.
            throw new Error(e.toString());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Removes the subclassing relationship.
     * 
     * @param elementName The name of sub-classed element
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the element is not sub classed, its super element or definition
     * is missing, or the transaction is invalid in some other way
     */
    public void unSubclassElement(String elementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        EntityName nameE = validateName(elementName);
        
        try
        {
            m_lock.writeLock();
            
            Element realizedElement = (Element) getElement(elementName, true);

            String superName = realizedElement.getSuperElementName();
            if (superName == null)
                throw new DirectoryServiceException ("Element \"" + elementName + "\" is not sub-classed.");

            BeforeAfterPair pair = null;
            ModificationItem modItem = null;
            boolean transactOK = false; 
            
            try
            {
                m_trManager.join();

                // The template is detached from the subclass before the subclass loses its super
                // name, inside one transaction.
                modItem = removeSubclassedFromSuper (superName, nameE.getName());
                
                realizedElement.removeSuperElementName();
                storeInternal(nameE, realizedElement);
                
                if (view != null)
                {
                    pair = prepareToSet(((DeltaView)view).getElement(), null);
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
                }
            }
            catch (Throwable e)
            {
                notifyMods(modItem, createViewMod(view, pair));
                m_trManager.leave(transactOK);
                
                throw e;
            }
            
            transactOK = true;
            
            notifyMods(modItem, createViewMod(view, pair));
            m_trManager.leave(transactOK);
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    private ModificationItem removeSubclassedFromSuper (String superName, String subclassedName) throws DirectoryServiceException, VersionOutofSyncException
    {
        try 
        {
            Element superElement = (Element) getElementAsIs(superName, true);
            
            if (superElement == null)
            {
                throw new DirectoryServiceException ("Super element \"" + superName + "\" is missing.");
            }

            // Unsubclassing fails if the template has no record of this subclass.
            if (superElement.getSubclassedDelta(subclassedName) == null)
            {
                throw new DirectoryServiceException ("Element \"" + subclassedName + "\" definition is missing at \"" + superName + "\".");
            }

            // keep a cleaned-up copy of the super element as the before image for notification
            Element superElementOld = (Element)superElement.createClone();
            superElementOld = cleanupSuperElement(superElementOld, false, false);
            
            String [] oldSubList = superElement.getSubclassedList();
            DeltaElement superDelta = Element.removeSubToSuperDelta(oldSubList, subclassedName, superElement.getIdentity());
            
            superElement.removeSubclassedDelta(subclassedName);           
            
            setElementAsIs((IDeltaElement)superElement.doneUpdate(), null, false);
            
            return new ModificationItem(superDelta, superElementOld); 
        }
        catch (ReadOnlyException e)
        {
            throw new Error (e.toString());
        }
    }
    
    public void importedElement(IBasicElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        m_importManager.importedElement((Element)element);
    }
    
    public long getBackupTimestamp()
    {
        return m_backupVersion;
    }

    Class loadClass(String className, String classpath) throws Exception
    {
        if (m_loader != null)
        {
            return m_loader.loadClass(className, expandClasspath(classpath));
        }
        else
        {
            return loadClassInternal(className, classpath);

        }
    }

    private Class loadClassInternal(String className, String classpath) throws Exception
    {
        classpath = expandClasspath(classpath);
        // Each call builds a new URLClassLoader over the expanded classpath. Loading with
        // initialize=false returns the class without running its static initializers.
        URLClassLoader urlLoader = new URLClassLoader (getURLList(classpath));
        
        Class theClass = Class.forName(className, false, urlLoader);

        return theClass;
    }

    private String expandClasspath(String origClasspath) throws Exception
    {
        // A null classpath stays null instead of becoming an empty string.
        if (origClasspath == null)
        {
            return null;
        }

        StringBuffer newClasspath = new StringBuffer();
        // Entries are separated by ';' on every platform, not by File.pathSeparator. Empty tokens
        // between adjacent separators are dropped by StringTokenizer.
        StringTokenizer st = new StringTokenizer(origClasspath, ";");

        while (st.hasMoreTokens())
        {
            String classpathToken = st.nextToken();
            
            if ((classpathToken.length() > "sonicfs:///".length()) &&
                    classpathToken.substring(0, "sonicfs:///".length()).equalsIgnoreCase("sonicfs:///"))
            {
                String logicalArchiveName = classpathToken.substring("sonicfs:///".length());

                String archive = null;
                File archiveFile = null;
                
                try
                {
                    archive = logicalToStorage('/' + logicalArchiveName);

                    // The blob is copied to a local file so the URL class loader can read it as an
                    // ordinary file. Any failure here is swallowed and leaves archiveFile null.
                    archiveFile = blobToFile(archive);
                }
                catch(Exception e) 
                {
                }

                // archives that cannot be copied are left out of the classpath
                if (archiveFile == null)
                {
                    continue;
                }

                classpathToken = archiveFile.toURL().toString();
            }

            // A separator is added only between kept entries, so skipped archives leave no empty
            // ";;" gaps.
            if (newClasspath.length() > 0)
            {
                newClasspath.append(";");
            }

            newClasspath.append(classpathToken);
        }

        return newClasspath.toString();
    }

    /**
     * Joins the list items with ';' and no trailing separator. For example, ["a.jar","b.jar"]
     * gives "a.jar;b.jar". A null list, or an empty one, gives "".
     */
    static String listToClasspath(IAttributeList pluginArchiveList) 
    {
        String classpath = "";
        if (pluginArchiveList != null)
        {
            for (int j = 0; j < pluginArchiveList.getCount(); j++)
            {
                classpath += (String)pluginArchiveList.getItem(j);

                if (j+1 < pluginArchiveList.getCount())
                {
                    classpath += ";";
                }
            }
        }

        return classpath;
    }      
   

    /**
     * Parses an ; separated string of paths or URLs to an array of URLs
     */
    private static URL[] getURLList(String path) throws Exception
    {
        // A null or empty path gives an empty array rather than an error.
        if (null == path || 0 == path.length()) {
            return new URL[0];
        }

        StringTokenizer st = new StringTokenizer(path, ";");
        // The array is sized from countTokens(), so empty segments between ";" separators produce
        // no entries.
        URL[] urls = new URL[st.countTokens()];

        for (int i=0; i < urls.length; i++) {
            String token = st.nextToken();

            File file = new File(token);
            // A token naming an existing local file becomes a file URL; any other token must parse
            // as a URL itself, or a MalformedURLException is thrown.
            urls[i] = file.exists() ? file.toURL() : new URL(token);
        }

        return urls;
    }

   

    /**
     * Passes the given authentication element on to the authentication
     * manager so that it can update the connection parameters of the
     * external domain descriptor the element refers to.
     * @param element an element from the authentication config file, containing
     *        a reference
     */
    public void newAuthenticationDescriptor(IElement element)
    {
        // Without an authentication manager the element is ignored.
        if (null != m_authentication) {
            m_authentication.modifyDomainConnectionParameters(element);
        }
    }



    /**
     * this is used by the domain adapters to discover what
     * external domains can be authenticated against
     * @return a list of the names of the external domain components in the
     * authentication configuration
     */
    public String[] getExternalDomainsDescriptors()
    {
        // With no authentication manager an empty array is returned, never null.
        if (null == m_authentication) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        return m_authentication.getExternalDomainsDescriptors();
    }



     /**
     * An extension to ArrayList that factors changes into groups
     * and singletons.
     *
     * The group numbers start at zero.
     */
    private final class GroupArrayList extends ArrayList 
    {
        ArrayList m_ranges = new ArrayList();

        GroupArrayList() 
        {
            super();
        }

        /**
         * data has been added with addGroup() and add();
         * create a list of Ranges which covers all of the data, by
         * adding singleton Ranges to fill in the gaps
         */
        void addSingletonRanges()
        {
            int firstIndex = 0;
            ArrayList allRanges = new ArrayList();

            // Group ranges are assumed to be in ascending, non-overlapping start order, which
            // holds because addGroup() always records the current size() as the start before
            // appending.
            for (int i = 0; i < m_ranges.size(); i++) {
                Range groupRange = (Range)m_ranges.get(i);
                if (groupRange.m_start > firstIndex) {
                    // Before group ranges a gap of indexes is left, so a singleton range covers
                    // the items between firstIndex and the group's start. Example: with items 0..9
                    // and one group at start 3, size 4, this yields singleton [0,3), the group
                    // [3,7), then a singleton [7,10) from the tail check below.
                    allRanges.add(new Range(firstIndex, groupRange.m_start - firstIndex, false));
                    allRanges.add(groupRange);
                    firstIndex = groupRange.m_start + groupRange.m_size; 
                } else {
                    allRanges.add(groupRange);
                    firstIndex = groupRange.m_start + groupRange.m_size; 
                }
            }
            // Items added with add() after the last group would otherwise be covered by no range
            // and never notified.
            if (firstIndex < size()) {
                allRanges.add(new Range(firstIndex, size() - firstIndex, false));
            }
            // Calling this twice on the same list would again wrap the singleton ranges already
            // present; doNotify() avoids that by calling reset() after notifying.
            m_ranges = allRanges;
        }

        /**
         * add all the items in the ArrayList as a group.
         */
        void addGroup(ArrayList group)
        {
            // An empty or null group adds no range, so no zero-sized range ever reaches the
            // consumer as a group.
            if (group == null || group.size() == 0) {
                return;
            }
            // The range is recorded before the items are appended, so its start is the index of
            // the first group item.
            m_ranges.add(new Range(size(), group.size(), true)); 
            for (int i = 0; i < group.size(); i++) {
                add(group.get(i));
            }
        }

        int rangesCount() 
        {
            return m_ranges.size();
        }

        int rangeSize(int rangeNum) 
        {
            return ((Range)m_ranges.get(rangeNum)).m_size;
        }

        boolean rangeIsGroup(int rangeNum) 
        {
            return ((Range)m_ranges.get(rangeNum)).m_group;
        }

        Iterator rangeIterator(int rangeNum)
        {
            Range groupRange = (Range)m_ranges.get(rangeNum);
            return new RangeIterator(groupRange.m_start, groupRange.m_size);
        }

             /**
         * an iterator which covers this list from first
         * up through last, inclusive
         */
        private class RangeIterator implements Iterator
        {
            int m_currentIndex;
            int m_last;

            RangeIterator(int first, int size)
            {
                m_currentIndex = first;
                //last is inclusive in an iterator
                m_last = first + size - 1;
            }
            public boolean hasNext()
            {
                return m_currentIndex <= m_last;
            }
            public Object next()
            {
                if (!hasNext()) {
                    throw new IllegalStateException();
                }
                // Indexes are read through the enclosing list's get(), so the iterator sees the
                // list as it is when next() is called.
                return get(m_currentIndex++);
            }
            public void remove()
            {
                throw new IllegalStateException("remove() is not supported");
            }
         }

        private final class Range
        {
            int m_start;
            int m_size;
            boolean m_group;

            Range(int start, int size, boolean group)
            {
                m_start = start;
                m_size = size;
                m_group = group;
            }
        }
    }


    /**
     * start collecting the ids of newly added elements, keyed by name
     * @return true if this call initiated the new id collection
     */
    boolean rememberNewIds()
    {
        // Without a notification manager no ids are collected and false is returned.
        if (m_notificationManager != null)
            return m_notificationManager.rememberNewIds();
        else
            return false;
    }

    /**
     * @return true if at least one of the FS interface calls has been
     * used
     */
    public boolean isFSInterfaceInUse()
    {
        return m_FSInterfaceIsUsed;
    }

    /**
     * 
     * @param elements an array elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return a copy of the elements with 
     * the storage names replaced with logical names,
     * and which represent deletes will be ignored
     */
    public IBasicElement[] translateElementsToLogical(IBasicElement[] elements)
    {
        ArrayList translatedList = translateElementsToLogicalInternal(elements);
        IBasicElement[] result = new IBasicElement[translatedList.size()];
        translatedList.toArray(result);
        return result;
    }


    /**
     * 
     * @param elements an array elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return a copy of the elements with 
     * the storage names replaced with logical names, in an IDirElement array.
     * and which represent deletes will be ignored
     */
    private IDirElement[] translateElementsToLogical(IDirElement[] elements)
    {
        ArrayList translatedList = translateElementsToLogicalInternal(elements);
        IDirElement[] result = new IDirElement[translatedList.size()];
        translatedList.toArray(result);
        return result;
    }

    /**
     * 
     * @param elements an array of elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return an ArrayList of the elements, but with 
     * the storage names replaced with logical names
     */
    private ArrayList translateElementsToLogicalInternal(IBasicElement[] elements)
    {
        IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);

        ArrayList result = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            // Deleted directory elements are left out of the result entirely.
            if ( ( elements[i] instanceof IDirElement) && 
                 (((IDirElement)elements[i]).isDeleted())) {
                continue;

            }


            
            // skip any envelopes that snuck their way into the list
            if( elements[i] instanceof IEnvelope )
            {
            	continue;
            }

            IBasicElement clone = null;


            // Only Element and DeltaElement instances are cloned; any other element type leaves
            // clone null and fails on the next line.
            if (elements[i] instanceof Element) {
                clone = ((Element)elements[i]).createClone();
            } else if (elements[i] instanceof DeltaElement) {
                clone = ((DeltaElement)elements[i]).createClone();
            } 

            String storageName = clone.getIdentity().getName();

            ((ICanReplaceRef)clone).replaceReferences(false, nameReplacer);

            String logicalName = null;
            try {
                // A storage name with no logical translation throws here, and the element is
                // dropped from the result.
                logicalName = nameReplacer.replace(storageName);
            } catch (Exception e) {
                //elements whose names cannot be translated are skipped
                continue;
            }

            setLogicalName(clone, logicalName);
            result.add(clone);            
        }
        return result;
    }




   private final class NotificationManager implements IModificationManager 
    {
        private GroupArrayList m_notificationList;
        private boolean m_throwAway;
        private NotificationConsumer m_consumer;
        private DirectoryService m_ds;
        private HashMap m_newIdsTable;
        private boolean m_inDeleteTriggers;
        private boolean m_hasDelete;

        NotificationManager(DirectoryService ds)
        {
            m_ds = ds;
            m_notificationList = new GroupArrayList();
            m_throwAway = false;
            m_consumer = null;
            m_newIdsTable = null;
            m_inDeleteTriggers = false;
            m_hasDelete = false;
        }

        boolean rememberNewIds()
        {
            // Only the first caller starts a collection; nested callers get false and must not
            // reset the table.
            if (m_newIdsTable != null)
                return false;
            m_newIdsTable = new HashMap();
            return true;
        }

        HashMap getAndResetNewIds()
        {
            // The table is handed to the caller and cleared, so the next rememberNewIds() call
            // starts a fresh collection.
            HashMap result = m_newIdsTable;
            m_newIdsTable = null;
            return result;
        }

        /**
         * set the consumer that doNotify() sends notifications to
         */
        void setConsumer(NotificationConsumer consumer)
        {
            m_consumer = consumer;
        }

        boolean hasConsumer() 
        {
            return m_consumer != null;
        }

        /**
         * turn throw-away on: notifications added while it is on are dropped.
         * stopThrowAway() turns it off again.
         */
        void startThrowAway()
        {
            m_throwAway = true;
        }

        /**
         * turn off throw-away
         */
        void stopThrowAway()
        {
            m_throwAway = false;
        }

        boolean inThrowAway()
        {
            return m_throwAway;
        }

        void addNotifications(HashMap modifications)
        {
            // The values are copied out in the map's iteration order, so their notification order
            // follows that order.
            ModificationItem[] modList = new ModificationItem[modifications.size()];
            Iterator iterator = modifications.values().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                modList[i++] = (ModificationItem)iterator.next();
            }  
            addNotifications(modList);
        }

        void addNotifications(ModificationItem[] modifications) 
        {
            // While throw-away is on, neither notifications nor the delete flag are recorded.
            if  (m_throwAway) {
                return;
            }

        
            for (int i = 0; i < modifications.length; i++) {
                // change type 2 is a delete
                if (modifications[i].getChangeType() == 2) {
                    m_hasDelete = true;
                }

                // Every modification is queued, including deletes; only the new-id table filters
                // them.
                m_notificationList.add(modifications[i]);


                if (m_newIdsTable != null) {
                    IElementIdentity id = modifications[i].getModificationID();
                    IBasicElement modification = modifications[i].getModification();
                    //skip all deletes and also all changes that happen in delete triggers.
                    //we remember the names of any new ids
                    if ((modification == null) ||
                        !(modification instanceof IDirElement) ||
                         (!((IDirElement)modification).isDeleted())) {
                        // Ids created while delete triggers run are not reported as new ids.
                        if (!m_inDeleteTriggers) {
                            if (id != null) {
                                m_newIdsTable.put(id.getName(), id);
                            }
                        }
                    }
                }              
            }
        }

        void addGroupNotification(ArrayList modifications, boolean hasDelete)
        {
            if (m_throwAway) {
                return;
            }

            // The caller decides whether the group holds a delete; the group items are not
            // inspected here.
            if (hasDelete) {
                m_hasDelete = true;
            }
       
            m_notificationList.addGroup(modifications);
        }




        public void onDelete() throws DirectoryServiceException
        {
            //there is no need to run the delete triggers
            //if there are no deletes
            if (!m_hasDelete) {
                return;
            }
                        
            try {
                m_inDeleteTriggers = true;
                m_ds.runDeleteTriggers(m_notificationList);
            } finally {
                m_inDeleteTriggers = false;
            }
        }

        public void validate() throws DirectoryServiceException
        {
            m_ds.runValidationTriggers(m_notificationList, false);
        }

        public void audit()  throws DirectoryServiceException
        {

            // Auditing is skipped without a context, without an audit manager, when configure
            // auditing is off, or without a logical name space.
            if (m_context == null)
            {
                return;
            }


            IAuditManager auditManager = m_context.getAuditManager();
            if (auditManager == null)
            {
                return;
            }

            if (!auditManager.configureAuditingEnabled())
            {
                return;
            }
            
            if (m_logicalNameSpace == null)
            {
                return;
            }


            ChangeAuditor auditor = new ChangeAuditor(this.m_ds, auditManager);

            // Element changes are audited before the folder and rename changes from the logical
            // name space; the whole audit is then recorded in one call.
            auditModifications(auditor, m_notificationList);

            auditNamingChanges(auditor, m_logicalNameSpace.getAuditRecords());

            auditor.recordAudit();
        }

    
        private void auditModifications(ChangeAuditor auditor, List modifications) throws DirectoryServiceException
        {
            for(Iterator it=modifications.iterator(); it.hasNext(); )
            {
                ModificationItem modItem = (ModificationItem) it.next();

                // Types 1, 3, 2 and 4 are handled as create, update, delete with a before image,
                // and delete with the deleted element; any other type aborts the audit with an
                // exception.
                switch(modItem.m_type)
                {
                    case 1:
                    {
                        IElement newElement = modItem.m_newElement;

                        auditor.auditCreate(newElement);

                        break;
                    }

                    case 3:
        			{
        		    	IDeltaElement delta = modItem.m_delta;
        		    	IElement beforeImage = modItem.m_beforeImage;

                        auditor.auditUpdate(delta, beforeImage);
                        
               			break;
        			}
                    
                    case 2:
        			{
        		    	IElement beforeImage = modItem.m_beforeImage;
        				String logicalName = modItem.m_deletedLogicalName;

                        auditor.auditDelete(beforeImage, logicalName);
                        
               			break;
        			}

                    case 4:
        			{
        		    	IElement deletedElement = modItem.m_deletedElement;
        				String logicalName  = modItem.m_deletedLogicalName;

                        auditor.auditDelete(deletedElement, logicalName);
                        
               			break;
        			}
                    
                    default:
                    {
        				throw new DirectoryServiceException("Audit: unknown modification type");
                    }
                }
            }
        }

        private void auditNamingChanges(ChangeAuditor auditor, List namingChanges) throws DirectoryServiceException
        {
            for(Iterator it=namingChanges.iterator(); it.hasNext(); )
            {
                LogicalNameSpace.AuditRecord rec = (LogicalNameSpace.AuditRecord) it.next();

                // Action 2 is a folder delete, 1 a folder create and 3 a rename; any other action
                // aborts the audit.
                switch (rec.getAction())
                {
                    case 2:
                    {
                        auditor.auditFolderDelete(rec.getOldPath());
                        break;
                    }
                    case 1:
                    {
                        auditor.auditFolderCreate(rec.getNewPath());
                        break;
                    }
                    case 3:
                    {
                        auditor.auditRename(rec.getOldPath(), rec.getNewPath(), rec.getStoragePath());
                        break;
                    }
                    default:
                    {
        				throw new DirectoryServiceException("Audit: unknown logical name change");
                    }
                }
            }
        }  


        public void doNotify()
        {
            // Ranges must be completed before iteration so ungrouped items are sent as singleton
            // batches between the groups.
            m_notificationList.addSingletonRanges();

            // Without a consumer the queued notifications are discarded, since reset() still runs.
            if (m_consumer != null) {

                for (int i = 0; i < m_notificationList.rangesCount(); i++) {
                    doNotifyRange(m_notificationList.rangeIterator(i), 
                                  m_notificationList.rangeSize(i),
                                  m_notificationList.rangeIsGroup(i));
                }
            }
            reset();
        }

        public void doNotifyRange(Iterator iterator, int size, boolean isGroup)
        {
            // The array is sized from the range size, so an iterator yielding more items than that
            // would overflow it.
            IBasicElement[] modList = new IBasicElement[size];
            int i = 0;
            while (iterator.hasNext()) {

                modList[i++] = ((ModificationItem)iterator.next()).getModification();
            }

            if (isGroup) {
                // Groups are sent as an IDirElement array, so every item in a group must be an
                // IDirElement or arraycopy throws ArrayStoreException.
                IDirElement[] elementList = new IDirElement[modList.length];
                System.arraycopy(modList, 0, elementList, 0, modList.length);
                // Names are translated to logical form only when the FS interface has been used
                // and the listener is a LocalFSListener; deleted and untranslatable elements are
                // then dropped from the batch.
                if (m_FSInterfaceIsUsed && (m_localListener instanceof LocalFSListener)) {
                    elementList = translateElementsToLogical(elementList);
                }
                m_consumer.elementsChanged(elementList);
            } else {
                if (m_FSInterfaceIsUsed && (m_localListener instanceof LocalFSListener)) {
                    modList = translateElementsToLogical(modList);
                }
                m_consumer.elementsChanged(modList);
            }
        }
        public void reset()
        {
            // A new list is created rather than cleared, so ranges from the previous batch are not
            // kept.
            m_hasDelete = false;
            m_notificationList  = new GroupArrayList();
        }

    }




     
   /**
     * Translate a logical name to a storage name.
     */
    public String logicalToStorage(String path) throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "logicalToStorage " + path);
        // Calling any FS name method marks the FS interface as used, which turns on logical
        // translation of later notifications.
        m_FSInterfaceIsUsed = true;
        try {
            // The read lock is taken inside the try, so releaseLock() runs even if taking the lock
            // fails.
            m_lock.readLock();
            return m_logicalNameSpace.storageFromLogical(path);
        } finally {
            m_lock.releaseLock();
        }
    }

    /**
     * take a logical name, return the storage name for a temporary
     * file which should be used until the store and factory have
     * completed.
     * @param path an logical name to convert
     */
    String tempBlobLogicalToStorage(String path) throws DirectoryServiceException
    {
        try {
            m_lock.readLock();
            return m_logicalNameSpace.tempBlobStorageName(path);
        } catch (ConfigException configE) {
            DirectoryServiceException dirE = new DirectoryServiceException(configE.toString()); 
            // The ConfigException is kept as the cause, so its stack trace is not lost.
            dirE.initCause(configE);
            throw dirE;
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * Translate a storage name to a logical name.
     * @return a logical name, or null if there is
     *         no translation from that storage name to a logical name
     */
    public String storageToLogical(String storageName) throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "storageToLogical " + storageName);
        try {
            m_lock.readLock();
            String logicalName = m_logicalNameSpace.logicalFromStorage(storageName);
            // Only a successful translation marks the FS interface as used.
            if (logicalName != null) {
                m_FSInterfaceIsUsed = true;
            }
            return logicalName;
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * defines the any new folder level meta attributes
     * if they do not already exist
     * @param attributeNames the folder level attributes to define
     */
    public void defineFolderMetaAttributes(String [] attributeNames) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "defineFolderMetaAttributes");
        m_FSInterfaceIsUsed = true;
        // transactOK is false on the failure path, so leaveTransactionAndReleaseLock() is told the
        // work did not succeed.
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            // joinedTransaction tells the cleanup whether a transaction has to be left, since
            // join() itself may throw.
            joinedTransaction = true;
            for (int i = 0; i < attributeNames.length; i++) {
               m_logicalNameSpace.defineFolderMetaAttribute(attributeNames[i]);
            }
        } catch (Throwable e) {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            // Rethrowing a Throwable relies on the precise rethrow of Java 7 and later, so only
            // the declared exceptions escape.
            throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }


    /**
     * @return the names of the defined folder level meta attributes
     */
    public String[] getDefinedFolderMetaAttributes()  throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "getDefinedFolderMetaAttributes");
        m_FSInterfaceIsUsed = true;
        try {
            m_lock.readLock();
            return m_logicalNameSpace.getDefinedFolderMetaAttributes();
        } finally {
            m_lock.releaseLock();
        } 
    }    



    /**
     * defines the any new element level meta attributes
     * if they do not already exist
     * @param attributeNames the element level attributes to define
     */
    public void defineElementMetaAttributes(String [] attributeNames) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "defineElementMetaAttributes");
        m_FSInterfaceIsUsed = true;
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            for (int i = 0; i < attributeNames.length; i++) {
               m_logicalNameSpace.defineElementMetaAttribute(attributeNames[i]);
            }
        } catch (Throwable e) {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }

    /**
     * @return an array of element attributes definitions
     */
    public String[] getDefinedElementMetaAttributes()  throws DirectoryServiceException
    {
        logDebugMessage(1024, 
                        "getDefinedElementMetaAttributes");
        m_FSInterfaceIsUsed = true;
        try {
            m_lock.readLock();
            return m_logicalNameSpace.getDefinedElementMetaAttributes();
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * rename the folder to have the
     * new name.
     * @throws DirectoryServiceException if the old name is not a folder,
     *         or if the rename fails
     */
    public void renameFolder(String oldName, String newName) throws DirectoryServiceException
    {
        //check that oldName is a folder
        try {
            ExtendedSonicFSFileSystem extendedFS 
            = new ExtendedSonicFSFileSystem(this, null, null );
            SonicFSFile oldFile = 
                extendedFS.getFileDetails(extendedFS.getCanonical(oldName));
            // A missing path and a path that is a file both fail this check.
            if (oldFile == null  || !oldFile.isDirectory()) {
                throw new DirectoryServiceException("\"" + oldName + 
                                                    "\" is not a folder");
            }
        } catch (Exception e) {
            // This also wraps the "is not a folder" exception above, so the message holds its
            // toString() text.
            throw new DirectoryServiceException(e.toString());
        } 
        // The check and the rename take separate locks, so the path can change between them.
        rename(oldName, newName);

    }

    /**
     * Rename the file to have the new name.
     * @throws DirectoryServiceException if the old name is not a file,
     *         or if the rename fails
     */
    public void renameFile(String oldName, String newName) throws DirectoryServiceException
    {
        //check that oldName is a file
        try {
            ExtendedSonicFSFileSystem extendedFS 
            = new ExtendedSonicFSFileSystem(this, null, null );
            SonicFSFile oldFile = 
                extendedFS.getFileDetails(extendedFS.getCanonical(oldName));
            if (oldFile == null  || !oldFile.isFile()) {
                throw new DirectoryServiceException("\"" + oldName + 
                                                    "\" is not a file");
            }
        } catch (Exception e) {
            throw new DirectoryServiceException(e.toString());
        } 
        rename(oldName, newName);

    }

  
    /**
     * rename the folder or file to have the
     * new name, and move its permissions along with it.
     * A DS handler registered for the old name does the rename instead.
     */
    public void rename(String oldName, String newName) throws DirectoryServiceException
    {
        logDebugMessage(1024, 
                        "rename " + oldName + " to " + newName);
        m_FSInterfaceIsUsed = true;
        // A registered handler for the old name does the whole rename, without this lock,
        // transaction or permission move.
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(oldName);
            if (handler != null) {
                m_dsHandlers.rename(handler, oldName, newName);
                return;
            }
        }
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

           

            int pathType = 0;
            try {
                // The path type is read before the rename, while the old name still exists; it
                // stays 0 when permission checking is off.
                if (isPermissionsCheckingEnabled())
                    pathType = m_logicalNameSpace .getNameSpaceType(oldName);
            } catch (Exception e) {
                throw new DirectoryServiceException("Unable to get the type of the original type to check permissions: " + e.toString());
            }

            m_logicalNameSpace.rename(oldName, newName);
            try {
                movePermissions(oldName, newName, pathType);
                // The transaction counts as successful only once both the rename and the
                // permission move have completed.
                transactOK = true;
            } catch (InvalidManagementPermissionException invalid) {
                throw new DirectoryServiceException("Unable to move permissions after rename " + invalid.toString());
            }
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }   


    /**
     * create a new folder with the given path
     */
    public void createFolder(String folderName) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "createFolder " + folderName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null) {
                m_dsHandlers.createFolder(handler, folderName);
                return;
            }
        }
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            m_logicalNameSpace.createFolder(folderName);
            transactOK = true;
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }      
    }


    /**
     * create a new folder with the given path;
     * if existingFolderOk is true and the folder already exists,
     * nothing is done
     */
    public void createFolder(String folderName, boolean existingFolderOk) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "createFolder " + folderName + " existingFolderOk " + existingFolderOk);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null) {
                m_dsHandlers.createFolder(handler, folderName, existingFolderOk);
                return;
            }
        }
        // The folder's existence is tested through its meta attributes before any lock is taken,
        // so a folder created in between is not seen.
        HashMap test = getMetaAttributes(folderName);
        // Without existingFolderOk an existing folder is still passed to createFolder(), which
        // then decides the outcome.
        if (test != null && existingFolderOk) {
            return;
        } 
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            m_logicalNameSpace.createFolder(folderName);
            transactOK = true;
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    //-------------------------    Begin FS interface methods    -------------------------

    /**
     * Delete a folder from the FS hierarchy. The folder name must be absolute. The way
     * of removal depends on the current folder mapping.
     */
    public void deleteFolder(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1056, "deleteFolder " + folderName);
        m_FSInterfaceIsUsed = true;

        // A folder mapped to a handler is deleted entirely by that handler. No lock or transaction
        // of this service is taken.
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                m_dsHandlers.deleteFolder(handler, folderName);
                return;
            }
        }
        
        // joinedTransaction records whether join succeeded, and transactOK records whether the
        // work finished. The finally block uses both, so a failure between locking and joining is
        // not treated as leaving a transaction.
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;
            
            // name space types: 0 = storage directory, 1 = folder, 2 = complex folder, 3 = element
            switch (m_logicalNameSpace.getNameSpaceType(folderName))
            {
                // Type 0 is a storage directory and is removed directly through its mapped
                // directory.
                case 0:
                {
                    deleteDirectory(m_logicalNameSpace.folderToDirectory(folderName));
                    break;
                }
                // A plain folder may only be deleted when it is empty; any listed child, folder or
                // element, rejects the call.
                case 1:
                {
                    String[] list = m_logicalNameSpace.list(folderName);
                    if (list.length > 0 )
                        throw new DirectoryServiceException(
                            "Folder " + folderName + " cannot be deleted since it's not empty.");
                    m_logicalNameSpace.deleteFolder(folderName);
                    break;
                }
                // A complex folder's whole storage directory is removed before its logical entry,
                // so the folder is not dropped while its storage remains.
                case 2:
                {
                    String dirName = m_logicalNameSpace.storageFromLogical(folderName);
                    deleteDirectory(dirName, null);
                    m_logicalNameSpace.deleteFolder(folderName);
                    break;
                }
                case 3:
                {
                    // Throw an exception since the parameter does not point to a folder. 
                    throw new DirectoryServiceException(
                        "Folder " + folderName + " does not exist.");
                }
                default:
                {
                    // should never get here
                    throw new Error();
                }
            }
            
            // delete permissions here
            removePermissions(folderName);
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }
        
    /**
     * Return all elements in the folder.
     */
    public IDirElement[] getFSElements(String folderName, boolean forUpdate) throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;

        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.getFSElements(handler, folderName, forUpdate);
            }
        }
        
        try
        {
            String directoryName = m_logicalNameSpace.folderToDirectory(folderName);
            if (directoryName != null)
            {
                IDirElement[] elements = getAllElements(directoryName, forUpdate);

                // replace the old storage name with the logical one
                IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);
                // Each element's storage name is captured before references are rewritten. The
                // replacer then maps both the inner references and the element's own name to
                // logical names, so callers never see storage paths.
                for (int i = 0; i < elements.length; i++)
                {
                    String storageName = elements[i].getIdentity().getName();
                    ((Element) elements[i]).replaceReferences(false, nameReplacer);
                    setLogicalName(elements[i], nameReplacer.replace(storageName));
                }
                return elements;

            }
            
            // For a folder with no storage directory, only element entries are listed. An entry
            // without an identity is skipped, and each remaining element is fetched one at a time
            // by its logical name.
            HashMap[] elementsAtt = listFSElements(folderName);
            ArrayList  elementList = new ArrayList();
            for (int i = 0; i < elementsAtt.length; i++)
            {
                IElementIdentity id = (IElementIdentity) elementsAtt[i].get("_ELEMENT_IDENTITY");
                if (id != null)
                {
                    elementList.add(getFSElement(id.getName(), forUpdate, false));
                }
            }
            
            // An empty folder yields an empty array, not null.
            return (IDirElement[])elementList.toArray(new IDirElement[0]);
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * Return meta attributes of all elements for the name.
     */
    public HashMap[] listFSElements(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "listFSElements " + folderName);

        m_FSInterfaceIsUsed = true;

        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.listFSElements(handler, folderName);
            }
        }
        
        ArrayList result;
        result = listFSAll(folderName, false /* do not include folders */, true, null);
        
        return (HashMap[])result.toArray( new HashMap[0]);
        
    }

    /**
     * Return attribute maps holding the folder name for the root folder and all folders beneath it.
     */
     public HashMap[] listAllFolders() throws DirectoryServiceException
     {
        logDebugMessage( 1024, "listAllFolders");

        List result = new ArrayList();
        try
        {
            m_lock.readLock();
            // The root is added explicitly because the recursive listing only reports children of
            // a path.
            Map rootAttrs = new HashMap();
            rootAttrs.put("_FOLDER_NAME", "/");
            result.add(rootAttrs);
            _listAllFolders("/",result);
        }
        finally
        {
            m_lock.releaseLock();
        }
        
        return (HashMap[])result.toArray( new HashMap[0]);
    }

    /**
     * Depth-first: each folder is added before its own subfolders, so parents always precede
     * children in the result.
     */
    private void _listAllFolders(String path, List res) throws DirectoryServiceException
    {
        // Only folders are requested, so recursion stops at folders with no subfolders.
        List child = listFSAll(path,true,false,null);
        for (int i=0; i< child.size(); i++)
        {
            Map aChild = (Map)child.get(i);
            String name = (String) aChild.get("_FOLDER_NAME");
            res.add(aChild);
            _listAllFolders(name,res);
        }
    }
    /**
     * Returns an array of HashMaps. The HashMaps represent attributes of the folder which are
     * direct children.
     */
    public HashMap[] listFolders(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "listFolders " + folderName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.listFolders(handler, folderName);
            }
        }
        
        
        ArrayList result;
        result = listFSAll(folderName, true /* include folders */, false, null);
        
        return (HashMap[])result.toArray( new HashMap[0]);
    }

    /**
     * Returns an array of all objects under the specified Path [both folders as well as objects 
     * with meta data]
     */
    public HashMap[] listFSAll(String path) throws DirectoryServiceException
    {
        return listFSAll(path, true, null);
    }

    /**
     * Returns an array of all objects under the specified Path [both folders as well as objects 
     * with meta data] with extension on the elements
     */
    public HashMap[] listFSAll(String path, boolean getFolders, String extension) throws DirectoryServiceException
    {
        ArrayList result;
        result = listFSAll(path, getFolders, true, extension);
        return (HashMap[])result.toArray( new HashMap[0]);
    }
    
    /**
     * Return an ArrayList of matching objects under the specified path.
     */
    public ArrayList<HashMap> listFSAll(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;
        
        try
        {
            /**
             * We first check to see if the paths passed in is mapped to a handler.  If so,
             * we delegate the work of listing the elements to the handler and return the results.
             */
            try
            {
            	if (m_dsHandlers != null)
            	{
            		IDSHandler handler = m_dsHandlers.getHandler(path);
            		if (handler != null)
            		{
            			return m_dsHandlers.listFSAll(handler, path, getFolders, getElements, extension);
            		}
            	}
	            // The read lock is taken only after the handler check. Handler-mapped paths are
	            // listed without this service's lock.
	            m_lock.readLock();
	            String directoryName = m_logicalNameSpace.folderToDirectory(path);
	            if (directoryName != null)
	            {
	                // A path mapped to a storage directory is listed from storage and translated
	                // to logical names, not read from the name-space metadata.
	                return listFSAllComplex(path, directoryName, getFolders, getElements, extension);
	            }
	            
	            String realPath = m_logicalNameSpace.getCaseSensitiveName(path);
	            
	            EntityName pathE = validateName(realPath);
	            
	            // For the root, the prefix is empty so that child paths become "/child" and not
	            // "//child".
	            String pathPrefix = pathE.isRoot() ? "" : pathE.getName();
	            
	            String[] subItems = m_logicalNameSpace.list(pathE.getName());
	    
	            ArrayList returnList = new ArrayList();
	            for (int i = 0; i < subItems.length; i++)
	            {
	                // the elements list may contain all kinds of elements so we need
	                // to differentiate between them to determine their types
	                String itemName = pathPrefix + '/' + subItems[i];
	                HashMap attrs = m_logicalNameSpace.getMetaAttributes(itemName);
	                // qualifyAttributes adds the folder name, complex flag or identity to the
	                // attribute map in place, so the returned maps carry those keys.
	                if (qualifyAttributes(itemName, attrs, getFolders, getElements, extension))
	                {
	                    returnList.add(attrs);
	                }
	            }
	            return returnList;                  
            }
            catch (Exception ex)
            {
            	// Every failure, including view and config errors, surfaces as a
            	// DirectoryServiceException carrying only the original message.
            	throw new DirectoryServiceException(ex.getMessage());
            }
            
        }
        finally
        {
            m_lock.releaseLock();
        }
        
        
    }

    /**
     * Qualifies the attributes based on whether folders and/or elements are requested
     * and, for elements, on the extension if one is passed in.
     */
    private boolean qualifyAttributes(String path, HashMap attrs, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        int nameSpaceType = m_logicalNameSpace.getNameSpaceType(path);
        // Types 1 and 2 count as folders, with 2 also marked complex; type 3 is an element. Type 0
        // never qualifies, so storage directories are not listed here.
        if (getFolders && (nameSpaceType == 1 || nameSpaceType == 2))
        {
            attrs.put("_FOLDER_NAME", path);
            if (nameSpaceType == 2)
                attrs.put("_IS_COMPLEX", Boolean.TRUE);
            return true;
        }
        else if (getElements && nameSpaceType == 3)
        {
            // ignore elements with the "wrong' extension (but only if the extension is passed in)
            if (extension != null && !path.endsWith(extension))
            {
                return false;
            }
            else
            {
                attrs.put("_ELEMENT_IDENTITY", getFSIdentity(path));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list of all folders and elements under a complex name space.
     */
    private ArrayList listFSAllComplex(String logicalPath, String dirName, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException, ViewException, ConfigException
    {
        IIdentity[] ids = listAll(dirName);
        ArrayList returnList = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            HashMap attrs = new HashMap();
            // One identity can add at most one map. Elements and directories are tested
            // separately, so an identity that is neither is ignored.
            if (getElements && ids[i] instanceof IElementIdentity)
            {
                // The clone is renamed to its logical name, so the identity held in storage keeps
                // its storage name.
                ElementIdentity id = ((ElementIdentity) ids[i]).createClone();
                String logicalName = m_logicalNameSpace.logicalFromStorage(ids[i].getName());
                if (extension == null || logicalName.endsWith(extension))
                {
                    setLogicalName(id, logicalName);
                    attrs.put("_ELEMENT_IDENTITY", id);
                    returnList.add(attrs);
                }
            }
            if (getFolders && ids[i] instanceof IDirIdentity)
            {                        
                // The folder path is built from the case-sensitive logical parent plus the base
                // name of the storage directory.
                attrs.put("_FOLDER_NAME", m_logicalNameSpace.getCaseSensitiveName(logicalPath) + '/' + validateName(ids[i].getName()).getBaseName());
                returnList.add(attrs);
            }
        }
        return returnList;
    }

    //--------------------------------------------------------------------------------------------
    // Meta Data Methods
    //--------------------------------------------------------------------------------------------

    /**
     *  Set or overwrite the attributes for the meta folder or the element under the given path.
     * 
     * If the path given is an element, i.e., the path is mapped to an element in storage, the 
     * new attribute map replaces the stored attributes.  
     * 
     * The intent of this function is to provide a convenient way for modifying the meta data
     * of any element in storage (folder of folders/folder of elements), via an attribute map.
     * 
     * The attribute map may contain the predefined keys for the element identity, the folder
     * name and the complex flag, but those values are ignored when setting the meta attributes.
     *
     * @param  name  Folder/element absolute path.
     * @param  newAttributes  Set the attid:value pairs.
     */
    public void setMetaAttributes(String name, HashMap newAttributes) throws DirectoryServiceException
    {
        logDebugMessage( 1056, "setMetaAttributes for " + name);

        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(name);
            if (handler != null)
            {
                m_dsHandlers.setMetaAttributes(handler, name, newAttributes);
                return;
            }
        }
        
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;

            // Works on a clone so that the caller's map keeps its predefined keys. The reserved
            // keys are removed first, so a caller cannot inject its own identity, folder name or
            // complex flag.
            HashMap modNewAttributes = (HashMap) newAttributes.clone();
            modNewAttributes.remove("_ELEMENT_IDENTITY");
            modNewAttributes.remove("_FOLDER_NAME");
            modNewAttributes.remove("_IS_COMPLEX");
            // Puts the reserved keys back from the name-space type of the path. The stored values
            // therefore always match the actual kind of entry, whatever the caller passed.
            qualifyAttributes(name, modNewAttributes, true, true, null);
            m_logicalNameSpace.setMetaAttributes(name, modNewAttributes);
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }

    /**
     * Return the meta attributes of the folder or element under the given path.
     * 
     * @param  name  Storage name or folder/element absolute path.
     * @return  attributes  Map of attid:[value|null], or null if not found or on failure
     */
    public HashMap getMetaAttributes(String name) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "getMetaAttributes for " + name);

        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(name);
            if (handler != null)
            {
                return m_dsHandlers.getMetaAttributes(handler, name);
            }
        }
        
        try
        {
            m_lock.readLock();
            int nameSpaceType = m_logicalNameSpace.getNameSpaceType(name);
            
            // A storage directory has no metadata in the name space. Its entry is looked up
            // through the parent's mapped directory, and a map with only the folder name or only
            // the identity is built.
            if (nameSpaceType == 0)
            {
                EntityName nameE = new EntityName(name);
                String parentDir = m_logicalNameSpace.folderToDirectory(nameE.getParent());
                // Returns null when the parent has no storage directory or the entry does not
                // exist there.
                if (parentDir != null)
                {
                    IIdentity id = getIdentity(parentDir + '/' + (nameE.getBaseName()));
                    if (id != null)
                    {
                        HashMap map = new HashMap();
                        if (id instanceof IDirIdentity)
                        {
                            map.put("_FOLDER_NAME", name);
                            return map;
                        }
                        else
                        {
                            map.put("_ELEMENT_IDENTITY", getFSIdentity(name));
                            return map;
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                HashMap attrs = m_logicalNameSpace.getMetaAttributes(name);
                // The reserved keys are added to the map returned by the name space, following the
                // same rules as qualifyAttributes.
                if (nameSpaceType == 1 || nameSpaceType == 2)
                {
                    attrs.put("_FOLDER_NAME", name);
                    if (nameSpaceType == 2)
                        attrs.put("_IS_COMPLEX", Boolean.TRUE);
                }
                if (nameSpaceType == 3)
                    attrs.put("_ELEMENT_IDENTITY", getFSIdentity(name));
                return attrs;
            }
        }
        catch (Exception e)
        {
            logDebugMessage( 1024, e.toString());
            return null;
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

  
    /**
      * Returns an array of all types which will cause backreferences to be maintained.
      * 
      * @return String[] The types for which back-references are maintained
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public String[] getBackReferenceTypes()  throws DirectoryServiceException
     {
         try
         {
             m_lock.readLock();
             return m_backRefMgr.getBackReferenceTypes();
         }
         finally
         {
             m_lock.releaseLock();
         }
     }
 
     /**
      * Changes the list of types which will maintain back-references.
      * Any types not in the list that currently maintain back references will stop.
      * Any types that are in the list which currently do not maintain back-references will start.
      * 
      * @param typeList the new list of types for which back-references will be maintained
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void setBackReferenceTypes(String[] typeList)  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // Runs under the write lock and inside a transaction, so changing the tracked types
             // and any resulting updates to back references commit or fail together.
             m_backRefMgr.setBackReferenceTypes( typeList );
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }
  
     /**
      * Deletes all back-references from the directory server and resets the back-reference tree.
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void resetBackReferences()  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // The references are cleared before their folder is deleted, and both steps share one
             // transaction.
             m_backRefMgr.resetBackReferences();
             m_backRefMgr.deleteBackRefDir();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }
 
     /**
      * Deletes all back-references and recreates them by scanning the directory server.
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void rebuildBackReferences()  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             m_backRefMgr.deleteBackRefDir();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
         // The first transaction is committed before the scan starts, so the deletion of the old
         // back-reference folder is persisted on its own. If the scan then fails, the tree stays
         // empty rather than reverting to the old references.
         transactOK = false;
         joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // Runs in a fresh write lock and transaction. The scan sees the directory with no
             // back-reference folder and rebuilds the tree from the current elements.
             m_backRefMgr.scanDSandPopulateBackRefTree();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }

    //-------------------------    Begin Hint methods    -------------------------------------
    
    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType'. The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    public void setStorageHint(String elementType, String directoryName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint for type " + elementType + " at directory " + directoryName);
        setStorageHint(elementType, null, directoryName, false);
    }

    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType' and qualifier 'postfix'. The 'directoryName' should be the absolute MF 
     * folder: e.g. "/myFolder/subFolder".
     */ 
    public void setStorageHint(String elementType, String postfix, String directoryName)  throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint for type " + elementType + '.' + postfix  + " at directory " + directoryName);
        setStorageHint(elementType, postfix, directoryName, false);
    }

    /**
     * Set the storage hint for complex elements of type 'elementType'. 
     * The hint tells the DirectoryService where to store the elements. 
     * The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    public void setComplexStorageHint(String elementType, String directoryName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint complex for type " + elementType + " at directory " + directoryName);
        setStorageHint(elementType, null, directoryName, true);
    }

    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType'. The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    private void setStorageHint(String elementType, String postfix, String directoryName, boolean complex)  throws DirectoryServiceException
    {
        validateOpen();

        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;
            
            // Makes sure the hints element exists before it is fetched for update below.
            createHintsElement();
            String hintID = LogicalNameSpace.createHintID(elementType, postfix);
            IDirElement storageHints = getElement("/_MFSchema/storage_hints", true);
            IAttributeSet atts = storageHints.getAttributes();
            IAttributeSet hints = (IAttributeSet) atts.getAttribute("HINTS_ATTRIBUTE");
    
            // Creating the set under the same hint ID as an existing one replaces the hint for
            // that type and postfix.
            IAttributeSet hint = hints.createAttributeSet(hintID);
            // Building an EntityName checks that the directory name is valid; an invalid name
            // throws before anything is stored. The normalized name from getName is what gets
            // saved.
            hint.setStringAttribute("HINT_DIRECTORY", new EntityName(directoryName).getName());    // test if valid
            // The complex flag is only written when it is true; a plain hint carries no
            // HINT_COMPLEX attribute.
            if (complex)
                hint.setBooleanAttribute("HINT_COMPLEX", Boolean.TRUE);
            setElement(storageHints.doneUpdate(), null);
    
            // The hints are re-read from the updated element, not from the local set, so the name
            // space sees exactly what was stored. The reset happens inside the same write lock, so
            // no reader sees the stored hints and the in-memory hints disagree.
            m_logicalNameSpace.resetStorageHints(
                (IAttributeSet) storageHints.getAttributes().getAttribute("HINTS_ATTRIBUTE"));
            transactOK = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }

    /**
     * Return all elements matching the query.
     */
    public IDirElement[] getFSElements(Query query, boolean forUpdate) throws DirectoryServiceException
    {
        return getFSElements(query, forUpdate, false);
    }

    /* 
     * Get simple element type names for a complex type.
     */
    private String[] getComplexDescriptors(String dirName, String type) throws DirectoryServiceException 
    {

        ArrayList resultList = new ArrayList();
        
        // Only elements one level below each subdirectory of dirName are examined. Elements
        // directly in dirName, or deeper down, are not matched.
        IDirIdentity[] topDirIDs = listDirectories(dirName);
        for (int i = 0; i < topDirIDs.length; i++)
        {
            
            IElementIdentity[] topElements = listElements(topDirIDs[i].getName());
            for (int j = 0; j < topElements.length; j++)
            {
                if (topElements[j].getType().equals(type))
                {
                    resultList.add(topElements[j].getName());                    
                }
            }
        }
        
        // Returns an empty array when nothing matches.
        return (String[])resultList.toArray( IEmptyArray.EMPTY_STRING_ARRAY );
    }

    public IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        // Only the element array of the result is returned; any other data in the result is
        // discarded.
        return getFSElements(query, forUpdate, getSubclassingDelta, null).getElements();
    }

	public QueryBatch getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta, QueryBatch batch)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getFSElements");
		m_FSInterfaceIsUsed = true;
		IDirElement[] candidates = null;
		IDirElement result[] = null;
		try {
			m_lock.readLock();
			From from = query.getFrom();
			if (from == null)
				throw new DirectoryServiceException("The query must contain a FROM clause.");
			// Every FROM form is turned into one or more element-list or directory queries, so
			// getFSElementsInternal does all name mapping.
			if (from instanceof FromElementList)
				candidates = getFSElementsInternal(query, forUpdate, getSubclassingDelta);
			else if (from instanceof FromElementType
					&& m_logicalNameSpace.complexDirForType(((FromElementType) from).getType()) != null) {
				String descriptorType = ((FromElementType) from).getType();
				String topDir = m_logicalNameSpace.complexDirForType(descriptorType);
				String[] elementNames = getComplexDescriptors(topDir, descriptorType);
				for (int i = 0; i < elementNames.length; i++) {
					elementNames[i] = m_logicalNameSpace.logicalFromStorage(elementNames[i]);
				}
				Query q = new Query().setSelect(query.getSelect()).setFrom(new FromElementList(elementNames))
						.setWhere(query.getWhere());
				candidates = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
			} else if (from instanceof FromElementType) {
				String type = ((FromElementType) from).getType();
				ArrayList dirList = m_logicalNameSpace.directoriesForType(type);
				// A type must map to at least one storage directory; the results of all its
				// directories are concatenated in directory order.
				if (dirList == null || dirList.size() == 0)
					throw new DirectoryServiceException("Element type " + type + " doesn't have a storage hint.");
				ArrayList allElements = new ArrayList();
				for (int i = 0; i < dirList.size(); i++) {
					FromDirectory dirFrom = new FromDirectory((String) dirList.get(i));
					Query q = new Query().setSelect(query.getSelect()).setFrom(dirFrom).setWhere(query.getWhere());
					IDirElement[] elements = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
					for (int j = 0; j < elements.length; j++) {
						allElements.add(elements[j]);
					}
				}

				candidates = new IDirElement[allElements.size()];
				if (candidates.length > 0)
					allElements.toArray(candidates);
			} else if (from instanceof FromFolder) {
				// list the folder, then fetch its elements with one element-list query

				ArrayList elements = listFSAll(((FromFolder) from).getFolderName(), false, true, null);
				// An empty folder gives an empty result without running a query.
				if (elements.size() > 0) {
					String[] elementNames = new String[elements.size()];
					for (int i = 0; i < elements.size(); i++) {
						String name = ((IElementIdentity) ((HashMap) elements.get(i)).get("_ELEMENT_IDENTITY"))
								.getName();
						elementNames[i] = name;
					}
					FromElementList fromList = new FromElementList(elementNames);
					Query q = new Query().setSelect(query.getSelect()).setFrom(fromList).setWhere(query.getWhere());
					candidates = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
				} else {
					candidates = new IDirElement[0];
				}
			} else
				throw new DirectoryServiceException(
						"The IDirectoryFileSystemService interface does not support the 'from directory' clause.");
			OrderedBy o = query.getOrderedBy();
			// Sorting happens after all candidates are collected, so the order spans every
			// directory or list that was merged.
			if (o != null)
				quickSortElements(candidates, o.getComparator());
			// A supplied batch is advanced with the results and returned in place of a new one.
			if (batch != null) {
				batch.next(candidates);
				return batch;
			}
			return new QueryBatch(candidates, null);
		} finally {
			m_lock.releaseLock();
		}
	}

	private IDirElement[] getFSElementsInternal(Query query0, boolean forUpdate, boolean getSubclassingDelta)
			throws DirectoryServiceException {
		// The query is rewritten from logical to storage names before the lookup, and each result
		// is rewritten back, so callers see logical names only.
		Query query = ReferenceReplacer.replaceReferences(query0, m_logicalNameSpace.createNameReplacer(true));
		IDirElement[] elements = getElements(query, forUpdate, getSubclassingDelta);
		IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);
		for (int i = 0; i < elements.length; i++) {
			// The storage name is read before the references are replaced, because the identity is
			// renamed to its logical form afterwards.
			String storageName = elements[i].getIdentity().getName();
			((Element) elements[i]).replaceReferences(false, nameReplacer);
			setLogicalName(elements[i], nameReplacer.replace(storageName));
		}
		return elements;
	}

	public IDirElement getFSElement(String elementName, boolean forUpdate) throws DirectoryServiceException {
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.getFSElement(handler, elementName, forUpdate);
		}
		return getFSElement(elementName, forUpdate, false);
	}

	public IDirElement getFSElement(String elementName, boolean forUpdate, boolean getSubclassingDelta)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getFSElement " + elementName + " for update " + forUpdate);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null) {
				return m_dsHandlers.getFSElement(handler, elementName, forUpdate, getSubclassingDelta);
			}
		}

		validateName(elementName);
		try {
			m_lock.readLock();
			String storageName = null;
			// A name that cannot be mapped to storage is reported as null rather than as an
			// exception.
			try {
				storageName = m_logicalNameSpace.storageFromLogical(elementName);
			} catch (Exception e) {
				logDebugMessage(1024, "getFSElement " + elementName + " not found: " + e.toString());
				return null;
			}
			IDirElement element = getElement(storageName, forUpdate, getSubclassingDelta);
			// Once the name maps to storage, a missing element is an error, unlike the unmappable
			// case above.
			if (element == null)
				throw new DirectoryServiceException(
						"Could not find element " + elementName + " - storage name " + storageName + " is invalid.");
			((Element) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(element, m_logicalNameSpace.logicalFromStorage(storageName));
			return element;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElement getElementByLogicalName(String logicalName) throws DirectoryServiceException {
		return getElementByLogicalName(logicalName, true);
	}

	// Returns null for a missing element instead of throwing when throwExceptionIfMissing is false.
	private IElement getElementByLogicalName(String logicalName, boolean throwExceptionIfMissing)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getElementByLogicalName " + logicalName);
		validateName(logicalName);

		String expandableBlobName = null;
		try {
			m_lock.readLock();
			String storageName = null;
			try {
				storageName = m_logicalNameSpace.storageFromLogical(logicalName);
			} catch (ElementInPathException elInPathE) {
				// the name points inside an expandable blob (e.g. foo.jar!some.class)
				storageName = elInPathE.getStorageName();
				expandableBlobName = elInPathE.getLogicalName();
			} catch (Exception e) {
				logDebugMessage(1024, "getFSElement " + logicalName + " not found: " + e.toString());
				return null;
			}
			IElement element = getElement(storageName, false, false);
			// With throwExceptionIfMissing false, a missing element comes back as null, which lets
			// getElementsByLogicalNames keep a null entry per missing name.
			if (element == null && throwExceptionIfMissing)
				throw new DirectoryServiceException(
						"Could not find element " + logicalName + " - storage name " + storageName + " is invalid.");

			// A name inside an expandable blob resolves only if the containing element is marked
			// SONIC_EXPAND_IN_CACHE as expandable; every other case, including a marking failure,
			// yields null.
			if ((null != expandableBlobName) && (null != element)) {
				IAttributeSet topSet = element.getAttributes();
				IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
				if (null != systemAttrs) {
					Boolean expandInCache = (Boolean) systemAttrs.getAttribute("SONIC_EXPAND_IN_CACHE");
					if ((null != expandInCache) && expandInCache.equals(IBlob.EXPANDABLE)) {
						try {
							Blob.markBlobState((Element) element, expandableBlobName, "ARCHIVE_NAME");
						} catch (Exception e) {
							element = null;
						}
					} else {
						element = null;
					}
				} else {
					element = null;
				}
			}
			return element;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IBlob getBlobByLogicalName(String unused, String blobName) throws DirectoryServiceException {
		return getBlobByLogicalName(blobName);
	}

	public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException {
		logDebugMessage(1024, "getBlobByLogicalName " + logicalName);
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(logicalName);
			if (handler != null) {
				return m_dsHandlers.getBlobByLogicalName(handler, logicalName);
			}
		}
		try {
			try {
				// The read lock is taken again here while getElementByLogicalName takes it too, so
				// ReadWriteLock must allow nested read locks from the same thread.
				m_lock.readLock();
				IElement element = getElementByLogicalName(logicalName);
				// Only reachable with a null element when the name falls inside a blob that cannot
				// be expanded.
				if (element == null)
					return null;
				IBlob retBlob = getBlob(element.getIdentity().getName(), false, 0, logicalName);

				// a blob stored as an archive gets marked with its archive name
				IAttributeSet topSet = element.getAttributes();
				IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
				if (null != systemAttrs) {
					String archiveLogicalName = (String) systemAttrs.getAttribute("ARCHIVE_NAME");
					if (null != archiveLogicalName) {
						Blob.markBlobState((Element) retBlob.getElement(), archiveLogicalName, "ARCHIVE_NAME");
					}
				}

				return retBlob;
			} catch (DirectoryServiceException dirE) {
				throw dirE;
			} catch (Exception e) {
				throw new DirectoryServiceException(e.toString());
			}
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException {
		logDebugMessage(1024, "getElementsByLogicalNames");

		try {
			m_lock.readLock();

			// The result is always the same length as the input, in the same order.
			IElement[] elements = new IElement[logicalNames.length];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = getElementByLogicalName(logicalNames[i], false);
			}
			return elements;
		} finally {
			m_lock.releaseLock();
		}
	}

	private void setLogicalName(IElementIdentity id, String name) {
		try {
			((Identity) id).setName(new EntityName(name).getName());
		} catch (ConfigException e) {
			e.printStackTrace();
			// A name that EntityName rejects is treated as unrecoverable and raised as an Error
			// rather than a checked exception.
			throw new Error(e.toString());
		}
	}

	private void setLogicalName(IBasicElement element, String name) {
		try {
			String canonicalName = name;
			// Names with the DELETED: prefix are set as given, because EntityName is not applied
			// to them.
			if (!name.startsWith("DELETED:")) {
				canonicalName = new EntityName(name).getName();
			}
			((Identity) element.getIdentity()).setName(canonicalName);
		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	public AttributeName[] getReferences(String elementPath) throws DirectoryServiceException {
		try {
			m_lock.readLock();
			String storagePath = m_logicalNameSpace.createNameReplacer(true).replace(elementPath);
			AttributeName[] attributeNames = m_backRefMgr.getReferences(storagePath);
			// convert storage name to logical name
			IReplaceRef replacer = m_logicalNameSpace.createNameReplacer(false);
			for (int i = 0; i < attributeNames.length; i++) {
				try {
					String logicalName = replacer.replace(attributeNames[i].getElementName());
					attributeNames[i].setElementName(logicalName);
				} catch (Exception e) {
					// the entry keeps its storage name
				}
			}
			return attributeNames;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElementIdentity getFSIdentity(String elementName) throws DirectoryServiceException {
		logDebugMessage(1024, "getFSIdentity " + elementName);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.getFSIdentity(handler, elementName);
		}

		try {
			m_lock.readLock();
			String storageName = m_logicalNameSpace.storageFromLogical(elementName);
			IIdentity id = getIdentity(storageName);
			if (id == null)
				return null;
			if (!(id instanceof IElementIdentity))
				throw new DirectoryServiceException(elementName + " is not an element.");

			// change from storage to logical name
			id = ((ElementIdentity) id).createClone();
			setLogicalName((IElementIdentity) id, m_logicalNameSpace.logicalFromStorage(storageName));

			return (IElementIdentity) id;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElementIdentity deleteFSElement(String elementName)
			throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "deleteFSElement " + elementName);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.deleteFSElement(handler, elementName);
		}

		// transactOK stays false unless every step reaches the end of the try block, so any
		// exception reaches leaveTransactionAndReleaseLock with a failed outcome.
		boolean transactOK = false;
		boolean joinedTransaction = false;
		IElementIdentity id = null;
		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			int nameSpaceType = m_logicalNameSpace.getNameSpaceType(elementName);
			// Type 0 names are mapped through the logical namespace and removed from it with the
			// extra flag set; type 3 names are removed from the namespace only when the storage
			// delete returns an identity.
			if (nameSpaceType == 0) {
				String storageName = null;
				try {
					storageName = m_logicalNameSpace.storageFromLogical(elementName);
					id = getFSIdentity(elementName);
					// A storage name with no identity behind it means the name maps to something
					// that is not an element; this exception is swallowed by the catch below,
					// leaving only the storage name to decide what follows.
					if (id == null && storageName != null) {
						throw new DirectoryServiceException(elementName + " is not an element.");
					}
				} catch (Exception e) {
				} // storage name not found: the name may be a folder

				// No storage name: if the parent folder exists the call returns null, otherwise it
				// reports the parent as missing.
				if (storageName == null) {
					// check parent
					EntityName elementNameE = null;
					try {
						elementNameE = new EntityName(elementName);
						if (getMetaAttributes(elementNameE.getParent()) != null) {
							return null;
						}
					} catch (Exception e) {
					}
					throw new DirectoryServiceException(elementNameE.getParent() + " does not exist.");
				}
				deleteElement(storageName, null);
				m_logicalNameSpace.deleteElement(elementName, true);
			} else if (nameSpaceType == 3) {
				id = getFSIdentity(elementName);

				IElementIdentity storageID = deleteElement(m_logicalNameSpace.storageFromLogical(elementName), null);
				if (storageID != null) {
					m_logicalNameSpace.deleteElement(elementName);
				}
			} else {
				throw new DirectoryServiceException(elementName + " is not an element.");
			}
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
		// on success, return id
		return id;
	}

	public INextVersionToken createFSElement(IDirElement logicalElement)
			throws DirectoryServiceException, VersionOutofSyncException {
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(logicalElement.getIdentity().getName());
			if (handler != null)
				return m_dsHandlers.createFSElement(handler, logicalElement);
		}
		return createFSElement(logicalElement, null);
	}

	INextVersionToken createFSElement(IDirElement logicalElement, String storageName0)
			throws DirectoryServiceException, VersionOutofSyncException {
		return createFSElement(logicalElement, storageName0, null);
	}

	INextVersionToken createFSElement(IDirElement logicalElement, String storageName0,
			ArrayList elementsWithNoStorageRef) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "createFSElement " + logicalElement);
		m_FSInterfaceIsUsed = true;
		IDirElement element = logicalElement;
		// With m_noContainer the caller's element is cloned, so the storage-name rewrite below
		// never changes the object the caller passed in.
		if (m_noContainer) {
			element = (IDirElement) ((Element) logicalElement).createClone();
		}

		boolean transactOK = false;
		// The flag is set only after join() returns, so a failed join is not left through
		// leaveTransactionAndReleaseLock as if it had been joined.
		boolean joinedTransaction = false;
		INextVersionToken token = null;
		try {
			m_lock.writeLock();
			m_trManager.join();

			joinedTransaction = true;
			String storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);

			boolean storageOK = ((Element) element).replaceReferences(false,
					m_logicalNameSpace.createNameReplacer(true));
			// A false result from the storage-name rewrite means at least one reference could not
			// be mapped; only the logical name is recorded, and only when the caller passed a
			// list.
			if (!storageOK && elementsWithNoStorageRef != null) {
				elementsWithNoStorageRef.add(logicalElement.getIdentity().getName());
			}
			((Identity) element.getIdentity()).setName(storageName);

			token = setElement(element, null);
			// Only an authentication domain whose EXTERNAL attribute is true gets external
			// directories, created under the parent of its storage name.
			if (m_authentication != null
					&& logicalElement.getIdentity().getType().equals("MF_AUTHENTICATION_DOMAIN")) {
				// external domain?
				IAttributeSet descAttributes = logicalElement.getAttributes();
				Boolean external = (Boolean) descAttributes.getAttribute("EXTERNAL");
				if (external != null && external.booleanValue()) {
					m_authentication.createExternalDirectories(validateName(storageName).getParent());
				}
			}
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);

		}
		// The token is built from storage names; it is mapped back to logical names after the lock
		// is released.
		if (token != null)
			return ((NextVersionToken) token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		return null;
	}

	INextVersionToken createFSElements(IDirElement[] logicalElements, String[] storageNames)
			throws DirectoryServiceException, VersionOutofSyncException {
		m_FSInterfaceIsUsed = true;
		// Every element is renamed to the storage name with the same index, so storageNames must
		// be at least as long as logicalElements.
		IDirElement[] storageElements = new IDirElement[logicalElements.length];
		for (int i = 0; i < logicalElements.length; i++) {
			if (m_noContainer) {
				storageElements[i] = (IDirElement) ((Element) logicalElements[i]).createClone();
			} else {
				storageElements[i] = logicalElements[i];
			}

			((Element) storageElements[i]).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
			((Identity) storageElements[i].getIdentity()).setName(storageNames[i]);
		}
		INextVersionToken token = setElements(storageElements, null, null);

		if (token != null)
			return ((NextVersionToken) token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		return null;
	}

	boolean isHandledByHandler(IBasicElement element) throws DirectoryServiceException {
		if (m_dsHandlers != null) {
			String elementName = element.getIdentity().getName();
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			return (handler != null);
		} else {
			return false;
		}
	}

	private String assignStorageName(IBasicElement element, boolean modView) throws DirectoryServiceException {
		IElementIdentity id = element.getIdentity();
		return assignStorageName(id.getName(), id.getType(), modView);
	}

	private String assignStorageName(String logicalName, String type, boolean modView)
			throws DirectoryServiceException {
		// The namespace entry is created before the parent directory is ensured, so the storage
		// name is known when the directory is made.
		String storageName = m_logicalNameSpace.createElement(logicalName, type, modView);
		ensureParentDirExists(storageName);
		return storageName;
	}

	String assignStorageName(IBasicElement element) throws DirectoryServiceException {
		// The public forms always pass modView as true.
		return assignStorageName(element, true);
	}

	String assignStorageName(String logicalName, String type) throws DirectoryServiceException {
		return assignStorageName(logicalName, type, true);
	}

    // make sure a directory entity's parent exists, create it if not found
    private void ensureParentDirExists(String storageName)
        throws DirectoryServiceException
    {
        try
        {
            EntityName parentE = new EntityName(storageName).getParentEntity();
            // A parent missing from the id cache is created, and createDirectory may in turn
            // ensure its own parent.
            if (m_idCache.get(parentE) == null)
            {
                // create the intermediate directory
                createDirectory(parentE.getName());
            }
        } catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    /**
     * Assigns storage names to the given elements. In a bulk call only the
     * parent directory of the first element is ensured.
     */
    String[] assignStorageNames(IDirElement[] elements, boolean fromBulk)
        throws DirectoryServiceException
    {
        String[] result = new String[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
	        IElementIdentity id = elements[i].getIdentity();
	        // assign a new storage name
	        result[i] = m_logicalNameSpace.createElement(id.getName(), id.getType());
	        // In a bulk call the elements are expected to share a parent, so the parent check runs
	        // once for the first element; single calls check every element.
	        if (i == 0 || !fromBulk)
	        	ensureParentDirExists(result[i]);
		}
        return result;
    }

    public INextVersionToken updateFSElement(IDeltaDirElement logicalDelta)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        m_FSInterfaceIsUsed = true;
        // A name owned by a registered handler is updated by that handler and never touches local
        // storage.
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(logicalDelta.getIdentity().getName());
            if (handler != null)
            {
                return m_dsHandlers.updateFSElement(handler, logicalDelta);
            }
        }
        return updateFSElement(logicalDelta, null);
    }

    public INextVersionToken updateFSElement(IDeltaDirElement logicalDelta, ArrayList elementsWithNoStorageRef)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "updateFSElement " + logicalDelta);
        m_FSInterfaceIsUsed = true;
        IDeltaDirElement delta = logicalDelta;
		// Without a container the caller's delta is cloned before its references and name are
		// rewritten to storage form, so the caller's object keeps its logical names.
		if (m_noContainer)
			delta = ((DeltaElement)logicalDelta).createClone();
        boolean transactOK = false;
        boolean joinedTransaction = false;
        INextVersionToken token = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            String storageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());
            // A false result means some references had no storage name; those element names are
            // collected only when the caller passed a list.
            boolean storageOK = ((DeltaElement)delta).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(logicalDelta.getIdentity().getName());
            ((Identity)(delta.getIdentity())).setName(storageName);
           // The domain element gets its attribute checks before it is stored.
           if (delta.getIdentity().getName().equals("/domain/domain")) // check domain element
                domainElementAttributeChecks(delta);
            token = setElement(delta, null);
            transactOK = true;
        } finally
        {
            // The transaction is only left if it was joined, and is committed only if the store
            // step reached its end; otherwise it is rolled back.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		// replace storage names with logical names
		if (token != null)
			return ((NextVersionToken)token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		else
			return null;

    }

    public void copyFiles(String srcPath, String trgtPath)
        throws DirectoryServiceException
    {
        logDebugMessage(1056, "copyFiles from "+ srcPath + " to " + trgtPath);
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            // The file system copy runs inside the same write lock and transaction, so a failure
            // rolls back everything it did.
            ExtendedSonicFSFileSystem fs = new ExtendedSonicFSFileSystem(this, TaskScheduler.getCurrentUserID(), m_domainDir);
            fs.copyFiles(srcPath, trgtPath);
            transactOK = true;
        } catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    public IDirElement cloneFSBlob(String fromElementName, String toElementName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "cloneFSBlob from " + fromElementName + " to " + toElementName);
        boolean transactOK = false;
        boolean joinedTransaction = false;
		IDirElement copied = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            // The element is cloned first; the blob copy then works on the storage names of both
            // the source and the new element.
            copied = cloneFSElement(fromElementName, toElementName);
            IAttributeSet topSet = copied.getAttributes();
            Object systemAttrs = topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
            Integer blobState = null;
            if (systemAttrs != null)
            {
                blobState = (Integer)((IAttributeSet)systemAttrs).getAttribute("LARGE_FILE_STATE");
            }
            // The blob bytes are copied only when the source has no large-file state or its state
            // is complete; a partially uploaded blob is cloned without its data.
            if (blobState == null || blobState.equals(IBlob.COMPLETE))
			{
                String fromStorageName = m_logicalNameSpace.storageFromLogical(fromElementName);
                String toStorageName = m_logicalNameSpace.storageFromLogical(toElementName);
                EntityName fromEntityName = validateName(fromStorageName);
                EntityName toEntityName = validateName(toStorageName);
                m_blobStorage.copyBlob(fromEntityName, toEntityName);
            }
            transactOK = true;
        } catch (StorageException stE)
        {
            throw convertException(stE);
        } catch (Exception otherE)
        {
            throw new DirectoryServiceException(otherE.toString());
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		return copied;
    }

    public IDirElement cloneFSElement(String elementName, String newName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(null, elementName, newName, false, null);
    }

    public IDirElement cloneFSElement(IBasicElement delta, String newName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(delta, null, newName, false, null);
    }

    public IDirElement cloneFSElement(String elementName, String newName, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(null, elementName, newName, createTemplate, null);
    }

    public IDirElement cloneFSElement(IBasicElement delta, String newName, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(delta, null, newName, createTemplate, null);
    }


     IDirElement cloneFSElementInternal(IBasicElement logicalDelta, String oldName, String newName, boolean createTemplate, String storageName0)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "cloneFSElement " + newName);

         m_FSInterfaceIsUsed = true;
		// Either a logical delta or the old name must be given; when both are given the old name
		// wins and the delta is only passed through unchanged.
		if (newName == null)
	        throw new DirectoryServiceException("cloneFSElement: + the name of the new element must not be null.");
		if (logicalDelta == null && oldName == null)
	        throw new DirectoryServiceException("cloneFSElement: + the name or delta of the original element must be passed.");
        boolean transactOK = false;
        boolean joinedTransaction = false;
		IDirElement newElement = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

			IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(true);
			DeltaElement storageDelta = (DeltaElement)logicalDelta;
			String oldStorageName = null;
			String elementType = null;
			if (oldName != null) {
				oldStorageName = m_logicalNameSpace.storageFromLogical(oldName);                                         
				try
				{
					// The type of the existing element comes from the id cache; a bad storage name
					// here is treated as a fatal error rather than a directory exception.
					elementType =((IElementIdentity)m_idCache.get(new EntityName(oldStorageName))).getType();
				} catch (ConfigException e)
				{
					e.printStackTrace();
					throw new Error(e.toString());
				}
			}
			else {
				elementType = logicalDelta.getIdentity().getType();
				oldStorageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());
				// The delta is cloned before it is rewritten to storage names so the caller's copy
				// keeps logical names.
				if (m_noContainer)
					storageDelta = ((DeltaElement)logicalDelta).createClone();
				storageDelta.replaceReferences(false, nameReplacer);
				((Identity)(storageDelta.getIdentity())).setName(oldStorageName);
			}
			
			// assign new storage name
			String newStorageName = (storageName0 != null) ? storageName0 : assignStorageName(newName, elementType);
									
			// A storage name given by the caller is used as is; otherwise a new one is assigned
			// from the new logical name and type.
			newElement = cloneElementInternal(storageDelta, oldStorageName, newStorageName, createTemplate, null);
			// return a clone of the new element and get back logical names
			newElement = (IDirElement)((Element)newElement).createClone();
			((Element)newElement).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(newElement, m_logicalNameSpace.logicalFromStorage(newStorageName));
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		return newElement;
    }

    public void attachFSBlob(IBasicElement element, InputStream blobStream)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // A null stream is rejected before any handler lookup.
        if (blobStream == null)
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(element.getIdentity().getName());
            if (handler != null)
            {
                m_dsHandlers.attachFSBlob(handler, element, blobStream);
                return;
            }
        }
        try
        {
            // read the stream in pieces and append each piece
            BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
            int src = 0;
            int readIn = 0;
            while (readIn != -1)
            {
                int chunkIndex = 0;
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                while (chunkIndex < 1000000 && readIn != -1)
                {
                    readIn = bStream.read();
                    if (readIn != -1)
                    {
                        oStream.write(readIn);
                        chunkIndex++;
                    }
                }
                oStream.close();
                byte[] blobPiece = oStream.toByteArray();
                // The piece that hit end of stream is flagged last; an empty stream still sends
                // one empty last piece at offset 0, and a stream whose length is an exact multiple
                // of the piece size ends with an empty last piece.
                appendFSBlob(element, blobPiece, src, readIn == -1);
                // The offset advances by the bytes actually collected, so each piece is placed
                // right after the previous one.
                src += blobPiece.length;
            }
        } catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    public void attachFSBlob(IBasicElement element, byte[] blob)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null){
			 IDSHandler handler = m_dsHandlers.getHandler(element.getIdentity().getName());
			 if (handler != null) { 
			 	m_dsHandlers.attachFSBlob(handler, element, blob);
			 	return;
			 }
		}
		
		attachFSBlobInternal(element, blob, null);
    }

     void attachFSBlobInternal(IBasicElement element0, byte[] blobBytes, String storageName0)
         throws DirectoryServiceException, VersionOutofSyncException
     {
     	attachFSBlobInternal(element0, blobBytes, storageName0, null);
     }

     void attachFSBlobInternal(IBasicElement element0, byte[] blobBytes, String storageName0, ArrayList elementsWithNoStorageRef)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "attachFSBlob " + element0.getIdentity().getName());
         m_FSInterfaceIsUsed = true;

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			// Without a container the element is cloned before it is rewritten, so the caller's
			// object is left in logical form.
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
			// assign new storage name
			if (element instanceof Element)
				storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
			else
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);
			// The identity now holds the storage name, so the blob is attached under storage
			// naming.
			attachBlob(element, blobBytes, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

     void attachFSBlobInternal(IBasicElement element0, InputStream blobStream, String storageName0, ArrayList elementsWithNoStorageRef)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "attachFSBlob " + element0.getIdentity().getName());
         m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null){
			 IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			 if (handler != null){
				m_dsHandlers.attachFSBlob(handler, element0, blobStream);
				return;
			 }
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}			// assign new storage name
			if (element instanceof Element)
				storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
			else
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());
			

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);


			attachBlob(element, blobStream, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    void appendFSBlobInternal(IBasicElement element0, byte[] blobPiece, int offset, String storageName0, ArrayList elementsWithNoStorageRef)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "appendFSBlobInternal " + element0.getIdentity().getName());
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null)
		{
			IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			if (handler != null)
			{
				m_dsHandlers.appendFSBlob(handler, element0, blobPiece, offset, true);
				return;
			}
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
       try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
			String logicalName = element.getIdentity().getName();
			// Only a full element at offset 0 starts a new blob and gets a new storage name;
			// deltas and later pieces resolve the existing name.
			if (!(element instanceof Element) || offset != 0) {
				storageName = (storageName0 != null) ? storageName0 : 
											m_logicalNameSpace.storageFromLogical(logicalName);
            } else { 
                storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
            }

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
    		if (!storageOK && elementsWithNoStorageRef != null)
               	elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);
			appendBlob(element, blobPiece, offset, true, null);
			// storage names are used, but the directory user expects logical names,
			// so add a link to enable conversion from storage names to logical names
			if (element instanceof Element && offset != 0)
				m_logicalNameSpace.addViewLink(logicalName, storageName);
       } catch (Throwable e)
        {
            // Any failure releases the lock and rolls back before rethrowing; success commits only
            // after the whole append has run.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
			throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }

    public void appendFSBlob(IBasicElement element0, byte[] blob, int offset, boolean last)
        throws DirectoryServiceException
    {
        logDebugMessage(1056, "appendFSBlob " + element0.getIdentity().getName());
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null)
		{
			IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			if (handler != null)
			{
				m_dsHandlers.appendFSBlob(handler, element0, blob, offset, last);
				return;
			}
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
        	try 
        	{
				// A failed lookup is expected for a new full element: offset 0 assigns a new
				// storage name, later pieces use the temporary blob name, and a delta rethrows.
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());
       	    } 
       	    catch (DirectoryServiceException dirEx) 
       	    {
       	    	if (element instanceof Element)
       	    	{
	       	        if (offset != 0)
	   					storageName = tempBlobLogicalToStorage(element.getIdentity().getName());
					else
		                storageName = assignStorageName(element, false);
		       	} 
 				else {
                 	throw dirEx;
 				}
		    }
			// The logical name is kept before the identity is renamed, because the view link added
			// on the last piece needs it.
			String logicalName = element.getIdentity().getName(); // save logical name for the view link
			((Identity)(element.getIdentity())).setName(storageName);
			// References are rewritten and the view link is added only with the last piece, so
			// earlier pieces are stored without them.
			if (last) {
                // replace logical with storage names
	            ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
				// storage names are used, but the directory user expects logical names,
				// so add a link to enable conversion from storage names to logical names
				if (element instanceof Element)
					m_logicalNameSpace.addViewLink(logicalName, storageName);
			}
			

			appendBlob(element, blob, offset, last, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    public IBlob getFSBlob(String elementName, boolean forUpdate, int offset)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFSBlob " + elementName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(elementName);
            if (handler != null)
            {
                return m_dsHandlers.getFSBlob(handler, elementName, forUpdate, offset);
            }
        }
        // The name is checked before the read lock is taken; an unknown logical name then returns
        // null instead of throwing.
        validateName(elementName);
		try
		{
			m_lock.readLock();
			
			String storageName = null;
            try {
				storageName = m_logicalNameSpace.storageFromLogical(elementName);
		    } catch (Exception e) {
                logDebugMessage(1024, "getFSElement " + elementName + " not found: " + e.toString());
				return null;
            }
			Blob blob = (Blob)getBlob(storageName, forUpdate, offset, elementName);
			IDirElement element = blob.getElement();
			// A blob with no element means the storage name resolved but holds no element, which
			// is reported as an invalid storage name.
			if (element == null)
				throw new DirectoryServiceException("Could not find element " + elementName + " - storage name " + storageName + " is invalid.");
            ((Element)element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));

            // The blob is marked logical after its element's references are turned back into
            // logical names.
            blob.setLogical(true);
            setLogicalName(element, m_logicalNameSpace.logicalFromStorage(storageName));
			return blob;
		} finally
		{
			// The read lock is released on every path, including the null return for an unknown
			// name.
			m_lock.releaseLock();
		}
    }


    public IBlob getFSBlob(String elementName, boolean forUpdate)
        throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(elementName);
            if (handler != null)
            {
                return m_dsHandlers.getFSBlob(handler, elementName, forUpdate);
            }
        }
        // Without a handler the whole blob is read starting at offset 0.
        return getFSBlob(elementName, forUpdate, 0);
    }
	
	/**
	 * Converts a logical-name delta to storage names and detaches its blob under the write lock
	 * inside a joined transaction.
	 */
	public void detachFSBlob(IDeltaDirElement logicalDelta) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "detachFSBlob " + logicalDelta.getIdentity().getName());

		m_FSInterfaceIsUsed = true;
		
		// A path owned by a registered handler is delegated entirely to that handler and never
		// reaches storage, the lock or the transaction.
		if(m_dsHandlers != null){
			IDSHandler handler = m_dsHandlers.getHandler(logicalDelta.getIdentity().getName());
			if(handler != null){
				m_dsHandlers.detachFSBlob(handler, logicalDelta);
				return;
			}
		}

		IDeltaDirElement delta = logicalDelta;

		// Without a container the caller's delta object is the one passed in, so it is cloned
		// before its references and name are rewritten; otherwise the caller would see its own
		// delta altered.
		if(m_noContainer){
			DeltaElement temp = (DeltaElement)logicalDelta;
			delta = (IDeltaDirElement)temp.createClone();	// avoid major side effects
		}

		// Both flags are read in the finally block: the transaction is left only if join()
		// succeeded, and committed only if every step completed.
		boolean transactOK = false;
		boolean joinedTransaction = false;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			// The storage name is taken from the caller's logical name before the identity is
			// overwritten, so the delta can then be renamed into storage space.
			String storageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());

			((DeltaElement)delta).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));

			((Identity)delta.getIdentity()).setName(storageName);

			detachBlob(delta, null);

			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
	}

	public void repairReferences(String[] exclusions) throws DirectoryServiceException{
		try {
			RepairNoStorageReferences.repairReferences(this, exclusions);
		} catch(Exception ex) {
			throw new DirectoryServiceException(ex.toString());
		}
	}

	public IDirElement subclassFSElement(IBasicElement template,
			String folderName)
			throws DirectoryServiceException, VersionOutofSyncException {
		return subclassFSElementInternal(template, folderName, null);
	}
	
	/**
	 * A non-null storageName is used as given; with null a new name is assigned under folderName
	 * from the template type. The returned element is a clone whose references and name have been
	 * mapped back to logical form.
	 */
	IDirElement subclassFSElementInternal(IBasicElement template,
			String folderName, String storageName)
			throws DirectoryServiceException, VersionOutofSyncException {

		logDebugMessage(1056, "subclassFSElement " + folderName);

		m_FSInterfaceIsUsed = true;

		if(folderName == null)
			throw new DirectoryServiceException("subclassFSElement: + the name of the new element must not be null.");

		if(template == null)
			throw new DirectoryServiceException("subclassFSElement: + the template delta must not be null.");


		IBasicElement logicalDelta = template;
		
		boolean transactOK = false;
		boolean joinedTransaction = false;
		
		IDirElement logicalElement = null;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(true);

			DeltaElement delta = (DeltaElement)logicalDelta;
			// The storage name is read from the original template before any cloning, so it
			// matches the caller's logical identity.
			String lsName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());

			if(m_noContainer){
				delta = ((DeltaElement)logicalDelta).createClone();	// avoid major side effects
			}
			delta.replaceReferences(false, nameReplacer);
			((Identity)delta.getIdentity()).setName(lsName);

			String newName = storageName != null ? storageName : assignStorageName(folderName, logicalDelta.getIdentity().getType());

			logicalElement = subclassElement(delta, newName, null);

			// The result is cloned before logical names are put into it, so the stored element
			// keeps its storage references.
			logicalElement = (IDirElement)((Element)logicalElement).createClone();

			// Clients are already used to receiving storage references, so use a
			// clone and replace the storage references with logical ones.
			((Element)logicalElement).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));

			setLogicalName(logicalElement, m_logicalNameSpace.logicalFromStorage(newName));

			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}

		return logicalElement;
	}

	public void unSubclassFSElement(String name) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "unSubclassFSElement " + name);

		m_FSInterfaceIsUsed = true;

		boolean transactOK = false;
		boolean joinedTransaction = false;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			String lsName = m_logicalNameSpace.storageFromLogical(name);

			unSubclassElement(lsName, null);
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
	}


	public IDSTransaction createTransaction() {
		return new DSTransaction();
	}

	public INextVersionToken executeTransaction(IDSTransaction transaction)
			throws DirectoryServiceException, VersionOutofSyncException {
		return executeTransaction(transaction, null);
	}

	public INextVersionToken executeTransaction(IDSTransaction transaction, IFrameworkComponentContext context)
			throws DirectoryServiceException, VersionOutofSyncException {

		logDebugMessage(1056, "executeTransaction start...");

		m_FSInterfaceIsUsed = true;

		// The cast requires a transaction made by createTransaction(); any other IDSTransaction
		// implementation fails with ClassCastException.
		INextVersionToken returnVal = (new ClientTransaction((DSTransaction)transaction, this, context)).performActions();

		logDebugMessage(1056, "executeTransaction done");

		return returnVal;
	}

	/**
	 * Reverts the given attributes of a subclassed element to its template's values and returns
	 * the element under logical names. Fails when the element has no super element.
	 */
	public IDirElement revertToTemplate(String subName, AttributeName[] attributes) throws DirectoryServiceException {

		logDebugMessage(1056, "revertToTemplate " + subName);

		m_FSInterfaceIsUsed = true;

		boolean transactOK = false;
		boolean joinedTransaction = false;

		Element sub = null;
		Element newSub = null;
		Element returnSub = null;
		Element subAsIs = null;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			// The as-is form is read so the super element name can be found; a subclassed element
			// keeps its template as its super element.
			subAsIs = (Element)getElementAsIs(m_logicalNameSpace.storageFromLogical(subName), true);

			String superName = subAsIs.getSuperElementName();
			if(superName == null) throw new DirectoryServiceException(subName + " is not a subclassed element");

			Element superEl = (Element)getElementAsIs(superName, true);

			// The <subclassed element> is the one being reverted. The super element is only
			// being touched because it must go along for the notification scheme.

			Element superElementCopy = (Element)superEl.createWritableClone();

			// need a version of <subclassed element> from 'before it was applied to' in order
			// to create the delta needed to update the installed instance of <subclassed element>

			sub = (Element)realizeSubClassedElement(superElementCopy, subAsIs.getIdentity(), true);


			// The revert is applied to the super element copy, because the subclassed element's
			// committed state is realized from the super element.
			superElementCopy.revertToTemplate(attributes, sub.getIdentity().getName());


			// now the transient version of <subclassed element> reflects
			// what we want its new *committed* state to be. The next step is get a snapshot of the xformed element
			// (in preparation for building the modification delta) then save the ancestor.

			newSub = (Element)realizeSubClassedElement(superElementCopy, sub.getIdentity(), true);

			// The super element is saved before the sub element's as-is status is set, so the
			// later getElement sees the reverted state.
			setElementInternal((IDeltaElement)superElementCopy.doneUpdate(), null, null, false);

			// finally set <subclassed element> to AS IS status

			setElementAsIs(subAsIs.doneUpdate(), null, false);


			// ready to notify

			returnSub = (Element)getElement(sub.getIdentity().getName(), true, true);

			returnSub.replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(returnSub, m_logicalNameSpace.logicalFromStorage(sub.getIdentity().getName()));

			// The delta between the pre-revert and post-revert realizations is what notifyMods
			// sends to subscribers.
			DeltaElement delta = sub.createDelta(newSub);

			ModificationItem newItem = new ModificationItem(delta, sub);

			notifyMods(newItem, null);

			transactOK = true;
		} catch(ReadOnlyException ex) {
			// The copy was made by createWritableClone, so a ReadOnlyException here means a broken
			// invariant rather than a caller error.
			throw new Error(ex.toString()); // the clone is writable
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}

		return returnSub;
	}	

	/**
	 * Lists descriptor paths of authentication domains that are marked EXTERNAL and have a
	 * MGMT_SPI reference. Returns an empty array when no domains exist.
	 */
	public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException {
		IIdentity[] ids = listAll("/authentication/domains");
		if (ids == null) {
			return IEmptyArray.EMPTY_STRING_ARRAY;
		}
		ArrayList<String> mfDomainDescriptorList = new ArrayList<>(); 
		for (int i=0; i<ids.length; i++) {
			IIdentity id  = ids[i];
			// Each domain keeps its descriptor at the fixed child name "_MFDomainDescriptor", for
			// example "/authentication/domains/D1/_MFDomainDescriptor".
			String mfDomainDescriptor = id.getName() + '/' + "_MFDomainDescriptor";
			IElement element = getElement(mfDomainDescriptor, true);
			AttributeName attrName = new AttributeName("EXTERNAL");
			Boolean b = (Boolean)element.getAttribute(attrName); 
			if (b != null && b.booleanValue()) {
				attrName = new AttributeName("MGMT_SPI");
				Reference ref = (Reference)element.getAttribute(attrName);
				if (ref != null) {
					mfDomainDescriptorList.add(mfDomainDescriptor);
				}
			}
		}
		String[] retVal = new String[mfDomainDescriptorList.size()];
		mfDomainDescriptorList.toArray(retVal);
		return retVal;
	}

	public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) throws DirectoryServiceException {
		try {
			logDebugMessage(1056, "reloadExternalAuthenticationDomain " + mfDomainDescriptor);
			// An empty or blank name, a non-external domain, or one without MGMT_SPI gives FALSE
			// rather than an exception.
			if (mfDomainDescriptor == null || mfDomainDescriptor.trim().length() == 0) {
				return Boolean.FALSE;
			}
			validateOpen();
			IDirElement element = getElement(mfDomainDescriptor, true);
			AttributeName attrName = new AttributeName("EXTERNAL");
			Boolean isExternalDomain = (Boolean)element.getAttribute(attrName); 
			if (isExternalDomain != null && isExternalDomain.booleanValue()) {
				attrName = new AttributeName("MGMT_SPI");
				Reference ref = (Reference)element.getAttribute(attrName);
				if (ref != null) {
					// The domain ID is the descriptor path minus its last segment, for example
					// "/a/D1/_MFDomainDescriptor" becomes "/a/D1"; a path with no slash is
					// rejected.
					int pos = mfDomainDescriptor.lastIndexOf('/');
					if (pos == -1) {
						return Boolean.FALSE;
					}
					String domainID = mfDomainDescriptor.substring(0, pos);
					String[] domainDescriptors = m_authentication.getExternalDomainsDescriptors();
					if (domainDescriptors == null) {
						return Boolean.FALSE;
					}
					// With no descriptors reported, the reload is left to the authentication
					// manager by domain ID; otherwise only a descriptor already in the list is
					// reinstalled.
					if (domainDescriptors.length == 0) {
						return m_authentication.reloadExternalAuthenticationDomain(domainID);
					}
					for (int i=0; i<domainDescriptors.length; i++) {
						if (domainDescriptors[i].equals(mfDomainDescriptor)) {
							newAuthenticationDescriptor(element);
							return Boolean.TRUE;
						}
					}
				}
				return Boolean.FALSE;
			}	
			return Boolean.FALSE;
		} catch(VersionOutofSyncException ex){
			throw ex;
		} catch(DirectoryServiceException ex){
			throw ex;
		} catch(Exception ex){
			throw new DirectoryServiceException(ex.getMessage());
		}
	}
	
	public boolean isHandlerPath(String path) throws DirectoryServiceException{
		if(m_dsHandlers != null){
			return m_dsHandlers.getHandler(path) != null;
		}
		return false;
	}

	/**
	 * Falls back to the absolute path when canonical resolution throws, so the caller always gets
	 * some path.
	 */
	static String getCanonicalPath(File dir)
	{
		try
		{
			return dir.getCanonicalPath();
		}
		catch (Exception ex)
		{
			// If that fails, return the absolute path
			return dir.getAbsolutePath();
		}
	}
	
	/**
	 * Validates the target synchronously and then copies storage on a daemon thread, so the call
	 * returns before the backup finishes. The status is marked in progress first, so a second
	 * concurrent call is refused.
	 */
	public void startBackup(String dirLocation,  boolean overwrite) throws DirectoryServiceException{
		// Make sure that we failed the last backup, finished successfully or never backed up before
		synchronized (m_backupStatus)
		{
			if (m_backupStatus.isInProgress())
			{
				throw new BackupAlreadyInProgress("Last backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())));
			}
			else
			{
				m_backupStatus.startBackup(dirLocation);
			}
		}
		
		final String backupDirLocation = dirLocation;

		// locate and test the backup directory
		final File origDomainDir = new File(dirLocation);
		final File parentDir = origDomainDir.getParentFile();
		final String origDomainDirName = origDomainDir.getName();
		
		// Only the start time recorded by the synchronized block above is read here; nothing is
		// done with the value.
		m_backupStatus.getStartTime();
		try
		{
			// A bare name such as "backup" has no parent, so the domain directory's location
			// cannot be resolved.
			if (parentDir == null)
			{
				failBackup(dirLocation, dirLocation + " is an invalid backup path. The path must specify the Domain Directory where the DS storage should be placed. Example:  ./Domain1.backup");
				throw new InvalidBackupPath(dirLocation + " is an invalid backup path. The path must specify the Domain Directory where the DS storage should be placed. Example:  ./Domain1.backup");
			}
			
			if (!parentDir.exists())
			{
				failBackup(dirLocation, parentDir.getAbsolutePath() + " does not exist");
				throw new InvalidBackupPath(parentDir.getAbsolutePath() + " does not exist");
			}
			else if (origDomainDir.exists() && (new File(origDomainDir, "data" + PSEStorage.DB_EXTENSION)).exists() && !overwrite)
			{
				failBackup(dirLocation, dirLocation + " exists and overwrite flag is false");
				throw new BackupPathExists(dirLocation);
			}
	
			// if the backup directory doesn't exist, create it
			origDomainDir.mkdir();
	
			// mkdir's result is ignored, so this existence check is what detects a failed create.
			if (!origDomainDir.exists())
			{
				failBackup(dirLocation, "Directory Service backup could not find/create the backup domain directory");
				throw new DirectoryServiceException("Directory Service backup could not find/create the backup domain directory");
			}
			
			try
			{
				// make sure we don't backup onto the current config (resolve any symbolic links)
				if (origDomainDir.getCanonicalPath().equals(m_domainDir.getCanonicalPath()))
				{
					failBackup(dirLocation, "Cannot backup Directory Service into the original DS directory; please use a different directory");
					throw new DirectoryServiceException("Cannot backup Directory Service into the original DS directory; please use a different directory");
				}
			}
			catch (IOException ioEx)
			{
				failBackup(dirLocation, ioEx.toString());
				throw new DirectoryServiceException("Error while trying to backup Directory Service " + ioEx.toString());
			}
		}
		catch (DirectoryServiceException dirE){
			throw dirE;
		} catch (Exception e){
			final String errorMessage = "Unable to persist last backup state for backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " at location " + m_backupStatus.getLocation() + ": " + e.toString();
			logErrorMessage (m_logger, errorMessage);
			throw new DirectoryServiceException(errorMessage);
		}
		
		final File domainDir = origDomainDir;
		final File dataDir = new File(domainDir, "data");
		
		Thread backupThread = new Thread(){
			@Override
			public void run(){
				try
				{
					// The storage is backed up into the "data" subdirectory of the backup domain
					// directory.
					m_storage.backup(getCanonicalPath(dataDir));
					DirectoryService.this.updateBackupTimestamp(parentDir.getCanonicalPath(), origDomainDirName);
					
					try
					{
						finishBackup(backupDirLocation);
					}
					catch (Exception persistEx)
					{
						logErrorMessage(m_logger,"Unable to persist backup status data for successful backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to location " + backupDirLocation + ": " + persistEx.toString());						
					}
				}
				catch(Throwable e)
				{
					try
					{
						failBackup(backupDirLocation, e);
					}
					catch (Throwable failEx)
					{
						logErrorMessage(m_logger,"Unable to persist backup status data for failed backup started at " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to location " + backupDirLocation + ": " + failEx.toString(),failEx);						
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive, so a backup still running at shutdown is
		// abandoned.
		backupThread.setDaemon(true);
		backupThread.start();

	}
	
	/**
	 * Marks the backup failed and saves the status attributes to the stored status element while
	 * holding the status lock, so the in-memory and saved state change together.
	 */
	private void failBackup(String backupDirLocation, Throwable t) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logErrorMessage(m_logger,"Backup to " + backupDirLocation + " started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " has failed: " + t.toString(), t);
			m_backupStatus.failBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
	
	private void failBackup(String backupDirLocation, String message) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logErrorMessage(m_logger,"Backup to " + backupDirLocation + " started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " has failed: " + message);
			m_backupStatus.failBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
	
	private void finishBackup(String backupDir) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logInformativeMessage("DS online backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to directory " + backupDir + " succeeded");
			m_backupStatus.finishBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
    
    /**
     * Stamps a backed-up directory store in parentDir/leafDir with a new backup version and leaves
     * it in a state that can be opened on its own.
     */
    private void updateBackupTimestamp(String parentDir, String leafDir) throws DirectoryServiceException {
      PSEStorage backedUpStorage = null;

      File dsDir = new File(parentDir, leafDir);
      String dsDirCanonical = parentDir;
      try {
        dsDirCanonical = dsDir.getCanonicalPath();

        String password = (String) m_startup_properties.get( "PASSWORD" );
        // A null or empty password both open the storage without a password.
        if( password != null && password.length() != 0 ) {
          backedUpStorage = new PSEStorage(parentDir, leafDir, "data", password, null );
        } else {
          backedUpStorage = new PSEStorage(parentDir, leafDir, "data", null, null );
        }

        // An existing element comes back read-only and must be unlocked before its attributes
        // change; a missing one is created fresh.
        IDirElement backupVersionElement = backedUpStorage.getElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME);
        if(backupVersionElement == null) {
          backupVersionElement = ElementFactory.createElement("/_MFSystem/backup_version", "backup_version", "2.0");
        } else {
          ((Element) backupVersionElement).setReadOnly(false);
        }

       IAttributeSet attributes = backupVersionElement.getAttributes();
       // The stamp is the current wall-clock time in milliseconds, so each backup of the same
       // store gets a later version.
       attributes.setLongAttribute("BACKUP_VERSION", new Long(System.currentTimeMillis()));
       ((Element) backupVersionElement).setReadOnly(true);

       // The version stamp, open-marker removal and ID cache swap are committed as one
       // transaction, so a failure leaves the backup unchanged.
       backedUpStorage.startTransaction();
       backedUpStorage.setElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME, backupVersionElement);

       // A backup is never left looking open: the open marker is removed in the same transaction
       // that stamps the backup version.
       backedUpStorage.deleteElement(OPEN_ELEMENT_ENTITY_NAME, true);

       // the backup gets an empty ID cache in place of the live one
       backedUpStorage.deleteElement(IDCACHE_ELEMENT_ENTITY_NAME, true);
       if (m_idCache != null)
       {
          backedUpStorage.setElement(IDCACHE_ELEMENT_ENTITY_NAME, IDCache.createEmptyForOnlineBackup("/_MFSystem/idcache")); 
       }

       backedUpStorage.commitTransaction();
      } catch (ReadOnlyException readE) {
          throw new Error("Unable to update the backup version element for backup DS in " + dsDirCanonical + ": " + readE.toString());
      } catch (Exception e) {
          throw new DirectoryServiceException("Unable to update the backup version element for backup DS in " + dsDirCanonical + ": " + e.toString());
      } finally {
        // The storage is closed even when the update fails; a close failure replaces any earlier
        // exception with its own.
        if (backedUpStorage != null) {
          try {
            backedUpStorage.close();
          } catch (Exception e) {
            throw new DirectoryServiceException("Unable to close the backed up storage after updating the backup timestamp in " + dsDirCanonical);
          }
        }
      }
    } 
    
    public IBackupStatus getBackupStatus() {
      return m_backupStatus;
    }
    
    /**
     * Creates the domain directory on first use so the domain element lookup can succeed.
     */
    public IDirElement getDomainElement(boolean forUpdate) throws DirectoryServiceException {
    
        initDomainDirectory();
        return getElement("/domain/domain", forUpdate, false);
        
    }
    
    /**
     * Requires the administrator when the delta adds, changes or removes the authentication
     * domain; other attributes pass without a check.
     */
    private void domainElementAttributeChecks(IDeltaDirElement delta)
    {
	IDeltaAttributeSet deltaAttributeSet = (IDeltaAttributeSet)delta.getDeltaAttributes();
	String[] attributeNames = deltaAttributeSet.getNewAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
	attributeNames = deltaAttributeSet.getModifiedAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
	attributeNames = deltaAttributeSet.getDeletedAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
    }

    public void setDomainElement(IDeltaDirElement delta) throws DirectoryServiceException {
    
        try {
            // The flag starts true, so the domain element is always written back, even for an
            // empty delta.
            boolean dirty = true;
            m_lock.writeLock();
    	    
    	    IDeltaAttributeSet deltaAttributeSet = (IDeltaAttributeSet) delta.getDeltaAttributes();
    	    
            IDirElement domainElement = getElement("/domain/domain", true, false);
    	    IAttributeSet domainAttributes = domainElement.getAttributes();
    	    
            String[] attributeNames;
            Object newValue;

    	    attributeNames = deltaAttributeSet.getNewAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
        		        newValue = deltaAttributeSet.getNewValue(attributeNames[i]);
                    // New empty values, or a missing authentication domain, are skipped rather
                    // than stored; a null value for any other attribute throws here.
                    if ((attributeNames[i].equals("AUTHENTICATION_DOMAIN") && newValue == null) || newValue.equals("")) {
                      continue;
                    }
    			    domainAttributes.setObjectAttribute(attributeNames[i], newValue);
            }
            dirty = true;
    	    }
    
    	    // For modified attributes the same empty values delete the attribute instead of being
    	    // skipped.
    	    attributeNames = deltaAttributeSet.getModifiedAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
                    newValue = deltaAttributeSet.getNewValue(attributeNames[i]);
                    // an empty (or, for the authentication domain, missing) value clears the attribute
                    if ((attributeNames[i].equals("AUTHENTICATION_DOMAIN") && newValue == null) || newValue.equals("")) {
                      domainAttributes.deleteAttribute(attributeNames[i]);
                    } else {
    			    domainAttributes.setObjectAttribute(attributeNames[i], newValue);
      		   }
      		   }
            dirty = true;
        }
    
    	    attributeNames = deltaAttributeSet.getDeletedAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
    			    domainAttributes.deleteAttribute(attributeNames[i]);
    		    }
            dirty = true;
    	    }
            if (dirty) {
              setElement(domainElement.doneUpdate(), null, true);
            }
    	    
         } catch (VersionOutofSyncException e) {
             throw new Error(e.toString());
         } catch (ConfigException e) {
             throw new Error(e.toString());
         } finally {
            // The write lock is released on every path, including the administrator check
            // throwing.
            m_lock.releaseLock();
         }    
    }
    
    /**
     * Only applies on a task scheduler execution thread; calls from other threads pass without a
     * user check.
     */
    private void administratorCheck() 
    {
	if ( TaskScheduler.isExecutionThread() ) 
	{
            String currentUser = TaskScheduler.getCurrentUserID();
            // A missing or empty user identity is denied before the name comparison.
            if ( currentUser == null || currentUser.length() == 0 )
                throw new ManagementPermissionDeniedException( "No user identity associated with mangement request, check management security settings" );
            if ( ! currentUser.equals( "Administrator" ) )
                throw new ConfigurePermissionDeniedException( "Permission denied (not \"Administrator\"): user identity=" + currentUser, null, 0 );
	}    		
    }
    
    public IManagementPermission[][] getManagementPermissions( String[] paths, String type ) throws DirectoryServiceException
    {
        return getManagementPermissions( paths, type, null, true );
    }
    
    /**
     * Returns one array per path, in the order of the paths; a path with no stored entry yields an
     * empty array, never null.
     */
    public IManagementPermission[][] getManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath ) throws DirectoryServiceException
    {
	ManagementPermissionFactory factory = new ManagementPermissionFactory();
        IManagementPermission[][] permissions = new IManagementPermission[ paths.length ][];
        
        IDirElement permissionsEl = null;
        try 
        {
            if ( type.equals("configure") )
                permissionsEl = getElement( "/permissions/configure", false );
            else
                permissionsEl = getElement( "/permissions/manage", false );
        } catch (DirectoryDoesNotExistException e) {
            initPermissionsDirectory();
            return getManagementPermissions(paths, type, context, checkPath);
            
        } catch (Exception e) {
            DirectoryServiceException dse = new DirectoryServiceException("Unable to get the " + type + " permissions element");
            dse.initCause(e);
            throw dse;
        } 
        
        IAttributeSet topSet = permissionsEl.getAttributes();
        for ( int i=0; i<paths.length; i++ ) {
            String path = paths[i];
            
            // When checkPath is set the path is validated while building the stored form.
            ManagementPermission mp = new ManagementPermission(path, type, checkPath); 
            
            if (context != null)
            {
              mp.getInformationCheck(context);
            }
            
            String getPermissionsPath = mp.getStoredPath();

            // slashes and spaces are encoded so the path can be used as an attribute name
            String escapedPath = getPermissionsPath.replaceAll("/", "_0x2F_");
            escapedPath = escapedPath.replaceAll(" ", "_0x20_");
             
            IAttributeSet pathPermissions = (IAttributeSet) topSet.getAttribute( escapedPath );
            if ( pathPermissions == null ) {
                permissions[i] = new IManagementPermission[0];
            } else {
                HashMap allPrincipalPerms = pathPermissions.getAttributes();
                Set principals = allPrincipalPerms.keySet();
                Iterator it = principals.iterator();
                int index = 0;
                // The array is sized to the principal count, and each principal fills one slot in
                // iteration order.
                IManagementPermission[] permissionArray = new IManagementPermission[ principals.size() ];
                while ( it.hasNext() ) 
                {
                    String principal = (String) it.next();
                    short principalType = 0;
                    // The context's permissions manager decides the principal type when present;
                    // otherwise the local directory lookup is used.
                    if (context != null && context.getPermissionsManager() != null)
                      principalType = context.getPermissionsManager().getPrincipalType(principal);
                    else
                      principalType = getPrincipalType(principal);
                    IAttributeSet perms = (IAttributeSet) allPrincipalPerms.get( principal );
                    // stored as "<scope>:<permissions>"
                    String val = (String) perms.getAttribute("VALUE");
                    // For example, a value "3:17" gives scope 3 and permissions 17; a value
                    // without a colon or with non-digits throws.
                    Integer scope = new Integer( val.substring( 0, val.indexOf(":") ) );
                    Integer princPerms = new Integer( val.substring( val.indexOf(":")+1 ) );
                    IManagementPermission managementPerm = factory.createManagementPermission( principal, principalType, scope, princPerms );
                    permissionArray[index++] = managementPerm;
                }
                permissions[i] = permissionArray;
            }
            
        }
        
        return permissions;
        
    }
    
    // 1 for a user, 2 for a group of the authentication domain, 0 otherwise
    private short getPrincipalType( String principal ) throws DirectoryServiceException {
        IDirElement domainElement = getDomainElement( false );
        if ( domainElement == null )
            return 0;
        
        IAttributeSet topSet = domainElement.getAttributes();
        Reference authDomainRef = (Reference) topSet.getAttribute( "AUTHENTICATION_DOMAIN" );
        if ( authDomainRef == null )
            return 0;
            
        String domainElName = authDomainRef.getElementName();
        
        EntityName en = null;
        try {
            en = new EntityName( domainElName );
        } catch ( ConfigException ce ) {
            throw new DirectoryServiceException("Unable to check principal type for " + principal + ": " + ce.toString());
        }
        // Users and groups are searched in the _MFUsers and _MFGroups directories beside the
        // authentication domain element.
        String parentDir = en.getParent();
        
        Query findPrincipalQuery = new Query();
        findPrincipalQuery.setFrom( new FromDirectory( parentDir + '/' + "_MFUsers" ) ); 
        EqualExpression comparison = new EqualExpression( new AttributeName( "USER_NAME" ), principal);
        Where nameWhere = new Where( new EqualExpression[] { comparison } );
        findPrincipalQuery.setWhere( nameWhere );
        
        IDirElement[] users = getElements( findPrincipalQuery, false );
        if ( users.length > 0 )
            return 1;
        else
        {
            findPrincipalQuery.setFrom( new FromDirectory( parentDir + '/' + "_MFGroups" ) ); 
            comparison = new EqualExpression( new AttributeName( "GROUP_NAME" ), principal);
            nameWhere = new Where( new EqualExpression[] { comparison } );
            findPrincipalQuery.setWhere( nameWhere );
            IDirElement[] groups = getElements( findPrincipalQuery, false );
            if ( groups.length > 0 )
                return 2;
            else
                return 0;
        }
    }
    
    public void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions ) 
            throws DirectoryServiceException, InvalidManagementPermissionException {
        setManagementPermissions( paths, type, permissions, null );
    }
            
    /**
     * Paths and permission arrays are paired by index and must have the same length.
     */
    public void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions, IFrameworkComponentContext context ) 
            throws DirectoryServiceException, InvalidManagementPermissionException {
        m_lock.writeLock();
        try {
            
	    initPermissionsDirectory();
            
            if ( paths.length != permissions.length )
                throw new DirectoryServiceException( "The number of paths and the number of permission arrays does not match" );
            
            // All arrays are checked for the Administrator principal before anything is written,
            // so such a request changes nothing.
            for ( int i=0; i<permissions.length; i++ ) {
                for ( int j=0; j<permissions[i].length; j++ ) {
                    if ( permissions[i][j].getPrincipal().equals( "Administrator" ) )
                        throw new InvalidManagementPermissionException( "Permissions cannot be defined for the user \"Administrator\"" );
                }
            }

	    IDirElement permissionsEl = null;
	    try 
	    {
	      if ( type.equals("configure") )
		permissionsEl = getElement( "/permissions/configure", true );
	      else
		permissionsEl = getElement( "/permissions/manage", true );
	    } catch (Exception e) {
		throw new DirectoryServiceException( "setManagementPermissions: Unable to get " + type + " permissions element: " + e.toString() );
	    } 

            IAttributeSet topSet = permissionsEl.getAttributes();
            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];
                
                try {
                    ManagementPermission mp = new ManagementPermission(path, type, true);

              if (context != null)
              {
                mp.setPermissionsCheck(context);
              }
                    
                    IManagementPermission[] pathPermissions = permissions[i];
                    String storedPath = mp.getStoredPath();
                    String hierarchicalPath = getHierarchicalPath(storedPath);
                    // A path inside a hierarchical configuration, but not the hierarchical path
                    // itself, is rejected.
                    if(hierarchicalPath != null && !hierarchicalPath.equals(storedPath) && !isHierarchicalPath(storedPath)){
                    throw new InvalidManagementPermissionException("Cannot set permissions on subconfigurations of hierarchical configurations: " + storedPath);
                    }
                    String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                    escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                    IAttributeSet permissionsSet = (IAttributeSet) topSet.getAttribute( escapedPath );
                    // The entry for a path is created on first use and merged with permissions
                    // already stored there.
                    if ( permissionsSet == null )
                        permissionsSet = topSet.createAttributeSet( escapedPath );
                    
                    for ( int j=0; j<pathPermissions.length; j++  ) {
                        IManagementPermission perm = pathPermissions[j];
                        
                        mp.setPermission( perm, permissionsSet, context );
                        
                    }
                    
                } catch ( InvalidManagementPermissionException invalidPerm ) {
                    throw invalidPerm;
                } catch ( InvalidPathException invalidPath ) {
                    throw invalidPath;
                } catch ( ConfigurePermissionDeniedException denied ) {
                    throw denied;
                } catch ( Exception e ) {
                    throw new DirectoryServiceException("Unable to set the " + type + " permissions on path " + path + ": " + e.toString());
                }
                
            }

            try {
                // The element is written once after all paths, so a failure on any path leaves the
                // stored permissions untouched.
                setElement( permissionsEl.doneUpdate(), null );
            } catch ( Exception e ) {
                throw new DirectoryServiceException("Unable to store the modified " + type + " permissions element: " + e.toString());
            }
        } finally {
            m_lock.releaseLock();
        }        
    }

    public void removeManagementPermissions( String[] paths, String type ) throws DirectoryServiceException {
        removeManagementPermissions( paths, type, (IFrameworkComponentContext)null, true );
    }
        
    /**
     * Removes all permissions for each path; paths with no stored entry are ignored without a
     * permission check.
     */
    public void removeManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath )
    throws DirectoryServiceException {
        m_lock.writeLock();
        try {
             boolean dirty = false;

	    initPermissionsDirectory();

            IDirElement permissionsElement = null;
            try {
                if ( type.equals("configure") )
                    permissionsElement = getElement( "/permissions/configure", true );
                else
                    permissionsElement = getElement( "/permissions/manage", true );
            } catch ( Exception getE ) {
                throw new DirectoryServiceException( "removeManagementPermissions: Unable to get " + type + " permissions element: " + getE.toString() );
            }
            IAttributeSet permissionsAttrs = permissionsElement.getAttributes();

            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];

                ManagementPermission permission = new ManagementPermission(path, type, checkPath);
        
                String storedPath = permission.getStoredPath();
                String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                IAttributeSet pathPermissions = 
                    (IAttributeSet) permissionsAttrs.getAttribute( escapedPath );
                if ( pathPermissions != null ) {
                 try {
                
                 if (context != null)
                 {
                   permission.setPermissionsCheck(context);
                 }
              
                    permissionsAttrs.deleteAttribute( escapedPath );
                    dirty = true;
                 } catch (ConfigException configE) {
                   throw new DirectoryServiceException("Unable to remove permissions for path " + path + ": " + configE.toString());
                 }
                } 
            }
            try {
                // The element is only written back when at least one path entry was removed.
                if ( dirty ) setElement( permissionsElement.doneUpdate(), null );
            } catch (Exception e) {
                throw new DirectoryServiceException( "Unable to set the modified " + type + " permissions element: " + e.toString() );
            }
        } finally {
            m_lock.releaseLock();
        }
    }
    
    public void removeManagementPermissions( String[] paths, String type, String[][] principals ) throws DirectoryServiceException, InvalidManagementPermissionException {
    removeManagementPermissions( paths, type, principals, null, true );
    }
    
    /**
     * Principals are paired with paths by index; a null principal array removes none but still
     * drops an already empty entry.
     */
    public void removeManagementPermissions( String[] paths, String type, String[][] principals, IFrameworkComponentContext context, boolean checkPath )
    throws DirectoryServiceException, InvalidManagementPermissionException {
        m_lock.writeLock();
        try {
             boolean dirty = false;

	    initPermissionsDirectory();
            
            IDirElement permissionsElement = null;
            try {
                if ( type.equals("configure") )
                    permissionsElement = getElement( "/permissions/configure", true );
                else
                    permissionsElement = getElement( "/permissions/manage", true );
            } catch ( Exception getE ) {
                throw new DirectoryServiceException( "removeManagementPermissions: Unable to get " + type + " permissions element: " + getE.toString() );
            }
            IAttributeSet permissionsAttrs = permissionsElement.getAttributes();

            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];

                ManagementPermission permission = new ManagementPermission(path, type, checkPath);
                
                if (context != null)
                {
                  permission.setPermissionsCheck(context);
                }

                String storedPath = permission.getStoredPath();
                String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                IAttributeSet pathPermissions = 
                    (IAttributeSet) permissionsAttrs.getAttribute( escapedPath );
                // Unlike the whole-path removal, a path with no permissions set is an error here.
                if ( pathPermissions == null )
                    throw new InvalidPathException( "Path " + path + " has no " + type + " permissions set" );
                
                String[] toRemove = principals[i];
                if ( toRemove != null ) {
                   for ( int j=0; j<toRemove.length; j++ ) {
                     String principal = toRemove[j];
                     try {
                       permission.deletePermission(principal, pathPermissions);
                       dirty = true;
                     } catch (ConfigException configE) {
                       throw new DirectoryServiceException("Unable to remove permissions for path " + path + " and principal " + principal + ": " + configE.toString());
                     }
                   }
                }
                
                // drop the path entry once no principal has permissions left on it
                if ( pathPermissions.getAttributes().size() == 0 ) {
                   try {
                      permissionsAttrs.deleteAttribute( escapedPath );
                      dirty = true;
                   } catch (ConfigException configE) {
                     throw new DirectoryServiceException("Unable to remove permissions for path " + path + ": " + configE.toString());
                   }
                } 
            }
            try {
                if ( dirty ) setElement( permissionsElement.doneUpdate(), null );
            } catch (Exception e) {
                throw new DirectoryServiceException( "Unable to set the modified " + type + " permissions element: " + e.toString() );
            }
        } finally {
            m_lock.releaseLock();
        }
    }


    private void movePermissions(String oldPath, String newPath, int pathType)
        throws DirectoryServiceException, InvalidManagementPermissionException {
        // With permissions checking disabled, moving a path leaves all stored permissions
        // untouched.
        if (isPermissionsCheckingEnabled()) {
            String oldPermissionsPath = oldPath;
            String newPermissionsPath = newPath;
            // Path type 1 marks a folder here, so only folder paths get the trailing-slash key.
            boolean isFolder = pathType == 1;
            if (isFolder) {
                // folder permissions are stored with a trailing slash
                if (!oldPath.endsWith("/")) {
                    oldPermissionsPath = oldPath + "/";
                }
                if (!newPath.endsWith("/")) {
                    newPermissionsPath = newPath + "/";
                }
            }
            // Both permission kinds are read before anything is written or removed, so the old
            // entries stay in place if a read fails.
            IManagementPermission[][] configurePerms = getManagementPermissions(new String[] { oldPermissionsPath }, "configure", null, false);
            IManagementPermission[][] managePerms = getManagementPermissions(new String[] { oldPermissionsPath }, "manage", null, false);
            if (configurePerms[0].length > 0) {
                setManagementPermissions(new String[] { newPermissionsPath }, "configure", configurePerms);
            }
            if (managePerms[0].length > 0) {
                setManagementPermissions(new String[] { newPermissionsPath }, "manage", managePerms);
            }
            // Removal at the old path happens only after copying, and runs even when nothing was
            // copied, so the old path ends with no configure or manage entries.
            removeManagementPermissions(new String[] { oldPermissionsPath }, "configure", null, false);
            removeManagementPermissions(new String[] { oldPermissionsPath }, "manage", null, false);
        }
    }

    /**
     * Only configure permissions are copied and the source keeps its own entries; manage
     * permissions are not carried over.
     */
    void copyConfigurePermissions(String srcPath, String trgtPath, int pathType)
        throws DirectoryServiceException, InvalidManagementPermissionException {
        String srcPermissionsPath = srcPath;
        String trgtPermissionsPath = trgtPath;
        boolean isFolder = pathType == 1;
        if (isFolder) {
            // folder permissions are stored with a trailing slash
            if (!srcPath.endsWith("/")) {
                srcPermissionsPath = srcPath + "/";
            }
            if (!trgtPath.endsWith("/")) {
                trgtPermissionsPath = trgtPath + "/";
            }
        }
        IManagementPermission[][] configurePerms = getManagementPermissions(new String[] { srcPermissionsPath }, "configure", null, false);
        if (configurePerms[0].length > 0) {
            setManagementPermissions(new String[] { trgtPermissionsPath }, "configure", configurePerms);
        }
    }

    public void removeAllManagementPermissions() throws DirectoryServiceException {
        administratorCheck();
        // This ensures the permissions and domain elements exist before the write lock is taken,
        // so the getElement calls below find them.
        initPermissionsDirectory();
        boolean transactionOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            // This flag records the join so that the finally block leaves the transaction only
            // when it was actually entered.
            joinedTransaction = true;

            IDirElement permissions = getElement("/permissions/manage", true);
            IAttributeSet topSet = permissions.getAttributes();
            HashMap attrs = topSet.getAttributes();
            Set keys = attrs.keySet();
            Iterator keysIT = keys.iterator();
            // Every top-level path entry is deleted, which leaves both permission elements empty
            // but still present.
            while (keysIT.hasNext()) {
                topSet.deleteAttribute((String)keysIT.next());
            }
            setElement(permissions.doneUpdate(), null);

            permissions = getElement("/permissions/configure", true);
            topSet = permissions.getAttributes();
            attrs = topSet.getAttributes();
            keys = attrs.keySet();
            keysIT = keys.iterator();
            while (keysIT.hasNext()) {
                topSet.deleteAttribute((String)keysIT.next());
            }
            setElement(permissions.doneUpdate(), null);
            // This is set only after both elements are written, so a failure in either one ends
            // the transaction as failed.
            transactionOK = true;
        }
        catch (Exception storeE) {
            throw new DirectoryServiceException("Unable to remove all permissions: " + storeE.toString());
        }
        finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOK);
        }
    }

    public void setDefaultManagementPermissions() throws DirectoryServiceException {
        administratorCheck();
        initPermissionsDirectory();
        boolean transactionOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

            IDirElement permissions = getElement("/permissions/manage", true);
            IAttributeSet topSet = permissions.getAttributes();
            // the root path is stored in escaped form
            String escapedPath = "/".replaceAll("/", "_0x2F_");
            escapedPath = escapedPath.replaceAll(" ", "_0x20_");
            IAttributeSet rootManagePath = (IAttributeSet)topSet.getAttribute(escapedPath);
            if (rootManagePath == null) {
                rootManagePath = topSet.createAttributeSet(escapedPath);
            }
            IAttributeSet adminPerm = (IAttributeSet)rootManagePath.getAttribute("Administrators");
            if (adminPerm != null) {
                // An existing Administrators entry is deleted and recreated, so the default always
                // replaces any stored value.
                rootManagePath.deleteAttribute("Administrators");
            }
            adminPerm = rootManagePath.createAttributeSet("Administrators");
            int adminManageScope = 21;
            int adminManagePerms = 1365;
            // Stored as "scope:permissions", here "21:1365", the same format setPermission parses.
            adminPerm.setStringAttribute("VALUE", new String(adminManageScope + ":" + adminManagePerms));
            setElement(permissions.doneUpdate(), null);

            permissions = getElement("/permissions/configure", true);
            topSet = permissions.getAttributes();
            rootManagePath = (IAttributeSet)topSet.getAttribute(escapedPath);
            if (rootManagePath == null) {
                rootManagePath = topSet.createAttributeSet(escapedPath);
            }
            adminPerm = (IAttributeSet)rootManagePath.getAttribute("Administrators");
            if (adminPerm != null) {
                rootManagePath.deleteAttribute("Administrators");
            }
            adminPerm = rootManagePath.createAttributeSet("Administrators");
            int adminConfigurePerm = 85;
            int adminConfigureScope = 11;
            // The configure default is stored as "11:85", scope first, matching the manage entry's
            // format.
            adminPerm.setStringAttribute("VALUE", new String(adminConfigureScope + ":" + adminConfigurePerm));
            setElement(permissions.doneUpdate(), null);
            transactionOK = true;
        }
        catch (Exception e) {
            throw new DirectoryServiceException("Unable to add default management permissions: " + e.toString());
        }
        finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOK);
        }
    }

    private void initDomainDirectory() throws DirectoryServiceException {
        try {
            // This creates the domain element with all audit flags false only when it is absent,
            // so existing domain settings are never overwritten.
            if (!m_storage.directoryExists(DOMAIN_PATH_ENTITY_NAME)) {
                createDirectory("/domain");
            }
            IDirElement domain = m_storage.getElement(DOMAIN_ELEMENT_ENTITY_NAME);
            if (domain == null) {
                domain = ElementFactory.createElement("/domain/domain", "1.0", "MF_DOMAIN");
                IAttributeSet domainAttributes = domain.getAttributes();
                domainAttributes.setBooleanAttribute("AUDIT_CONFIGURE_EVENTS", Boolean.FALSE);
                domainAttributes.setBooleanAttribute("AUDIT_MANAGE_EVENTS", Boolean.FALSE);
                domainAttributes.setBooleanAttribute("ENABLE_CENTRALIZED_AUDIT", Boolean.FALSE);
                domainAttributes.setStringAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG", "sonicfs:///Security/DefaultAuditDestinations.xml");
                setElement(domain.doneUpdate(), null);
            }
        }
        catch (AttributeSetTypeException e) {
            // Failures while building the new element become Errors rather than
            // DirectoryServiceExceptions; only storage failures are converted.
            throw new Error(e.toString());
        }
        catch (StorageException e) {
            throw convertException(e);
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
        catch (ConfigException e) {
            throw new Error(e.toString());
        }
    }

    private void initPermissionsDirectory() throws DirectoryServiceException {
        try {
            if (!m_storage.directoryExists(PERMISSIONS_PATH_ENTITY_NAME)) {
                createDirectory("/permissions");
            }
            IDirElement permissions = m_storage.getElement(MANAGE_PERMISSIONS_ELEMENT_ENTITY_NAME);
            if (permissions == null) {
                // Each permissions element is created only when missing, so calling this method
                // repeatedly leaves existing permissions untouched.
                permissions = ElementFactory.createElement("/permissions/manage", "MF_MANAGEMENT_PERMISSIONS", "1.0");
                setElement(permissions.doneUpdate(), null);
            }
            permissions = m_storage.getElement(CONFIGURE_PERMISSIONS_ELEMENT_ENTITY_NAME);
            if (permissions == null) {
                permissions = ElementFactory.createElement("/permissions/configure", "MF_MANAGEMENT_PERMISSIONS", "1.0");
                setElement(permissions.doneUpdate(), null);
            }
            // The domain directory is set up on every call, so permission operations also make
            // sure the domain element exists.
            initDomainDirectory();
        }
        catch (StorageException e) {
            throw convertException(e);
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
    }

    // Path types: 0 configure folder, 1 configure element, 2 manage folder,
    // 3 managed container, 4 component
    private class ManagementPermission {
        int m_pathType;
        String m_containerName;
        String m_componentName;
        String m_path;
        String m_principal;
        String m_permissionType;
        int m_scope;
        int m_permissions;
        String m_folderName = null;

        /**
         * When checkPath is false the path type stays 0 and no folder name is set, so the stored
         * path is the path exactly as passed in.
         */
        ManagementPermission(String path, String type, boolean checkPath) throws DirectoryServiceException {
            m_path = path;
            m_permissionType = type;  // configure or manage.  NOT the type from checking

            try {

                if (checkPath == true) {
                    if (type.equals("configure")) {
                        m_pathType = checkConfigurePath();
                    }
                    else {
                        m_pathType = checkManagePath();
                    }
                }

            }
            catch (InvalidPathException invalidE) {
                // InvalidPathException is rethrown unchanged before the general handler runs, so
                // callers still see the specific path error instead of a wrapped message.
                throw invalidE;
            }
            catch (Exception e) {
                throw new DirectoryServiceException("Error while setting " + type + " permissions for " + path + ": " + e.toString());
            }
            
        }

        int checkConfigurePath() throws DirectoryServiceException {
            int type = m_logicalNameSpace.getNameSpaceType(m_path);

            // Type 0 means the name space does not know the path. The only accepted case is an
            // element whose path ends in "_MFDomainDescriptor" that still exists in storage.
            if (type == 0) {
                // is this really a deleted container (will be when it ends in _MFDomainDescriptor
                if (m_path.endsWith("_MFDomainDescriptor")) {
                    // check to see if it still exists.  This will be faster than getting and checking the whole element
                    if (getFSElement(m_path, false) != null) {
                        return 1;
                    }
                    else {
                        // permissions don't exist and neither does the element
                        throw new InvalidPathException("Path " + m_path + " does not exist and thus cannot be used with the permissions API");
                    }
                }
                else {
                    // permissions don't exist and neither does the element
                    throw new InvalidPathException("Path " + m_path + " does not exist and thus cannot be used with the permissions API");                    
                }
            }
            else {
                // Type 3 paths are treated as configure elements and keep their path as given.
                if (type == 3) {
                    return 1;
                }
                else {
                    if ((type == 1) || (type == 2)) {
                        // Folder and type 2 paths that are not hierarchical are stored as folders
                        // under a name ending in '/', so "/a" and "/a/" map to the same
                        // permissions key. Hierarchical paths are treated as elements instead.
                        if (isHierarchicalPath(m_path) == false) {
                            if (m_path.charAt(m_path.length() - 1) != '/') { // make sure the path ends with slash
                                m_folderName = m_path + '/';
                            }
                            else {
                                m_folderName = m_path;
                            }
                            return 0;
                        }
                        else {
                            return 1;
                        }
                    }
                    else {
                        // can only set permissions for directories and container elements
                        throw new InvalidPathException("Path " + m_path + " is not a folder or an element and this cannot be used to set configure permissions");
                    }
                }
            }
        }

        int checkManagePath() throws DirectoryServiceException, ConfigException, StorageException {
            int type = m_logicalNameSpace.getNameSpaceType(m_path);

            // Type 1 paths are stored as runtime folders under a name ending in '/', so "/a" and
            // "/a/" share one key.
            if (type == 1) {
                // store it as a folder with a trailing slash
                if (m_path.charAt(m_path.length() - 1) != '/') {        // make sure the path ends with slash
                    m_folderName = m_path + '/';
                }
                else {
                    m_folderName = m_path;
                }
                return 2;
            }
            else {
                // A type 3 path is accepted for manage permissions only when its stored element
                // has type "MF_CONTAINER".
                if (type == 3) {
                    // Elements must be containers.  Otherwise throw something
                    String storageName = m_logicalNameSpace.storageFromLogical(m_path);
                    IDirElement el = getElement(storageName, false);
                    // This assumes the element exists; a null result here raises a
                    // NullPointerException rather than an InvalidPathException.
                    if (el.getIdentity().getType().equals("MF_CONTAINER") == false) {
                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                    }
                    else {
                        m_containerName = m_path;

                        return 3;
                    }
                }
                else {
                    if (type == 2) {
                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                    }
                    else {
                        // An unknown path can still name a component, written as a container path
                        // followed by ':' and later '='. Both characters must be present, in any
                        // position.
                        if (type == 0) {
                            // Unknown could be a component or a folder that doesn't exist.  First look for components have to look for colon and equals
                            int colonIndex = m_path.indexOf(":");
                            if (colonIndex == -1) {
                                // colon doesn't exist. Can't be a component. Throw
                                throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                            }
                            else {
                                int equalIndex = m_path.indexOf("=");
                                if (equalIndex == -1) {
                                    throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }

                                // colon shouldn't be allowed in the base name, so now the question is what is the parent
                                // and is it really a container
                                EntityName pathName = new EntityName(m_path);
                                String parentName = pathName.getParent();

                                String containerLogicalName = parentName + m_path.substring(parentName.length(), colonIndex);
                                
                                String possibleContainerStorageName;
                                try {
                                	possibleContainerStorageName = m_logicalNameSpace.storageFromLogical(containerLogicalName);
                                }
                                catch (Exception ve) {
                                	throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission: " + ve.toString());
                                }

                                IDirElement possibleContainer = getElement(possibleContainerStorageName, false);
                                
                                // A missing container element, or one that is not "MF_CONTAINER",
                                // rejects the path just like a malformed one.
                                if (possibleContainer == null) {
                                	throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }
                                // see if it is a container type element
                                if (possibleContainer.getIdentity().getType().equals("MF_CONTAINER") == true) {
                                    m_containerName = containerLogicalName;
                                    // The component name is everything after the first '='; for
                                    // "/a/b:ID=c" that is "c". A second '=' stays part of the
                                    // name.
                                    String componentName = m_path.substring(equalIndex + 1);

                                    // see if the component exists in the configuration
                                    IAttributeSet containerTopSet = possibleContainer.getAttributes();

                                    IAttributeSet componentsSet = (IAttributeSet)containerTopSet.getAttribute("COMPONENTS");
                                    // The component must be listed under the container's
                                    // COMPONENTS set, so a permission can only be set on a
                                    // component that is already configured.
                                    if (componentsSet == null) {
                                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                    }

                                    IAttributeSet componentSet = (IAttributeSet)componentsSet.getAttribute(componentName);

                                    if (componentSet == null) {
                                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                    }

                                    m_componentName = componentName;
                                    return 4;
                                }
                                else {
                                    // element must be a container
                                    throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }
                            }
                        }
                        else {
                            // can only set permissions for directories and container elements and this is neither
                            throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");                            
                        }
                    }
                }
            }
        }

        /**
         * Changing permissions requires check level 64 on the target. Folders are checked by their
         * slash-terminated name and components by their container. Without a context or a
         * permissions manager no check is made.
         */
        void setPermissionsCheck(IFrameworkComponentContext context) {
            if ((context != null) && (context.getPermissionsManager() != null)) {
                IPermissionsManager manager = context.getPermissionsManager();

                switch (m_pathType) {
                case 0:
                case 2:
                    // folders are checked by their stored folder name
                    manager.configurePermissionCheck(context, m_folderName, true, 64);
                    break;
                case 1:
                case 3:
                    manager.configurePermissionCheck(context, m_path, true, 64);
                    break;
                case 4:
                    manager.configurePermissionCheck(context, m_containerName, true, 64);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Reading permissions uses the same targets as setPermissionsCheck but at check level 1.
         */
        void getInformationCheck(IFrameworkComponentContext context) {
            if ((context != null) && (context.getPermissionsManager() != null)) {
                IPermissionsManager manager = context.getPermissionsManager();

                switch (m_pathType) {
                case 0:
                case 2:
                    // folders are checked by their stored folder name
                    manager.configurePermissionCheck(context, m_folderName, true, 1);
                    break;
                case 1:
                case 3:
                    manager.configurePermissionCheck(context, m_path, true, 1);
                    break;
                case 4:
                    manager.configurePermissionCheck(context, m_containerName, true, 1);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Folder paths resolve to their slash-terminated form; every other path type uses the path
         * as given.
         */
        String getStoredPath() {
            if (m_folderName != null) {
                return m_folderName;
            }
            else {
                return m_path;
            }
        }

        void setPermission(IManagementPermission perm, IAttributeSet permissionsSet, IFrameworkComponentContext context)
            throws InvalidManagementPermissionException, ConfigException, DirectoryServiceException {
            IPermissionsManager manager = null;

            if (context != null) {
                manager = context.getPermissionsManager();
            }

            m_scope = perm.getScope();
            m_principal = perm.getPrincipal();
            m_permissions = perm.getPermissions();

            short principalType = 0;

            // The scope is validated against the path type before the principal is looked up, so a
            // bad scope is reported even for an unknown principal.
            checkPermissionScope();

            if (manager != null) {
                principalType = manager.getPrincipalType(m_principal);
            }
            else {
                principalType = getPrincipalType(m_principal);
            }

            // A principal type of 0 means the principal could not be resolved, whether through the
            // context's permissions manager or the local lookup.
            if (principalType == 0) {
                throw new InvalidManagementPermissionException(m_principal + " is not a valid principal in the domain's authentication domain");
            }

            // Now see if the exact same attributes already exist for this
            IAttributeSet permSet = (IAttributeSet)permissionsSet.getAttribute(m_principal);
            if (permSet != null) {
                // see if the same scope and permission is there.  If so.  Just forget this
                String setting = (String)permSet.getAttribute("VALUE");
                // A stored VALUE is always "scope:permissions" as written by this class, e.g.
                // "21:1365" gives scope 21 and permissions 1365. A value without a colon or with
                // non-numeric parts fails here with a runtime exception.
                int setScope = new Integer(setting.substring(0, setting.indexOf(":"))).intValue();
                int setPermission = new Integer(setting.substring(setting.indexOf(":") + 1)).intValue();
                // Setting an identical scope and permission pair leaves the stored set untouched,
                // so repeated calls make no change.
                if ((setScope == m_scope) && (setPermission == m_permissions)) {                    
                    return;
                }
            }

            // principal doesn't match or the scope or perms don't match.
            // delete the old principal if it exists and put on our own
            if (permSet != null) {
                // A principal's entry is replaced whole rather than edited in place, so only the
                // newest scope and permission pair remains.
                permissionsSet.deleteAttribute(m_principal);
            }

            // Create the new principal that will be stored
            permSet = permissionsSet.createAttributeSet(m_principal);
            permSet.setStringAttribute("VALUE",
                                       new String(m_scope + ":" + m_permissions));
        }

        /**
         * A null principal deletes nothing. A named principal with no stored entry is reported as
         * an error rather than ignored.
         */
        void deletePermission(String principal, IAttributeSet permissionsSet)
            throws ConfigException, InvalidManagementPermissionException {

            if (principal != null) {
                // need to delete the permission for this principal
                IAttributeSet principalPermSet = (IAttributeSet)permissionsSet.getAttribute(principal);
                if (principalPermSet == null) {
                    throw new InvalidManagementPermissionException("Cannot remove permission for " + principal + " on path " + m_path + ": principal permissions does not exist");
                }

                // Delete the principal
                permissionsSet.deleteAttribute(principal);

            }
        }

        private void checkPermissionScope() throws InvalidManagementPermissionException {
            switch (m_pathType) {
                case 0: checkConfigureFolderScope(); break;
                case 1: checkConfigureElementScope(); break;
                case 2: checkManageFolderScope(); break;
                case 3: checkManageContainerScope(); break;
                case 4: checkManageComponentScope(); break;
                default: break;
            }
        }

        private void checkConfigureFolderScope() throws InvalidManagementPermissionException {
            // scope bit 4 is not allowed on a folder
            if ((m_scope & 4) == 4) {
                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for folder " + m_path);
            }
        }

        private void checkConfigureElementScope() throws InvalidManagementPermissionException {
            // only scope 4 is allowed on an element
            if (m_scope != 4) {
                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for element " + m_path);
            }
        }

        private void checkManageFolderScope() throws InvalidManagementPermissionException {
            // scope bits 8 and 2 are not allowed on a runtime folder
            if (((m_scope & 8) == 8) ||
                ((m_scope & 2) == 2)) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for runtime folder " + m_path);
            }
        }

        private void checkManageContainerScope() throws InvalidManagementPermissionException {
            // scope bits 4, 1 and 8 are not allowed on a container
            if (((m_scope & 4) == 4) ||
                ((m_scope & 1) == 1) ||
                ((m_scope & 8) == 8)) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect scope for managed container " + m_path);
            }
        }

        private void checkManageComponentScope() throws InvalidManagementPermissionException {
            // only scope 8 is allowed on a component
            if (m_scope != 8) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect scope for component " + m_path);
            }
        }

    }

    private IStorage getSystemStorage() {
        return m_systemStorage;
    }

    private void saveBackupStatusAttrs( IDirElement backupStatus )
            throws AttributeSetTypeException, ConfigException, StorageException, DirectoryServiceException {
        // make sure that we can edit the Element
        ((Element) backupStatus).setReadOnly(false);

        IAttributeSet topSet = backupStatus.getAttributes();

        // save the attributes to topSet AttributeSet;
        topSet.setStringAttribute("LOCATION", m_backupStatus.getLocation());
        topSet.setLongAttribute("START_TIME", new Long(m_backupStatus.getStartTime()));
        topSet.setLongAttribute("COMPLETION_TIME", new Long(m_backupStatus.getCompletionTime()));
        
        // make sure that we will commit the value
        try {
            m_lock.writeLock();

            // A storage transaction is used only with PSE storage; otherwise the write is made
            // directly under the lock.
            if(m_usePSE_STORAGE){
                m_storage.startTransaction();
            }
            // always make sure that the element is read only
            ((Element) backupStatus).setReadOnly(true);

            m_storage.setElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME, backupStatus);

            if(m_usePSE_STORAGE){
                m_storage.commitTransaction();
            }
        }
        finally {
            // The lock is released even when the write fails. A PSE transaction started above is
            // not committed in that case.
            m_lock.releaseLock();
        }
    }

    private void readBackupStatusAttrs( IDirElement backupStatus ) {
        IAttributeSet topSet = backupStatus.getAttributes();

        // These attributes hold Long and String values as written by saveBackupStatusAttrs;
        // another stored type causes a ClassCastException.
        m_backupStatus.setCompletionTime((Long)topSet.getAttribute("COMPLETION_TIME"));
        m_backupStatus.setStartTime((Long)topSet.getAttribute("START_TIME"));
        m_backupStatus.setLocation((String)topSet.getAttribute("LOCATION"));
    }


    /**
     * Returns the type of the specified logical name space path.
     *
     * @param path the path in logical name space to return type of.
     *
     * @return the type of path that it is
     */
    public int getNameSpaceType(String path) {
        return m_logicalNameSpace.getNameSpaceType(path);
    } 



    /**
     * Tells whether permissions checking is enabled.
     * 
     * This is the case only if there is an authentication domain associated with 
     * the domain (as indicated by the AUTHENTICATION_DOMAIN attribute in the 
     * /domain/domain element.)
     * 
     * @return true if permissions checking is currently enabled for this  
     *         directory service 
     * @exception DirectoryServiceException
     */
    public boolean isPermissionsCheckingEnabled()
        throws DirectoryServiceException    {             
        IDirElement domainEl = null;
        try {         
            domainEl = getElement("/domain/domain", false, false);
        } catch(Exception ex){ } // ignore the exception
        if (domainEl != null) {         
            IAttributeSet topset = domainEl.getAttributes();
            Reference authDomainRef = (Reference) topset.getAttribute("AUTHENTICATION_DOMAIN");
            // Enabled only when the reference exists and names a non-empty element.
            return  (  (authDomainRef != null)  && ( authDomainRef.getElementName() != null) && (authDomainRef.getElementName().length() > 0 ) ); 
        }  
        return false;      
    }
    
    /**
     * Return the path to use when performing permissions checks for an element 
     * with the given path. 
     * 
     * @param path the path of the element whose permissions path is being requested
     * @return the hierarchical path enclosing the element.  If no such path 
     *         exists, the original path is returned.
     * @exception DirectoryServiceException if there's an error determining the 
     *            hierarchical path 
     */
    public String getPermissionsPath(String path)
        throws DirectoryServiceException    {       
        try {              
            String hierarchicalPath = getHierarchicalPath(path);
            if (hierarchicalPath != null) {              
                return hierarchicalPath;
            } else {           	
                return path;  
            }
        } catch (Exception e) {                
            throw new DirectoryServiceException("Unable to verify permissions for " 
                + path + ": " + e.toString() ); 
        }                  
    }    
    
    /**
     * Provides the path itself if it is one of the choices, otherwise the first
     * enclosing path, from the root down, that is one of the choices.
     *
     * @param path
     * @param choices the candidate paths
     * @return the matching path or null if none exists
     * @throws DirectoryServiceException
     */
    public String getHierarchicalPath(String path, ArrayList choices)
        throws DirectoryServiceException    {      
            try {
                // An empty path has no enclosing path, so no match.
                if (path.length() == 0) {
                    return null;
                }        
                if(isPathInChoices(path,choices))
                {
                    return path;
                }
                EntityName eName = new EntityName(path);

                String[] nameComponents = eName.getNameComponents();

                String parentPath = null;
                EntityName parentEName = null;
        
                // work our way from the ancestor closest to the root to wards the
                // leaf.  Return at the first hierachical ancestor found.
                 for (int length = 1; length <= nameComponents.length; length++)
                 {
                    // get the next closest parent.
                    parentEName = new EntityName(nameComponents, length);
                    parentPath = parentEName.toString();                
                    if ( isPathInChoices(parentPath,choices) ) {                    
                       return parentPath;
                    }
                }
            } catch (Exception e)        {
            throw new DirectoryServiceException(
            "Unable to determine hierarchical path for " + path + ": " + e.toString());
        }     
        return null;
    }
    
    /**
     * Provides the first hierarchical path, from the root down, that encloses 
     * (or is) this path.
     * A hierarchical path is one that contributed configurations such that 
     * the relative position of the configuration within the hierarchy make a 
     * difference to the value of an attribute.
     * 
     * Moreover, if no hierarchical path exists, then it returns null
     * 
     * @param path
     */
    
    public String getHierarchicalPath(String path)
        throws DirectoryServiceException
    { 
        try {
            if (path.length() == 0) {
                return null;
            }        

            EntityName eName = new EntityName(path);

            String[] nameComponents = eName.getNameComponents();

            String parentPath = null;
            EntityName parentEName = null;
        
            // work our way from the ancestor closest to the root to wards the
            // leaf.  Return at the first hierachical ancestor found.
             for (int length = 1; length <= nameComponents.length; length++)
             {
                // get the next closest parent.
                parentEName = new EntityName(nameComponents, length);
                parentPath = parentEName.toString();
                
                 if ( isHierarchicalPath(parentPath) ){
                    return parentPath;
                }
            }
            
        } catch (DirectoryServiceException dirE) { 
            throw dirE; 
        } catch (Exception e)        {
            throw new DirectoryServiceException(
            "Unable to determine hierarchical path for " + path + ": " + e.toString());
        }         
        
        return null;
    }
    
    public boolean isHierarchicalConfig(String version, String type)    {
        if(m_hierarchicalTypes != null)         {
            // Keys have the form "/mx/hierarchicalTypes/<version>/<type>"; only the presence of a
            // value matters.
            String hierarchicalType = (String)m_hierarchicalTypes.get("/mx/hierarchicalTypes/" + version + '/' + type);
            
            return ( hierarchicalType != null );
        }
        return false;        
    }   
    
    public boolean isPathInChoices(String path, ArrayList choices)
    {
        if(choices != null)
        {
            for(int i=0; i<choices.size(); i++)
            {
                if( path.equals( (String)choices.get(i)))
                {
                    return true;
                }
            }
        }        
        return false;        
    }    
       
    /**
     * Returns true if the configuration at path is a hierarchical configuration.
     * This is determined by looking up the type and version of the configuration
     * in the hierarchical types map.
     * 
     * @param path
     * @throws DirectoryServiceException
     */          
    public boolean isHierarchicalPath(String path) throws DirectoryServiceException
    {
      try {
            HashMap metaAttrs = getMetaAttributes(path);
           
            ElementIdentity id = null;
            
            // Paths with no meta attributes are not hierarchical.
            if(metaAttrs == null) {
                return false;   
            }
    
            String toolAttrs = (String) metaAttrs.get("TOOL_ATTRIBUTES");
            
            // Without TOOL_ATTRIBUTES, the same "TYPE=...;CONFIG_VERSION=..." string is built from
            // the element identity so one parser handles both.
            if (toolAttrs == null) {
                id = (ElementIdentity)metaAttrs.get("_ELEMENT_IDENTITY");
                
                if (id == null){
                    return false;    
                }
                
                toolAttrs = "TYPE="+ id.getType()  + ";" + "CONFIG_VERSION=" + id.getReleaseVersion();
            }            
            
            int typeIndex = toolAttrs.indexOf("TYPE=");
             
            if (typeIndex == -1)  {
                return false;    
            }
            
            // 5 is the length of "TYPE="; the value runs to the next ';' or the end of the string.
            String type = toolAttrs.substring(typeIndex+5);
            
            // substring never returns null, so these checks never fire; an empty value is passed
            // on as it is.
            if ( type == null ) {
                return false;
            }
            
            int endOfType = type.indexOf(";");
            
            if (endOfType !=-1) {
                type = type.substring(0,endOfType);
            }
            
            int versionIndex = toolAttrs.indexOf("CONFIG_VERSION=");
            
            if ( versionIndex == -1 ) {
                return false; 
            }
            
            // 15 is the length of "CONFIG_VERSION=".
            String version =  toolAttrs.substring(versionIndex+15);
            
            if ( version == null ){
               return false; 
            }
            
            int endOfVersion = version.indexOf(";");
            
            if (endOfVersion !=-1) {
                version = version.substring(0,endOfVersion);
            }
            
            return isHierarchicalConfig(version,type);    
        }
        catch (Exception e)  {
            throw new DirectoryServiceException("Unable to get the type and version from the meta attributes of " + path + ": " + e.toString() );
        }
    }

    private void removePermissions(String path)
    throws DirectoryServiceException    {
        
        // only delete permissions if permissions checking is enabled
        if (isPermissionsCheckingEnabled()){
            // namespace type 1 denotes a folder
            boolean isFolder = getNameSpaceType(path) == 1;
            // Folders get a trailing '/' so the folder's permissions are removed, not an element
            // with the same name.
            String pathToRemove = (isFolder ? path + "/" : path);            
            removeManagementPermissions( new String[] {pathToRemove} , "configure", null, false);
            removeManagementPermissions( new String[] {pathToRemove} , "manage", null, false);     
        }      
    }  
    
    public void setHierarchicalTypes(HashMap map) { 
      m_hierarchicalTypes = map;
    }
    

    /**
     * creates the suspend notifications element if it doesn't exist yet
     *
     * @exception DirectoryServiceException
     */
    private void createSuspendNotificationsElement()
        throws DirectoryServiceException
    {
        try
        {
            // chek to see if the elemet already exists            
            IDirElement suspendEl = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
            if (suspendEl != null) {
                return;
            }
            
            // The lock is only taken after the existence check, but finally releases it on the
            // early return as well, so that return also calls releaseLock.
            m_lock.writeLock();

            logDebugMessage(16, "Creating the initial suspend notifications element");
            
            suspendEl = ElementFactory.createElement("/_MFSystem/suspend_notifications",
                "suspend_notifications",
                "100");

            m_storage.startTransaction();

            m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, (IDirElement)suspendEl.doneUpdate());
            
            m_storage.commitTransaction();
        }
         catch  (ReadOnlyException e)
        {
            // Any config exception here is turned into an Error, since the new element is
            // writable.
            throw new Error(e.toString()); // Should not happen...
        }
        catch   (ConfigException e)  // should not happen since read only exception should have been caught earlier.... 
        {            
            throw new Error(e.toString()); 
        }
        catch(StorageException storeE)
        {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to create "+ "/_MFSystem/suspend_notifications");
            dirE.initCause(storeE);
            throw dirE;
        } finally {
            m_lock.releaseLock();
        }
    }
    
     /**
      * suspend change notification for a contanier, 
      * 
      * @param targetContainerPath the container path; its last component is used as the container name
      * @param allowTypes a list of configuration types; if it is null, an empty list is stored
      */
     public void  suspendChangeNotifications(String targetContainerPath, String[] allowTypes) throws DirectoryServiceException 
     {
        validateOpen();
        
        logDebugMessage(256,"suspendChangeNotifications " + targetContainerPath);
         
        try {
             m_lock.writeLock();             
             
             if (targetContainerPath == null) {
                 throw new DirectoryServiceException("Container path cannot be null in suspendChangeNotifications");
             }
             // Here the name is the last '/' component, e.g. "/a/b/c1" gives "c1", while resume
             // and the runtime check take the part after the first '.'; callers must pass paths
             // for which both rules give the same name.
             String containerName = targetContainerPath.substring(targetContainerPath.lastIndexOf('/') + 1);
             // Runs while this method already holds the write lock;
             // createSuspendNotificationsElement takes and releases the lock again, so the lock
             // must allow nested acquisition.
             createSuspendNotificationsElement();               
                          
             IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
             ((Element)suspendEl).setReadOnly(false);
             IAttributeSet atts = suspendEl.getAttributes();
             // The previous entry is removed first so the new list replaces the old one instead of
             // adding to it.
             if (atts.getAttribute(containerName) != null) {
                  atts.deleteAttribute(containerName);
             }                                  
            
             if ( allowTypes == null) {
                 allowTypes = new String[0];
             }
             
             IAttributeList containerList =  atts.createAttributeList(containerName);
             
             for(int i =0; i < allowTypes.length; i++) {
                 containerList.addStringItem(allowTypes[i]);
             }
     
             m_storage.startTransaction();
             
             m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, suspendEl);

             m_storage.commitTransaction();
             
             // The in-memory map is updated only after the storage commit, so a failed commit
             // leaves both unchanged.
             m_suspendNotifications.put(containerName, allowTypes);
         }
         catch (Exception e)  {
             e.printStackTrace();         
             throw new DirectoryServiceException(e.toString());            
         }  finally {
             m_lock.releaseLock();
         }
    }
     
    private void initSuspendNotifications() 
    throws DirectoryServiceException, StorageException {
        // The map is rebuilt from storage; with no stored element every container starts out not
        // suspended.
        m_suspendNotifications = new HashMap();
        IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
        
        if (suspendEl == null ){
            return;
        }
        
        IAttributeSet topSet = suspendEl.getAttributes(); 
        
        HashMap attrMap = topSet.getAttributes();
        
        Set attrKeys = attrMap.keySet();
        
        Iterator keysIT = attrKeys.iterator();
        
        while (keysIT.hasNext() ) {
            String containerName = (String)keysIT.next();
            // Every attribute of the element is expected to be an attribute list, as
            // suspendChangeNotifications writes it.
            IAttributeList allowAList = (IAttributeList)topSet.getAttribute(containerName);
            ArrayList allowList = allowAList.getItems();
            String[] allowArray = new String[allowList.size()];
            allowList.toArray(allowArray);
            m_suspendNotifications.put(containerName, allowArray);
        }        
    }
     
    /**
     * check if the publishing notifications are suspended based on runtime container id. 
     *  
     * @param containerRuntimeID the runtime container id; the part after the first '.' is the container name
     * @return true if notifications are supressed for this container id
     */
    public boolean areNotificationsSuspended(String containerRuntimeID) {
        
        // The container name is the part after the first '.', e.g. "dom.c1" gives "c1"; an id with
        // no '.' is used whole. A null id throws NullPointerException.
        String containerName =  containerRuntimeID.substring(containerRuntimeID.indexOf(".")+1);
        
        // Only the presence of an entry counts; the stored allowed types are not checked here.
        boolean suspended = m_suspendNotifications.get(containerName) != null;
        
        if ((m_traceMask & 1) > 0 ) {
            logDebugMessage(256,"DirectoryService.areNotificationsSuspended returning " + suspended + " for container ID " + containerRuntimeID);
        }
        
        return suspended;
    }
     
     public void resumeChangeNotifications(String containerPath) 
        throws DirectoryServiceException {
             
        String containerName = null;        
        
        validateOpen();
        
        logDebugMessage(256,"DirectoryService.resumeChangeNotifications " + containerPath);
 
        try {
            m_lock.writeLock();        
            
            if (containerPath == null) {
                throw new DirectoryServiceException("Container path cannot be null in resumeChangeNotifications");
            }
            
            // Strips everything up to the first '.', matching areNotificationsSuspended.
            containerName = containerPath.substring(containerPath.indexOf('.') + 1);
            
            IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);

            // Nothing was ever stored, so there is nothing to remove; this is logged, not treated
            // as an error.
            if(suspendEl == null)  {
                logWarningMessage("Notifications were never suspended for container " + containerPath);
                return;
            }
            
            ((Element)suspendEl).setReadOnly(false);
            IAttributeSet atts = suspendEl.getAttributes();
            
            if (atts.getAttribute(containerName) != null) {
                 atts.deleteAttribute(containerName);
            }                                  
    
            m_storage.startTransaction();
            
            m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, suspendEl);
    
            m_storage.commitTransaction();

            // Removed from memory only after the storage change is committed.
            m_suspendNotifications.remove(containerName);
        }
        catch (Exception e)  {
            e.printStackTrace();         
            throw new DirectoryServiceException(e.toString());            
        }  finally {
            m_lock.releaseLock();
        }
   }    
    
    /**
     * remove all suppresed container notificatins
     */
    public void resumeAllChangeNotifications() throws DirectoryServiceException {
        validateOpen();
         
        logDebugMessage(256,"DirectoryService.resumeAllChangeNotifications ");

        try
        {
            m_lock.writeLock(); 
             
            m_storage.startTransaction();
                        
            // Deletes the whole element; the map is reset only after the commit succeeds.
            m_storage.deleteElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
            
            m_storage.commitTransaction();
            
            m_suspendNotifications = new HashMap();
        }
        catch (Exception e)  {
            e.printStackTrace();         
            throw new DirectoryServiceException(e.toString());            
        }  finally {
            m_lock.releaseLock();
        }
    } 
    
    private static void quickSortElements (IDirElement[] els, final ElementComparator<IDirElement> c) {
        // Null or empty arrays are left as they are; quicksort itself needs at least one element
        // at a[low].
        if (els == null || els.length == 0) {
            return;
        }
        quicksort(els, 0, els.length -1, c);
    }

    /**
     * Sorts a[low..high] in place with the comparator; the order of equal elements is not
     * preserved. Recursion depth grows with unbalanced partitions.
     */
    static void quicksort(IDirElement[] a, int low, int high, final ElementComparator<IDirElement> c) {
        int i = low, j = high;
        // Middle element as pivot, written as low + (high-low)/2 so the index cannot overflow the
        // way (low+high)/2 could; sorted input does not degrade to the worst case.
        final IDirElement pivot = a[low + (high-low)/2];

        // Hoare-style partition: the inner scans stop at elements equal to the pivot, so the pivot
        // itself bounds both scans and i and j never run past the array ends.
        while (i <= j)                // partition into two segments
        {
            while (c.compare(a[i], pivot) < 0) i++;
            while (c.compare(a[j], pivot) > 0) j--;
            // Swap and step both indexes even when i == j, so the loop always makes progress and
            // ends with j < i.
            if (i <= j) {
                exchange(a, i, j);
                i++; j--;
            } // shuffle a pair that failed to fall into place
        }
        // recursively call myself to sort the two segments
        if (low < j) quicksort(a, low, j, c);
        if (i < high) quicksort(a, i, high, c);
    }

    private static void exchange(IDirElement[] a,int i, int j) {
        IDirElement temp = a[i]; a[i] = a[j]; a[j] = temp;
    }


    
    /**
     * Get all the files under the path from the folder space, including those in subordinate folders.
     *
     * @param path the path of a folder.
     * @param recurse not used; the folder is always processed recursively.
     * @param extension passed on to the folder listing
     * @return an IBlob object containing all the files.
     * @exception DirectoryServiceException
     */
    public IBlob getFiles(String path, boolean recurse, String extension)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFiles ");

        m_FSInterfaceIsUsed = true;

        try
        {
            m_lock.readLock();
            
            String[] fileNames = null;
            int arrayIndex = 0;
            
            // Only element maps are collected (getFolders false), so every entry has an
            // _ELEMENT_IDENTITY, except the first, which is the root folder's own map.
            ArrayList<HashMap> filesToGet = recursiveList(path, false, true, extension);
            fileNames = new String[filesToGet.size()];
                
            for (HashMap map : filesToGet) {
                fileNames[arrayIndex++] = ((IElementIdentity) map.get("_ELEMENT_IDENTITY")).getName();
            }
            
           // The nested getFiles takes the read lock again while this one still holds it.
           return getFiles(fileNames);
        }            
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * Gets multiple files specified in <code>fileElementNames</code> array param.<br>
     *
     * @param fileElementNames the names of the file elements.
     * @return an <code>IBlob</code> pointing to a zip file that holds one entry per existing file named in
     * <code>fileElementNames</code>. <code>Null</code> is returned if <code>fileElementNames</code> array param
     * contains no elements, or if no files with specified names exist. 
     * @exception DirectoryServiceException
     */
    public IBlob getFiles(String[] fileElementNames)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFiles ");

        m_FSInterfaceIsUsed = true;

        try
        {
            m_lock.readLock(); 
            return zipFiles(fileElementNames);
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Encapsulates all the files (the files and their contents are specified in the fileElementNames param) 
     * in a zip file and returns an IBlob pointing to that zipped file
     * 
     * @param fileElementNames the names of the files to be zipped
     * @return IBlob pointing to the generated zipped file
     * @throws DirectoryServiceException
     */
    public IBlob zipFiles(String[] fileElementNames) throws DirectoryServiceException {
        // A null or empty name list returns null before any file is created.
        if (fileElementNames == null || fileElementNames.length == 0) {
            return null;
        }
             
        String baseName = generateZipFileName();
        File zipFile = new File(m_blobCopiesDir,baseName);
        
        String zipFileName = null;
        FileOutputStream zipFileStream = null;
        ZipOutputStream zipOutStream = null;
        IBlob zipFileBlob = null;
        boolean hasEntries = false;     
                
        try {   
           
            zipFileName = zipFile.getCanonicalPath();
            zipFileStream = new FileOutputStream(zipFile);
            zipOutStream = new ZipOutputStream(zipFileStream);

            // for each file, create a new zip entry and append the file contents to it
            for (String elementName : fileElementNames) {
                
                // Names with no existing file are skipped without error, so a request where none
                // exist yields null instead of an empty zip.
                IBlob blob = getFSBlob(elementName, false, 0);
                if (blob == null) {
                    continue;
                }
                
                // Put each element in a separate zip entry
                zipOutStream.putNextEntry(new ZipEntry(elementName));
                
                InputStream blobStream = blob.getBlobStream();
                // Copies in 4 KB chunks; a read result below 1 (end of stream) ends the entry.
                byte[] bytes = new byte[4096];
                int bytesRead;
                while (true) {
                    bytesRead = blobStream.read(bytes);
                    if (bytesRead < 1) {
                        break;
                    }
                    zipOutStream.write(bytes, 0, bytesRead);
                }
                blobStream.close();
                zipOutStream.closeEntry();
                hasEntries = true;
            }
            
            // The zip is only kept and returned as a blob when at least one file was written; the
            // blob is looked up under the disk handler name plus the generated base name.
            if (hasEntries) {
                // Done writing entries; close the zipOutStream and get blob            
                zipOutStream.close();
                String blobName = DiskFileDSHandler.getHandlerName() + '/' + baseName;
                
                return getFSBlob(blobName, false, 0);
                
            } else {
                // Close the file stream and delete emtpy zip file
                zipFileStream.close();
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }     
        } catch (Exception ex) {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to save zip file " + zipFileName);
            dirE.initCause(ex);
            throw dirE;
        }    
        // If got here that means there are no entries in the zip file
        return null;
        
    }



    /**
     * lists all the elements and folders recursively under path
     * 
     * path entry in the first HashMap will point to the folder object, the elements and their paths
     * will be in the subsequent HashMaps in the ArrayList
     * 
     * @param path the name of the folder
     * @param getFolders passed on to the folder listing at each level
     * @param getElements passed on to the recursive calls
     * @param extension passed on to the folder listing at each level
     * @return an ArrayList of HashMaps (root folder - path will be in the first HashMap)
     * @throws DirectoryServiceException
     */
    
    public ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String extension)
    throws DirectoryServiceException
    {
        logDebugMessage(1024, "recursiveList " + path);
        m_FSInterfaceIsUsed = true;
        try
        {
            // The read lock is taken again on every recursion level and released in finally, so
            // the lock must allow a thread to hold it more than once.
            m_lock.readLock();    
                
            ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();
            
            HashMap pathAttributes = getMetaAttributes(path);

            // Only folders can be listed; an element path fails here. getMetaAttributes must
            // return a non-null map for this path.
            if ( pathAttributes.get("_FOLDER_NAME") == null ){
               throw new DirectoryServiceException(path + " is not a folder name");
            }
                        
            recursiveResult.add(pathAttributes);

            // Elements are always requested at this level; getElements is only passed on to the
            // recursive calls.
            ArrayList<HashMap> localResult = listFSAll(path, getFolders, true, extension);
            
            Iterator childrenIT = localResult.iterator();
            
            while (childrenIT.hasNext()) {
                
                HashMap childMap = (HashMap)childrenIT.next();
                String folderName = (String)(childMap.get("_FOLDER_NAME"));
                IElementIdentity elementID = (IElementIdentity)(childMap.get("_ELEMENT_IDENTITY"));
                
                // Subfolders are expanded in place, so each subfolder's own map comes before its
                // contents; with getFolders false no folder maps come back and only elements are
                // collected.
                if  (folderName !=null) {
                    recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
                
                } else {
                    recursiveResult.add(childMap);
                }
            }
            
            return recursiveResult;

        }            
        finally
        {
            m_lock.releaseLock();
        }        
    }

    /**
     * Returns a file name only; the file is created by the caller under m_blobCopiesDir.
     */
    private synchronized String generateZipFileName() {
        // roll-over this counter to 0 before it reaches Integer.MAX_VALUE
        if (m_zipFileCounter + 1 == Integer.MAX_VALUE) {
            m_zipFileCounter = 0;
        }
        // Example: "filesZipFile_1700000000000_0". Synchronized, so concurrent zip requests in the
        // same millisecond still get different counters.
        return "filesZipFile_" + System.currentTimeMillis() + "_" + m_zipFileCounter++;
    }

}
