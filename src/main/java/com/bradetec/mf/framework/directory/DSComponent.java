/*
 * Runs the domain's directory service as a container component and publishes its operations as
 * managed-bean metadata, which the static block builds. Most public operations check that the
 * service is started and, when it is fault tolerant, active. They then run a configure-permission
 * check and delegate to the IDirectoryService held in m_ds. init must run before start: it reads
 * the configuration, builds the fault tolerance StateManager and launches the uniqueness checker.
 * A non fault tolerant start opens the service at once, while a fault tolerant start opens
 * replicated storage whose DSStateHandler drives the state controllers. DSListener and
 * DSNamingListener push store changes to subscribed containers through the SubscriptionRegistry.
 */
package com.bradetec.mf.framework.directory;

import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mx.util.IEmptyArray;
import java.lang.reflect.Method;
import java.util.Hashtable;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.JMSConnectorServer;
import com.bradetec.mf.framework.util.StateManager;
import java.util.HashSet;
import javax.jms.JMSException;
import progress.message.client.EUserAlreadyConnected;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.agent.ClassLoaderFactory;
import com.bradetec.mf.framework.util.URLUtility;
import java.net.URL;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.framework.directory.impl.ExtendedSonicFSFileSystem;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mx.config.util.SonicFSFile;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import com.bradetec.mx.config.impl.Util;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.framework.directory.impl.DiskFileDSHandler;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;

/**
 * One instance serves as the target of every operation listed in OPERATION_INFOS, as the tracing
 * and class-loading helper for the store, and as the IGlobalComponentListener that
 * globalComponentAlreadyExists is called on when a clashing instance is found.
 */
