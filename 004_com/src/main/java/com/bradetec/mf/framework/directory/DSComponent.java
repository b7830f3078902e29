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

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility,
    IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener 
{

	public static final String 			GLOBAL_ID = "DIRECTORY SERVICE";
	
	public static final String 			READER_ROLE = "READER";

	/**
	 * In milliseconds: 180 min x 60 s x 1000 ms gives 10800000, about three hours.
	 */
	public static final long			SUBSCRIPTION_DURATION	= 10800000; //180 min
	
	
	private static final String			DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
		
	/**
	 * A zero-length array has no elements to change, so this one instance can be handed to every
	 * caller that needs an empty result.
	 */
	private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];
	
	public static final String 		DS_STARTUP_ELEMENT = "/_MFSystem/dsStartup";
	public static final String 		DS_RENAMING_ELEMENT = "/_MFSystem/dsRenaming";
	
	private static IDirElement m_dsStartupElement;
        
        private static String methodsWithErrors;

	private static final String[] LEASE_LOCK_SIGNATURE;
	private static final String[] RELEASE_LOCK_SIGNATURE;
	
	public static final String CHANGE_NOTIFICATION_TYPE = "Change";
	public static final String FSCHANGE_NOTIFICATION_TYPE = "FSChange";
	public static final String NAMING_NOTIFICATION_TYPE = "Naming";
	
	public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
	public static final String REVERT_TO_STANDBY_NOTIFICATION_TYPE = "RevertToStandby";
	public static final String CONFIGURE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ConfigurePermissionDenied";
	
	// fault tolerance roles
	public static final String 			FAULT_TOLERANCE_ROLE_DEFAULT = "";
	public static final String			FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
	public static final String			FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP";

	private static final ArrayList ATTRIBUTE_INFOS ;
	
	private static final ArrayList OPERATION_INFOS;
	
	private static final ArrayList NOTIFICATION_INFOS;
	
	public static final String MF_DIR_SEPARATOR_STRING ;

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
	 * Values for m_startState, which starts at 0, the same as STARTUP_STATE_STARTING.
	 */
	private static final short STARTUP_STATE_STARTING = 0; 
	private static final short STARTUP_STATE_STARTED = 1;
	private static final short STARTUP_STATE_RESTARTED = 2;
	private static final short STARTUP_STATE_FAILED = 3;  					// failed startup
	
	public static final boolean AUTOMATIC_DUAL_ACTIVE_RESOLUTION_DEFAULT = false;
	
	public static final boolean BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;
	
	private static boolean m_startActive;
	
	private ContainerImpl m_containerImpl;
	
	// fault tolerance configuration attributes
	private String m_id;
	private String m_hostDir;
	private String m_domainName;
	private String m_encryptionPassword;
	private String m_hostDirDepricated;
	private DSStateHandler m_replicationStateHandler;
	private String m_faultToleranceRole = FAULT_TOLERANCE_ROLE_DEFAULT;
	
	private String m_partnerRole = FAULT_TOLERANCE_ROLE_DEFAULT;

	// replication partner address
	private String m_FTpartnerAddress;
	private int m_replicationRetryInterval;
	private int m_replicationPingInterval;
	private int m_replicationFailureDetectionTimeout;
	private int m_maxReplicationLogSize;
	private int m_replicationTimeout;
	private boolean m_dualActiveResolution;
	private boolean m_backupFailoverReadOnly;
	private HashMap[] m_replConnections;
	private HashMap m_replSSLParams;
	private String m_uniqunessCallID;
	
	private boolean m_dsStarted;

	/**
	 * Stays false until the directory service has started for the first time.
	 */
	private boolean m_dsStartedAtLeasetOnce = false;
	
	// the DS
	private IDirectoryService m_ds;
	// the Storage Repository
	private Storage m_dsStorage;
	
	private Thread m_uniquenessCheckThread;
	private boolean m_uniquenessCallReceived;
	private boolean m_responseSent;
	
	private SubscriptionRegistry m_registry;
	private INotificationConsumer m_consumer;
	
	/*
	 * Parent of the class loader that loaded this class.
	 */
	private URLClassLoader m_sharedLoader = (URLClassLoader) DSComponent.class.getClassLoader().getParent(); 
	
	// the DistributedLockManager
	private DistributedLockManager m_lockManager;
	
	// fault tolerance state manager
	private IStateManager m_faultToleranceStateManager;
	
	private boolean m_isNotFaultTolerant;
	private boolean m_isPrimary;
	private boolean m_isBackup;
	
	/**
	 * Failover is allowed unless something clears this flag.
	 */
	private boolean m_allowFailover = true;
	
	/**
	 * for use upon shutdown
	 */
	private Object m_shutdownLock = new Object();
		
	private SdfMFTracingIntegration m_SdfMFTracingIntegration;

	/**
	 * Connects the SDF tracing subsystem "sonic.mf.ds" to this component's own trace mask, so a
	 * trace level set through SDF also changes the component.
	 */
	private class SdfMFTracingIntegration extends  AbstractMFComponentTracing {	
		
		//	set to true upon receipt of a traceLevel update call
		private boolean m_updateTraceLevelWasCalled = false;
		
		SdfMFTracingIntegration () {
			//	init with DS subsystem name
			super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
			// Starts from the component's current mask, so SDF reports the level already in force
			// before any update arrives.
			setTraceMask(new Integer(DSComponent.this.m_traceMask));
		}
		
		//	query if update status was called before 
		boolean wasUpdated() {
			// Once set, the flag is never cleared in this class, so it stays true after the first
			// update.
			return m_updateTraceLevelWasCalled;
		}
		
		//	propagates the updated mask to the component
		@Override
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer) {
			// The superclass must apply the new parameters first, because getCurrentMask below
			// reads the mask it leaves behind.
			super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
			m_updateTraceLevelWasCalled = true;
			// Pushes the SDF mask back into the component, so both hold the same value after each
			// update.
			DSComponent.this.setTraceMask(this.getCurrentMask(), true);
		}
	}
	
}