public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility,
    IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener 
{

	/**
	 * init, destroy, getGlobalID and the uniqueness calls write the same literal directly instead
	 * of using this constant, so changing only the constant does not rename the component
	 * anywhere.
	 */
	public static final String 			GLOBAL_ID = "DIRECTORY SERVICE";
	
	public static final String 			READER_ROLE = "READER";

	/**
	 * Handed to the SubscriptionRegistry built in startDirectoryService as the lifetime of each
	 * subscription.
	 */
	public static final long			SUBSCRIPTION_DURATION	= 10800000; //180 min
	
	
	/**
	 * This is the element type that handleElementChange tests, as a literal, to pass
	 * authentication domain updates to the DS.
	 */
	private static final String			DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
		
	/**
	 * Passed to toArray in the batching code so that the result is typed IBasicElement[] rather
	 * than Object[]. One zero-length instance is shared because toArray allocates a new array
	 * whenever the list is not empty.
	 */
	private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];
	
	/**
	 * This is the name of the marker element that announceDirectoryServiceIsAvailable sends to
	 * containers. The static block creates that element with the same literal.
	 */
	public static final String 		DS_STARTUP_ELEMENT = "/_MFSystem/dsStartup";
	/**
	 * sendLogicalRenamings creates an element under this name to carry the serialized rename
	 * notifications to containers.
	 */
	public static final String 		DS_RENAMING_ELEMENT = "/_MFSystem/dsRenaming";

    /**
     * Created once in the static block and shared by every instance, so each startup announcement
     * resends this same object rather than a new one.
     */
    private static IDirElement m_dsStartupElement = null;
    // Names of operations whose reflective lookup failed, reported once the metadata is built
    private static String methodsWithErrors = "";
    /**
     * These are the parameter type names used for the remote leaseLock call to the fault tolerant
     * partner. They must match the public leaseLock(String, String, Integer) overload, because the
     * partner resolves the call by this signature.
     */
    private static final String[] LEASE_LOCK_SIGNATURE = { String.class.getName(), String.class.getName(), Integer.class.getName() };
    /**
     * These parameter type names match releaseLock(String, String).
     */
    private static final String[] RELEASE_LOCK_SIGNATURE = { String.class.getName(), String.class.getName() };
	
	/**
	 * The Change type, tagged with category index 3, is also declared in NOTIFICATION_INFOS, and
	 * sendElementChangeNotification uses the same literal for every content change.
	 */
	public static final String CHANGE_NOTIFICATION_TYPE = "Change";
	/**
	 * This notification is sent after Change only when the DS reports its FS interface in use. It
	 * carries the same elements translated to logical names.
	 */
	public static final String FSCHANGE_NOTIFICATION_TYPE = "FSChange";
	/**
	 * DSNamingListener broadcasts every batch of naming notifications under this type, deletions
	 * included.
	 */
	public static final String NAMING_NOTIFICATION_TYPE = "Naming";
	
	/**
	 * sendFTStateChange chooses between this type and RevertToStandby by its failover flag.
	 */
	public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
	public static final String REVERT_TO_STANDBY_NOTIFICATION_TYPE = "RevertToStandby";
	/**
	 * Declared in NOTIFICATION_INFOS with category index 0 and subcategory index 5.
	 */
	public static final String CONFIGURE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ConfigurePermissionDenied";
	
	// fault tolerance roles
	public static final String 			FAULT_TOLERANCE_ROLE_DEFAULT = "";
	/**
	 * readConfiguration sets BACKUP from the element type. readReplicationParameters sets PRIMARY
	 * when a replication connections reference exists and no role has been set yet. The empty
	 * default means the DS is not fault tolerant.
	 */
	public static final String			FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
	public static final String			FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP";

    // MBean metadata
    private static final ArrayList /* MBeanAttributeInfo */  ATTRIBUTE_INFOS = new ArrayList();
    /**
     * The static block appends to this list once, and getOperationInfos copies it into an array.
     * Overloads are separate entries that share one name, in the order they were added.
     */
    private static final ArrayList /* MBeanOperationInfo */  OPERATION_INFOS  = new ArrayList();
    /**
     * Holds three entries, one each for changes, failover and denied configure permission.
     */
    private static final ArrayList /* MBeanNotificationInfo */  NOTIFICATION_INFOS  = new ArrayList();

    
    // Directory separator char in string form.
    public static final String MF_DIR_SEPARATOR_STRING = new String(new char[] { '/' });

	/**
	 * configurePermissionCheck and checkPermissions skip every permission check for names under
	 * this prefix; both test the literal string rather than this constant.
	 */
	public static final String MFCONTEXT_ROOT_DIR = "/_MFContext";
	
	
	/**
	 * Used by clients to access hierarchical types
	 */
	 public static final String HIERARCHICAL_TYPES_PATH = "/mx/hierarchicalTypes/";

	/**
	 	Component start state
	 */	
	private short m_startState; 	
	/**
	 * These are the values of m_startState. startDirectoryService sets them, start reads them to
	 * decide on shutdown, and the activation code reads them to decide whether to flag a restart.
	 */
	private static final short STARTUP_STATE_STARTING = 0; 
	private static final short STARTUP_STATE_STARTED = 1;
	/**
	 * startDirectoryService reports this value instead of STARTED when m_dsStartedAtLeasetOnce is
	 * already true. It then reaches the startup announcement as the isRestart flag.
	 */
	private static final short STARTUP_STATE_RESTARTED = 2;
	/**
	 * start also sets this value when opening replicated storage throws. start's wait loop
	 * requests a shutdown each time it sees this value.
	 */
	private static final short STARTUP_STATE_FAILED = 3;  					// failed startup
	
	/**
	 * readReplicationParameters uses the same false default, as a literal, when
	 * DUAL_ACTIVE_RESOLUTION is missing.
	 */
	public static final boolean AUTOMATIC_DUAL_ACTIVE_RESOLUTION_DEFAULT = false;
	
	/**
	 * readReplicationParameters uses the same false default, as a literal, when
	 * BACKUP_FAILOVER_READ_ONLY is missing.
	 */
	public static final boolean BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;

    /**
     * This flag is true when the system property equals "true", ignoring case. The constructor can
     * also set it from the test hook file. Because the flag is static, once it is true it stays
     * true for every instance.
     */
    private static boolean m_startActive = System.getProperty("bradetec.mf.DS.startactive", "false").equalsIgnoreCase("true");
	
	/**
	 * Set through setContainer. handleElementChange uses it to regenerate the DS boot file.
	 */
	private ContainerImpl m_containerImpl;
	
	// fault tolerance configuration attributes
	private String m_id;
	/**
	 * Taken from HOST_DIRECTORY of the element the container supplies, even for a backup whose
	 * other attributes come from the primary. It falls back to "." only when the
	 * FILE_SYSTEM_STORAGE host directory is also unset.
	 */
	private String m_hostDir;
	private String m_domainName;
	/**
	 * Comes from FILE_SYSTEM_STORAGE and is put into the DS environment only when it is not empty.
	 */
	private String m_encryptionPassword;
	/**
	 * Holds the host directory from the FILE_SYSTEM_STORAGE attribute set. startDirectoryService
	 * passes it separately as FS_HOST_DIRECTORY_ATTRIBUTE.
	 */
	private String m_hostDirDepricated;
	/**
	 * Created by openStorageForReplication and null for a non fault tolerant DS, so every use
	 * tests it for null first.
	 */
	private DSStateHandler m_replicationStateHandler;
	private String m_faultToleranceRole = FAULT_TOLERANCE_ROLE_DEFAULT;
	
	/**
	 * Always set to the opposite of this DS's role. A non fault tolerant DS also gets PRIMARY,
	 * because it is not the primary. getPartnerAddress and the deep-synchronization log lines use
	 * this value.
	 */
	private String m_partnerRole = FAULT_TOLERANCE_ROLE_DEFAULT;

	// replication partner address
	private String m_FTpartnerAddress;
	/**
	 * The replication settings are read from REPLICATION_PARAMETERS with defaults 180, 30, 0, 80
	 * and -1 in declaration order. openStorageForReplication hands them to the storage unchanged.
	 */
	private int m_replicationRetryInterval;
	private int m_replicationPingInterval;
	private int m_replicationFailureDetectionTimeout;
	private int m_maxReplicationLogSize;
	private int m_replicationTimeout;
	/**
	 * readReplicationParameters forces this to true whenever m_backupFailoverReadOnly is true,
	 * whatever was configured.
	 */
	private boolean m_dualActiveResolution;
	/**
	 * When true, a backup that is not forced to start active opens its DS read-only. The failover
	 * log line also gains " (Read Only)" for a backup.
	 */
	private boolean m_backupFailoverReadOnly;
	/**
	 * Holds one map per entry of the REPLICATION_CONNECTIONS set. PROTOCOL, PRIMARY_PORT,
	 * BACKUP_PORT and WEIGHT are always filled, with defaults TCP, 22516, 22516 and 1. Addresses
	 * appear only when configured. The field stays null when no connections element is referenced.
	 */
	private HashMap[] m_replConnections;
	/**
	 * A shallow clone of the SSL_PARAMETERS map, so later changes to the element's own map do not
	 * show through. The map reaches the storage as REPLICATION_SSL.
	 */
	private HashMap m_replSSLParams;
	/**
	 * Holds host|canonical domain directory, plus |role when fault tolerant. It is built once by
	 * makeGlobalComponentUniquenessCall and sent with every uniqueness call.
	 */
	private String m_uniqunessCallID;
	
	/**
	 * This guard makes stopDirectoryService do nothing unless startDirectoryService completed
	 * successfully and nothing has stopped the DS since.
	 */
	private boolean m_dsStarted;

	/**
	 * Once true, it makes every later successful startDirectoryService report
	 * STARTUP_STATE_RESTARTED. clearDSState does not reset it.
	 */
	private boolean m_dsStartedAtLeasetOnce = false;
    
    /**
     * Non-null only between a successful startDirectoryService and the clearDSState that ends
     * stopDirectoryService. getDS exposes it directly.
     */
    private IDirectoryService    				m_ds = null;
	// the Storage Repository
	private Storage m_dsStorage;
	
	/**
	 * This thread repeats the uniqueness call. The thread object is also the monitor that
	 * uniquenessCheck notifies to cut its 3-second wait short.
	 */
	private Thread m_uniquenessCheckThread;
	/**
	 * uniquenessCheck sets this on the first response, which ends the retry loop after the current
	 * round.
	 */
	private boolean m_uniquenessCallReceived;
	/**
	 * Set before the conflict reply, so uniquenessCheck answers and shuts down at most once even
	 * if several conflicting responses arrive.
	 */
	private boolean m_responseSent;
	
	/**
	 * Records which subscribers, named by container canonical name, follow which storage names,
	 * directories and logical paths. startDirectoryService rebuilds it with m_ds as its persister
	 * each time.
	 */
	private SubscriptionRegistry m_registry;
	/**
	 * subscribeAll returns this handle for the DSListener. stopDirectoryService closes it before
	 * anything else.
	 */
	private INotificationConsumer m_consumer;
	
	/*
	 * Parent of the class loader that loaded this class.
	 */
	private URLClassLoader m_sharedLoader = (URLClassLoader) DSComponent.class.getClassLoader().getParent(); 
	
	// the DistributedLockManager
	private DistributedLockManager m_lockManager;
	
	// fault tolerance state manager
	private IStateManager m_faultToleranceStateManager;
	
	/**
	 * These three flags are derived from m_faultToleranceRole at the end of readConfiguration.
	 * Since the role can only be empty, PRIMARY or BACKUP, exactly one flag is true after that.
	 */
	private boolean m_isNotFaultTolerant;
	private boolean m_isPrimary;
	private boolean m_isBackup;
	
	/**
	 * The storage consults this flag through DSReplicationConroller.allowedToGetActive before it
	 * may turn active. It can be changed through the writable AllowFailover attribute.
	 */
	private boolean m_allowFailover = true;
	
	/**
	 * for use upon shutdown
	 */
	private Object m_shutdownLock = new Object();
		
	/**
	 * Created and registered by the constructor. After its updateTraceLevel has run once,
	 * setTraceMask(Integer) stops overriding the mask from configuration.
	 */
	private SdfMFTracingIntegration m_SdfMFTracingIntegration;

	/**
	 * Connects this component's trace mask to an external tracing framework in both directions.
	 * Framework updates arrive through updateTraceLevel and are pushed in with fromSDF true.
	 * Configuration updates reach the framework through setTraceMask(Integer), until the framework
	 * has made its first update.
	 */
	private class SdfMFTracingIntegration extends  AbstractMFComponentTracing {	
		
		//	set to true upon receipt of a traceLevel update call
		private boolean m_updateTraceLevelWasCalled = false;
		
		SdfMFTracingIntegration () {
			//	init with DS subsystem name
			super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
			// Starts from the mask the component already holds when the constructor builds this
			// object, so both sides agree from the beginning.
			setTraceMask(new Integer(DSComponent.this.m_traceMask));
		}
		
		//	query if update status was called before 
		boolean wasUpdated() {
			return m_updateTraceLevelWasCalled;
		}
		
		//	propagates the updated mask to the component
		@Override
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer) {
			super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
			// The flag is set before the mask is applied. From then on setTraceMask(Integer,
			// false) returns early, and configuration changes cannot overwrite what the framework
			// chose.
			m_updateTraceLevelWasCalled = true;
			// Passing fromSDF true skips the wasUpdated test and does not write the mask back into
			// this integration. The mask still reaches the component, the DS and replication
			// tracing.
			DSComponent.this.setTraceMask(this.getCurrentMask(), true);
		}
	}
    
    /**
     * Builds the bean metadata once, when the class loads. Hand-described operations list their
     * parameters explicitly. The others take their description and signature from the reflected
     * public method, so their Class arguments must match a public method exactly.
     */
    static
    {

    	// This variable is reused for every reflective lookup below.
    	Method method = null;

    	// Three attributes are read-only and one (AllowFailover) is read-write. Each is served by
    	// the getter or setter of the same name further down.
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultToleranceRole",
			String.class.getName(),
			"The fault tolerant role of the DS (primary or backup) or null if not fault tolerant.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultTolerantState",
			Short.class.getName(),
			"The current fault tolerant state of this Directory Service.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"FaultTolerantStateString",
			String.class.getName(),
			"The description of the current fault tolerant state of this Directory Service.",
			true,  // is readable
			false, // is writeable
			false  // is Is
			));
		
    	// The only writable attribute. setAllowFailover rejects writes on a non fault tolerant DS
    	// with IllegalStateException.
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
			"AllowFailover",
			Boolean.class.getName(),
			"When this Directory Service is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.",
			true,  // is readable
			true,  // is writeable
			false  // is Is
			));
		

	    // Holds the explicit parameter descriptions for hand-described operations and is
	    // reassigned before each one.
	    MBeanParameterInfo[] mbParamInfos = null;

    	// getDomain is described by hand with no parameters. Its implementation requires only the
    	// started state.
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDomain",
				"Gets the domain name for the configuration domain the Directory Service maintains.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				String.class.getName(),
				 MBeanOperationInfo.INFO // operation type
			)
    	);

        // A failed lookup prints its stack trace, and class loading continues with the rest of the
        // metadata.
        try
        {
        	method = DSComponent.class.getMethod("getView", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	        	"getView",
    	        	method
    			)
    		);

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDirectoryServiceVersion",
				"Gets the Directory Service version.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Integer.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);
    	
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getDirectoryServiceReleaseVersion",
				"Gets the Directory Service release version.",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				String.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);
    	
        try
        {
        	method = DSComponent.class.getMethod("setView", IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"setView",
    	        	method
    			)
    		);

        try
        {
        	method = DSComponent.class.getMethod("setViewGetToken", IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"setViewGetToken",
    	        	method
    			)
    		);

        try
        {
        	// This two-argument overload delegates to the three-argument one with offset 0.
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlob",
    			method
			)
    		);

        try
        {
        	// The offset-taking overload gets its own entry, so remote callers can choose where
        	// reading starts.
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class, Integer.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlob",
    			method
			)
    		);
   	    
        // From here on, most failed lookups are also appended to methodsWithErrors, which the end
        // of the static block prints as a single line.
        try
        {
        	method = DSComponent.class.getMethod("getBlobByLogicalName", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getBlobByLogicalName";
        	e.printStackTrace();
        }

        
        OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBlobByLogicalName",
				method
			)
        );
         
        try
        {
        	// The two-argument getElement reads by storage name and then checks read permission on
        	// the element's logical name.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getElement",
				 method
			)
    	);

       	try
        {
        	method = DSComponent.class.getMethod("logicalToStorage", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"logicalToStorage",method
					
    	        )
    	);
        
       	try
        {
        	method = DSComponent.class.getMethod("storageToLogical", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"storageToLogical",method
					
    	        )
    	);

        try
        {
        	// This overload adds getSubclassingDelta, which is passed straight to the DS.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElement",method
					
    	        )
    	);

        try
        {
        	// getElementIfUpdated takes the caller's backup version, the storage name and the
        	// caller's identity, and returns whatever the DS considers newer.
        	method = DSComponent.class.getMethod("getElementIfUpdated", Long.class, String.class, IElementIdentity.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElementIfUpdated",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElements",method
					
    	        )
    	);
    	
        try
        {
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getElements",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("getIdentity", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getIdentity",method
					
    	        )
    	);
    	

        try
        {
        	method = DSComponent.class.getMethod("getAllElements", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getAllElements",method
					
    	        )
    	);

        try
        {
        	// getAllElementsCompressed returns the same pruned elements as getAllElements, zipped
        	// into a byte array.
        	method = DSComponent.class.getMethod("getAllElementsCompressed", String.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"getAllElementsCompressed",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listAll", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listAll",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listDirectories", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listDirectories",method
					
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("listElements", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"listElements",method
					
    	        )
    	);

        try
        {
        	// Detaching a blob is checked as a delete on the owning element, unlike attach and
        	// append, which need write permission.
        	method = DSComponent.class.getMethod("detachBlob", IDeltaDirElement.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
				"detachBlob",method
					
    	        )
    	);

        try
        {
        	// deleteElement takes a storage name and maps it to a logical name for the delete
        	// check.
        	method = DSComponent.class.getMethod("deleteElement", String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteElement",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("unSubclassElement", String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"unSubclassElement",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("createDirectory", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	         	"createDirectory",method
    	        )
    	);

        try
        {
        	method = DSComponent.class.getMethod("deleteDirectory", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteDirectory",method
    	        )
    	);

       try
       {
       	method = DSComponent.class.getMethod("deleteDirectory", String.class, IDeltaView.class);
       }
       catch (Exception e)
       {
       	e.printStackTrace();
       }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"deleteDirectory", method
    	        )
    	);

       	try
       	{
       		// attachBlob and appendBlob below both need write permission on the element named by
       		// the delta's identity.
       		method = DSComponent.class.getMethod("attachBlob", IBasicElement.class, byte[].class, IDeltaView.class);
       	}
       	catch (Exception e)
       	{
       		e.printStackTrace();
       	}
       
       	OPERATION_INFOS.add(
       			new MBeanOperationInfo(
       					"attachBlob", method
       			)
       	);
    	
       	try
       	{
       		method = DSComponent.class.getMethod("appendBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class, IDeltaView.class);
       	}
       	catch (Exception e)
       	{
       		e.printStackTrace();
       	}
       
       	OPERATION_INFOS.add(
       			new MBeanOperationInfo(
       					"appendBlob", method
       			)
       	);
    
       	try
        {
        	method = DSComponent.class.getMethod("setElement", IBasicElement.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    	OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    	        	"setElement",method
    	        )
    	);

        try
        {
        	// upgrade5to6 is exposed with only started and active validation; it runs no
        	// permission check.
        	method = DSComponent.class.getMethod("upgrade5to6", String.class, String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"upgrade5to6", method
		        )
		 );
    
        try
        {
        	method = DSComponent.class.getMethod("setElementReleaseVersion", String.class, String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"setElementReleaseVersion", method
		        )
		 );
    
        try
        {
        	// setElements checks every delta and every deleted name before any change is made.
        	method = DSComponent.class.getMethod("setElements", IBasicElement[].class, String[].class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"setElements",method
		        )
		 );
        
        try
        {
        	// Four cloneElement overloads are registered: source given by storage name or by
        	// delta, each with and without a template flag.
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, IDeltaView.class);
        	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, Boolean.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );
        
        try
        {
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, Boolean.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneElement", method
                )
         );

        try
        {
        method = DSComponent.class.getMethod("subclassElement", IBasicElement.class, String.class, IDeltaView.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
					"subclassElement", method
		        )
		 );

        try
        {
        	method = DSComponent.class.getMethod("exportElementToXML", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportElementToXML",  method
		        )
		 );

        try
        {
        	method = DSComponent.class.getMethod("exportDSBootFileString", String.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportDSBootFileString",
		    			method
		        )
		 );

    	// exportDirectoryToXML is described by hand with a single String parameter, and its impact
    	// is given as ACTION.
    	mbParamInfos = new MBeanParameterInfo [] 
		   {
    		new MBeanParameterInfo("dirName", String.class.getName(), "The Directory Service directory to export.")
		   };
    	
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"exportDirectoryToXML",
						"Exports (returns) the given Directory Service directory as an single XML document. Warning: "
		    				+ "The returned string may be very large.",
		    			mbParamInfos,
		    			String.class.getName(),
		    			 MBeanOperationInfo.ACTION
		        )
		 );

		// dumpContentsToXML takes no parameters and declares a Void return.
		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"dumpContentsToXML",
						"Dumps an entire directory into an XML document in the current working directory of the container hosting"
    						+ " the DS. The dump file will be named \"dump.<domain name>.<n>.xml\" where <n> is a version number "
							+ "one greater than existing dump files (starting at 0).",
		    			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
		    			Void.class.getName(), 
		    			MBeanOperationInfo.ACTION
		    	)
		);

    	mbParamInfos = new MBeanParameterInfo [] 
		   {
    		new MBeanParameterInfo("XMLDocument", String.class.getName(), "The XML formatted content to be imported.")
		   };

		OPERATION_INFOS.add(
		        new MBeanOperationInfo(
		    			"importFromXML",
						"Import a directory or an element from an XML document.",
		    			mbParamInfos,
		    			Void.class.getName(), 
		    			MBeanOperationInfo.ACTION
		    	)
		);


		// The return type is the class name of String[], taken from an empty array instance.
		OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
    	    		"listExternalDomainWithManagementSPI",
					"Return list of external domain descriptors that have been configured with Management SPI.",
    	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
    	        	(new String[]{}).getClass().getName(),
    	        	MBeanOperationInfo.INFO
    			)
    		);

    	// The external domain descriptor named here is passed unchanged to the DS reload.
    	mbParamInfos = new MBeanParameterInfo [] 
   		   {
    		new MBeanParameterInfo("mfDomainDescriptor", String.class.getName(), "The name of the external domain")
			};
    	    	
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
    	    			"reloadExternalAuthenticationDomain",
						"Reloads the external domain that matches the descriptor passed in.",
    				    mbParamInfos,
		    	    	Boolean.class.getName(),
		    	    	 MBeanOperationInfo.ACTION
	    			)
	    		);

    	// startBackup passes the directory and the overwrite flag to the DS, which runs the backup
    	// asynchronously.
    	mbParamInfos = new MBeanParameterInfo [] 
   		   {
    		new MBeanParameterInfo("backupDir", String.class.getName(), "The directory to use for the backup"),
    		new MBeanParameterInfo("overwrite", Boolean.class.getName(), "Overwrite the existing DS if there is one in the backup directory")
			};
    	    	
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"startBackup",
					"Start the backup process asynchronously",
    				    mbParamInfos,
		    	    	Void.class.getName(),
		    	    	 MBeanOperationInfo.ACTION
	    			)
	    		);

    	OPERATION_INFOS.add(
    	    	new MBeanOperationInfo(
	    		"getBackupStatus",
				"Return a BackupStatus object with information about the last backup",
	    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				IBackupStatus.class.getName(),
				 MBeanOperationInfo.INFO
			)
    	);

		// leaseLock treats the lease duration as seconds and multiplies it by 1000 before calling
		// the lock manager. A negative value marks a call forwarded by the partner.
		mbParamInfos = new MBeanParameterInfo [] 
		   {
				new MBeanParameterInfo("lockName", String.class.getName(), "The name of the lock to be acquired."),
				new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock (if acquired) should be held."),
				new MBeanParameterInfo("leaseDuration", Integer.class.getName(), "The duration the lock lease will remain in effect (cannot be (re)acquired using a different key). After the duration has expired the lock can be acquired under a different key.")
		   };
			
		// This entry's Boolean return type matches the Boolean that leaseLock returns.
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"leaseLock",
					"Leases the named lock against the given key for the given period. Returns true if the the lock was successfully acquired, false if not.",
		    	    		mbParamInfos,
						Boolean.class.getName(), 
						MBeanOperationInfo.ACTION
    			)
    		);

		mbParamInfos = new MBeanParameterInfo [] 
		   {
				new MBeanParameterInfo("lockName", String.class.getName(), "The name of the acquired lock."),
				new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock was acquired.")
		   };
				  
		// releaseLock acts only on the local lock manager and is not forwarded to the partner.
		OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
					"releaseLock",
					"Releases a previously acquired lock (if that lock is still held against the given key).",
						mbParamInfos,
					Void.class.getName(),  
					MBeanOperationInfo.ACTION      
    			)
    		);

        // From here on the FS operations are registered. They address elements by logical path and
        // mostly rely on SharedPermissionChecks.
        try
        {
        	method = DSComponent.class.getMethod("attachFSBlob", IBasicElement.class, byte[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", attachFSBlob2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"attachFSBlob", method
     					
     	        )
     	);
     
        try
        {
        	method = DSComponent.class.getMethod("appendFSBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
     
        OPERATION_INFOS.add(
               new MBeanOperationInfo(
                              "appendFSBlob", method
                       )
       );    
        // cloneFSBlob checks read permission on the source and write permission on the copy's
        // parent folder.
        try
        {
        	method = DSComponent.class.getMethod("cloneFSBlob", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSBlob";
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
      	        new MBeanOperationInfo(
      	    			"cloneFSBlob", method
      	    			        )
      	       )
      ;
        
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneFSElement", method
                )
         );
        
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "cloneFSElement", method
                )
         );
  
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement3";
        	e.printStackTrace();
        }
         
        OPERATION_INFOS.add(
         	        new MBeanOperationInfo(
         			"cloneFSElement", method
         					
         	        )
         	);
        
        try
        {
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", cloneFSElement4";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
         	        new MBeanOperationInfo(
         			"cloneFSElement", method
         					
         	        )
         	);
        

        try
        {
        	method = DSComponent.class.getMethod("createFolder", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", createFolder";
        	e.printStackTrace();
        }

        OPERATION_INFOS.add(
    	        new MBeanOperationInfo(
    				"createFolder", method
    					
    	        )
    	);
       
        try
        {
                method = DSComponent.class.getMethod("createFolder", String.class, Boolean.class);
        }
        catch (Exception e)
        {
                        methodsWithErrors += ", createFolder";
                e.printStackTrace();
        }

        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "createFolder", method
                                
                      )
        );
           
        try
        {
        	method = DSComponent.class.getMethod("copyFiles", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", copyFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"copyFiles", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("createFSElement", IDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", createFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"createFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("defineElementMetaAttributes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", defineElementMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"defineElementMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("defineFolderMetaAttributes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", defineFolderMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"defineFolderMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("deleteFolder", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", deleteFolder";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"deleteFolder", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("deleteFSElement", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", deleteFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"deleteFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("detachFSBlob", IDeltaDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", detachFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"detachFSBlob", method
     					
     	        )
     	);
        
        // executeTransaction passes the framework context on to the DS together with the
        // transaction.
        try
        {
        	method = DSComponent.class.getMethod("executeTransaction", IDSTransaction.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", executeTransaction";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"executeTransaction", method
     					
     	        )
     	);

        try
        {
        	method = DSComponent.class.getMethod("getBackReferenceTypes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getBackReferenceTypes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getBackReferenceTypes", method
     					
     	        )
     	);
        
        try
        {
        	// getCreateContainerConfiguration takes two Hashtables of default parameters, used
        	// only when a container has to be created.
        	method = DSComponent.class.getMethod("getCreateContainerConfiguration", String.class, String.class, String.class, Hashtable.class, Hashtable.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getCreateContainerConfiguration";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getCreateContainerConfiguration", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getReferences", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getDefinedElementMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getDefinedElementMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getDefinedElementMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getDefinedFolderMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getDefinedFolderMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getDefinedFolderMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getElementsByLogicalNames", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getElementsByLogicalNames ";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getElementsByLogicalNames", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSBlob", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class, Integer.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSBlob";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSBlob", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFiles", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFiles", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFiles", String.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFiles";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFiles", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);
        	}
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
       
        try
        {
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);
        	}
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElement3";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements1";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements2";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        try
        {
        	// This getFSElements overload takes and returns a QueryBatch, so large query results
        	// can be fetched in parts.
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class, QueryBatch.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements3";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        
        try
        {
        	method = DSComponent.class.getMethod("getFSElements", String.class, Boolean.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSElements4";
        	e.printStackTrace();
        }
                
        OPERATION_INFOS.add(
             new MBeanOperationInfo(
               "getFSElements", method
                                
           )
       );
        
        try
        {
        	method = DSComponent.class.getMethod("getFSIdentity", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getFSIdentity";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getFSIdentity", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getMetaAttributes", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", getMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFolders", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFolders";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFolders", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listAllFolders", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listAllFolders";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listAllFolders", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFSAll", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSAll";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSAll", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFSAll", String.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSAll";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSAll", method
     					
     	        )
     	);
        
        try
        {
        	// recursiveList takes separate flags for including folders and elements, plus an
        	// extension filter passed to the DS listing.
        	method = DSComponent.class.getMethod("recursiveList", String.class, Boolean.class, Boolean.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", recursiveList";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"recursiveList", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("listFSElements", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", listFSElements";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"listFSElements", method
     					
     	        )
     	);
        
 
        try
        {
        	method = DSComponent.class.getMethod("rebuildBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", rebuildBackReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"rebuildBackReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("repairReferences", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", repairReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"repairReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("rename", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", rename";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"rename", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("renameFolder", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", renameFolder";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"renameFolder", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("renameFile", String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", renameFile";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"renameFile", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("resetBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", resetBackReferences";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"resetBackReferences", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("revertToTemplate",String.class, AttributeName[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", revertToTemplate";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"revertToTemplate", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setBackReferenceTypes", String[].class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setBackReferenceTypes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setBackReferenceTypes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setComplexStorageHint",String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setComplexStorageHint";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setComplexStorageHint", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setMetaAttributes",String.class, HashMap.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setMetaAttributes", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("getStorageToLogicalMap", IEmptyArray.EMPTY_CLASS_ARRAY);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setMetaAttributes";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"getStorageToLogicalMap", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setStorageHint",String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setStorageHint1";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setStorageHint", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("setStorageHint",String.class, String.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", setStorageHint2";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"setStorageHint", method
     					
     	        )
     	);
      
        try
        {
        	method = DSComponent.class.getMethod("subclassFSElement", IBasicElement.class, String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", subclassFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"subclassFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("unSubclassFSElement", String.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", unSubclassFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"unSubclassFSElement", method
     					
     	        )
     	);
        
        try
        {
        	method = DSComponent.class.getMethod("updateFSElement", IDeltaDirElement.class);
        }
        catch (Exception e)
        {
			methodsWithErrors += ", updateFSElement";
        	e.printStackTrace();
        }
        
        OPERATION_INFOS.add(
     	        new MBeanOperationInfo(
     				"updateFSElement", method
     					
     	        )
     	);

        // Security related operations
        mbParamInfos = new MBeanParameterInfo [] 
      		   {
					new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to set permissions on"),
					new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure"),
					new MBeanParameterInfo("permissions", IManagementPermission[][].class.getName(), "Permissions to set on the paths")
      		   };
      				  
           // The permission-management operations below are described by hand. Their
           // implementations do nothing, or return an empty result, when permission checking is
           // disabled.
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"setManagementPermissions",
      				"Set manage or configure permissions to the paths indicated",
      					mbParamInfos,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           
           mbParamInfos = new MBeanParameterInfo [] 
     		   {
     				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to get permissions for"),
     				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
     		   };
     				  
          // The return type is a two-dimensional array of IManagementPermission.
          OPERATION_INFOS.add(
     	    	    	new MBeanOperationInfo(
     				"getManagementPermissions",
     				"Return the manage or configure permissions for the paths indicated",
     					mbParamInfos,
     					IManagementPermission[][].class.getName(), 
     				MBeanOperationInfo.INFO
     			)
     		);
          
           mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from"),
        				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure"),
        				new MBeanParameterInfo("principals", String[][].class.getName(), "Principals with permissions to be removed")
        		   };
        				  
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"removeManagementPermissions",
      				"Remove manage or configure permissions from the paths indicated",
      					mbParamInfos,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           mbParamInfos = new MBeanParameterInfo [] 
           		   {
           				new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from"),
           				new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
           		   };
           				  
              // A second removeManagementPermissions entry describes the two-argument overload,
              // which removes permissions without naming principals.
              OPERATION_INFOS.add(
         	    	    	new MBeanOperationInfo(
         				"removeManagementPermissions",
         				"Remove manage or configure permissions from the paths indicated",
         					mbParamInfos,
         				Void.class.getName(),  
         				MBeanOperationInfo.ACTION      
         			)
         		);
              

           // removeAllManagementPermissions takes no parameters and, like the others, is skipped
           // when permission checking is disabled.
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"removeAllManagementPermissions",
      				"Remove all management permissions",
      				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);
             
           OPERATION_INFOS.add(
      	    	    	new MBeanOperationInfo(
      				"setDefaultManagementPermissions",
      				"Set default permissions for the Administrators group",
      				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
      				Void.class.getName(),  
      				MBeanOperationInfo.ACTION      
      			)
      		);

           mbParamInfos = new MBeanParameterInfo [] 
         		   {
         				new MBeanParameterInfo("forUpdate", Boolean.class.getName(), "Whether the returned element should allow updates to it")
         		   };
               
          // The forUpdate flag reaches getDomainElement as the Boolean _doLock parameter and is
          // passed to the DS unchanged.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"getDomainElement",
				"Return the element containing the domain-wide management security and auditing settings",
					mbParamInfos,
				IDirElement.class.getName(), 
				MBeanOperationInfo.INFO
			)
		);

           mbParamInfos = new MBeanParameterInfo [] 
          		   {
          				new MBeanParameterInfo("element", IDeltaDirElement.class.getName(), "The element modifications")
          		   };
               
          // setDomainElement needs root write permission before the DS applies the delta.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"setDomainElement",
				"Sets the domain-wide security and audit settings",
					mbParamInfos,
				IDeltaDirElement.class.getName(), 
				MBeanOperationInfo.INFO
			)
		);
          mbParamInfos = new MBeanParameterInfo [] 
          		   {
          				new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which we halt notifications"), 
          				new MBeanParameterInfo("allowTypes", String[].class.getName(), "The container will continue to receive notifications for changes of this type")
          		   };
               
          // Impact 0 equals MBeanOperationInfo.INFO. It is also used for
          // resumeChangeNotifications.
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"suspendChangeNotifications",
				"Stops sending change notifications to a container, optionally lets notifications through for element types in allowTypes",
					mbParamInfos,
				Void.class.getName(), 
		        0
			)
		);
          
          mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which the DS will resume notifications")
        		   };
             
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"resumeChangeNotifications",
				"Resumes sending change notifications to a container, used in testing",
					mbParamInfos,
				Void.class.getName(), 
		        0
			)
		);
          
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"resumeAllChangeNotifications",
				"Resumes sending change notifications to all containers, used in testing",
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Void.class.getName(), 
		        MBeanOperationInfo.ACTION 
			)
		);
          
          // registerInterestInChanges only records the subscription. It reuses the logical-name
          // lookup and discards the element it finds.
          mbParamInfos = new MBeanParameterInfo [] 
        		   {
        				new MBeanParameterInfo("subscriber", String.class.getName(), "Runtime ID of the container registering notifications"),
        				new MBeanParameterInfo("logicalName", String.class.getName(), "Logical name of the configuration which the container is interested in")
        		   };
             
          OPERATION_INFOS.add(
	    	    	new MBeanOperationInfo(
				"registerInterestInChanges",
				"Register the interest of the container in changes to the configuration named by the logical name",
					mbParamInfos,
				Void.class.getName(), 
		        MBeanOperationInfo.ACTION 
			)
		);
          
       // ----- Notifications -----
          
   
          String[] notifTypes = null;

          // Each notification's type list holds the category text, the subcategory text and the
          // type string. This entry uses index 3 of both text arrays, the same indexes
          // sendElementChangeNotification uses for Change.
          notifTypes = new String[]{INotification.CATEGORY_TEXT[3],INotification.SUBCATEGORY_TEXT[3],"Change"};
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Configuration change(s) propagated by the Directory Services."));
    	
          // Failover uses index 0 for both texts, matching the values sendFTStateChange passes.
          notifTypes = new String[]{INotification.CATEGORY_TEXT[0],INotification.SUBCATEGORY_TEXT[0],"Failover"};
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Standby service has failed over to become the active service."));
    	    
          // ConfigurePermissionDenied shares category index 0 with Failover but uses subcategory
          // index 5.
          notifTypes = new String[]{INotification.CATEGORY_TEXT[0],INotification.SUBCATEGORY_TEXT[5],"ConfigurePermissionDenied"};
    	    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "User has been denied permission to perform a configuration task."));

          // dsStartup element
          m_dsStartupElement = ElementFactory.createElement("/_MFSystem/dsStartup", "startup", "2.0");
          
          // The list starts empty and each entry begins with ", ", so anything printed means at
          // least one lookup failed.
          if(methodsWithErrors.length() > 0)
	      {
	      	System.out.println("Methods with errors == " + methodsWithErrors);
	      }
    }
  
  /**
   * The container implementation is needed only to regenerate the boot file from
   * handleElementChange. It must be set before such changes arrive.
   */
  public void setContainer(ContainerImpl containerImpl)
  {
    m_containerImpl = containerImpl;
  }
  
  /**
   * Resets both groups of state and registers the tracing integration. The start-active test hook
   * is consulted only when the system property has not already enabled start-active.
   */
  public DSComponent()
  {
    clearDSState();
    clearDSAccessParameters();
    m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
    m_SdfMFTracingIntegration.register();
    if (!m_startActive)
    {
      // testStartActive(true) deletes the hook file when it finds it, so the hook takes effect
      // once. Because m_startActive is static, the resulting true then applies to later instances
      // as well.
      m_startActive = testStartActive(true);
    }
  }
  
  /**
   * Clears the configuration-derived values and the storage handles. readConfiguration fills the
   * former again during init.
   */
  private void clearDSAccessParameters()
  {
    m_id = null;
    m_hostDir = null;
    m_domainName = null;
    m_encryptionPassword = null;
    m_hostDirDepricated = null;
    
    m_dsStorage = null;
    m_replicationStateHandler = null;
  }
  
  /**
   * Clears the state of one DS run. stopDirectoryService calls this after closing, so the next
   * startDirectoryService builds a fresh registry and consumer.
   */
  private void clearDSState()
  {
    m_uniquenessCheckThread = null;
    m_uniqunessCallID = null;
    m_consumer = null;
    m_ds = null;
    m_uniquenessCallReceived = false;
    m_responseSent = false;
    m_dsStarted = false;
    m_registry = null;
  }
  
  /**
   * Appends the DS-specific bits to the base list. The same bits are tested in this class in
   * hexadecimal, for example 256 as 0x100 and 2048 as 0x800.
   */
  public String getTraceMaskValues()
  {
    return new StringBuilder().append(super.getTraceMaskValues()).append(",").append("16=startup,32=updates,64=pass,128=container access,256=configuration notifications,512=validation triggers,1024=all directory service access,2048=fault detection").toString();
  }
  
  /**
   * A missing TRACE_MASK attribute resets tracing to 0 instead of keeping the previous mask.
   */
  public void setTraceMask(IAttributeSet dsAtts)
  {
    Integer traceMaskObject = (Integer)dsAtts.getAttribute("TRACE_MASK");
    if (traceMaskObject == null) {
      traceMaskObject = new Integer(0);
    }
    setTraceMask(traceMaskObject);
  }
  
  public void setTraceMask(Integer traceMask)
  {
    // Configuration-side entry point. It is ignored once the tracing framework has set a mask
    // itself.
    setTraceMask(traceMask, false);
  }
  
  /**
   * Applies a mask to the component, the DS and replication tracing. A configuration call (fromSDF
   * false) returns early if the framework has already updated the mask, and otherwise first copies
   * the mask into the framework integration.
   */
  private void setTraceMask(Integer traceMask, boolean fromSDF)
  {
    if (!fromSDF)
    {
      if (m_SdfMFTracingIntegration.wasUpdated()) {
        return;
      }
      m_SdfMFTracingIntegration.setTraceMask(traceMask);
    }
    super.setTraceMask(traceMask);
    // m_ds is null before startDirectoryService and after a stop. startDirectoryService applies
    // the mask again once the DS exists, so nothing is lost.
    if (m_ds != null) {
      m_ds.setTraceMask(traceMask);
    }
    // The replication tracing switch is static storage-wide state and only looks at bit 0x800.
    setReplicationTracing(traceMask.intValue());
  }

  IStateManager getFaultToleranceStateManager()
  {
    return m_faultToleranceStateManager;
  }
  
  /**
   * Exposes the framework context held by the base class. SharedPermissionChecks and the
   * permission manager lookups take it from here.
   */
  IFrameworkComponentContext getContext()
  {
    return m_frameworkContext;
  }
  
  /**
   * Broadcasts a Failover or RevertToStandby notification carrying this DS's role. It is skipped
   * when no context has been set yet.
   */
  void sendFTStateChange(boolean failover)
  {
    if (m_context == null) {
      return;
    }
    INotification notification = m_context.createNotification((short)0, INotification.SUBCATEGORY_TEXT[0], failover ? "Failover" : "RevertToStandby", 2);
    notification.setLogType((short)1);
    notification.setAttribute("FaultToleranceRole", m_faultToleranceRole);
    super.m_context.sendNotification(notification);
  }
  
  public String getFaultToleranceRole()
  {
    return m_faultToleranceRole;
  }
  
  /**
   * Reads the live state from the state manager, so it needs init to have created that manager.
   */
  public Short getFaultTolerantState()
  {
    return new Short(m_faultToleranceStateManager.getState(null));
  }
  
  /**
   * Example: with the manager in state 3 and storage state 4, the result is STATE_TEXT[3] followed
   * by "; Synchronizing". With no replication handler, or with any other storage state, only the
   * state text is returned.
   */
  public String getFaultTolerantStateString()
  {
    String storageState = null;
    if (m_replicationStateHandler != null) {
      storageState = m_replicationStateHandler.getStandbyStorageState();
    }
    storageState = storageState != null ? "; " + storageState : "";
    return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)] + storageState;
  }
  
  public Boolean getAllowFailover()
  {
    // null signals that the attribute does not apply to a non fault tolerant DS.
    return m_isNotFaultTolerant ? null : new Boolean(m_allowFailover);
  }
  
  /**
   * Only an actual change is acted on. The change is logged unless the DS is in state 2, which
   * validateActive treats as active, and the new value then takes effect for the next storage
   * request.
   */
  public void setAllowFailover(Boolean allowFailover)
  {
    if (m_isNotFaultTolerant) {
      throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant Directory Service");
    }
    boolean allow = allowFailover.booleanValue();
    if (allow != m_allowFailover)
    {
      if (m_faultToleranceStateManager.getState(null) != 2) {
        super.m_context.logMessage("Failover " + (allow ? "reenabled" : "disabled"), allow ? 3 : 2);
      }
      m_allowFailover = allow;
    }
  }
  
  public String getGlobalID()
  {
    return "DIRECTORY SERVICE";
  }
  
  public MBeanAttributeInfo[] getAttributeInfos()
  {
    // toArray with a typed empty array returns a new MBeanAttributeInfo array whenever the list is
    // not empty, so callers cannot alter the shared list.
    return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
  }
  
  public MBeanOperationInfo[] getOperationInfos()
  {
    return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
  }
  
  public MBeanNotificationInfo[] getNotificationInfos()
  {
    return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
  }
  
  /**
   * Must run before start. It reads the configuration, registers the global component names for
   * this role, builds the state manager and the lock manager, and finally starts the uniqueness
   * checker.
   */
  public void init(IComponentContext context)
  {
    super.init(context);
    readConfiguration(context);
    
    // Depends on m_partnerRole, which readConfiguration has just set, so it must stay after that
    // call.
    m_FTpartnerAddress = getPartnerAddress();
    try
    {
      // A non fault tolerant DS registers under both the role-less name and the PRIMARY name,
      // occupying the same names that a PRIMARY instance would register.
      if (m_isNotFaultTolerant)
      {
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, this);
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY", this);
      }
      else
      {
        StringBuffer sb = new StringBuffer();
        sb.append(IContainer.NEWLINE);
        sb.append(IContainer.NEWLINE);
        sb.append('\t');
        sb.append("Fault tolerant role \"").append(m_faultToleranceRole).append("\".");
        // The start-active setting matters only for a backup, so only a backup reports it in the
        // startup message.
        if (m_isBackup)
        {
          sb.append(IContainer.NEWLINE);
          sb.append('\t');
          sb.append("Start active is ").append(m_startActive ? "enabled." : "disabled.");
        }
        sb.append(IContainer.NEWLINE);
        super.m_context.logMessage(sb.toString(), 4);
        
        // A fault tolerant DS registers only under its role here. ToActiveStateController adds the
        // role-less name when the DS becomes active.
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole, this);
      }
    }
    catch (Exception e)
    {
      Exception linkedException = null;
      // An already-connected client is recognized through the JMS linked exception and leads to a
      // different exit code than other communication failures.
      if ((e instanceof JMSException)) {
        linkedException = ((JMSException)e).getLinkedException();
      }
      // Fault tolerant instances prefix their messages with the role in brackets, for example
      // "[BACKUP] ".
      String msgPrefix = m_isNotFaultTolerant ? "" : '[' + m_faultToleranceRole + "] ";
      if ((linkedException != null) && ((linkedException instanceof EUserAlreadyConnected)))
      {
        m_context.logMessage(msgPrefix + "Failed communications initialization (probably already running)", 1);
        
        m_container.shutdown(5);
      }
      else
      {
        m_context.logMessage(msgPrefix + "Failed communications initialization, trace follows...", e, 1);
        m_container.shutdown(9);
      }
    }
    // A non fault tolerant DS becomes the container's local DS at once. Its state manager stays in
    // state 0 with no controllers, and validateActive never consults it.
    if (m_isNotFaultTolerant)
    {
      m_container.setLocalDS(this);
      m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short)0);
    }
    else
    {
      super.m_context.logMessage(new StringBuilder().append("Initial state: \"").append(IFaultTolerantState.STATE_TEXT[1]).append('"').toString(), 3);
      
      // A fault tolerant DS starts in state 1. Requests to state 3 from 1 or 2 run
      // ToStandbyStateController, and requests to state 2 from 1 or 3 run ToActiveStateController.
      m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short)1);
      
      IStateController controller = null;
      
      controller = new ToStandbyStateController();
      m_faultToleranceStateManager.registerStateController(controller, (short)1, (short)3, null);
      m_faultToleranceStateManager.registerStateController(controller, (short)2, (short)3, null);
      
      controller = new ToActiveStateController();
      m_faultToleranceStateManager.registerStateController(controller, (short)1, (short)2, null);
      m_faultToleranceStateManager.registerStateController(controller, (short)3, (short)2, null);
      
      // The listener sees every completed transition and handles the logging, the failover
      // notifications and the subscription renewal.
      m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
    }
    m_lockManager = new DistributedLockManager(this, m_frameworkContext);
    
    // Started last, so the identity string it sends already includes the host directory and role
    // read above.
    makeGlobalComponentUniquenessCall();
  }
  
  /**
   * Builds the address of the partner DS's pseudo container. For domain Domain1 the result is
   * "Domain1." followed by the pseudo container ID for m_partnerRole and then ":ID=DIRECTORY
   * SERVICE".
   */
  private String getPartnerAddress()
  {
    StringBuffer partner = new StringBuffer();
    partner.append(getContext().getComponentName().getDomainName());
    partner.append('.');
    partner.append(JMSConnectorServer.getPseudoContainerID("DIRECTORY SERVICE", m_partnerRole));
    
    partner.append(':').append("ID=").append("DIRECTORY SERVICE");
    return partner.toString();
  }
  
  /**
   * Synchronized with stop. A fault tolerant DS does not start the directory service here: it
   * opens replicated storage, whose state reports move the state manager, whose controllers then
   * start or stop the DS.
   */
  public synchronized void start()
  {
    // Nothing is done if the base component is already in state 3, the state validateStarted
    // accepts.
    if (super.m_state == 3) {
      return;
    }
    
    if (!m_isNotFaultTolerant)
    {
      try
      {
        openStorageForReplication();
      }
      catch (Throwable t)
      {
        // Recording the failure lets the wait loop below see it as well and request the shutdown
        // again while it waits.
        m_startState = STARTUP_STATE_FAILED;
        shutdown(t.getMessage(), new Integer(4));
      }
      // The base start runs before waiting, so start returns only after the state manager has left
      // its initial state or the container is closing.
      super.start();
      synchronized (m_faultToleranceStateManager)
      {
        // Waits in one-second steps while the manager is still in state 1. After each wake-up it
        // returns if the container is closing and requests a shutdown if startup has failed.
        while (m_faultToleranceStateManager.getState(null) == 1)
        {
          try
          {
            m_faultToleranceStateManager.wait(1000L);
          }
          catch (InterruptedException localInterruptedException) {}
          if (m_container.isClosing())
          {
            return;
          }
          if (m_startState == STARTUP_STATE_FAILED) {
            shutdown(null, new Integer(4));
          }
        }
      }
    }
    else
    {
      // Non fault tolerant: the DS opens directly, and a failed start requests a container
      // shutdown.
      if (startDirectoryService(super.m_context) == STARTUP_STATE_FAILED) {
        shutdown(null, new Integer(4));
      }
      // Informs only the subscribers the DS has persisted (isGlobalAnnouncement false), flagged as
      // a restart when an earlier run had already succeeded.
      announceDirectoryServiceIsAvailable(m_startState == STARTUP_STATE_RESTARTED, false);
      
      super.start();
      
      // Subscribed after the base start, so the library folder and external domain subscriptions
      // exist once the component is running.
      makeConfigChangeSubscriptions();
    }
  }
  
  /**
   * A non fault tolerant DS just stops the directory service. A fault tolerant one first closes
   * the replication handler so its activator thread exits, and only when active (state 2) does it
   * drop the role-less name, stop the DS and close the storage.
   */
  public synchronized void stop()
  {
    if (super.m_state == 1) {
      return;
    }
    if (m_isNotFaultTolerant)
    {
      stopDirectoryService(false);
    }
    else
    {
      if (m_replicationStateHandler != null) {
        m_replicationStateHandler.close();
      }
      if (m_faultToleranceStateManager.getState(null) == 2)
      {
        m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
        
        stopDirectoryService(false);
        if (m_dsStorage != null) {
          m_dsStorage.close();
        }
        m_dsStorage = null;
      }
    }
    super.stop();
  }
  
  /**
   * Unregisters every name that init or the activation controller registered and closes the
   * replication handler. It then stops the DS, which does nothing if it is already stopped, closes
   * the storage and releases the locks before the base destroy.
   */
  public void destroy()
  {
    m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
    if (m_isNotFaultTolerant) {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY");
    } else {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole);
      if (m_replicationStateHandler != null) {
        m_replicationStateHandler.close();
      }
    }
    stopDirectoryService(false);
    if (m_dsStorage != null) {
      m_dsStorage.close();
    }
    m_dsStorage = null;
    m_lockManager.cleanup();
    super.destroy();
  }
  
  /**
   * The state manager runs this for a move into state 2. It starts the DS, registers the role-less
   * global name, becomes the container's local DS and announces itself to every configured
   * container.
   */
  public class ToActiveStateController
    implements IStateController
  {
    public boolean changeState()
      throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
      // startDirectoryService has already logged the cause. The NonRecoverableStateChangeException
      // reports the failed transition back to the state manager.
      if (startDirectoryService(DSComponent.super.m_context) == STARTUP_STATE_FAILED) {
        throw new NonRecoverableStateChangeException("Directory Service startup failure");
      }
      try
      {
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, DSComponent.this);
      }
      catch (Exception e)
      {
        // Removes the partial registration before the container shuts down.
        m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
        m_context.logMessage("Failed communications initialization, trace follows...", e, 1);
        
        m_container.shutdown(9);
      }
      m_container.setLocalDS(DSComponent.this);
      // isGlobalAnnouncement true sends the startup element to every container found under
      // /containers, not only to persisted subscribers.
      announceDirectoryServiceIsAvailable(m_startState == STARTUP_STATE_RESTARTED, true);
      return true;
    }
  }
  
  /**
   * Reverses the activation in the opposite order: first stop being reachable and local, then
   * close the DS with force true, which closes m_ds through close(false).
   */
  public class ToStandbyStateController
    implements IStateController
  {
    public boolean changeState()
      throws NonRecoverableStateChangeException
    {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
      
      m_container.setLocalDS(null);
      
      stopDirectoryService(true);
      return true;
    }
  }
  
  /**
   * Reacts to completed transitions: logs them, sends the Failover or RevertToStandby
   * notification, and renews the configuration subscriptions whenever the new state is 2.
   */
  public class StateListener
    implements IStateListener
  {
    public void stateChanging(short currentState, short intendedState) {}
    
    public void stateChanged(short previousState, short currentState)
    {
      switch (previousState)
      {
      // Moving from 2 to 3 logs a revert and sends RevertToStandby. Moves from 2 to any other
      // state are not reported.
      case 2: 
        if (currentState == 3)
        {
          m_context.logMessage(new StringBuilder().append("Reverting to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 2);
          
          sendFTStateChange(false);
        }
        break;
      // Moving from 3 to 2 logs a failover, marked Read Only for a read-only backup, and sends
      // Failover.
      case 3: 
        if (currentState == 2)
        {
          String stateString = IFaultTolerantState.STATE_TEXT[currentState];
          if ((m_backupFailoverReadOnly) && (m_isBackup)) {
            stateString = new StringBuilder().append(stateString).append(" (Read Only)").toString();
          }
          m_context.logMessage(new StringBuilder().append("Failover to state: \"").append(stateString).append('"').toString(), 2);
          
          sendFTStateChange(true);
        }
        break;
      // Leaving the initial state 1 produces only an informational log line, with no notification.
      case 1: 
        switch (currentState)
        {
        case 3: 
          m_context.logMessage(new StringBuilder().append("Transition to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 3);
          
          break;
        case 2: 
          m_context.logMessage(new StringBuilder().append("Transition to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 3);
        }
        break;
      }
      // Runs for every move into state 2, including the first activation from state 1.
      if (currentState == 2) {
        makeConfigChangeSubscriptions();
      }
    }
    
    public void stateChangeFailed(short currentState, short intendedState) {}
  }
  
  /**
   * Builds a fresh DS from the configured environment and wires the subscription registry and
   * listeners. It reports STARTED, RESTARTED or FAILED both through m_startState and as the return
   * value. Any exception is logged and becomes FAILED, leaving m_dsStarted false.
   */
  private short startDirectoryService(IComponentContext contex)
  {
    m_startState = STARTUP_STATE_STARTING;
    boolean restarted = m_dsStartedAtLeasetOnce;
    try
    {
      Hashtable directoryEnv = new Hashtable();
      // The storage type is fixed. Host directory entries are added only when they are set.
      directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
      if (m_hostDirDepricated != null) {
        directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", m_hostDirDepricated);
      }
      if (m_hostDir != null) {
        directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir);
      }
      // A null or empty password leaves the PASSWORD entry out of the environment.
      if ((m_encryptionPassword != null) && (m_encryptionPassword.length() != 0)) {
        directoryEnv.put("PASSWORD", m_encryptionPassword);
      }
      DirectoryServiceFactory factory = new DirectoryServiceFactory(directoryEnv);
      IFrameworkComponentContext context = (IFrameworkComponentContext)super.m_context;
      // The context is passed twice, once per parameter role, and this component is passed as
      // well. The result replaces any earlier DS reference.
      m_ds = factory.createDirectoryServiceInContainer(m_domainName, context, this, context);
      
      // m_ds must already be set, because the registry persists its subscribers through it. The
      // cast requires the DS to implement IPersistSubscribers.
      m_registry = new SubscriptionRegistry(SUBSCRIPTION_DURATION, (IPersistSubscribers)m_ds);
      // subscribeAll returns the consumer that stopDirectoryService closes. Naming changes go to a
      // separate DSNamingListener.
      m_consumer = m_ds.subscribeAll(new DSListener());
      m_ds.subscribeNaming(new DSNamingListener());
      // A read-only-failover backup starts read-only unless start-active is set.
      if ((m_isBackup) && (m_backupFailoverReadOnly) && (!m_startActive)) {
        m_ds.setReadOnly();
      }
      // DSListener reloads these types whenever an element under /mx/hierarchicalTypes/ changes.
      readHierarchicalTypes();
    }
    catch (Exception e)
    {
      m_context.logMessage("Directory Service failure, trace follows...", e, 1);
      
      m_startState = STARTUP_STATE_FAILED;
      return m_startState;
    }
    // Applies the current mask again now that m_ds exists, so the DS and replication tracing match
    // the component.
    setTraceMask(super.getTraceMask());
    
    m_dsStarted = true;
    m_dsStartedAtLeasetOnce = true;
    
    // Example: on the first run restarted is false, giving STARTED (1). After any earlier
    // successful run it gives RESTARTED (2).
    m_startState = (restarted ? STARTUP_STATE_RESTARTED : STARTUP_STATE_STARTED);
    return m_startState;
  }
  
  /**
   * Collects every element one directory below /mx/hierarchicalTypes/ into a map whose keys and
   * values are both the element name, and hands it to the DS. For example, elements named N1 and
   * N2 give {N1=N1, N2=N2}.
   */
  private void readHierarchicalTypes()
    throws DirectoryServiceException
  {
    HashMap hierarchicalTypes = new HashMap();
    
    IDirIdentity[] dirs = m_ds.listDirectories("/mx/hierarchicalTypes/");
    for (int i = 0; i < dirs.length; i++)
    {
      IElement[] types = m_ds.getAllElements(dirs[i].getName(), false);
      for (int j = 0; j < types.length; j++)
      {
        IElement type = types[j];
        String elName = type.getIdentity().getName();
        hierarchicalTypes.put(elName, elName);
      }
    }
    m_ds.setHierarchicalTypes(hierarchicalTypes);
  }
  
  /**
   * Does nothing unless a DS is running. It interrupts the uniqueness thread, then closes the
   * consumer, the registry and the DS in that order, and clears the per-run state. Close failures
   * are rethrown as MFRuntimeException with the original linked.
   */
  private void stopDirectoryService(boolean force)
  {
    if (!m_dsStarted) {
      return;
    }
    if (m_uniquenessCheckThread != null) {
      m_uniquenessCheckThread.interrupt();
    }
    // Cleared before closing, so a repeated call returns at the guard instead of closing twice.
    m_dsStarted = false;
    
    m_consumer.close();
    try
    {
      m_registry.close();
      // force selects close(false). The standby transition uses it; a normal stop uses the
      // no-argument close.
      if (force) {
        m_ds.close(false);
      } else {
        m_ds.close();
      }
    }
    catch (Exception e)
    {
      throw createMFRuntimeException(e);
    }
    clearDSState();
  }
  
  /**
   * Receives rename and delete notifications from the DS naming subscription.
   */
  private class DSNamingListener
    implements INamingListener
  {
    public void onNotification(INamingNotification notification)
    {
      // Wraps the single notification in a list, so both entry points share the batch path.
      ArrayList notifications = new ArrayList();
      notifications.add(notification);
      onNotifications(notifications);
    }
    
    public void onNotifications(ArrayList notifications)
    {
      ArrayList renameNotifications = new ArrayList();
      // The logical-path registry is updated first, and the containers subscribed to any renamed
      // path are collected.
      HashSet interestedContainers = DSComponent.this.updateLogicalRegistry(notifications, renameNotifications);
      
      // Only renames are pushed to containers. Deletions just drop registry entries.
      DSComponent.this.sendLogicalRenamings(renameNotifications, (String[])interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
      
      // Every naming notification, deletions included, is also broadcast together as one Naming
      // notification.
      INotification fsNotification = DSComponent.this.m_context.createNotification((short)3, INotification.SUBCATEGORY_TEXT[3], "Naming", 4);
      
      fsNotification.setLogType((short)0);
      fsNotification.setAttribute("Elements", notifications);
      
      m_context.sendNotification(fsNotification);
    }
  }
	
	/**
	 * 	Read configuration of directory.
	 */
	private void readConfiguration( IComponentContext context )
	{
		IElement dsElement = context.getConfiguration( true );	// get the owning configuration

		// This storage name is what handleElementChange later compares against, and what the boot
		// file regeneration is keyed by.
		m_id = dsElement.getIdentity().getName();
        IAttributeSet dsAttributes = dsElement.getAttributes();

        // First assume the element we got from the container is the primary DS
        // configuration element.  In case it is not, we assumed that the element we got is
        // the backup DS configuration element  Backup DS configuration element contains a
        // reference to the primary DS element from which we need to get the attributes  from
        // which we will boot.
        
        m_hostDir = (String)dsAttributes.getAttribute( "HOST_DIRECTORY" ); 
        
    	// For a backup, the host directory read above stays the backup's own value, while every
    	// attribute read below comes from the referenced primary element.
    	if ( dsElement.getIdentity().getType().equals("MF_BACKUP_DIRECTORY_SERVICE") )
    	{
            m_faultToleranceRole = "BACKUP";
    		
    		// backup DS configuration must contain the name of the primary DS configuration from which to take the parameters for booting
            IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute( "CONFIG_ELEMENT_REFERENCES" );
            // A backup without the reference set or without the primary reference cannot boot, so
            // the configuration read fails with MFRuntimeException.
            if ( references == null )
            	throw new MFRuntimeException( "Backup DS configuration " + m_id + " does not reference a primary configuration" );
            Reference primaryRef = (Reference)references.getAttribute( "PRIMARY_CONFIG_ELEMENT_REF" );
            if ( primaryRef == null )
            	throw new MFRuntimeException( "Backup DS configuration " + m_id + " does not reference a primary configuration" );
			IElement primaryEl = context.getConfiguration( primaryRef.getElementName(), true );
            dsAttributes = primaryEl.getAttributes();
    	}
    	
        // A missing DOMAIN_NAME falls back to "Domain1". The name chooses the storage subdirectory
        // and prefixes container targets.
        m_domainName = (String)dsAttributes.getAttribute( "DOMAIN_NAME" ); 
        if (m_domainName == null)
          m_domainName = "Domain1";
        
    	// read persistence related data - <deprecated>, fall back on HOST_DIRECTORY
    	IAttributeSet fsStorage = (IAttributeSet)dsAttributes.getAttribute( "FILE_SYSTEM_STORAGE" );
    	// Only FILE_SYSTEM_STORAGE supplies the deprecated host directory and the encryption
    	// password.
    	if ( fsStorage != null )
    	{
    		m_hostDirDepricated			= (String)fsStorage.getAttribute( "HOST_DIRECTORY" );
    		m_encryptionPassword 		= (String)fsStorage.getAttribute( "PASSWORD" );
    	}
    	// Example: with neither HOST_DIRECTORY nor the FILE_SYSTEM_STORAGE host directory set, the
    	// DS works under the current directory ".".
    	if ( m_hostDir == null && m_hostDirDepricated == null )
    		m_hostDir = ".";
        
    	// Must run before the role flags below, because it can change an empty role to PRIMARY.
    	readReplicationParameters( dsAttributes, context );
	    
	    m_isNotFaultTolerant = m_faultToleranceRole.equals( "" );
	    m_isPrimary = m_faultToleranceRole.equals( "PRIMARY" );
	    m_isBackup = m_faultToleranceRole.equals( "BACKUP" );
	    // Set for every role, so even a non fault tolerant DS gets PRIMARY as its partner role.
	    m_partnerRole = m_isPrimary ? "BACKUP" : "PRIMARY";

	    // A fault tolerant role must agree with the boot-file system properties. The container
	    // shuts down if neither property is present, or if the backup property disagrees with the
	    // configured role.
	    if ( !m_isNotFaultTolerant )
	    {
	    	final boolean bacupAccordingBootFile = (System.getProperty("bradetec.mf.ds.backup") != null);
			final boolean primaryAccordingBootFile = (System.getProperty("bradetec.mf.ds.primary") != null);
			
			if(!bacupAccordingBootFile && !primaryAccordingBootFile) {
		    	final String errorMsg =	"Mismatch between the boot files and the configuration: " +
										"According to the boot files this container does not host the Directory Service " +
										"or the Directory Service is not Fault Tolerant.";
		    	shutdown(errorMsg, new Integer(4) );
			}else{//primary or backup -> check boot file is according to configuration
				// Example: a BACKUP role with only the primary property set compares false with
				// true and shuts down. A PRIMARY role with that property passes.
				if(bacupAccordingBootFile != m_isBackup) {
					final String errorMsg =	"Mismatch between the Directory Service boot file and the " +
											"configuration: The fault tolerance role of the Directory Service according to the boot file is " +
											(bacupAccordingBootFile?"BACKUP":"PRIMARY");
			    	shutdown(errorMsg, new Integer(4) );
				}
			}
	    }
	}

	/**
	 * 	Read replication parameters and connections into instance members.
	 */
	private void readReplicationParameters( IAttributeSet dsAttributes, IComponentContext context )
	{
        // A missing REPLICATION_PARAMETERS set is replaced by an empty set on a scratch element,
        // so the same defaults apply below. A failure to create it is ignored.
        IAttributeSet replParams = (IAttributeSet)dsAttributes.getAttribute( "REPLICATION_PARAMETERS" );
        if ( replParams == null )
        {
        	IElement tmpEl = ElementFactory.createElement( "/tmp", "tmp", "tmp" );
            IAttributeSet tmpPrimaryAtts = tmpEl.getAttributes();
            try {
			replParams = tmpPrimaryAtts.createAttributeSet( "REPLICATION_PARAMETERS" );
            }catch(Exception e) {}
        }
        
        Object tmp = null;
        
        // replication parameters
        tmp = replParams.getAttribute( "RETRY_INTERVAL" );
        // Example: without RETRY_INTERVAL the value is 180, and a configured Integer 60 gives 60.
        // Each parameter is read the same way with its own default.
        m_replicationRetryInterval = tmp == null ? 180 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "PING_INTERVAL" );
        m_replicationPingInterval = tmp == null ? 30 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "FAILURE_DETECTION_TIMEOUT" );
        m_replicationFailureDetectionTimeout = tmp == null ? 0 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "MAX_REPLICATION_LOG_SIZE" );
        m_maxReplicationLogSize = tmp == null ? 80 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "REPLICATION_TIMEOUT" );
        m_replicationTimeout = tmp == null ? -1 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "DUAL_ACTIVE_RESOLUTION" );
        m_dualActiveResolution = tmp == null ? false : ((Boolean)tmp).booleanValue();
        tmp = replParams.getAttribute( "BACKUP_FAILOVER_READ_ONLY" );
        m_backupFailoverReadOnly = tmp == null ? false : ((Boolean)tmp).booleanValue();
        // Read-only failover implies dual active resolution, overriding a configured false.
        if ( m_backupFailoverReadOnly )
        	m_dualActiveResolution = true;	// if mode is read-only than dual active resolution is automatically on

        // replication SSL parameters
        IAttributeSet tmpSet = (IAttributeSet)replParams.getAttribute( "SSL_PARAMETERS" );
        if ( tmpSet != null )
        	m_replSSLParams = (HashMap)tmpSet.getAttributes().clone();

        // connections
        IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute( "CONFIG_ELEMENT_REFERENCES" );
        // The connections element is found through the references of the attributes in use, which
        // for a backup are the primary's.
        if ( references != null )
        {
        	Reference replConnectionsRef = (Reference)references.getAttribute( "REPLICATION_CONNECTIONS_ELEMENT_REF" );
			if ( replConnectionsRef != null )
			{
				// An otherwise unconfigured DS that references replication connections is treated
				// as the primary.
				if ( m_faultToleranceRole.equals( "" ) )	// a replication configuration has been provided, so this DS
															// is taken to be the primary DS.
		            m_faultToleranceRole = "PRIMARY";
				
			    IElement replConnectionsEl = context.getConfiguration( replConnectionsRef.getElementName(), true );
			    if ( replConnectionsEl != null )
			    {
			    	IAttributeSet connectionsSet = (IAttributeSet)replConnectionsEl.getAttributes().getAttribute( "REPLICATION_CONNECTIONS" );
			    	if ( connectionsSet != null )
					{
							HashMap connectionsMap = connectionsSet.getAttributes();
						    Collection connCol = connectionsMap.values();
						    Iterator connIt = connCol.iterator();
						    
							// The array is sized to the number of configured connections. Its
							// order follows the attribute map's iteration order, which HashMap
							// does not define.
							m_replConnections = new HashMap[ connCol.size() ];
						    int replConnIndex = 0;
						    while ( connIt.hasNext() )
						    {
						    	IAttributeSet connectionInfo = (IAttributeSet)connIt.next();
						    	
						    	HashMap connectionMap = new HashMap();
						    	
						    	Object value;
								// protocol
						    	value = connectionInfo.getAttribute( "PROTOCOL" );
						    	if ( value == null )
						    		value = "TCP";	// default to TCP
						    	connectionMap.put( "PROTOCOL", value );
						    	
						    	// primary address
						    	value = connectionInfo.getAttribute( "PRIMARY_ADDR" );
						    	if ( value != null )
						    		connectionMap.put( "PRIMARY_ADDR", value );
						    	
						    	// primary port
						    	value = connectionInfo.getAttribute( "PRIMARY_PORT" );
						    	// Both ports default to 22516. Addresses have no default and are
						    	// left out of the map when absent.
						    	if ( value == null )
						    		value = new Integer( 22516 );
						    	connectionMap.put( "PRIMARY_PORT", value );
						    	
						    	// backup address
						    	value = connectionInfo.getAttribute( "BACKUP_ADDR" );
						    	if ( value != null )
						    		connectionMap.put( "BACKUP_ADDR", value );
						    	
						    	// backup port
						    	value = connectionInfo.getAttribute( "BACKUP_PORT" );
						    	if ( value == null )
						    		value = new Integer( 22516 );
						    	connectionMap.put( "BACKUP_PORT", value );
						    	
						    	// weight
						    	value = connectionInfo.getAttribute( "WEIGHT" );
						    	// Weight defaults to 1 when it is not configured.
						    	if ( value == null )
						    		value = new Integer( 1 );
						    	connectionMap.put( "WEIGHT", value );
						    	
						    	m_replConnections[replConnIndex++] = connectionMap;
						    }
						}
			    	}
				}
        	}
	}

    /**
     * Synchronized and called for configuration changes the component subscribed to. Boot-file
     * relevant types regenerate the boot file even before the DS starts; everything else needs a
     * started, active DS.
     */
    public synchronized void handleElementChange( IElementChange elementChange )
    {
        final String elementType = elementChange.getElement().getIdentity().getType();
        final String elementName = elementChange.getElement().getIdentity().getName();
        
        // A change to any DS, backup DS or replication connection element regenerates this DS's
        // boot file, whichever instance was changed.
        if ( elementType.equals( "MF_BACKUP_DIRECTORY_SERVICE" ) ||
            	(elementType.equals( "MF_DIRECTORY_SERVICE" ) ||
            	 elementType.equals( "MF_REPLICATION_CONNECTION" )) )
        	//force the container  to create a new ds boot file
        	m_containerImpl.generateDSBootFile( m_id );
        
        try
        {
            // Not-started and not-active are expected states here, so they make the change a no-op
            // rather than an error.
            validateStarted();
            validateActive();
        }
        catch ( DSNotStartedException e ) // Directory Service has not been started yet
        {
            return;
        }
        catch ( MFServiceNotActiveException e ) // Directory Service has not been activated yet
        {
            return;
        }
      
        // From this DS's own element only the trace mask is applied again; other attribute changes
        // have no effect while running.
        if ( elementName.equals( m_id ) )
        { // the configuration element of the directory service has changed
            IElement dsElement = super.m_context.getConfiguration( elementName, true );
            setTraceMask( dsElement.getAttributes() );
            return;
        }
        
        // The DS can be absent even after the checks above, for example between a standby
        // transition and the next activation, so this guard stays.
        if (m_ds == null)
        {
            return;
        }
            
        // Validator and handler changes make the DS reload its whole set from the library folders
        // rather than apply the single element.
        if ( elementType.equals( "MF_VALIDATOR" ) )
        {
            super.m_context.logMessage( "Load validation information from /_MFLibrary/validators.", 3 );
            m_ds.newTriggerValidator();
        }
        else 
            if ( elementType.equals( "MF_DS_HANDLER" ) )
            {
                super.m_context.logMessage( "Load Directory Service handler information from /_MFLibrary/ds_handlers.", 3 );
                m_ds.newDSHandlers();
            }
            else 
                if ( elementType.equals( "MF_AUTHENTICATION_DOMAIN" ) )
                {
                    // Change type 2 is skipped for authentication domains; other change types pass
                    // the freshly read element to the DS.
                    if ( elementChange.getChangeType() == 2 )
                    {
                        // don't care about authentication deletions
                        return;
                    }
                    
                    // a modify/update change to a domain authentication configuration element is passed on to the directory service
                    m_ds.newAuthenticationDescriptor( super.m_context.getConfiguration( elementName, true ) );
                    return;
                }
            
    }
    
    /**
     * Builds this instance's identity string and starts a thread that repeats the uniqueness call
     * every 3 seconds until uniquenessCheck reports a response.
     */
    private void makeGlobalComponentUniquenessCall()
    {
    	String localHost = null;
    	try
    	{
    		// If the local host lookup fails, the exception text stands in its place, so the
    		// identity string can still be built.
    		localHost = InetAddress.getLocalHost().toString();
    	}
    	catch ( Exception e )
    	{
    		localHost = e.toString();
    	}
    	final StringBuffer sb = new StringBuffer();
    	sb.append( localHost );
    	sb.append('|');
		try {
			// Uses m_hostDir, or the deprecated directory when it is null, joined with the domain
			// name. Example: "." and Domain1 give the canonical path of ./Domain1. An IOException
			// leaves the path out.
			sb.append( new File( m_hostDir == null ? m_hostDirDepricated : m_hostDir, m_context.getComponentName().getDomainName() ).getCanonicalPath() );
		} catch (IOException e) {}
    	// With a role the ID has three |-separated parts, for example host|path|BACKUP.
    	// uniquenessCheck counts these parts to recognize a fault tolerant sender.
    	if ( !m_isNotFaultTolerant )
    	{
        	sb.append('|');
        	sb.append(m_faultToleranceRole);
    	}

    	m_uniqunessCallID = sb.toString();
    	
    	m_uniquenessCheckThread = new Thread("DIRECTORY SERVICE - Uniqueness Checker"){
    		public void run()
    		{
    			while ( !m_uniquenessCallReceived )
    			{
    				try
    				{
    					m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID );
    					// A fault tolerant DS also makes the role-specific call, so an instance
    					// with the same role can answer it.
    					if ( !m_isNotFaultTolerant )
        					m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID, m_faultToleranceRole );
    				}
    				catch ( Exception e )
    				{
    					// A failed call ends the thread with a runtime exception instead of
    					// retrying.
    					throw createMFRuntimeException( e );
    				}
    				
    				if ( m_uniquenessCallReceived )
    					break;
    				try
    				{
    					// Synchronizes on the thread object itself, which is the same monitor
    					// uniquenessCheck notifies, so a response cuts the 3-second wait short.
    					synchronized( this )
    					{
    						this.wait( 3000L );	// wait a while and retry since we didn't yet get a response
    					}
    				}
    				catch ( InterruptedException e )
    				{
    					
    				}
    			}
    		}
    	};
    	m_uniquenessCheckThread.start();
    }
    
    /**
     * Handles a response to the uniqueness call. It stops the retry thread, then decides from the
     * responder's ID and container whether the domain has a conflicting DS. On a conflict it
     * answers once, waits, and shuts this container down.
     */
    public void uniquenessCheck(String containerID, String responderID) {
    	String thisContainerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
    	
		// notify requires holding the thread's monitor, which is why this block synchronizes on
		// it.
		synchronized(m_uniquenessCheckThread)
		{
			m_uniquenessCallReceived = true;
			m_uniquenessCheckThread.notify();
		}
		
		// After the conflict reply has been sent, further responses only stop the retry thread.
		if ( m_responseSent )
			return;
		
    	StringTokenizer st = new StringTokenizer( responderID, "|" );
    	// Three parts mean the responder sent a role. Example: hostA|/d/Domain1|PRIMARY is fault
    	// tolerant, while hostA|/d/Domain1 is not.
    	boolean isFaultTolerantResponder = st.countTokens() == 3;
    	/*
    	 * check the the responder does not represent another instance on this DS
    	 */
    	
    	StringBuffer errorMessage = new StringBuffer();
    	// Non fault tolerant: any fault tolerant responder is a conflict, and so is a non fault
    	// tolerant responder from another container.
    	if ( m_isNotFaultTolerant )
    	{
    		if ( isFaultTolerantResponder )
    		{
    			errorMessage.append( "Domain has both fault tolerant and non-fault tolerant Directory Service instances" );
    		}
    		else
    		if ( !containerID.equals(thisContainerName) )
    		{
    			errorMessage.append( "Domain has two active Directory Service instances" );
    		}
    	}
    	else //fault tolerant, i.e. responder and we have the same role (both primary or both backup)
    	{
    		if ( isFaultTolerantResponder )
    		{
        		// A response from this same container is not a conflict. Otherwise the third part
        		// is the responder's role.
        		if ( !containerID.equals(thisContainerName) )
	    		{
    				st.nextToken();
    				st.nextToken();
        			String responderRole =st.nextToken(); 
    				// Only an equal role conflicts, so a PRIMARY hearing from a BACKUP proceeds.
    				if ( responderRole.equals(m_faultToleranceRole) )
		                errorMessage.append( "Domain has two " + responderRole + " Directory Service instances");
	    		}
    		}
    		else
    			errorMessage.append( "Domain has both fault tolerant and non-fault tolerant Directory Service instances" );
    	}
    	
    	if ( errorMessage.length() > 0 )
    	{
    		try
    		{
    			// Sends this DS's own call once more and marks the reply as sent, then pauses 3
    			// seconds before the shutdown below.
    			m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID );
    			m_responseSent = true;
    			Thread.sleep( 3000L ); // wait an extra 3 seconds
    		}
    		catch ( Exception e )
    		{
    			throw createMFRuntimeException( e );
    		}
    		
    		// The message names both containers so the duplicate configuration can be found.
    		errorMessage.append( " (this container will be shutdown to allow configuration resolution):" );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( '\t' );
    		errorMessage.append( "One is in container      : " ).append( thisContainerName );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( '\t' );
    		errorMessage.append( "The other is in container: " ).append( containerID );
    		errorMessage.append( IContainer.NEWLINE );
    		
    		// Shutting down through shutdown means the message is logged only once, even if
    		// several shutdowns race.
    		shutdown( errorMessage.toString(), new Integer(5) );
    	}
    }

    /**
     * Convenience overload without a throwable.
     */
    public void shutdown(String errorMessage, Integer exitCode)
	{
    	shutdown(errorMessage, null, exitCode);
	}

	/**
	 * Only the first shutdown acts: once the container is closing, later calls return without
	 * logging. The message is logged only when both the message and the context exist.
	 */
	public void shutdown(String errorMessage, Throwable e, Integer exitCode)
	{
		synchronized(m_shutdownLock) {
			if(m_container.isClosing())
				return;
			if(errorMessage != null && super.m_context != null){
				if(e == null)
					 super.m_context.logMessage( errorMessage, 1 );
				else
					super.m_context.logMessage( errorMessage, e, 1 );
			}
			m_container.shutdown(exitCode.intValue());
		}
	}
	
	/**
	 * Chooses the recipients on the calling thread. A global announcement goes to every container
	 * listed under /containers, named domain.containerName; otherwise it goes to the subscribers
	 * the DS persisted. The sends run later on a scheduled task, after the container has booted.
	 */
	private void announceDirectoryServiceIsAvailable(final boolean isRestart, boolean isGlobalAnnouncement)
	{
		String[] tmp = null;
		if(isGlobalAnnouncement) {
			try {
				IDirElement[] elements = m_ds.getAllElements( "/containers", false );
	            ArrayList containers = new ArrayList();
				for ( int i = 0; i < elements.length; i++ )
				{
				    IAttributeSet attrs = elements[i].getAttributes();
				    String containerName = (String) attrs.getAttribute("CONTAINER_NAME");
				    // Example: domain Domain1 and CONTAINER_NAME c1 give the target Domain1.c1.
				    containers.add(m_domainName + '.' + containerName);
				}
				tmp = (String[])containers.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
			} catch (MFException e) {
			    // A failed lookup of the container list shuts the container down.
			    shutdown( e.getMessage(), new Integer(4) );
			}
		}else {
			try
			{
				tmp = ((IPersistSubscribers)m_ds).getCollectionSubscribers();
			} catch (DirectoryServiceException e)
			{
			    shutdown( e.getMessage(), new Integer(4) );
			}
		}
		final String[] subscribers = tmp;
		Runnable announcer = new Runnable() {
			public void run() {
				waitForContainerBoot();
				if(m_container.isClosing())
					return;
		        // Send failures are logged only when trace bit 0x100 (256) is set.
		        boolean debugNotifications = (m_traceMask & 0x100) > 0;
		    	sendChangedElement(m_dsStartupElement, subscribers, isRestart, debugNotifications);
			}
		};
    	// Scheduled for the current time, that is, as soon as the scheduler gets to it.
    	m_frameworkContext.scheduleTask( announcer, new Date( System.currentTimeMillis())); // trigger asynchronously as soon as possible
	}

	/**
	 * Polls once a second under the container's monitor until the container has booted or is
	 * closing. An interrupt stops the waiting.
	 */
	private void waitForContainerBoot()
	{
		// wait for the container to finish it's boot stage, otherwise we might send messages too early.
	    synchronized(m_container)
	    {
			try {
				while(!m_container.isBooted() && !m_container.isClosing()) {
					m_container.wait(1000);
				}
			} catch (InterruptedException ie) {return;}
		}
	}

	/**
	 * Called after a non fault tolerant start and on each move into state 2. Failures disable
	 * features, are logged as information, and are never thrown.
	 */
	private void makeConfigChangeSubscriptions()
	{
		// in order to catch changes made to 'special' containers' configurations we subscribe for
		// their documents now.
		
		try {
			// subscribe for modifications of global validators
			super.m_context.getConfigurations( "/_MFLibrary/validators", true );
			// subscribe for modifications of global directory service handlers
			super.m_context.getConfigurations( "/_MFLibrary/ds_handlers", true );
		} catch ( Exception e ) {
			super.m_context.logMessage( e.toString()+":  Configuration validation will not be performed.", 3 );
		}
		
		// subscribe for changes of external domain elements.
		try {
			// Gives one accept indicator per descriptor, all set to true. An empty descriptor list
			// yields empty arrays.
			String[] descriptors = m_ds.getExternalDomainsDescriptors();
			boolean[] acceptIndicators = new boolean[ descriptors.length ];
			for( int i = 0; i < descriptors.length; i++)
				acceptIndicators[ i ]  = true;
			super.m_context.getConfigurations( descriptors, acceptIndicators );
		} catch ( Exception e ) {
			super.m_context.logMessage( e.toString()+":  on-the-fly modifications of external authentication connection parameters is not supported.", 3 );
		}
	}

	/**
	 * Pushes one changed element to the target container's agent with a remote
	 * receiveChangedElement call. Targets with suspended notifications are skipped. Every failure
	 * is swallowed and logged only when doDebug is set.
	 */
	public void sendChangedElement(final IBasicElement element, final String target, boolean tellThisContainerDSstarted, final boolean doDebug)
	{
		try
		{
			if ( m_ds.areNotificationsSuspended(target) )
		    {
				logDebugMessage( 256, "Notifications suspended for \"" + target + "\"; will not notify it about \""+element.getIdentity().getName()+"\" modification" );
				return ;
		    }
			// The agent is addressed by the target's domain and container names with the component
			// name AGENT.
			CanonicalName cName = new CanonicalName( target ); 
			CanonicalName remoteAgentName = new CanonicalName( cName.getDomainName(), cName.getContainerName(), "AGENT" );
			m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElement", new Object[]{element}, new String[]{IBasicElement.class.getName()}, false, 0 );						
			// Successful sends are logged only when trace bit 1 is set, and then under mask 256.
			if ( (m_traceMask & 1 ) > 0 )
	        	logDebugMessage( 256, "Notified \""+target+"\" about \""+element.getIdentity().getName()+"\" modification" );
		}
		catch(Throwable t)
		{
			// the failure is logged only when debugging is requested
			if ( doDebug )
	        	super.m_context.logMessage( "Failed to send configuration change to container "+target+", trace follows...", t, 7 );
		}
	}

	/**
	 * Same as the single-element send, but the whole array goes in one receiveChangedElements
	 * call. For a suspended target, one line per element is logged only when trace bit 0x100 is
	 * set.
	 */
	public void sendChangedElements(final IBasicElement[] elements, final String target, boolean tellThisContainerDSstarted, final boolean doDebug)
	{
		try
		{
			if ( m_ds.areNotificationsSuspended(target) )
		    {
				if ( (m_traceMask & 0x100) > 0 ){
					for(int i=0;i<elements.length;i++)
						logDebugMessage( 256, "Notifications suspended for \"" + target + "\"; will not notify it about \""+elements[i].getIdentity().getName()+"\" modification" );
				}
				return ;
		    }
			CanonicalName cName = new CanonicalName( target ); 
			CanonicalName remoteAgentName = new CanonicalName( cName.getDomainName(), cName.getContainerName(), "AGENT" );
			m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElements", new Object[]{elements}, new String[]{IBasicElement[].class.getName()}, false, 0 );						
			if ( (m_traceMask & 1 ) > 0 )
	        	logDebugMessage( 256, "Notified \""+target+"\" about \""+elements.length+"\" modifications");
		}
		catch(Throwable t)
		{
			// the failure is logged only when debugging is requested
			if ( doDebug )
	        	super.m_context.logMessage( "Failed to send configurations change to container "+target+", trace follows...", t, 7 );
		}
	}

    /**
     * Variant used by DSListener for whole-directory sends. The invoke signature names the runtime
     * class of the array instead of IBasicElement[].
     */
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
    
    /**
     * Sends one element to several targets in order, on a single scheduled task, so the caller
     * does not wait for the remote calls.
     */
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
        // Requires only the started state; the active check is not made here.
        validateStarted();
        return m_ds.getDomain();
    }

    /**
     * The map is fetched first and returned only if the root read check does not throw.
     */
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
            // Trace bit 0x80 (128) logs the caller and each requested name.
            logDebugMessage(subscriber + ": getElements - ");
            for ( int i = 0; i < elementNames.length; i++ )
            { logDebugMessage(elementNames[i]); }
        }
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, elementNames);

        // The names become a FromElementList query, read without forUpdate.
        FromElementList f = new FromElementList(elementNames);
        Query q = new Query().setFrom(f);
        return m_ds.getElements(q, false);
    }

    /**
     * Returns the container's configuration. When no element exists at containerPath, it first
     * creates the container together with its activation daemon and host manager and applies the
     * default parameters. The result is always a single-element array.
     */
    public IElement[] getCreateContainerConfiguration(String containerPath, String activationPath, String hostManagerPath, Hashtable defaultContainerParams, Hashtable defaultConnectionParams) throws MFException
    {
        validateStarted();
        validateActive();

        IDirElement containerConfig = (IDirElement)m_ds.getElementByLogicalName(containerPath);
        if(containerConfig != null)
        {
        	// Only an existing configuration gets a read check. A new one is covered by the write
        	// checks inside createContainerWithADandHM.
        	configurePermissionReadCheck(containerPath, containerConfig.getIdentity().getName(), true);
        }
        if (containerConfig == null )
        {
            // no configuration yet: create the container with its activation daemon and host manager
            String activationName = null;
            String hostManagerName = null;
            try
            {
                // The base names become the component entry names inside the container. A parse
                // failure leaves them null.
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
                // Read again for update, so initializeNewContainer can build its delta against the
                // stored copy.
                containerConfig = m_ds.getElement(containerStorageName, true); //really need an extra instance for update
                IDeltaDirElement delta = Container.initializeNewContainer(containerConfig, defaultContainerParams, defaultConnectionParams);
                m_ds.setElement(delta, null);
            }
            catch (ConfigurePermissionDeniedException denied)
            {
                // A permission denial keeps its type. Other non-MF exceptions become MFException
                // carrying their text.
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
            // Fetched again by logical name, so the returned element includes the delta just
            // stored.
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
        // The lookup subscribes the caller both by storage name and by logical or archive name.
        logDebugMessage(128, subscriber + ": getElementByLogicalName - " + logicalName);
        return getElementByLogicalNameInternal(subscriber, logicalName);

    }
    /**
     * Subscribing variant: missing names stay as nulls in place, and the result is not pruned by
     * permission.
     */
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
        	// Prints the inputs and the DS reference before rethrowing, to show which value was
        	// null.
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
        // Delegates with a null subscriber, which selects the pruning branch.
        logDebugMessage(128, "getElementsByLogicalNames");
        return getElementsByLogicalNamesInternal(null, logicalNames);
    }

    /**
     * With no subscriber, returns only readable elements, dropping nulls and denials. With a
     * subscriber, subscribes each found element and returns the array unchanged, nulls included.
     * Elements are matched to logicalNames by position.
     */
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
                        // Checks against the caller's logical name at the same index as the
                        // element.
                        configurePermissionReadCheck(logicalNames[i], storageName, true);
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
                    // Registering the logical name as well lets rename and delete notifications
                    // reach this subscriber.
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
        // Reused only for its subscription side effect; the element is discarded.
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
        // Subscribes by storage name, and by the archive name instead of the logical name when the
        // element carries one. A missing element returns null without subscribing.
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

    /**
     * Reads ARCHIVE_NAME from the _MF_SYSTEM_ATTRIBUTES set, returning null when either one is
     * missing.
     */
    private String getArchiveName(IElement el)
    {
        String archiveName = null;
        IAttributeSet topSet = el.getAttributes();
        IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");

        if ( systemAttrs != null )
        { archiveName = (String)systemAttrs.getAttribute("ARCHIVE_NAME"); }
        return archiveName;
    }
    
    /**
     * Non-subscribing lookup. The read check runs only when a blob is found, so a missing name
     * returns null.
     */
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
        // Handler paths bypass subscription and archive marking and go straight to the DS.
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
            // Both branches read the element by storage name without forUpdate, and getBlob starts
            // at offset 0.
            blob = getEntireBlob(element.getIdentity().getName(), Boolean.FALSE);
        }
        else
        {
        	blob = getBlob(element.getIdentity().getName(), Boolean.FALSE);
        }
        // The element embedded in the blob is the one that gets marked with the archive name.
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

        // The caller is subscribed to the storage name before the element is read.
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
    
    /**
     * Checks the logical path itself, with the resulting storage name as the second argument.
     */
    public String logicalToStorage(String path) throws MFException
    {
    	validateStarted();
    	validateActive();
    	String storage = m_ds.logicalToStorage(path);
    	configurePermissionReadCheck(path, storage, true);
    	return storage;
    }
    
    /**
     * Checks read permission on the parent folder of the logical name, with a trailing separator.
     * Example: /a/b/c is checked as /a/b/, and a parent that already ends in / is used as is.
     */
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
        	// A storage name with no logical mapping is checked at the root as a non-element name.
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
        // Applies the same checks as the two-argument overload, except that getSubclassingDelta is
        // also passed to the DS.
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
        // Denied elements are left out without error. Any other exception from a check propagates
        // and fails the whole call.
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
        // Applies the same pruning as the two-argument overload, with getSubclassingDelta passed
        // through.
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
        // Subscribes by storage name before reading the blob from offset 0.
        m_registry.subscribe(subscriber, elementName);
        return m_ds.getBlob(elementName, false);
    }

    /**
     * Reads the whole blob for containers that cannot read in chunks. Failures that are not
     * MFException become MFException carrying their text.
     */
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
        // Delegates with offset 0, so a chunked reader begins at the start.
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
        // The blob is read first and returned only if the read check on its logical name (or the
        // root) passes.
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
        // A failure to map the storage name is treated as a non-element name and checked at the
        // root. A mapped name is checked on its parent folder.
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
        // Elements the caller may not read are left out. An empty directory returns an empty
        // array.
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
        // Reuses the pruned getAllElements and zips the resulting array. An I/O failure becomes
        // DirectoryServiceException.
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
        // Subscribes to the directory itself, so DSListener treats the caller as a directory
        // subscriber for every element in it.
        m_registry.subscribe(subscriber, dirName);
        return m_ds.getAllElements(dirName, false);
    }

    /**
     * Given a logical name of a dir, get a list of identities in that dir.
     */
    public IIdentity[] listAll(String dirName) throws MFException
    {
        // Filtering happens only when checkPermissions returns true; otherwise the DS list is
        // returned unfiltered.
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
	        	// Only element identities have logical names. Other identities fall through to the
	        	// root check.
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
	                    // The root already ends with the separator, so it is not doubled. Example:
	                    // parent /a is checked as /a/.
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
    }

    /**
     * list privileged directories for a node by version and name.
     * @param name requested name.
     * @return array of directory identities.
     */
    public IDirIdentity[] listDirectories(String name) throws MFException
    {
        // The directory list is fetched, then the root read check with the requested name decides
        // whether it is returned.
        validateStarted();
        validateActive();
                
        IDirIdentity[] ids = m_ds.listDirectories(name);

        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, false );

        return ids;

    }

    /**
     * Retrieves a list of all of the elements below the given directory
     * that the caller is permitted to read.
     */
    public IElementIdentity[] listElements(String directoryName) throws MFException {
        // Each element is checked on its logical parent folder with a trailing separator. Unmapped
        // elements are checked at the root, and denied ones are left out.
        validateStarted();
        validateActive();

        IElementIdentity[] identities = m_ds.listElements( directoryName );
        
        ArrayList identList = new ArrayList();
        
        for (int i =0; i < identities.length; i++ ) {
            String name = identities[i].getName();
            String logical = m_ds.storageToLogical( name );
            String parent = null;
            
            if (logical != null) {
                try {
                    EntityName lname = new EntityName(logical);
                    parent = lname.getParent();
                } catch (Exception e) {
                    throw new DirectoryServiceException
                                ("Unable to check permissions while executing listAll " + e.toString() );
                }
            
            }
            
            try {
                if (parent != null ) {
                    if (parent.equals(MF_DIR_SEPARATOR_STRING) ) {
                        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, true);
                    } else {
                        configurePermissionReadCheck( parent + MF_DIR_SEPARATOR_STRING, name, true );
                    }
                } else {
                     configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, false );
                }
            } catch (ConfigurePermissionDeniedException cpd) {
                // pretend the element is not there ...
                continue;
            } 
            
            
            identList.add(identities[i]);
        }
        
        IElementIdentity [] newIdentities = new IElementIdentity[identList.size()];
        
        identList.toArray( newIdentities );
        
        return newIdentities;
        
    }
        
    /**
     * detach large blob(s) of data from an element.
     * @param element is IDeltaElement of the parent element of data.
     * @param view is the view.
     */
    public void detachBlob(IDeltaDirElement element, IDeltaView view)
        throws MFException
    {
        // Detaching is checked as a delete on the element's logical name, or on the root when it
        // has none.
        validateStarted();
        validateActive();

        String storageName = element.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionDeleteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }


        m_ds.detachBlob(element,view);
    }
    
    
    /**
     * Delete an {@link IDirElement}, including associated Blobs.
     * @param elementName name of the element to delete.
     * @param view IDeltaView.
     */
    public void deleteElement(String elementName, IDeltaView view)
        throws MFException   
    {
        // Needs delete permission on the logical name, or on the root when unmapped, before the DS
        // deletes.
        validateStarted();
        validateActive();
        
        
        String logicalElementName = m_ds.storageToLogical( elementName );
        if  (logicalElementName != null) {
            configurePermissionDeleteCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        m_ds.deleteElement(elementName, view);
    }
    
    /**
     * Removes the subclass relation of an element after checking write permission
     * on the element and its super element.
     */
    public void unSubclassElement(String elementName, IDeltaView view) 
        throws MFException {
            
        // The element is read before the checks to find its super element. Both the element and
        // the super element need write permission, and unmapped names are checked at the root
        // without a name.
        validateStarted();
        validateActive();
            
        
               
        String logicalElementName = m_ds.storageToLogical( elementName );
        
        IDirElement curElem = m_ds.getElement(elementName, false);

        // verify permission to operate on element and its parent
        
        if  (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        }
        
        if (curElem != null) {
            String superElementName = curElem.getSuperElementName();
            if (superElementName != null) {
                String superName = m_ds.storageToLogical( superElementName );
                if  (superName != null) {
                    configurePermissionWriteCheck( superName, superElementName, true);
                } else {
                    configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
                }
            }
        }

        m_ds.unSubclassElement(elementName, view);
    }

    
    /**
     * Create a privileged directory for a node by version and name.
     */
    public void createDirectory(String name)
        throws MFException   
    {
        // Creating a directory needs root write permission with the directory name.
        validateStarted();
        validateActive();
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, name, false);
        m_ds.createDirectory(name);
    }
    
    
    
    /**
     * Delete the privileged directory for a node by version and name.
     */
    public void deleteDirectory(String name)
        throws MFException   
    {
        // Both deleteDirectory overloads need root delete permission with the name. This one lets
        // the DS choose the view.
        validateStarted();
        validateActive();
        configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, name, false);        
        m_ds.deleteDirectory(name);
    }
    
    
    /**
     * Delete the privileged directory for a node by version and name.
     */
    public void deleteDirectory(String name, IDeltaView deltaView)
        throws MFException   
    {
        // Same check as the one-argument overload, but the caller's delta view is passed to the
        // DS.
        validateStarted();
        validateActive();
        configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, name, false);        
        m_ds.deleteDirectory(name, deltaView);	        
    }
    
    
    
    /**
     * attach large blob(s) of data to an element.
     * @param delta the parent element of data.
     * @param data is the payload in byte[] format.
     * @param view is the view.
     */
    public void attachBlob(IBasicElement delta,byte[] data,IDeltaView view)
        throws MFException
    {
        // Write permission on the target element's logical name, or on the root, is required
        // before attaching.
        validateStarted();
        validateActive();

        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        m_ds.attachBlob(delta,data,view);
    }
    
    /**
     * append blob(s) of data to an element.
     * @param delta the parent element of data.
     * @param data is the payload in byte[] format.
     * @param view is the view.
     */
    public void appendBlob(IBasicElement delta,byte[] data,Integer version, Boolean bFinal, IDeltaView view )
        throws MFException
    {
        // version and bFinal pass to the DS unchanged after the same write check as attachBlob.
        validateStarted();
        validateActive();

        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        m_ds.appendBlob(delta,data,version,bFinal,view);
    }
    
    /**
     * Persist a {@link IBasicElement} into the registry for subsequent retrieval.
     */
    public INextVersionToken setElement(IBasicElement delta, IDeltaView view)
        throws MFException
    {   
        // Write check on the element's logical name, or on the root when unmapped, before
        // persisting. Returns the DS's next-version token.
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );

        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
             configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }

        return m_ds.setElement(delta, view);
        
        
    }
    
    public void upgrade5to6(String elementToUpgrade, String newElementRoot) 
        throws MFException {    
        // Only state validation runs before the DS upgrade.
        validateStarted();
        validateActive();
        m_ds.upgrade5to6(elementToUpgrade, newElementRoot );      
    }

    public void setElementReleaseVersion(String elementToUpdate, String newReleaseVersion)
        throws MFException {    
        // Needs write permission on the element before its release version is changed.
        validateStarted();
        validateActive();
    
        String logicalElementName = m_ds.storageToLogical( elementToUpdate );
        if  (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, elementToUpdate, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, elementToUpdate, false);
        }
        m_ds.setElementReleaseVersion(elementToUpdate, newReleaseVersion);
    }
    

    /**
     * shared end of setXXX.
     */
    public INextVersionToken setElements(IBasicElement [] delta, String [] deleted, IDeltaView view )
        throws MFException
    {
        // All checks run before any write, so a single denied entry rejects the whole batch. Null
        // arrays and null entries are skipped. Deltas need write permission and deleted names need
        // delete permission.
        validateStarted();
        validateActive();

        if (delta != null)
        {
          for (int i = 0; i < delta.length; i++)
          {
            if ( delta[i] != null )
            {
              String storageName = delta[i].getIdentity().getName();
              String logicalElementName = m_ds.storageToLogical( storageName  );
              if (logicalElementName != null) {
                  configurePermissionWriteCheck( logicalElementName, storageName, true);
              } else {
                  configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
              }
            }
          }
        }

        if (deleted != null)
        {
          for (int i = 0; i < deleted.length; i++)
          {
            if ( deleted[i] != null ) {
              String delName = m_ds.storageToLogical( deleted[i]  );
              if (delName != null) {
                  configurePermissionDeleteCheck( delName, deleted[i], true);
              } else {
                  configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, deleted[i], false);
              }            
            }
          }
        }

        return m_ds.setElements(delta, deleted, view);
    }



    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromName name of element to copy.
     * @param toName name to be used for the new element.
     */
    public IDirElement cloneElement(
        String fromName, 
        String toName, 
        IDeltaView view)
            throws MFException
    {
        // Reads the source with a read check and creates the target, which needs root write
        // permission for its name.
        validateStarted();  
        validateActive();
        
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String oldName = m_ds.storageToLogical( fromName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, fromName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, fromName, false);
        }        
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);

        
        return m_ds.cloneElement(fromName, toName, view);
    }
    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     */
    public IDirElement cloneElement(IBasicElement fromDelta, String toName, IDeltaView view)
            throws MFException
    {
        // Same checks as the name-based clone, with the source taken from the delta's identity.
        validateStarted();  
        validateActive();
        
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);
        
        return m_ds.cloneElement(fromDelta, toName, view);
    }
    
    
    public IDirElement cloneElement(
        String fromName, 
        String toName, 
        Boolean doConfig,
        IDeltaView view)
            throws MFException
    {
        // The template flag doConfig is passed to the DS as a plain boolean.
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String oldName = m_ds.storageToLogical( fromName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, fromName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, fromName, false);
        }        
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);

        
        return m_ds.cloneElement(fromName, toName, doConfig.booleanValue(), view);
    }

    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     * @param doDeployConfig passed on as the template flag of the clone.
     */
    public IDirElement cloneElement(
        IBasicElement fromDelta, 
        String toName, 
        Boolean doDeployConfig,
        IDeltaView view)
            throws MFException
    {
        // doDeployConfig reaches the DS as the template flag of the clone, after the same read and
        // write checks.
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }

        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);
        
        return m_ds.cloneElement(fromDelta, toName, doDeployConfig.booleanValue(), view);
    }
    
    /**
     * Subclasses an {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     */
    public IDirElement subclassElement(IBasicElement fromDelta, String toName, IDeltaView view)
            throws MFException
    {
        // Like the clone overloads, but the root read (for an unmapped source) and the root write
        // checks pass no name.
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, null, false);
        }

        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        
        return m_ds.subclassElement(fromDelta, toName, view);
    }
    /**
     * heartbeat.
     */
    public String ping(String ping) throws MFException {
        // Echoes the argument only after confirming the DS is started and active, so a failed ping
        // carries the reason.
        validateStarted();                      
        validateActive();
        return ping;
    }

    
    /**
     * Records the caller's version in ContainerCompatibility before answering. versionInfo needs
     * at least four entries.
     */
    public String ping(String containerName, Short[] versionInfo ) throws MFException {
        validateStarted();
        validateActive();
        // version info: major, minor, point, patch
        ContainerCompatibility.addContainer( containerName, 
            versionInfo[0],
            versionInfo[1],
            versionInfo[2],
            versionInfo[3]);
        return "PONG";
    }
    
    /**
     * get association between IElementIdentity s and IStoredKeys.
     * @param containerName subscribing container
     * @param identities element identities with all versions possible
     * @param deletedConfs element names written all versions from the DM
     */
    public IDirElement[] getUpdatedList(String containerName, IElementIdentity[] identities, HashMap deletedConfs, Long backupVersion) throws MFException {    
        // Subscribes the container to every listed identity and deleted name, then asks the DS
        // what changed since the backup version. A null backupVersion counts as 0.
        logDebugMessage(128, containerName +": " + "getUpdatedList " );

        validateStarted();
        validateActive();
        registerElementSubscriptions(containerName, identities, deletedConfs);
        
        long lBackupVersion = 0L;
        if (backupVersion != null)   {
            lBackupVersion = backupVersion.longValue();
        }
        
        return m_ds.getUpdatedList(identities, deletedConfs, lBackupVersion); 
    }

    public IDirElement[] getNewElements(String containerName, String moduleName, IElementIdentity[] identities) throws MFException {    
        logDebugMessage(128, containerName +": " + "getNewElements");

        validateStarted();
        validateActive();
        // The container is subscribed to the module name before its new elements are returned.
        m_registry.subscribe(containerName, moduleName);
        return m_ds.getNewElements(moduleName, identities); 
    }

    /**
     * Element subscriptions are registered only when deletedConfs is given, since
     * registerElementSubscriptions iterates its keys. Extra subscriptions are added one at a time.
     */
    public IDirElement[][] getCacheElements(String containerName, Long backupVersion, IElementIdentity[] identities, HashMap deletedConfs, String[] subscriptions) throws MFException {    
        logDebugMessage(128, containerName +": " + "getCacheElements");

        validateStarted();
        validateActive();
        if(deletedConfs != null) {
            registerElementSubscriptions(containerName, identities, deletedConfs);
        }
        if(subscriptions != null) {
            for(int i = 0; i < subscriptions.length; ++i) {
                m_registry.subscribe(containerName, subscriptions[i]);
            }
        }

        long lBackupVersion = 0L;
        if (backupVersion != null)   {
            lBackupVersion = backupVersion.longValue();
        }
        
        return m_ds.getCacheElements(lBackupVersion, identities, deletedConfs, subscriptions); 
    }

    /**
     * reconcile cached state at once.
     * @param deletedConfs map String versions timestamps exchanged as well
     * @return the two arrays of IDirElement and the logical name corrections
     */
    public Object[] reconcileCache(String containerID, Short[] versionInfo, Long backupVersion,
                                    IElementIdentity[] intentional, HashMap deletedConfs, String[] subscriptions,
                                    HashMap logicalNames) throws MFException {
        // Records the container's version, then, if its notifications are suspended, resumes them
        // only when major, minor and point versions all match this DS. It returns the two change
        // arrays from getCacheElements plus the logical-name corrections, or null when
        // logicalNames is null.
        ContainerCompatibility.addContainer(containerID,
            versionInfo[0],
            versionInfo[1],
            versionInfo[2],
            versionInfo[3]);

        // suspended notifications are only resumed for a container of the same version
        if(m_ds.areNotificationsSuspended(containerID)) {
            // A suspended container whose major, minor or point version differs gets {null, null,
            // null}, stays suspended, and is not subscribed.
            if(versionInfo[0] != Version.getMajorVersion() ||
                versionInfo[1] != Version.getMinorVersion()  ||
                versionInfo[2] != Version.getPointVersion())
                {
                return new Object[] { null, null, null };
                }
            m_ds.resumeChangeNotifications(containerID);
            }

        logDebugMessage(128, containerID + ": reconcile");

        IDirElement[][] changeSet = getCacheElements(containerID, backupVersion, intentional, deletedConfs, subscriptions);

        HashMap logicalNameCorrections = null;

        if(logicalNames != null) {
            logicalNameCorrections = m_ds.getUpdatedLogicalNames(logicalNames);
            }

        return new Object[] { changeSet[0], changeSet[1], logicalNameCorrections };
        }

    /**
     * Subscribes the container to every identity name and every key of deletedConfs. Both
     * arguments must be non-null.
     */
    private void registerElementSubscriptions(String containerID, IElementIdentity[] intentional, HashMap deletedConfs) {
        String[] intentionalList = new String[intentional.length];

        for(int i = 0; i < intentional.length; ++i) {
            intentionalList[i] = intentional[i].getName();
            }

        m_registry.subscribe(containerID, intentionalList);

        Iterator i = deletedConfs.keySet().iterator();

        while(i.hasNext()) {
            m_registry.subscribe(containerID, (String) i.next());
            }
        }

    /** essentially a second phase of getUpdatedList */
    public HashMap getUpdatedLogicalNames(HashMap entityNames ) throws MFException {
        logDebugMessage(128,  "getUpdatedLogicalNames" );
        
        validateStarted();
        validateActive();
        
        return m_ds.getUpdatedLogicalNames(entityNames); 
    }
    

    /** register dependencies of this container and return the backup timestamp */
    public Long subscribe(String containerName, String [] entityNames) throws MFException {
        logDebugMessage(128, containerName +": " + "subscribe" );
                
        // With trace bit 1 set, each name is logged under mask 1024.
        if( (m_traceMask & 1) > 0 ) {
            for( int k = 0; k < entityNames.length; k++) {
            	logDebugMessage(1024, entityNames[k] );
            }
        }
        validateStarted();                      
        validateActive();

        m_registry.subscribe(containerName,entityNames);

        // Returns the DS backup timestamp, which the container can pass back later as its backup
        // version.
        return new Long(m_ds.getBackupTimestamp());
    }


    /**
     * getter.
     */
    public Integer getDirectoryServiceVersion()
    {           
        // A constant, independent of the running store. getDirectoryServiceReleaseVersion asks the
        // DS instead.
        return new Integer(4);
    }       

    public String getDirectoryServiceReleaseVersion()
    {       
        // Reads from m_ds without validation, so it needs a started DS.
        return m_ds.getDirectoryServiceReleaseVersion();
    }       

    /**
     * Retrieve the view.
     * @return the view or <code>null</code> if the view is not found.
     */
    public IView getView() throws MFException
    {
        validateStarted();
        validateActive();

        // The view is fetched first and returned only if the root read check passes.
        IView iView = m_ds.getView();

        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, null, false);

        return iView;
    }  
    

    
    /**
     * Apply a delta view to the view.
     * @param delta delta view to be applied
     * @return the view or <code>null</code> if the view is not found.
     */
    public IView setView(IDeltaView delta) 
        throws MFException {

        validateStarted();
        validateActive();

        // Changing the view needs root write permission with no name.
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        return m_ds.setView(delta);
    }  
    
    public INextVersionToken setViewGetToken(IDeltaView delta)
        throws MFException
    {
        validateStarted();
        validateActive();
        // Same check as setView. The DS returns a next-version token instead of the view.
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);       
        return m_ds.setViewGetToken(delta);
    }  


    public String exportElementToXML(String elementName) 
        throws MFException
    {
        validateStarted();
        validateActive();
        
        // The XML is produced first and returned only if the element's read check passes.
        String xml = m_ds.exportElementToXML( elementName );
        String logicalElementName = m_ds.storageToLogical( elementName );
        if (logicalElementName != null) {
            configurePermissionReadCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        return xml;
    }

    /**
     * same as exportElementToXML, but add an xml header
     * suitable for placement in a boot file
     */
    public String exportDSBootFileString(String elementName) 
        throws MFException
    {
        validateStarted();
        validateActive();
        
        // Same checks as exportElementToXML, applied to the boot-file form of the XML.
        String xml = m_ds.exportDSBootFileString( elementName );
        
        String logicalElementName = m_ds.storageToLogical( elementName );
        if (logicalElementName != null) {
            configurePermissionReadCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        return xml;
    }
    
    
    
    public String exportDirectoryToXML(String directoryName) 
        throws MFException 
    {
        validateStarted();
        validateActive();
        // The whole directory's XML is built before the root read check decides whether it is
        // returned.
        String xml = m_ds.exportDirectoryToXML( directoryName );
        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, directoryName, false);
        return xml;
    }
    
    
    public void dumpContentsToXML() 
    {
        // Only state validation runs before the DS writes the dump file.
        validateStarted();
        validateActive();
        m_ds.dumpContentsToXML();
    }
    
    public void importFromXML(String xmlDoc)
        throws MFException 
    {
        validateStarted();
        validateActive();
        // Importing needs root write permission before any content is applied.
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.importFromXML( xmlDoc );
    }  
    
    /**
     * acquire lock; return true on success, false on failure. 
     * A negative duration marks a call replicated from the fault tolerant partner.
     * @param lockName name of the lock
     * @param requestorKey key of the requestor
     * @param lockDuration lease duration in seconds
     */
    public Boolean leaseLock(String lockName, String requestorKey, Integer lockDuration) throws MFException {
        // Zero is rejected before any state validation, so a zero-length lease can never be
        // granted.
        if(lockDuration.intValue() == 0) {
            throw new IllegalArgumentException("Lease duration must be > 0");
            }

        validateStarted();

        // A negative duration comes from the partner. It is made positive and skips
        // validateActive, because the partner may be in standby.
        if(lockDuration.intValue() < 0) {
            lockDuration = new Integer(0 - lockDuration.intValue());
            }
        else {
            validateActive();
            }

        // Example: leaseLock("L", "k", 30) on the active DS asks the lock manager for 30000 and,
        // if granted, forwards -30. The partner leases 30000 too and forwards only if it is itself
        // in state 2.
        Boolean leaseGranted = new Boolean(m_lockManager.leaseLock(lockName, requestorKey, lockDuration.intValue() * 1000));

        // Only a granted lease on an active fault tolerant DS is forwarded to the partner, with
        // the negated duration.
        if (!m_isNotFaultTolerant 
                && m_faultToleranceStateManager.getState(null) == 2
                && leaseGranted.booleanValue()) {
                try {
                    m_frameworkContext.invoke(m_FTpartnerAddress, "leaseLock", 
                            new Object[] {lockName, requestorKey, new Integer(0-lockDuration.intValue())}, 
                            LEASE_LOCK_SIGNATURE, false, 0);
                } catch (Exception e) {
                   // failure to pass the lock on to the partner is ignored
                }
        }
        return leaseGranted;
    }  

    public void releaseLock(String lockName, String requestorKey) throws MFException {
        validateStarted();
        // Releases only the local lock. It requires the started state but not the active state.
        m_lockManager.releaseLock(lockName, requestorKey); 
    }       
    
    
    /**
     * get class from foreign classloader.
     * @param aClassName name of the class to load
     * @param classPath list of classPath elements delimited by ';'
     * @return the requested class
     */
    public Class loadClass(String aClassName, String classPath) 
        throws Exception 
    {
        // Each call builds a new delegating loader over the ';'-separated class path, with
        // m_sharedLoader as parent and the "$MQclient" entry. The class is returned without
        // running its static initializers.
        URL[] applicationURLs = URLUtility.classpathToURLArray( classPath, ";" );
        String containerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
        ClassLoader loader = ClassLoaderFactory.createDelegatingLoader( containerName,  
            aClassName, 
            applicationURLs, 
            m_sharedLoader, 
            new String[] { "$MQclient" }
        );

        return Class.forName( aClassName, /* initialize */ false, loader );
    }       

    /**
     * Log a notice message.
     * @param message the message
     */

    public void logInformativeMessage(String message)
    {       
        // Skipped until the base class has a context.
        if( m_context != null )
            super.m_context.logMessage(message, 3);
    }       
            
    /**
     * trace log.
     * @param message the message
     */
    public void logDebugMessage(int mask, String message)
    {
        // Logs only when the mask shares at least one set bit with the current trace mask.
        if(( (m_traceMask & mask ) > 0 ) && m_context != null ) {
            super.m_context.logMessage(message, 7);         
        }
    }
    /**
     * trace log.
     * @param message the message
     */
    public void logDebugMessage(String message)
    {
        // Logs without testing the trace mask, so callers test the mask themselves.
        if( m_context != null )
            super.m_context.logMessage(message, 7);         
    }
    
    private void validateStarted() throws DSNotStartedException {
        // State 3 of the base component is the only accepted state. DSNotStartedException is
        // checked, so callers must declare it.
        if ( m_state != 3 ) {
            throw new DSNotStartedException("The Directory Service is not started.");
        }
    }
    
    private void validateActive() {
        // A non fault tolerant DS always passes. A fault tolerant one must be in state 2,
        // otherwise the runtime exception names the role, for example "[BACKUP] Directory Service
        // not active".
        if (!m_isNotFaultTolerant) {
            if (m_faultToleranceStateManager.getState(null) != 2) {
                throw new MFServiceNotActiveException( '[' + m_faultToleranceRole + "] Directory Service not active");
            }
        }
    }
    
    private MFRuntimeException createMFRuntimeException( Exception e ) {
        // Keeps the original exception as the linked exception, so callers can inspect the cause.
        MFRuntimeException mfe = new MFRuntimeException( e.toString() );
        mfe.setLinkedException( e );
        return mfe;
    }
    
    
    /**
     *  Dispatches element change notifications to the subscribed containers. 
     */
    private class DSListener implements IArrayElementNotificationListener {
        /**
         * Holds one SenderManager per subscriber. All access is synchronized on this map.
         */
        private HashMap queuedChangeSenders = new HashMap();

        public void elementsChanged( IBasicElement[] elements ) {
            // Plain element changes have no directory grouping, so no subscriber counts as already
            // handled.
            elementsChanged(elements, null);
        }

        public void elementsChanged( IDirElement[] elements ) {
            // For a group of IDirElements from one directory, whole-group sends to the directory's
            // subscribers are queued first. The per-element pass then skips those subscribers.
            HashMap handledDirSubscribers = internalElementsChanged(elements);
            elementsChanged(elements, handledDirSubscribers);
        }

        /**
         * Queues the changes of a group of elements of one directory for the directory's subscribers
         * and returns the subscribers so handled.
         */
        private HashMap internalElementsChanged( IDirElement[] elements ) {
            if (elements == null || elements.length == 0) {
                return null;
            }
            final HashMap handledDirSubscribers = new HashMap();
            // The directory is taken from the first element. elementsChanged later requires the
            // rest to share it.
            String parentDir = getParentName(elements[0].getIdentity().getName());
            // Type definitions are reloaded before any sends are queued, so the DS sees the new
            // types first.
            if ( parentDir.startsWith("/mx/hierarchicalTypes/") ) {
                try {
                    readHierarchicalTypes();
                } catch( DirectoryServiceException dirE ) {
                    m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
                }
            }
            String [] dirSubscribers = m_registry.getSubscribers(parentDir);
            final boolean debugNotifications = ((m_traceMask & 0x100) > 0);
            for ( int i = 0; i < dirSubscribers.length; i++ ) {
                // Every directory subscriber is marked as handled, whether or not it supports
                // batches.
                handledDirSubscribers.put(dirSubscribers[i], Boolean.TRUE);
                if (( m_traceMask & 1) > 0 ) {
                    logDebugMessage(256, "Queue notify \"" + dirSubscribers[i] + "\" about \"" + parentDir + "\" directory modifications.");
                }
                final String subscriber = dirSubscribers[i];
                final Runnable changeSender = new Runnable() {
                    public void run() {
                        // Each directory subscriber receives the same captured array in a single
                        // call.
                        sendChangedElements(elements, subscriber, debugNotifications);
                    }
                };
                queueChangeSender(subscriber, changeSender);
            }
            return handledDirSubscribers;
        }

        /**
         * Processing of changes for group of elements
         */
        private void elementsChanged( IBasicElement[] elements, HashMap handledDirSubscribers ) {
            // Broadcasts the change notification, then routes each element to its element
            // subscribers and, for ungrouped changes, to its directory subscribers. Containers
            // that accept batches get one list each, sent in size-limited chunks; others get one
            // send per element. Every send goes through the per-subscriber queue.
            if (elements == null || elements.length == 0) {
                return;
            }
            final boolean debugNotifications = ((m_traceMask & 0x100) > 0);
            sendElementChangeNotification(elements);
            String groupParent = null;
            HashMap batchSubscribers = new HashMap();
            for ( int i = 0; i < elements.length; i++ ) {
                String elementName = elements[i].getIdentity().getName();
                String parentDir = getParentName(elementName);
                // Reloaded once per matching element, not once per change.
                if ( parentDir.startsWith("/mx/hierarchicalTypes/") ) {
                    try {
                        readHierarchicalTypes();
                    } catch( DirectoryServiceException dirE ) {
                        m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
                    }
                }
                // In group mode every element must share the first element's parent. A different
                // parent is logged and thrown as IllegalStateException.
                if (handledDirSubscribers != null) {
                    if (groupParent != null && !groupParent.equals(parentDir)) {
                        String message = "IllegalStateException: All the elements of the group must be under the same directory.";
                        m_context.logMessage(message, 1);
                        throw new IllegalStateException(message);
                    }
                    else if (groupParent == null)
                        groupParent = parentDir;
                }
                String [] elementSubscribers = m_registry.getSubscribers(elementName);
                String [] dirSubscribers = m_registry.getSubscribers(parentDir);
                // Records who was served as an element subscriber, so the directory loop does not
                // notify the same container twice for this element.
                HashMap elementSubscribersTable = new HashMap();
                for ( int i1 = 0; i1 < elementSubscribers.length; i1++ ) {
                    // Directory subscribers that already received the whole group are skipped.
                    if (handledDirSubscribers != null && handledDirSubscribers.get(elementSubscribers[i1]) != null)
                        continue;
                    elementSubscribersTable.put(elementSubscribers[i1], elementSubscribers[i1]);
                    if ( ContainerCompatibility.supportsV2_1_1BatchedConfigChanges(elementSubscribers[i1]) ) {
                        ArrayList notifs = (ArrayList)batchSubscribers.get(elementSubscribers[i1]);
                        if ( notifs == null ) {
                            notifs = new ArrayList();
                            batchSubscribers.put(elementSubscribers[i1], notifs);
                        }
                        notifs.add(elements[i]);
                    } else {
                        if (( m_traceMask & 1) > 0 ) {
                            logDebugMessage(256, "Queue notify " + elementSubscribers[i1] + " about "  + elements[i]);
                        }
                        final IBasicElement element = elements[i];
                        final String subscriber = elementSubscribers[i1];
                        final Runnable changeSender = new Runnable() {
                            public void run() {
                                sendChangedElement(element, subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                    }
                }
                // In group mode, directory subscribers were served by internalElementsChanged.
                if (handledDirSubscribers != null)
                    continue;
                for ( int i1 = 0; i1 < dirSubscribers.length; i1++ ) {
                    if ( elementSubscribersTable.containsKey(dirSubscribers[i1]) )
                        continue;
                    if ( ContainerCompatibility.supportsV2_1_1BatchedConfigChanges(dirSubscribers[i1]) ) {
                        ArrayList notifs = (ArrayList)batchSubscribers.get(dirSubscribers[i1]);
                        if ( notifs == null ) {
                            notifs = new ArrayList();
                            batchSubscribers.put(dirSubscribers[i1], notifs);
                        }
                        notifs.add(elements[i]);
                    } else {
                        if (( m_traceMask & 1) > 0 ) {
                            logDebugMessage(256, "Notify " + dirSubscribers[i1] + " about " + elements[i]);
                        }
                        final IBasicElement element = elements[i];
                        final String subscriber = dirSubscribers[i1];
                        final Runnable changeSender = new Runnable() {
                            public void run() {
                                sendChangedElement(element, subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                    }
                }

            }

            // One batch list per container that accepts batches, holding elements in processing
            // order.
            for(Iterator iterator = batchSubscribers.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                final String subscriber = (String)entry.getKey();
                final IBasicElement updatedElements[] = (IBasicElement [])((ArrayList)entry.getValue()).toArray(EMPTY_ELEMENT_ARRAY);
                if ((m_traceMask & 1) > 0) {
                    StringBuffer sb = (new StringBuffer("Notify ")).append(subscriber).append(" about:");
                    sb.append(IContainer.NEWLINE);
                    for(int i = 0; i < updatedElements.length; i++)
                        sb.append(IContainer.NEWLINE).append('\t').append(updatedElements[i]);

                    sb.append(IContainer.NEWLINE);
                    logDebugMessage(256, sb.toString());
                }
                // Send in batches of limited estimated size; an element flagged "DRE" stays with the one after it
                SizedArrayList updateList = new SizedArrayList();
                int i = 0;
                do {
                    if(i >= updatedElements.length)
                        break;
                    updateList.add(updatedElements[i]);
                    // Example: for [A, B, C] with B flagged DRE, A is added first, then B is added
                    // and pulls C in during the same step. A size cut can therefore fall before B
                    // or after C, never between them. A DRE flag on the last element has nothing
                    // to pull.
                    if(updatedElements[i] instanceof IEnvelope && ((IEnvelope)updatedElements[i]).getProperty("DRE") != null && i + 1 < updatedElements.length) {
                        i++;
                        updateList.add(updatedElements[i]);
                    }
                    i++;
                    // A chunk is queued when the elements run out or its estimated size exceeds
                    // 1,048,576 (1024 × 1024). The last chunk may be small.
                    if(i == updatedElements.length || updateList.getEstimatedContentSize() > 1048576) {
                        // Copied into a final local for the Runnable. A new list starts only if
                        // elements remain.
                        final SizedArrayList list = updateList;
                        Runnable changeSender = new Runnable() {

                            public void run() {
                                sendChangedElements((IBasicElement[])list.toArray(EMPTY_ELEMENT_ARRAY), subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                        if(i < updatedElements.length)
                            updateList = new SizedArrayList();
                    }
                } while(true);
            }
        }

        /**
         * A name that EntityName cannot parse ends the processing with an Error.
         */
        private String getParentName(String name) {
            EntityName eName = null;
            try {
                eName = new EntityName(name);
            }
            catch (ConfigException e) {
                throw new Error(e.toString());
            }
            return eName.getParent();
        }

        /**
         * Keeps one SenderManager per subscriber: the first queued send creates and schedules it,
         * and later sends are appended while it runs. This keeps sends to one container serialized
         * and in order.
         */
        private void queueChangeSender(String subscriber, Runnable changeSender) {
            synchronized (queuedChangeSenders) {
                SenderManager manager = (SenderManager)queuedChangeSenders.get(subscriber);
                if (manager == null) {
                    manager = new SenderManager();
                    manager.subscriber = subscriber;
                    queuedChangeSenders.put(subscriber, manager);
                    m_context.scheduleTask(manager, new Date());
                }
                manager.changeSenders.add(changeSender);
            }
        }

        /**
         * Drains its list one sender at a time, releasing the lock while a send runs. When the
         * list is empty it removes itself from the map under the same lock, so a later send
         * creates a new manager instead of being stranded.
         */
        private class SenderManager implements Runnable {
            private ArrayList changeSenders = new ArrayList();
            private String subscriber;

            public void run() {
                Runnable changeSender = null;
                while(true) {
                    synchronized(queuedChangeSenders) {
                        if(changeSenders.size() == 0) {
                            queuedChangeSenders.remove(subscriber);
                            break;
                        }
                        changeSender = (Runnable)changeSenders.remove(0);
                    }
                    changeSender.run();
                }
            }
        }

        /**
         * The Change notification carries elements with their storage names. When the DS reports
         * its FS interface in use, a second FSChange notification carries the same elements
         * translated to logical names.
         */
        private void sendElementChangeNotification( IBasicElement[] elements ) {
            INotification notification = m_context.createNotification(
                    (short) 3,
                    INotification.SUBCATEGORY_TEXT[3],
                    "Change",
                    4);
            notification.setLogType((short) 0);
            notification.setAttribute("Elements", elements);
            m_context.sendNotification( notification );

            if ( m_ds.isFSInterfaceInUse() ) {
                IBasicElement[] lElements = m_ds.translateElementsToLogical(elements);
                INotification fsNotification = m_context.createNotification(
                        (short) 3,
                        INotification.SUBCATEGORY_TEXT[3],
                        "FSChange",
                        4);
                fsNotification.setLogType((short) 0);
                fsNotification.setAttribute("Elements", lElements);
                m_context.sendNotification( fsNotification );
            }
        }
    }
    
    /**
     * Logical naming support
     */
    
    private void sendLogicalRenamings( ArrayList notifications, String [] interestedContainers ) {
        // Nothing is built when no container subscribed to a renamed path.
        if (interestedContainers.length == 0) {
            return;
        }
        IDirElement notificationElement = ElementFactory.createElement(
                "/_MFSystem/dsRenaming",
                "renaming notification", 
                "2.0");

        IAttributeSet attributes = notificationElement.getAttributes();
        byte[] notificationsBytes = null;
        // The rename list is stored as Java-serialized bytes in the notifications attribute. A
        // serialization failure ends with an Error.
        try {
            ByteArrayOutputStream out   = new ByteArrayOutputStream();
            ObjectOutputStream    ooput = new ObjectOutputStream(out);
            ooput.writeObject(notifications);
            notificationsBytes = out.toByteArray();
            ooput.close();
            attributes.setBytesAttribute("notifications", notificationsBytes);
        } catch (Exception e) {
            throw new Error();
        }
        // Sent directly on the calling listener thread, not through the per-subscriber queues.
        for (int i = 0; i < interestedContainers.length; i++) {
            sendChangedElement(notificationElement, interestedContainers[i], false, ((m_traceMask & 0x100) > 0)); 
        }
    }
    
    /**
     * Folder and element deletes drop the logical path from the registry. Renames move the path
     * and report the containers that subscribed to it. Other notification types are ignored.
     */
    private HashSet updateLogicalRegistry(ArrayList notifications,  ArrayList renameNotifications) {
        HashSet interestedContainers = new HashSet();
        for ( int i = 0; i < notifications.size(); i++ ) {
            INamingNotification notification = (INamingNotification)notifications.get(i);
            if (notification instanceof IFolderDeleteNotification || notification instanceof IElementDeleteNotification) {
                m_registry.deleteLogicalPath(notification.getName());
            } else if (notification instanceof IRenameNotification) {
                interestedContainers.addAll(m_registry.renameLogicalPath(((IRenameNotification)notification).getName(), ((IRenameNotification)notification).getNewName()));
                renameNotifications.add(notification);
            }
        }
        return interestedContainers;
    }

    /**
     * Defining folder meta attributes needs root write permission with no name.
     */
    public void defineFolderMetaAttributes( String [] attributeNames ) throws MFException {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.defineFolderMetaAttributes(attributeNames);
    }

    /**
     * The definitions are fetched first and returned only if the root read check passes.
     */
    public String [] getDefinedFolderMetaAttributes() throws MFException {
        validateStarted();
        validateActive();
        String [] attributes = m_ds.getDefinedFolderMetaAttributes();
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        return attributes;
    }
        
    /**
     * Defining element meta attributes needs root write permission with no name.
     */
    public void defineElementMetaAttributes( String [] attributeNames ) throws MFException {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.defineElementMetaAttributes(attributeNames);
    }

    /**
     * Same pattern as the folder definitions: fetch, then root read check.
     */
    public String [] getDefinedElementMetaAttributes() throws MFException {
        validateStarted();
        validateActive();
        String [] attributes = m_ds.getDefinedElementMetaAttributes();
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        return attributes;
    }

    /**
     * SharedPermissionChecks applies the rename rules, and the DS acts only if it does not throw.
     */
    public void rename( String oldPath, String newPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldPath, newPath);
        m_ds.rename(oldPath, newPath);
    }
        
    public void renameFolder( String oldFolderPath, String newFolderPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldFolderPath, newFolderPath);
        m_ds.renameFolder(oldFolderPath, newFolderPath);
    }

    public void renameFile( String oldFilePath, String newFilePath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldFilePath, newFilePath);
        m_ds.renameFile(oldFilePath, newFilePath);
    }

    /**
     * The permission check is told the folder must not already exist (false), matching the DS call
     * without ifNotExists.
     */
    public void createFolder( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.createFolderCheck(folderPath, false);
        m_ds.createFolder(folderPath);
    }

    /**
     * ifNotExists reaches the check as a Boolean and the DS as a boolean.
     */
    public void createFolder( String folderPath, Boolean ifNotExists ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.createFolderCheck(folderPath, ifNotExists);
        m_ds.createFolder(folderPath, ifNotExists.booleanValue());
    }

    /**
     * Checks run before copying. Every entry under the source needs read permission. For the
     * target: an existing file needs delete on itself and write on its parent, an existing folder
     * needs write, and a new name needs write on its existing parent. Any failure in these checks
     * becomes MFException carrying its text.
     */
    public void copyFiles( String frompath, String topath ) throws MFException {
        validateStarted();
        validateActive();
        try {
            ExtendedSonicFSFileSystem extendedFS = new ExtendedSonicFSFileSystem(m_ds, null, null);
            String canonicalFrom = extendedFS.getCanonical(frompath);
            String canonicalTo = extendedFS.getCanonical(topath);
            // The root has no parent, so its parent stays null.
            String canonicalToParent = canonicalTo.equals("/") ? null : extendedFS.getParent(canonicalTo);
            SonicFSFile fromFile = extendedFS.getFileDetails(canonicalFrom);
            SonicFSFile toFile = extendedFS.getFileDetails(canonicalTo);
            SonicFSFile toParentFile = null;
            if (canonicalToParent != null) {
                toParentFile = extendedFS.getFileDetails(canonicalToParent);
            }
            if (fromFile != null) {
                SonicFSFile [] files = extendedFS.deepListDetails(canonicalFrom);
                for (int i = 0; i < files.length; i++) {
                    SonicFSFile file = files[i];
                    String checkPath = file.getFullName();
                    // Folders are checked with a trailing separator, files by their full name.
                    if (file.isDirectory() && !checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionReadCheck(checkPath, null, true);
                }
            }
            if (toFile != null) {
                if (toFile.isFile()) {
                    configurePermissionDeleteCheck(canonicalTo, null, true);
                    // Example: overwriting /a/f needs delete on /a/f and write on /a/.
                    String parentCheckPath = canonicalToParent.endsWith(MF_DIR_SEPARATOR_STRING) ? canonicalToParent : canonicalToParent + MF_DIR_SEPARATOR_STRING;
                    configurePermissionWriteCheck(parentCheckPath, null, true);
                }
                else {
                    String checkPath = canonicalTo;
                    if (!checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionWriteCheck(checkPath, null, true);
                }
            }
            else {
                if (toParentFile != null) {
                    String checkPath = canonicalToParent;
                    if (!checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionWriteCheck(checkPath, null, true);
                }
            }
        }
        catch (Exception e) {
            throw new MFException(e.toString());
        }
        try {
            // Copying happens only after every check above has passed.
            m_ds.copyFiles(frompath, topath);
        }
        catch (DirectoryServiceException e) {
            throw new MFException(e.toString());
        }
    }
        
    public void deleteFolder( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        // Deleting a folder is decided entirely by SharedPermissionChecks.deleteFolderCheck.
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.deleteFolderCheck(folderPath);
        m_ds.deleteFolder(folderPath);
    }

    public HashMap [] listFolders( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        // The listing is fetched first and returned only if the folder, with a trailing separator,
        // may be read.
        HashMap [] folders = m_ds.listFolders(folderPath);
        String checkFolderName = folderPath;
        if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
            checkFolderName = checkFolderName + MF_DIR_SEPARATOR_STRING;
        }
        configurePermissionReadCheck(checkFolderName, null, true);
        return folders;
    }
    
	/**
	 * The root folder is always listed. Any other folder is listed when its parent may be read:
	 * /a/b needs read on /a/, and /a needs read on /.
	 */
	public HashMap[] listAllFolders()
	throws MFException {

		validateStarted();
		validateActive();
		
		// Get the list of all folders from the directory
		HashMap[] allFolders = m_ds.listAllFolders();
		ArrayList prunedList = new ArrayList();
		
		for (int i = 0; i < allFolders.length; i++) {
			HashMap folder = allFolders[i];
			
			String folderName = (String) folder.get("_FOLDER_NAME");
			
			if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
				// always include root
				prunedList.add(folder);
			} else {
				// check permission on folder's parent to decide whether to include this folder
				EntityName folderEName;
				try {
					folderEName = new EntityName(folderName);
				} catch (Exception e) {
					// A folder name that EntityName cannot parse fails the whole listing.
					throw new DirectoryServiceException("Unable to check permissions for " + folderName);
				}
				String  parentFolder = folderEName.getParent();
				
				try {			
					if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
						configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);					 
					} else {
						configurePermissionReadCheck(parentFolder + MF_DIR_SEPARATOR_STRING, null, true);
					}
					
					// this folder satisfies our requirements
					prunedList.add(folder);
				} catch (ConfigurePermissionDeniedException e) {}
			}
		}
		
		HashMap[] prunedFolders = new HashMap[prunedList.size()];
		prunedList.toArray(prunedFolders);
		
		return prunedFolders;
	}

	public HashMap[] listFSAll(String path) throws MFException
	{
		// Includes folders and applies no extension filter.
		return listFSAll(path, Boolean.TRUE, null);	
	}
	
	/**
	 * The listing is returned only if the path, with a trailing separator, may be read.
	 */
	public HashMap[] listFSAll(String path, Boolean getFolders, String extension) throws MFException {

		validateStarted();
		validateActive();
		
		HashMap[] all = m_ds.listFSAll(path,getFolders.booleanValue(),extension);
			
		// check permission on folder
		String checkFolderName = path;
		if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
			
		return all;
		
	}
    
	/**
	 * Depth-first listing: children appear in the order the DS lists them, each real folder
	 * followed by its contents. A folder the caller may not read contributes nothing instead of
	 * failing.
	 */
	public java.util.ArrayList<HashMap> recursiveList(String path, Boolean getFolders, Boolean getElements,
			String extension) throws MFException {
		
		validateStarted(); 
		validateActive();
		
		ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();

		// get all the elements/folders from the requested folder
		try {
			// check permission on folder
			String checkFolderName = path;
			if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
				checkFolderName += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(checkFolderName, null, true);
		} catch (ConfigurePermissionDeniedException confPermE) {
			return recursiveResult;
		}
		// The path must name a folder. getMetaAttributes returns null, or attributes without
		// _FOLDER_NAME, for anything else.
		HashMap pathAttributes = getMetaAttributes(path);
		if (pathAttributes == null || pathAttributes.get("_FOLDER_NAME") == null) {
			throw new MFException(path + " is not a folder name");
		}
	
		// Lists both folders and elements, so descent works even when getFolders is false.
		ArrayList<HashMap> localResult = m_ds.listFSAll(path, true, true, extension);
			
		// iterate through all the children listed for the folder
		for (HashMap  childMap : localResult) {			

			String folderName = (String)childMap.get("_FOLDER_NAME");
			IElementIdentity elementID = (IElementIdentity) childMap.get("_ELEMENT_IDENTITY");				
			// Children with _FOLDER_NAME are folders. All others are elements, identified by
			// _ELEMENT_IDENTITY.
			if (folderName != null) {			
				
				boolean isRealFolder = isRealFolder(childMap);
				// getFolders is unboxed here, so it must not be null.
				if (getFolders && isRealFolder) {
					recursiveResult.add(childMap);
				}
				// Folders that are not real are neither listed nor descended into.
				if(isRealFolder){
					// only real folders are added and descended into
					recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
				}
			}else {
				// at last we found the element
				if (getElements) 
					recursiveResult.add(childMap);				
			}			
		}
		
		return recursiveResult;
	}
	
	/**
	 * A folder whose tool meta attributes carry both a folder name and a TYPE is not a real folder.
	 */
	private boolean isRealFolder (Map map) {
		// Any failure while splitting the attributes counts as not a real folder.
		try {
			Map res = Util.splitToolMetaAttributes(map);
			return !(res.containsKey("_FOLDER_NAME") && res.containsKey("TYPE"));
		} catch (Exception e) {
			return false;
		}
	}
	
	public HashMap[] listFSElements(String folderPath) throws MFException
	{	
		validateStarted(); 
		validateActive();

		// The listing is returned only if the folder, with a trailing separator, may be read.
		HashMap[] elements = m_ds.listFSElements(folderPath);
		
		// check permission on folder
		String checkFolderName = folderPath;
		if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		
		return elements;	
	}
    
	public void setMetaAttributes( String path, HashMap attributes )
	throws MFException
	{		
		// The permission decision is left to SharedPermissionChecks before the DS stores the
		// attributes.
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).setMetaAttributesCheck(path);
		
		// perform actual function and return result
	    m_ds.setMetaAttributes ( path,  attributes );

	}// setMetaAttributes
    

	/**
	 * Unknown paths return null without a check. A folder path gets a trailing separator for its
	 * check, so /a becomes /a/, while element paths are checked as they are.
	 */
	public HashMap getMetaAttributes( String path )
	throws MFException
	{		
		validateStarted(); 
		validateActive();
		
		// perform actual function and return result
		HashMap attrs = m_ds.getMetaAttributes( path );
		if (attrs != null) {
		
			String checkName;
			if (attrs.get("_FOLDER_NAME") != null && !path.endsWith(MF_DIR_SEPARATOR_STRING)) {
				// path is a folder name and doesn't end in a / yet
				checkName = path + MF_DIR_SEPARATOR_STRING;
			} else {
				checkName = path;
			}
			// check permissions on the folder or element
			configurePermissionReadCheck(checkName, null, true);
		}
		return attrs;
	} // getMetaAttributes
    
    
	/**
	 * Storage hints affect the whole store, so they need root write permission.
	 */
	public void setStorageHint( String elementType, String directoryPath )
	throws MFException
	{			
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setStorageHint( elementType, directoryPath );
	}// setStorageHint
    
	/**
	 * Same root write check as the two-argument overload, with the postfix passed through.
	 */
	public void setStorageHint( String elementType, String postfix, String directoryPath )
	throws MFException
	{						
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setStorageHint( elementType, postfix, directoryPath );
	}// setStorageHint
    
	/**
	 * Same root write check as setStorageHint.
	 */
	public void setComplexStorageHint( String elementType, String directoryPath )
	throws MFException
	{						
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setComplexStorageHint( elementType, directoryPath );
	}// setComplexStorageHint
    
	/**
	 * Changing back-reference types needs both write and delete permission at the root.
	 */
	public void setBackReferenceTypes( String[] types ) throws MFException
	{						
		validateStarted(); 
		validateActive();
				
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);

		m_ds.setBackReferenceTypes( types );

	}// setBackReferenceTypes
    
	/**
	 * FS elements are checked with their own name as the path, unlike the storage-name methods
	 * that map to logical names first. Denied elements are left out.
	 */
	public IDirElement[] getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue(),getSubclassingDelta.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return prunedElements;
	}// getFSElements

	/**
	 * The pruned elements are wrapped in a new QueryBatch built from the caller's qb.
	 */
	public QueryBatch getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta, QueryBatch qb )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue(),getSubclassingDelta.booleanValue(),qb).getElements();
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return new QueryBatch(prunedElements, qb);
	}// getFSElements    
    
	/**
	 * Same pruning as the three-argument overload, without the subclassing delta.
	 */
	public IDirElement[] getFSElements( Query query, Boolean forUpdate )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return prunedElements;
	}// getFSElements
    
    
	/**
	 * The element is fetched, then returned only if its path may be read.
	 */
	public IDirElement getFSElement( 
		 String elementPath,
		 Boolean forUpdate
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IDirElement el = m_ds.getFSElement(elementPath,forUpdate.booleanValue());

		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
	
		return el;
	}// getFSElement
    
	/**
	 * Reads every element in a folder and keeps the readable ones.
	 */
	public IDirElement[] getFSElements( 
		 String folderPath,
		 Boolean forUpdate
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(folderPath,forUpdate.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
        
		return prunedElements;
	}// getFSElements
    
    
	/**
	 * Same as the two-argument overload, with getSubclassingDelta passed through.
	 */
	public IDirElement getFSElement( 
		 String elementPath,
		 Boolean forUpdate,
		 Boolean getSubclassingDelta
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IDirElement el = m_ds.getFSElement(elementPath,forUpdate.booleanValue(),getSubclassingDelta.booleanValue());

		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
	
		return el;
	}// getFSElement    
    
	/**
	 * The identity is returned only if the element's parent folder, with a trailing separator, may
	 * be read.
	 */
	public IElementIdentity getFSIdentity( String elementPath )
		throws MFException
	{
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IElementIdentity id = m_ds.getFSIdentity(elementPath);
		
		// check permissions on element's parent folder
		try {
			EntityName eName = new EntityName(elementPath);
			String parent = eName.getParent();

			if (!parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
				parent += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(parent, null, true);
		} catch (ConfigException configE) {
			throw new DirectoryServiceException("Unable to check permissions in getFSIdentity for " + elementPath);
		}

		return id;
	}// getFSIdentity
    
	/**
	 * The delete decision is left to SharedPermissionChecks, and the DS returns the deleted
	 * element's identity.
	 */
	public IElementIdentity deleteFSElement( String elementPath )
		throws MFException
	{		
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).deleteFSElementCheck(elementPath);
		
		// perform actual function and return result
		return m_ds.deleteFSElement( elementPath );	
	}//deleteFSElement
    
	/**
	 * The single element is wrapped in an array for the shared creation check.
	 */
	public INextVersionToken createFSElement( IDirElement element )
		throws MFException
	{				
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).createFSElementsCheck(new IDirElement[] {element});
				
		// perform actual function and return result
		return m_ds.createFSElement( element );	
	}//createFSElement    
    
	/**
	 * The update check uses the delta's identity name as the path.
	 */
	public INextVersionToken updateFSElement( IDeltaDirElement element )
		throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).updateFSElementCheck(element.getIdentity().getName());
		
		return m_ds.updateFSElement(element);	
	}//updateFSElement    
    
	/**
	 * Requires read permission on the source path and write permission on the copy's parent.
	 * Example: a copy to /a/b/c needs write on /a/b/, and a root-level copy needs write on /.
	 */
	public IDirElement cloneFSBlob(String sourcePath, String copyPath ) throws MFException
	{	
		validateStarted(); 
		validateActive();

		// readPermission on source
		configurePermissionReadCheck(sourcePath, sourcePath, true);		

		// writePermission on target folder
		EntityName newEName;
		try {
			newEName = new EntityName(copyPath);
		} catch (Exception e) {
			throw new DirectoryServiceException("Unable to check permissions while cloning " + sourcePath + e.toString());
		}
		
		String  parentFolder = newEName.getParent();
		if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
			configurePermissionWriteCheck(parentFolder, null, true);
		} else {
			configurePermissionWriteCheck(parentFolder + '/' , null, true);					
		}
		
		// perform actual function and return result
		return m_ds.cloneFSBlob(sourcePath,copyPath);
	}//cloneFSBlob
    
	/**
	 * The clone check takes the source and copy paths, and the DS performs the clone only if it
	 * does not throw.
	 */
	public IDirElement cloneFSElement(String sourcePath, String copyPath) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(sourcePath, copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(sourcePath,copyPath);
	}//cloneFSElement
    
	/**
	 * The source path is taken from the delta's identity for the same check.
	 */
	public IDirElement cloneFSElement(IBasicElement elementDelta, String copyPath) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(elementDelta.getIdentity().getName(), copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(elementDelta, copyPath);
	}//cloneFSElement (delta)    
    
	/**
	 * createTemplate reaches the DS as a boolean after the shared check.
	 */
	public IDirElement cloneFSElement(String sourcePath, String copyPath, Boolean createTemplate) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(sourcePath, copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(sourcePath,copyPath,createTemplate.booleanValue());
	}//cloneFSElement (sourcePath, copyPath)    
    
	/**
	 * Delta source with a template flag, using the same checks as the other FS clones.
	 */
	public IDirElement cloneFSElement(IBasicElement elementDelta, String copyPath, Boolean createTemplate) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(elementDelta.getIdentity().getName(), copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(elementDelta, copyPath, createTemplate.booleanValue());
	}//cloneFSElement (delta)
    
	/**
	 * Attaching the file contents is checked on the delta's identity name.
	 */
	public void attachFSBlob(IBasicElement elementDelta, byte[] fileContents)throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).attachFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.attachFSBlob(elementDelta,fileContents);
	}//attachFSBlob
    
	/**
	 * offset and last pass to the DS unchanged after the append check.
	 */
	public void appendFSBlob(IBasicElement elementDelta, byte[] fileContents, Integer offset, Boolean last)throws MFException
	{
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).appendFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.appendFSBlob(elementDelta,fileContents,offset,last);
	}//appendFSBlob
    
	public IBlob getFSBlob( 
		 String elementPath,
		 Boolean forUpdate
	 ) throws MFException 
	{
		// Delegates with offset 0.
		return getFSBlob(elementPath, forUpdate, new Integer(0));
	}//getFSBlob
	
	/**
	 * The blob is read first and returned only if the element path may be read. Failures that are
	 * not MFException become MFException carrying their text.
	 */
	public IBlob getFSBlob( 
		 String elementPath,
		 Boolean forUpdate,
		 Integer offset
	 ) throws MFException 
	{
		validateStarted(); 
		validateActive();
		
		// perform actual function and return result
		IBlob blob = null;
		try {
			blob = m_ds.getFSBlob(elementPath, forUpdate.booleanValue(), offset.intValue());
		} catch (MFException mfE) {
			throw mfE;
		} catch (Exception e) {
			throw new MFException(e.toString());
		}
		
		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
		
		return blob;
	}//getFSBlob
        
	/**
	 * Any exception from a check, not only a denial, drops that file. The DS then builds one blob
	 * from the remaining names, possibly none.
	 */
	public IBlob getFiles(String[] fileNames)
	throws DirectoryServiceException {
		
		validateStarted();
		validateActive();
					
		ArrayList filtered = new ArrayList();
		
		for (String fileName : fileNames) {			
			try {
				// the file name serves as both the checked path and the original path
				configurePermissionReadCheck(fileName, fileName, true);
				filtered.add(fileName);
			} catch (Exception e) {
				// any denial of permission will skip the file
			}		
		}
		
		String[] filteredArray = new String[filtered.size()];
		filtered.toArray(filteredArray);
		
		return m_ds.getFiles(filteredArray);		
	} // getFiles
	
	/**
	 * Non-recursive: the folder needs read permission (otherwise an empty result is returned) and
	 * must be a folder, and only its direct elements are taken. Recursive: recursiveList supplies
	 * elements from readable folders. Either way the names pass through getFiles(String[]), which
	 * checks each one again.
	 */
	public IBlob getFiles(String path, Boolean recurse, String extension)
	throws MFException {

		validateStarted();
		validateActive();

		ArrayList<HashMap> filesToGet = new ArrayList<HashMap>();

		if (!recurse) {
		
			try {
				// check permission on folder
				String checkFolderName = path;
				if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
					checkFolderName += MF_DIR_SEPARATOR_STRING;
				}
				configurePermissionReadCheck(checkFolderName, null, true);
			} catch (ConfigurePermissionDeniedException confPermE) {

				// return empty blob since access to the folder is denied
				return getFiles(new String[0]);								
			} 		

			// check for folder or element and get its metaAttributes
			HashMap pathAttributes = getMetaAttributes(path);
			if (pathAttributes == null || pathAttributes.get("_FOLDER_NAME") == null) {
				// a get only works on folders
				throw new MFException(path + " is not a folder name");
			} 				
			
			filesToGet = m_ds.listFSAll(path, false, true, extension);
			
		} else {
			filesToGet = recursiveList(path, false, true, extension);
		}
		
		String[] filteredArray = new String[filesToGet.size()];
		
		int arrayIndex = 0;
		for (HashMap map : filesToGet) {
			// Each entry's element identity name is the file name that gets passed on.
			filteredArray[arrayIndex++] = ((IElementIdentity) map.get("_ELEMENT_IDENTITY")).getName();
		}
		
		return getFiles(filteredArray);		
	} // getFiles
	
	/**
	 * Detaching is checked on the delta's identity name.
	 */
	public void detachFSBlob(IDeltaDirElement elementDelta) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).detachFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.detachFSBlob(elementDelta);
	}// detachFSBlob
	
	/**
	 * The check receives both the element and the intended super element path.
	 */
	public IDirElement subclassFSElement(IBasicElement element, String superElementPath)
		throws MFException
	{		
		validateStarted(); 
		validateActive();

		(new SharedPermissionChecks(getContext(), m_ds)).subclassFSElementCheck(element.getIdentity().getName(), superElementPath);
		
		// perform actual function and return result
		return m_ds.subclassFSElement(element, superElementPath);	
	}//subclassFSElement
	
	/**
	 * Checks run only when the element exists and has a super element. Both then need write
	 * permission, and the DS is called either way.
	 */
	public void unSubclassFSElement( String elementName ) throws MFException
	{	
		validateStarted(); 
		validateActive();

		// check write permissions on the super element and this element unless the super is null

		// get the super file name from the system
		IDirElement el = m_ds.getFSElement(elementName, false);
		String superName = null;
		if (el != null) {
			superName = el.getSuperElementName();		
			if (superName != null) {
				configurePermissionWriteCheck(superName, null, true);
				configurePermissionWriteCheck(elementName, null, true);
			}
		}

		// no denial of permission so unSubclass element
		m_ds.unSubclassFSElement(elementName);
	}// unSubclassFSElement
    
	/**
	 * Only state is validated here. The framework context is passed to the DS along with the
	 * transaction.
	 */
	public INextVersionToken executeTransaction( IDSTransaction transaction )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		return m_ds.executeTransaction(transaction,getContext());
	}//executeTransaction
    
	public String[] getBackReferenceTypes() throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		return m_ds.getBackReferenceTypes();
	}//getBackReferenceTypes    
    
	/**
	 * The references are fetched, then returned only if the element path may be read.
	 */
	public AttributeName[] getReferences( String elementPath ) throws MFException 
	{
		validateStarted(); 
		validateActive();

		AttributeName[] names = m_ds.getReferences(elementPath);
		
		configurePermissionReadCheck(elementPath, null, true);

		return names;
	}// getReferences
    
	/**
	 * Repairing references needs root write permission.
	 */
	public void repairReferences( String[] referenceTypes ) throws MFException 
	{
		validateStarted(); 
		validateActive();
			
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.repairReferences(referenceTypes);
	}// repairReferences
    
	/**
	 * Rebuilding needs root write and delete permission, like resetBackReferences.
	 */
	public void rebuildBackReferences( ) throws MFException 
	{
		validateStarted(); 
		validateActive();
			
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.rebuildBackReferences();
	}// rebuildBackReferences
    
	public void resetBackReferences( ) throws MFException 
	{
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.resetBackReferences();
	}// resetBackReferences
    
	/**
	 * Write permission is checked on the element first, then on its template super element when
	 * the element exists and has one.
	 */
	public IDirElement revertToTemplate( String name, AttributeName[] attrs ) throws MFException
	{
		validateStarted(); 
		validateActive();
		
		// check write permission on this element
		configurePermissionWriteCheck(name, null, true);
		
		// get this element to find out the name of its template super (if any)
		IDirElement el = m_ds.getFSElement(name, false);
		
		String superClass = null;
		if (el != null) {
			superClass = el.getSuperElementName();
		}

		// check for write permissions on the template (if any)
		if (superClass != null) {
			configurePermissionWriteCheck(superClass, null, true);
		}
		return m_ds.revertToTemplate(name,attrs);
	}

	/**
	 * The domain element is fetched, then returned only if the root may be read.
	 */
	public IDirElement getDomainElement( Boolean _doLock )
	throws MFException
	{
		validateStarted(); 
		validateActive();	
		
		IDirElement el = m_ds.getDomainElement(_doLock);
		
		// check permissions on root
		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
		return el;
	}

    //
    // ISettableDomain implementation
    //

    public void setDomainElement(IDeltaDirElement element) throws MFException
    {   
        // Updating domain-wide settings needs root write permission.
        validateStarted();
        validateActive();
        
        //check permission
        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);
        
        m_ds.setDomainElement(element);
    }

    /**
     * Keeps only the descriptors whose folder may be read: the parent of the logical name with a
     * trailing separator, or the root when unmapped. An unparsable name fails the whole call.
     */
    public String[] listExternalDomainWithManagementSPI() throws MFException
    {
        validateStarted();
        validateActive();
        
        String[] domainList = m_ds.listExternalDomainWithManagementSPI();
        ArrayList prunedDomainList=new ArrayList();
        for(int i=0; i<domainList.length; i++) {
            //check permissions to at least see folder the it's configured in so that if non-admints
            //can see folders but not external authentication domains
            String logicalName=m_ds.storageToLogical(domainList[i]);
            try {
                if(logicalName!=null) {
                    String parentName=new EntityName(logicalName).getParent();
                    if (parentName.equals(MF_DIR_SEPARATOR_STRING)) {
                        configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, true);
                    }
                    else {
                        configurePermissionReadCheck(parentName+DSComponent.MF_DIR_SEPARATOR_STRING, null, true);
                    }
                }
                else {
                    configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);                    
                }
                prunedDomainList.add(domainList[i]);
            }
            catch(ConfigException configE) {
                throw new DirectoryServiceException("Unable to check permissions in listExternalDomainWithManagementSPI: "+configE.toString());                
            }                
            catch (ConfigurePermissionDeniedException pe) {
                //skip
            }
        }

        String[] prunedDomainArray=new String[prunedDomainList.size()];
        prunedDomainList.toArray(prunedDomainArray);        
        return prunedDomainArray;  
    }
    
    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) throws MFException
    {
        // Only state validation runs before the DS reloads the domain.
        validateStarted();
        validateActive();
        
        return m_ds.reloadExternalAuthenticationDomain(mfDomainDescriptor);
    }

    /**
     * Creates a container bean, plus activation daemon and host manager beans when their paths are
     * given, links them as auto-starting components, and commits everything at the end through the
     * management bean factory connected to the DS.
     */
    private void createContainerWithADandHM(String containerPath, String activationPath,
                                            String daemonName, String hostManagerPath, 
                                            String hostManagerName) throws Exception
    {
        MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
        factory.connect(m_ds);
        
        // The parent folders of all three paths are created first. Any exception, including one
        // for an existing folder, is ignored.
        ensureFolderExists(containerPath, factory);
        ensureFolderExists(activationPath, factory);
        ensureFolderExists(hostManagerPath, factory);

        
        IContainerBean container = factory.createContainerBean(containerPath);
        
        configurePermissionWriteCheck(containerPath, null, true);
        
        // An existing host manager is reused after a read check. Only a permission denial is
        // rethrown; any other lookup failure creates and saves a new one after a write check.
        if (hostManagerPath != null) {
            IHostManagerBean hm = null;
            try{
                hm = factory.getHostManagerBean(hostManagerPath);
                //if instance exists, just check read permissions
                configurePermissionReadCheck(hostManagerPath, null, true);
            }
            catch (ConfigurePermissionDeniedException pe){
                //rethrow exception
                throw pe;
            }
            catch (Exception e){
                //ignore and create
            }
            if (hm == null){
                configurePermissionWriteCheck(hostManagerPath, null, true);
                hm = factory.createHostManagerBean(hostManagerPath);             
                factory.saveHostManagerBean(hm);
            }
            
            IContainerBean.IComponentsType components = container.getComponents();
            IContainerBean.IStartupParams entry = components.createEntry();
            entry.setAutoStart(true);
            entry.setConfigRef(hm);
            // The entry is keyed by the host manager's base name from the caller and starts
            // automatically.
            components.addEntry(hostManagerName, entry);
        }
        
        // The activation daemon follows the same reuse-or-create rule as the host manager.
        if (activationPath != null) {
            IActivationDaemonBean daemon = null;

            try{
                daemon = factory.getActivationDaemonBean(activationPath);                          
                //if instance exists, just check read permissions
                configurePermissionReadCheck(activationPath, null, true);
            }
            catch (ConfigurePermissionDeniedException pe){
                //rethrow exception
                throw pe;
            }
            catch (Exception e){
                //ignore and create
            }           
            if (daemon == null){
                configurePermissionWriteCheck(activationPath, null, true);                
                daemon = factory.createActivationDaemonBean(activationPath);
                factory.saveActivationDaemonBean(daemon);
            }
            
            IContainerBean.IComponentsType components = container.getComponents();
            IContainerBean.IStartupParams entry = components.createEntry();
            entry.setAutoStart(true);
            entry.setConfigRef(daemon);
            // The entry is keyed by the daemon's base name and starts automatically.
            components.addEntry(daemonName, entry);        
        }
        
        // - save
        factory.saveContainerBean(container);
        
        // The container is saved together with the beans created above in one commit.
        factory.commit();
    }
    
    /**
     * Creates the parent folder of path. Any exception is ignored.
     */
    private void ensureFolderExists(String path, MFMgmtBeanFactory factory)
    {
        try {
            factory.createFolder(new EntityName(path).getParent());
        } catch (Exception e) {} 
    }
    
    /**
     * Get the directory service for this component.  Use with due caution!
     */    
    public IDirectoryAdminService getDS()
    {
        // Returns the DS itself, whose calls bypass the started, active and permission checks of
        // this class.
        return m_ds;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // IDirectoryAdminService implementations
	// ///////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    public void startBackup(String backupDir, Boolean overwrite) throws MFException
    {	
        // The backup runs through the DS after state validation; its progress is read with
        // getBackupStatus.
        validateStarted();
        validateActive();
        
        m_ds.startBackup(backupDir, overwrite);    
    }

    ///////////////////////////////////////////////////////////////////////////
    public IBackupStatus getBackupStatus() throws MFException{	
        
        validateStarted();
        validateActive();
        
        return m_ds.getBackupStatus();
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // IGlobalComponentListener implementations
	// ///////////////////////////////////////////////////////////////////////
	public void globalComponentAlreadyExists(String name)
	{    
	    if (m_isNotFaultTolerant) {
	        m_context.logMessage("A non-fault tolerant or \"PRIMARY\" Directory Service " +
                    "appears to be running elsewhere; it must be shutdown prior to " +
                    "starting this container hosting the \"PRIMARY\" Directory Service",
	                1);
	        abortContainer(5);
	    }
	    else if (name.startsWith('[' + m_faultToleranceRole + ']')) {
	        m_context.logMessage("A \"" + m_faultToleranceRole + "\" Directory Service " +
	                "appears to be running elsewhere; it must be shutdown prior to " +
	                "starting this container hosting the \"" + m_faultToleranceRole + "\" " +
	                "Directory Service",
	                1);
	        abortContainer(5);
	    }
	}
	
	/**
	 * Enables replication tracing only when bit 0x800 (2048) is set. The setting is static
	 * storage-wide state.
	 */
	private static void setReplicationTracing(int traceMask)
	{
	    Storage.setReplicationTracing((traceMask & 0x800) > 0 , false);
	}

    /**
     * Requires init to have built m_faultToleranceStateManager, which the new DSStateHandler
     * drives. Example: host directory "." and domain Domain1 open the absolute path of
     * ./Domain1/data.odb.
     */
    void openStorageForReplication()
    {
        //data.odb
        File domainDir = new File(new File(m_hostDir), m_domainName);
        File storageDir = new File(domainDir, "data.odb");
        HashMap storageParameters = new HashMap();
        // NO_READ_LOCK is always set. The other entries come from readReplicationParameters, and
        // SSL only when configured.
        storageParameters.put("NO_READ_LOCK", Boolean.TRUE); 
        storageParameters.put("REPLICATION_RETRY_INTERVAL", new Integer(m_replicationRetryInterval));
        storageParameters.put("REPLICATION_PING_INTERVAL", new Integer(m_replicationPingInterval));
        storageParameters.put("REPLICATION_FAILURE_DETECTION_TIMEOUT", new Integer(m_replicationFailureDetectionTimeout));
        storageParameters.put("MAX_REPLICATION_LOG_SIZE" , new Integer(m_maxReplicationLogSize));
        storageParameters.put("REPLICATION_TIMEOUT" , new Integer(m_replicationTimeout));        
        if (m_replSSLParams != null) {
            storageParameters.put("REPLICATION_SSL", m_replSSLParams);
        }
        setReplicationTracing(m_traceMask);
        
        m_replicationStateHandler = new DSStateHandler(m_faultToleranceStateManager);
        
        // Besides the storage path and parameters, the storage receives whether this DS is not the
        // backup, the start-active and dual-active flags, and the connection maps.
        m_dsStorage = Storage.openStorage(new DSReplicationConroller(), m_replicationStateHandler, storageDir.getAbsolutePath(), 
                                          storageParameters, !m_isBackup, m_startActive, m_dualActiveResolution, m_replConnections);
    }

    /**
     * Returns true only when the system property names an existing file, deleting that file first
     * when deleteFile is true.
     */
    private static boolean testStartActive(boolean deleteFile) 
    {
        String testFileName = System.getProperty("_TEST_DSReplication_startActive");
        if (testFileName == null) {
            return false;
        }
        File testFile = new File(testFileName); 
        if (!testFile.exists()) {
            return false;
        }
        if (deleteFile) {
            testFile.delete();
        }
        return true;
    }
   
    /**
     * Turns storage replication state reports into state manager requests on its own daemon
     * thread, so the storage callback never waits for a transition. stateChanged keeps at most one
     * pending target (m_newState) beside the one being applied (m_inStateActivation), all guarded
     * by this object's monitor.
     */
    private class DSStateHandler extends ReplicationStateHandler
    {
        /**
         * These are the targets held in m_newState, m_inStateActivation and m_currentState.
         * NO_NEW_STATE means none.
         */
        private static final int NO_NEW_STATE = 0;
        private static final int TO_ACTIVE = 1;
        private static final int TO_STANDBY = 2;
        
        private IStateManager m_stateManager;
        private int m_currentState = NO_NEW_STATE;
        private int m_inStateActivation = NO_NEW_STATE;
        private int m_newState = NO_NEW_STATE;
        /**
         * The last raw storage state. getStandbyStorageState and the deep-copy log lines read it.
         */
        private int m_storageState = 0;
        
        private boolean m_closing = false;
        /**
         * Set when storage state 5 moves to 4, so the following 3 still logs that copying
         * completed.
         */
        private boolean m_firstPhaseOfDeepSyncDone = false;
           
        DSStateHandler(IStateManager stateManager)
        {
            m_stateManager = stateManager;
            
            // The loop waits for a target, applies it, then records it as current. It exits on
            // close or container shutdown, and as a daemon thread it does not keep the JVM alive.
            Thread stateModifier = new Thread ("DSComponent.DSStateHandler replication state activator ")
            {
                public void run()
                {
                    while (true) {
                        boolean toActive = waitForNewState();
                        if (m_closing || m_container.isClosing()) {
                            return;
                        }
                        activateNewState(toActive);
                        finishedActivation();
                    }
                }
            };
            stateModifier.setDaemon(true);
            stateModifier.start();
        }
        
        String getStandbyStorageState()
        {
            // Only storage states 4 and 5 have a description; any other state gives null.
            switch (m_storageState) {
                case 4:
                    return "Synchronizing";
                case 5:
                    return "Copying data (deep synchronization)";
                default:
                    return null;
            }
        }
        
        public void newState(short state)
        {
            // Example: 5 followed by 3, or 5, 4 and then 3, logs that copying from the partner
            // completed.
            if (m_context != null && 
                    ((m_firstPhaseOfDeepSyncDone && state == 3) ||
                     (m_storageState == 5 && state == 3))) {
                m_context.logMessage("...completed copying data from " + m_partnerRole, 3);
            }
            m_firstPhaseOfDeepSyncDone = m_storageState == 5 && state == 4;
            m_storageState = state;
            // Closing stops state propagation after the storage state has been recorded.
            if (m_closing || m_container.isClosing()) {
                return;
            }
            
            if((m_traceMask & 0x800) > 0) {
                m_context.logMessage("Storage replication state chaned to: " + stateToString(state), 7);
            }
            
            // This handler treats storage states 1 and 2 as active and every other state as
            // standby.
            stateChanged(state == 2 || state == 1);                
        }
        
        public void newMessage(String message, boolean warning)
        {
            if (m_context != null) {
                // Storage messages are logged at the warning or the informational level according
                // to the warning flag.
                m_context.logMessage(message, warning ? 2 : 3);
            }
        }
        
        public void shutdownState(String shutdownReason, Exception e)
        {
            if (e != null) {
                m_context.logMessage(shutdownReason, e, 1);
            }
            else {
                m_context.logMessage(shutdownReason, 1);
            }
            // Example: a reason containing both "Both" and "unreplicated" gives exit code 11;
            // anything else gives 4.
            int exitCode = 4;
            if (shutdownReason != null && shutdownReason.indexOf("Both") != -1 && shutdownReason.indexOf("unreplicated") != -1) {
                exitCode = 11;
            } 
            abortContainer(exitCode);
        }
        
        synchronized void close()
        {
            // Wakes waitForNewState so the activator thread can see the flag and exit.
            m_closing = true;
            notifyAll();
        }
        
        private void activateNewState(boolean toActive)
        {
            // The state before the request, used below to choose how to recover.
            short oldState = m_stateManager.getState(null);
            try {
                m_stateManager.requestStateChange(m_stateManager.getState(null), 
                        (toActive ? (short) 2 : (short) 3), null);
                // Moving to standby while storage is in state 5 logs the start of the data copy
                // from the partner.
                if (!toActive && m_storageState == 5) {
                    m_context.logMessage("Copying data from " + m_partnerRole + " (deep synchronization)...", 3);
                }
            }
            catch (Exception e) {
                boolean tryRestart = false;
                // A failed move out of state 3 restarts the container with exit code 14, unless
                // the exception or its cause is an IOException. All other failures abort with 4.
                if (oldState == 3 && !(e instanceof IOException)) {
                    Throwable cause = e.getCause();
                    if (cause == null || !(cause instanceof IOException)) {
                        tryRestart = true;
                    }
                }
                if (tryRestart) {
                    m_context.logMessage("The transition to active state failed, recovering by restarting the container...", e, 2);
                    abortContainer(14);
                }
                else {
                    m_context.logMessage("The transition to active state failed...", e, 1);
                    abortContainer(4);
                }
            }
        }
        
        //return true if active else false
        private synchronized boolean waitForNewState()
        {
            // Blocks until a target is pending or the handler is closing.
            while (m_newState == NO_NEW_STATE && !m_closing) {
                try {
                    wait();
                }
                catch (InterruptedException e) { }
            }
            if (m_closing || m_container.isClosing()) {
                return false;
            }
            // Moves the pending target into activation. The next report can then queue behind it.
            m_inStateActivation = m_newState;
            m_newState = NO_NEW_STATE;
            return (m_inStateActivation == TO_ACTIVE);
        }
        
        private synchronized void finishedActivation()
        {
            // Records the applied target as current, so stateChanged can compare later reports
            // against it.
            m_currentState = m_inStateActivation;
            m_inStateActivation = NO_NEW_STATE;
        }

        
        /**
         * Example: current standby, TO_ACTIVE in activation, TO_STANDBY pending, and a new active
         * report arrives. The first branch fails (activation running), the second fails (something
         * is pending), the third clears the pending standby, so only the activation remains.
         */
        private synchronized void stateChanged(boolean active)
        {
            int inCommingState = (active) ? TO_ACTIVE : TO_STANDBY;
            // No activation is running and the report differs from the current state, so it
            // becomes pending.
            if (m_inStateActivation == NO_NEW_STATE && inCommingState != m_currentState) {
                m_newState = inCommingState;
            }
            else if (m_newState == NO_NEW_STATE && m_inStateActivation != inCommingState) {
                m_newState = inCommingState;
            }
            else if (m_newState != inCommingState) {
                m_newState = NO_NEW_STATE;
            }
            // Wakes the activator thread whichever branch ran.
            notifyAll();
        }
    }

    private class DSReplicationConroller extends ReplicationController
    {
        public boolean allowedToGetActive()
        {
            // The storage may become active only while AllowFailover is true. start opens this
            // storage only for a fault tolerant DS.
            return getAllowFailover().booleanValue();
        }
    }

    /**
     * Shuts the container down on a new thread, so the caller, often a storage or activator
     * thread, returns immediately.
     */
    private void abortContainer(final int exitCode)
    {
        m_context.logMessage("Aborting container", 1);
        new Thread("DIRECTORY SERVICE - Shutdown Handler") {
            public void run()
            {
                DSComponent.this.m_frameworkContext.getContainer().shutdown(exitCode);
            }
        }.start();
    }
    


    public void setManagementPermissions(String[] paths, String principalsType, IManagementPermission[][] permissions) throws MFException
    {
        // Does nothing when permission checking is disabled, before any state validation.
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }

        validateStarted();
        validateActive();

        m_ds.setManagementPermissions(paths, principalsType, permissions, getContext());
    }
   
    public void removeManagementPermissions(String[] paths, String principalsType, String [][] principalsSets) throws MFException
    {
        // Like the other permission setters, this returns quietly when permission checking is
        // disabled.
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
        
        validateStarted();
        validateActive();
        
        m_ds.removeManagementPermissions(paths, principalsType, principalsSets, getContext(), true);        
    }

    public void removeManagementPermissions(String[] paths, String principalsType) throws MFException
    {
        // The overload without principals removes the given type of permissions from the paths.
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
        
        validateStarted();
        validateActive();
        
        m_ds.removeManagementPermissions(paths, principalsType, getContext(), true);
    }
    
    public IManagementPermission[][] getManagementPermissions(String[] paths, String principalsType) throws MFException
    {
        // When permission checking is disabled, the result is an empty 0-by-0 array.
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return new IManagementPermission[0][0];    
        }

        validateStarted();
        validateActive();
        
        return m_ds.getManagementPermissions(paths, principalsType, getContext(), true);
    }

    public void removeAllManagementPermissions() throws MFException
    {
        // Only runs when permission checking is enabled and the DS is started and active.
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
    
        validateStarted();
        validateActive();

        m_ds.removeAllManagementPermissions(); 
    }
 
    public void suspendChangeNotifications(String destinationName, String[] filterTypes) throws MFException
    {
        // Suspending needs write permission on the destination name, checked as an element or
        // directory name.
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(destinationName, destinationName, true);

        m_ds.suspendChangeNotifications(destinationName, filterTypes);       
    }
    
    public void resumeChangeNotifications(String destinationName) throws MFException
    {
        // Resuming needs the same write permission on the destination as suspending.
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(destinationName, destinationName, true);

        m_ds.resumeChangeNotifications(destinationName);
    }

    public void resumeAllChangeNotifications() throws MFException
    {
        // Resuming every container needs root write permission.
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

        m_ds.resumeAllChangeNotifications();
    }
    
    public void setDefaultManagementPermissions() throws MFException
    {
        // Runs whether or not permission checking is enabled, after state validation.
        validateStarted();
        validateActive();
        
        m_ds.setDefaultManagementPermissions(); 
    }


    ///////////////////////////////////////////////////////////////////////////
    // Permission checking
    ///////////////////////////////////////////////////////////////////////////
    
    private void configurePermissionReadCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {
        // The read check passes permission type 1 to the shared check.
        configurePermissionCheck(elementOrDirName, previousDirName, 1, isElementOrDirName);
    }
    
    private void configurePermissionWriteCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {   
        // The write check passes permission type 4.
        configurePermissionCheck(elementOrDirName, previousDirName, 4, isElementOrDirName);    
    }
    
    private void configurePermissionDeleteCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {
        // The delete check passes permission type 16.
        configurePermissionCheck(elementOrDirName, previousDirName, 16, isElementOrDirName);    
    }
    
    /**
     * Skips the check for internal /_MFContext names and for the disk-file handler's paths.
     * Otherwise, when checking is enabled, the DS maps the name to its permission path and the
     * permissions manager decides, throwing on denial.
     */
    private void configurePermissionCheck(String elementOrDirName, String previousDirName, int permissionType, boolean isElementOrDirName) throws DirectoryServiceException
    {
        //Do no check permissions when passin internal context names
        if (previousDirName != null && previousDirName.startsWith("/_MFContext")){
            // Only the second argument is tested for the internal prefix here.
            return;
        }
        
        // Read of plain files handler
        if (elementOrDirName != null && elementOrDirName.startsWith(DiskFileDSHandler.getHandlerName())) {
            return;
        }
        
        if(getContext().getPermissionsManager().isPermissionsCheckingEnabled()) {
            // isElementOrDirName and the permission type are passed to the permissions manager
            // unchanged.
            getContext().getPermissionsManager().configurePermissionCheck(getContext(), m_ds.getPermissionsPath(elementOrDirName), isElementOrDirName, permissionType);
        }
    }
    
    /**
     * True only when checking is enabled and the name is outside /_MFContext. listAll returns its
     * list unfiltered when this is false.
     */
    private boolean checkPermissions(String elementOrDirName)
    {
        //thse are internal calls and should not be prevented
        // by permission checks
        // if checking is not enabled, then don't check
        return (getContext().getPermissionsManager().isPermissionsCheckingEnabled()) && !elementOrDirName.startsWith("/_MFContext");
    }
	
}
