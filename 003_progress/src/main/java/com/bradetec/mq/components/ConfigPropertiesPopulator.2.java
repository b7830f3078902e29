package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import java.util.Properties;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.ProvisionMonitor;
import progress.message.zclient.SessionConfig;

/**
 * Holds only static helpers that flatten broker attribute sets into a Properties map and has no
 * instance state of its own.
 */
public abstract class ConfigPropertiesPopulator
{
    private static ConfigurationChangeBindHelper s_bindHelper = null;

	/**
	 * The backup value takes precedence whenever a backup set exists, even if that set holds no
	 * RECOVERY_LOG_PATH. The primary is then not used as a fallback, and the caller turns a null
	 * result into "./log".
	 */
	private static String getRecoveryLogPathAttr(IAttributeSet primary, IAttributeSet backup)
	{
        if (backup != null)
            return (String)backup.getAttribute("RECOVERY_LOG_PATH");
        return (String)primary.getAttribute("RECOVERY_LOG_PATH");
	}
	
	/**
	 * Same precedence as the recovery log path: a present backup set hides the primary's weight
	 * entirely. The caller defaults a null result to 1.
	 */
	private static Integer getLoadBalancingWeightAttr(IAttributeSet primary, IAttributeSet backup)
	{
        if (backup != null)
            return (Integer)backup.getAttribute("LOAD_BALANCING_WEIGHT");
        return (Integer)primary.getAttribute("LOAD_BALANCING_WEIGHT");
	}    

	/**
	 * Returns false when there is no backup replication set. Returns null when the set exists but
	 * lacks START_ACTIVE, and the caller turns that into false.
	 */
	private static Boolean getBackupStartActiveAttr(IAttributeSet backup)
	{
		if (backup != null)
			return (Boolean)backup.getAttribute("START_ACTIVE");
		return new Boolean(false);
	}

	/**
	 * Returns false when the primary has no replication set. Returns null when START_ACTIVE is
	 * missing, and the caller maps that to false.
	 */
	private static Boolean getPrimaryStartActiveAttr(IAttributeSet primary)
	{
        if (primary != null)
            return (Boolean)primary.getAttribute("START_ACTIVE");
        return new Boolean(false);
	}

	/**
	 * Copies broker configuration from the primary set das, and from the optional backup set bdas
	 * (null when absent), into props. Some missing attributes get defaults; others leave their key
	 * out. The sections read without a null check must exist or a NullPointerException results:
	 * product information, security, database, recovery log, connection buffers, pub-sub, queue,
	 * notification, transaction, tunneling, connection tuning, routing, cluster and duplicate
	 * detection. Each cast throws ClassCastException if an attribute has a different type. Backup
	 * sets are consulted only for the store connect string, recovery log path, load-balancing
	 * weight, START_ACTIVE and SSL parameters.
	 */
	private static void getBrokerUniqueConfig(IAttributeSet das,
														    		IAttributeSet bdas,
														    		Properties props,
														    		ConfigurationChangeBindHelper bindHelper) throws Exception
	{
		//_______ broker unique values
		Object paramVal = null;
		// Properties is a Hashtable, so putting a null value throws NullPointerException.
		// BROKER_NAME must therefore be present in the primary set.
		props.put("BROKER_NAME",das.getAttribute("BROKER_NAME"));
		
		//Optional Attribute
		paramVal = das.getAttribute("BROKER_PASSWORD");
		if(paramVal != null)
			props.put("BROKER_PASSWORD",paramVal);
		
		// PRODUCT_INFO
		IAttributeSet pias = (IAttributeSet)das.getAttribute("PRODUCT_INFORMATION");
		String controlNumber = (String)pias.getAttribute("CONTROL_NUMBER");
		// Put unconditionally, so a missing CONTROL_NUMBER fails here with NullPointerException
		// before the license manager is created.
		props.put("CONTROL_NUMBER",controlNumber);
		
		Boolean eval = (Boolean)pias.getAttribute( "EVALUATION_MODE");
		// A missing EVALUATION_MODE is stored as false, so the key is always present.
		if(eval == null)
			eval = new Boolean("false");
		
		props.put ("EVALUATION_MODE", eval);
		
		String provisionClassName = (String)pias.getAttribute( "PROVISION_SPI_CLASSNAME");
		if(provisionClassName != null)
		{
			props.put ("PROVISION_SPI_CLASSNAME", provisionClassName);
		}
				
		Integer provisionInterval = (Integer)pias.getAttribute( "PROVISION_SPI_INTERVAL");
		// A missing interval falls back to Config.PROVISION_SPI_INTERVAL_DEFAULT, so the key is
		// always present.
		if(provisionInterval == null)
			provisionInterval = new Integer(Config.PROVISION_SPI_INTERVAL_DEFAULT);
		
		props.put ("PROVISION_SPI_INTERVAL", provisionInterval);
		
		// A new ProvisionMonitor is made on every call and stored as an object, not a string. Like
		// the other non-String values here, it must be read with get, because getProperty returns
		// null for non-String values.
		ProvisionMonitor provisionMonitor = new ProvisionMonitor();
		
		props.put("PROVISION_MONITOR", provisionMonitor);
		
		// Bound after the provisioning entries are in props, and the handler is given props
		// itself.
		bindHelper.bindProductInfoChangeHandler(pias, props);
		
		// Built from the same control number stored above.
		BrokerLicenseMgr lm = (BrokerLicenseMgr)BrokerLicenseMgr.createLicenseMgr(controlNumber);
		
		props.put("LICENSE_MANAGER", lm);
		
		// SECURITY_PARAMS
		IAttributeSet sas = (IAttributeSet)das.getAttribute("BROKER_SECURITY_PARAMETERS");
    	Boolean flag = (Boolean)sas.getAttribute( "ENABLE_SECURITY");
		// A missing ENABLE_SECURITY is stored as "false", unlike the two flags below, which
		// default to "true".
		if(flag == null)
			flag = new Boolean(false);
		// Stored as the String "true" or "false", not as a Boolean. The QOP and access mediation
		// flags below use the same form and default to "true", while the ACL-at-restore and
		// JMSXUserID flags are stored as Boolean objects. Readers must expect the matching type.
		props.put ("ENABLE_SECURITY", flag.toString());
		
    	flag = (Boolean)sas.getAttribute( "ENABLE_QOP_SECURITY");
		if(flag != null)
			props.put ("ENABLE_QOP_SECURITY", flag.toString());
    	else
			props.put ("ENABLE_QOP_SECURITY", "true");
		
    	flag = (Boolean)sas.getAttribute( "ENABLE_ACCESS_MEDIATION");
		if(flag != null)
			props.put ("ENABLE_ACCESS_MEDIATION", flag.toString());
    	else
			props.put ("ENABLE_ACCESS_MEDIATION", "true");
    	
    	flag = (Boolean)sas.getAttribute( "ENABLE_ACL_CHECK_AT_RESTORE");
		if(flag != null)
			props.put ("ENABLE_ACL_CHECK_AT_RESTORE", flag);
    	else
			props.put ("ENABLE_ACL_CHECK_AT_RESTORE", Boolean.FALSE);
		
		flag = (Boolean)sas.getAttribute( "SET_JMSXUSERID");
		if(flag != null)
			props.put ("SET_JMSXUSERID", flag);
		else
			props.put ("SET_JMSXUSERID", Boolean.FALSE);
		
		// Bound after all security keys above are in props.
		bindHelper.bindSecurityParametersChangeHandler(sas);
		
		// LEG_EVENT_PARAMS
		IAttributeSet lgas = (IAttributeSet)das.getAttribute("ACTIONAL_PARAMETERS");

		// The ACTIONAL_PARAMETERS section is optional. When it is absent, none of its keys are
		// put.
		if(lgas != null)
		{	
			flag = (Boolean)lgas.getAttribute("ACTIONAL_INTERCEPTOR");
			
			if(flag != null)
			{
				props.put("ACTIONAL_INTERCEPTOR", flag);
			}			
			else
			{
				// The default follows Config.LG_ENABLE rather than a fixed value.
				props.put("ACTIONAL_INTERCEPTOR", new Boolean(Config.LG_ENABLE));
			}
			
			
			flag = (Boolean)lgas.getAttribute("INTERCEPTOR_DEBUG");		
			
			if(flag != null)
				props.put("INTERCEPTOR_DEBUG", flag);
			else
				props.put("INTERCEPTOR_DEBUG", Boolean.FALSE);
			
			paramVal = (Object)lgas.getAttribute("INTERCEPTOR_FILTERS");
			if(paramVal != null)
				props.put("INTERCEPTOR_FILTERS", paramVal);		
			
			paramVal = (Object)lgas.getAttribute("MESSAGE_FIELDS");
			if(paramVal != null)
				props.put("MESSAGE_FIELDS", paramVal);
			
			paramVal = (Object)lgas.getAttribute("PAYLOAD_CAPTURE");
			if(paramVal != null)
				props.put("PAYLOAD_CAPTURE", paramVal);		
			
			paramVal = (Object)lgas.getAttribute("EVENTS_LOG_FILE");
			if(paramVal != null)
				props.put("EVENTS_LOG_FILE", paramVal);			
			
		}
		
		//TODO: Do we catch the changing of attributes when the agent has already been started?
		s_bindHelper.bindLGConfigChangeHandler( lgas );
		
      // BROKER_DATABASE_PARAMS
      IAttributeSet dbas = (IAttributeSet)das.getAttribute("BROKER_DATABASE_PARAMETERS");
      // Backup database parameters are looked up only when a backup set is given; otherwise null
      // is passed on.
      IAttributeSet bdbas	= null;
		if (bdas != null)
			bdbas = (IAttributeSet)bdas.getAttribute("BROKER_DATABASE_PARAMETERS");
		
		paramVal = dbas.getAttribute("DATABASE_STORE_TYPE");
		if (paramVal == null)
			paramVal = "Embedded";
		props.put("DATABASE_STORE_TYPE", paramVal);
		
		// master  database connect attribute
		paramVal = getMQStoreConnectAttr(dbas, bdbas);
		if(paramVal == null)
			paramVal = "./SonicMQStore";	// TODO This needs to be created in env not working dir
		props.put("MQSTORE_DB_CONNECT", paramVal);
		
		paramVal = dbas.getAttribute("DB_MSG_CLEAN_THRESHOLD");
		if(paramVal != null)
			props.put("DB_MSG_CLEAN_THRESHOLD", paramVal);
		
		paramVal = dbas.getAttribute("EXP_MSG_CLEAN_THRESHOLD");
		if(paramVal != null)
			props.put("EXP_MSG_CLEAN_THRESHOLD", paramVal);

		paramVal = dbas.getAttribute("DB_COMMIT_BATCH_SIZE");
		if(paramVal != null)
			props.put("DB_COMMIT_BATCH_SIZE", paramVal);
		
		paramVal = dbas.getAttribute("DB_CLEANUP_BATCH_SIZE");
		if(paramVal != null)
			props.put("DB_CLEANUP_BATCH_SIZE", paramVal);

		paramVal = dbas.getAttribute("DB_FORCE_SYNC");
		if(paramVal != null)
			props.put("DB_FORCE_SYNC", paramVal);
		
		//_______ recovery log
		IAttributeSet rlas = (IAttributeSet)das.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
		// Backup recovery-log parameters are looked up only when a backup set is given. Only the
		// path is taken from them; every other recovery-log value comes from the primary.
		IAttributeSet brlas	= null;
		if (bdas != null)
			brlas = (IAttributeSet)bdas.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
		paramVal = getRecoveryLogPathAttr(rlas, brlas);
		if(paramVal == null)
			paramVal = "./log";
		props.put("RECOVERY_LOG_PATH", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
		// The default is 200 * 1024 * 1024 = 209,715,200 bytes. The product fits in an int before
		// being boxed as a Long.
		if(paramVal == null)
			paramVal = new Long(200 * 1024 * 1024);
		props.put("RECOVERY_LOG_MAX_FILE_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_BLOCK_SIZE");
		// The default is 8 * 1024 = 8,192.
		if(paramVal == null)
			paramVal = new Integer(8 * 1024);
		props.put("RECOVERY_LOG_BLOCK_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(5000000);
		props.put("RECOVERY_LOG_QUEUE_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
		// Converted with floatValue so the stored value is a Float, whatever Number type the
		// constant is.
		if(paramVal == null)
			paramVal = new Float(IBrokerConstants.RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT.floatValue());
		props.put("RECOVERY_LOG_NOTIFY_FACTOR", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_DELAY");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FLUSH_DELAY", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_PRIORITY_BOOST");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_OPEN_MODE");
		if(paramVal != null)
			props.put("RECOVERY_LOG_OPEN_MODE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_BUFFERED_BLOCKS");
		if(paramVal != null)
			props.put("RECOVERY_LOG_BUFFERED_BLOCKS", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_FORCE_SYNC");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FORCE_SYNC", paramVal);  
		
		paramVal = rlas.getAttribute("XONCE_RECOVERY");
		if(paramVal != null)
			props.put("XONCE_RECOVERY", paramVal);		
		// client buffer attributes
		IAttributeSet cbas = (IAttributeSet)das.getAttribute("BROKER_CONNECTION_BUFFERS");
		
		paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_SIZE");
		// Only the four main buffer sizes get defaults. The minimum, priority and agent sizes
		// below are left out of props when unset.
		if(paramVal == null)
			paramVal = new Integer(75000);
		props.put("WAIT_MSG_BUFFER_SIZE", paramVal); 
		
		paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("PS_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("OUTGOING_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("PTP_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("SOCKET_QUEUE_LENGTH");
		if(paramVal != null)
			props.put("SOCKET_QUEUE_LENGTH", paramVal);

		paramVal = cbas.getAttribute("AGENT_LISTENER_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_OUTPUT_BUFFER_SIZE", paramVal); 		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE", paramVal); 		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE", paramVal);
		
		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE", paramVal);
		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE", paramVal);
		
		// flow control values
		paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("OUTGOING_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("PS_GUAR_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("WAIT_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("PTP_GUAR_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_OUTGOING_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_WAIT_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_WAIT_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PS_FLOW_CONTROL_RESTART_THRESHOLD");
		if(paramVal != null)
			props.put("PS_FLOW_CONTROL_RESTART_THRESHOLD", paramVal);
			
		paramVal = cbas.getAttribute("ACKNOWLEDGE_MONITOR_INTERVAL");
		if(paramVal != null)
			props.put("ACKNOWLEDGE_MONITOR_INTERVAL", paramVal);
			
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK");
		if(paramVal != null)
			props.put("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", paramVal);
		
		// pub-sub attributes
		IAttributeSet psas = (IAttributeSet)das.getAttribute("BROKER_PUBSUB_PARAMETERS");
		
		paramVal = psas.getAttribute("PS_DB_QUEUE_SIZE");
		// The default is 2 * 1024 * 1024 = 2,097,152, the same value written as a literal for
		// PTP_DB_QUEUE_SIZE below.
		if(paramVal == null)
			paramVal = new Integer(2*1024*1024);
		props.put("PS_DB_QUEUE_SIZE", paramVal);
		
		paramVal = psas.getAttribute("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL");
		if(paramVal != null)
			props.put("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL", paramVal);
      
		paramVal = psas.getAttribute("PRESERVE_NON_DURABLE_WHEN_STOPPED");
		if(paramVal != null)
			props.put("PRESERVE_NON_DURABLE_WHEN_STOPPED", paramVal);
		
		paramVal = psas.getAttribute("REDELIVERY_BATCH_SIZE");
		if(paramVal != null)
			props.put("REDELIVERY_BATCH_SIZE", paramVal);      
		
		paramVal = psas.getAttribute("THROTTLE_PUBS_DURING_RESTORE");
		if (paramVal != null)
		   props.put("THROTTLE_PUBS_DURING_RESTORE", paramVal);
			
		paramVal = psas.getAttribute("RESTORE_MSGS_COUNT");
		if(paramVal != null)
		   props.put("RESTORE_MSGS_COUNT", paramVal);
		
		paramVal = psas.getAttribute("RESTORE_MSGS_FC_COUNT");
		if(paramVal != null)
		   props.put("RESTORE_MSGS_FC_COUNT", paramVal);
		
		paramVal = psas.getAttribute("FLOW_TO_DISK");
		if(paramVal == null)
			paramVal = new Boolean(false);
		props.put("FLOW_TO_DISK", paramVal);
		
		paramVal = psas.getAttribute("FLOW_TO_DISK_NOTIFY");
		if(paramVal == null)
			paramVal = new Boolean(Config.FLOW_TO_DISK_NOTIFY_DEFAULT);
		props.put("FLOW_TO_DISK_NOTIFY", paramVal);    
		
		paramVal = psas.getAttribute("SHARED_SUBS_RECOVERY_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(Config.SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT);
		props.put("SHARED_SUBS_RECOVERY_TIMEOUT", paramVal);
		
		paramVal = psas.getAttribute("MAX_TOPIC_DB_SIZE");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("MAX_TOPIC_DB_SIZE", paramVal);
		     
		paramVal = psas.getAttribute("TOPIC_DB_SIZE_RESTART_THRESHOLD");
		if(paramVal != null)
			props.put("TOPIC_DB_SIZE_RESTART_THRESHOLD", paramVal);      
		
		paramVal = psas.getAttribute("MAX_FTD_MEMORY_SIZE");
		if(paramVal != null)
			props.put("MAX_FTD_MEMORY_SIZE", paramVal);    
		
		paramVal = psas.getAttribute("FTD_RESTORE_THREAD_CAP");
		if(paramVal != null)
			props.put("FTD_RESTORE_THREAD_CAP", paramVal);  

		paramVal = psas.getAttribute("CHECK_DB_SIZE_ON_PUBLISH");
		if(paramVal != null)
			props.put("CHECK_DB_SIZE_ON_PUBLISH", paramVal);  

		// Bound after all pub-sub keys are in props.
		bindHelper.bindPubSubConfigChangeHandler( psas );
		
		// point-to-point attributes
		IAttributeSet qas = (IAttributeSet)das.getAttribute("BROKER_QUEUE_PARAMETERS");
		
		paramVal = qas.getAttribute("PTP_DB_QUEUE_SIZE");
		// Same 2,097,152 as the pub-sub default above.
		if(paramVal == null)
			paramVal = new Integer(2097152);
		props.put("PTP_DB_QUEUE_SIZE", paramVal);
		
		paramVal = qas.getAttribute("ENABLE_QUEUE_CLEANUP");
		if(paramVal == null)
			paramVal = new Boolean(true);
		props.put("ENABLE_QUEUE_CLEANUP", paramVal);
		
		paramVal = qas.getAttribute("QUEUE_CLEANUP_INTERVAL");
		// The default is 10 * 60L = 600, stored as a Long.
		if(paramVal == null)
			paramVal = new Long(10 * 60L);
		props.put("QUEUE_CLEANUP_INTERVAL", paramVal);
		
		paramVal = qas.getAttribute("QUEUE_DELIVERY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("QUEUE_DELIVERY_THREADS", paramVal);
		
		paramVal = qas.getAttribute("MAX_TEMPORARY_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(1000);
		props.put("MAX_TEMPORARY_QUEUE_SIZE", paramVal);
		
		paramVal = qas.getAttribute("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE");
		if(paramVal != null)
			props.put("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", paramVal);
 		
		paramVal = qas.getAttribute("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE");
		if(paramVal != null)
			props.put("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_DELETEOP_SIZE");
		if(paramVal != null)
			props.put("PTP_DB_DELETEOP_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_ASYNC_RETRIEVEOP_SIZE");
		if(paramVal != null)
			props.put("PTP_DB_ASYNC_RETRIEVEOP_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_ENABLE_SYNCSIZE_MONITOR");
		if(paramVal != null)
			props.put("PTP_DB_ENABLE_SYNCSIZE_MONITOR", paramVal);
		
		paramVal = qas.getAttribute("PTP_REDELIVERED_ON_BROKER_RESTART");
		if(paramVal != null)
			props.put("PTP_REDELIVERED_ON_BROKER_RESTART", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_COUNT");
		if(paramVal != null)
			props.put("CLUSTERED_Q_PREFETCH_COUNT", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_THRESHOLD");
		if(paramVal != null)
			props.put("CLUSTERED_Q_PREFETCH_THRESHOLD", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD");
		if ( paramVal != null )
		   props.put("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD",paramVal);
		
		//_______ notification
		IAttributeSet nas = (IAttributeSet)das.getAttribute("BROKER_NOTIFICATION_PARAMETERS");
		paramVal = nas.getAttribute("DMQ_NOTIFY_FACTOR");
		if(paramVal == null)
			paramVal = new Float(IBrokerConstants.DMQ_NOTIFY_FACTOR_DEFAULT.floatValue());
		props.put("DMQ_NOTIFY_FACTOR", paramVal);
		paramVal = nas.getAttribute("FLOW_CONTROL_NOTIFY_SIZE");
		if(paramVal != null)
			props.put("FLOW_CONTROL_NOTIFY_SIZE", paramVal);
        paramVal = nas.getAttribute("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS");
        if(paramVal != null)
            props.put("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", paramVal);
		
		// transactions
		IAttributeSet tas = (IAttributeSet)das.getAttribute("BROKER_TXN_PARAMETERS");
		paramVal = tas.getAttribute("TXN_IDLE_TIMEOUT");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("TXN_IDLE_TIMEOUT", paramVal);
		paramVal = tas.getAttribute("TXN_PRIMARY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("TXN_PRIMARY_THREADS", paramVal);
		paramVal = tas.getAttribute("TXN_SECONDARY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(1);
		props.put("TXN_SECONDARY_THREADS", paramVal);
		paramVal = tas.getAttribute("TXN_BUFFER_SIZE");
		// The default is 32 * 1024 = 32,768.
		if(paramVal == null)
			paramVal = new Integer(32 * 1024);
		props.put("TXN_BUFFER_SIZE", paramVal);
		
		paramVal = tas.getAttribute("TXN_FLUSH_THREADS");
		if(paramVal != null)
			props.put("TXN_FLUSH_THREADS", paramVal);
		
		paramVal = tas.getAttribute("TXN_PARALLEL_PUBLISH");
		if(paramVal != null)
			props.put("TXN_PARALLEL_PUBLISH", paramVal);
		
		// tuneling attributes 
		IAttributeSet tuas = (IAttributeSet)das.getAttribute("BROKER_TUNNELING_PARAMETERS");
		
		paramVal = tuas.getAttribute("TUNNELING_PROXY_URL");
		if(paramVal != null)
			props.put("TUNNELING_PROXY_URL", paramVal);
		
		paramVal = tuas.getAttribute("PROXY_USER_NAME");
		if(paramVal != null)
			props.put("PROXY_USER_NAME", paramVal);
		
		paramVal = tuas.getAttribute("PROXY_PASSWORD");
		if(paramVal != null)
			props.put("PROXY_PASSWORD", paramVal);
		
		
		
		// client message stream tuning 
		IAttributeSet ctas = (IAttributeSet)das.getAttribute("CONNECTION_TUNING_PARAMETERS");
		
		paramVal = ctas.getAttribute("TCP_NODELAY");
		if(paramVal == null)
			paramVal = new Boolean(true);
		props.put("TCP_NODELAY", paramVal);
		
		// Init this here based on configuration attribute.
		if (!SessionConfig.DISABLE_NIO)
			props.put("DISABLE_NIO", new Boolean(false));			
		else
		{
			// This branch runs only while the process-wide SessionConfig.DISABLE_NIO flag is true.
			// Only then is the DISABLE_NIO attribute consulted, and a missing attribute keeps NIO
			// disabled.
			paramVal = ctas.getAttribute("DISABLE_NIO");
			if(paramVal == null)
				paramVal = new Boolean(true);
			props.put("DISABLE_NIO", paramVal);
			
			// set up static value
			if (((Boolean)paramVal).booleanValue() == false) 
			{
				// Clearing this static flag affects every later call in the process. Once it is
				// false, later calls take the first branch, store false and never read DISABLE_NIO
				// again, so a later configuration can no longer turn NIO off.
				SessionConfig.DISABLE_NIO = false;
			}
		}
		
		paramVal = ctas.getAttribute("ENABLE_CHECKSUM");
		if(paramVal != null)
			props.put("ENABLE_CHECKSUM", paramVal);      
		paramVal = ctas.getAttribute("TCP_RECEIVE_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_RECEIVE_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_SEND_BUFFER_SIZE", paramVal);
		
		
		paramVal = ctas.getAttribute("TCP_INITIAL_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_INITIAL_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_INITIAL_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_INITIAL_SEND_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_MIN_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_MIN_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_MIN_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_MIN_SEND_BUFFER_SIZE", paramVal);
		
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_RECEIVE_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_RECEIVE_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_SEND_BUFFER_SIZE", paramVal);   
		
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE", paramVal);      
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE", paramVal);   
		
		
		paramVal = ctas.getAttribute("BROKER_SEND_DELAY");
		if(paramVal != null)
			props.put("BROKER_SEND_DELAY", paramVal);
		
		paramVal = ctas.getAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
		if(paramVal != null)
			props.put("DOMAIN_SUFFIX_SEARCH_ORDER", paramVal);
		
		paramVal = ctas.getAttribute("MAX_CONNECTIONS");
		if(paramVal != null)
			props.put("MAX_CONNECTIONS", paramVal);
		
		paramVal = ctas.getAttribute("MAX_SESSIONS_PER_CONNECTION");
		if(paramVal != null)
			props.put("MAX_SESSIONS_PER_CONNECTION", paramVal);
		
		paramVal = ctas.getAttribute("MAX_TEMPORARY_QUEUES_PER_SESSION");
		if(paramVal != null)
			props.put("MAX_TEMPORARY_QUEUES_PER_SESSION", paramVal);
		
		// Bound before the remaining connection-tuning keys are put; those keys are still added to
		// props afterwards.
		bindHelper.bindConnectionTuningConfigChangeHandler( ctas );
		
		paramVal = ctas.getAttribute("CONNECTION_ID_BLOCK_SIZE");
		if(paramVal != null)
			props.put("CONNECTION_ID_BLOCK_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_CONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("BROKER_CONNECT_TIMEOUT", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_PING_INTERVAL");
		if(paramVal != null)
			props.put("BROKER_PING_INTERVAL", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_PING_TIMEOUT");
		if(paramVal != null)
			props.put("BROKER_PING_TIMEOUT", paramVal);
		
		paramVal = ctas.getAttribute("CONNECT_PING_TIMEOUT");
		if(paramVal != null)
			props.put("CONNECT_PING_TIMEOUT", paramVal);    
		
		paramVal = ctas.getAttribute("MAX_MSG_SIZE");
		if(paramVal != null)
			props.put("MAX_MSG_SIZE", paramVal);   
		
		paramVal = ctas.getAttribute("CLIENT_RECONNECT_TIMEOUT");
		// The default is 600, stored as a Long.
		if(paramVal == null)
			paramVal = new Long(600L);
		props.put("CLIENT_RECONNECT_TIMEOUT", paramVal); 
		
		// routing tuning
		IAttributeSet ras = (IAttributeSet)das.getAttribute("BROKER_ROUTING_PARAMETERS");
		
		// Put unconditionally like BROKER_NAME, so a missing ROUTING_NODE_NAME throws
		// NullPointerException.
		props.put("ROUTING_NODE_NAME", ras.getAttribute("ROUTING_NODE_NAME"));
		
		paramVal = ras.getAttribute("ROUTING_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("ROUTING_THREADS", paramVal);      
		
		paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", paramVal);
		
		paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_RETRY_COUNT");
		if(paramVal == null)
			paramVal = new Integer(1);
		props.put("CONNECT_RETRY_COUNT", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_RETRY_INTERVAL");
		if(paramVal == null)
			paramVal = new Long(30);
		props.put("CONNECT_RETRY_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_ATTEMPT_INTERVAL");
		if(paramVal == null)
			paramVal = new Long(30);
		props.put("CONNECT_ATTEMPT_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_IDLE_TIMEOUT");
		if(paramVal == null)
			paramVal = new Integer(300);
		props.put("CONNECT_IDLE_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("INDOUBT_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(36000);
		props.put("INDOUBT_TIMEOUT", paramVal);

		paramVal = ras.getAttribute("INDOUBT_RECONNECT_INTERVAL");
		if(paramVal == null)
			paramVal = new Long ( 300 );
		props.put("INDOUBT_RECONNECT_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("ROUTING_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(7200);
		
		props.put("ROUTING_TIMEOUT", paramVal);
		paramVal = ras.getAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
		if(paramVal == null)
			paramVal = (new Boolean(false)).toString();
		props.put("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", paramVal);
		
		paramVal = ras.getAttribute("RECOVERY_RECONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("RECOVERY_RECONNECT_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("ACKEXCHANGE_TIMEOUT");
		if(paramVal != null)
			props.put("ACKEXCHANGE_TIMEOUT", paramVal);
				
		paramVal = ras.getAttribute("DISABLE_ACKEXCHANGE");
		if ( paramVal != null )
			props.put("DISABLE_ACKEXCHANGE",paramVal);
		
		paramVal = ras.getAttribute("DISABLE_QR_RECOVERY");
		if ( paramVal != null )
			props.put("DISABLE_QR_RECOVERY",paramVal);	
		
		paramVal = ras.getAttribute("DISABLE_INDOUBT_RECONNECT");
		if ( paramVal != null )
			props.put("DISABLE_INDOUBT_RECONNECT",paramVal);			
		
		paramVal = ras.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
		if ( paramVal != null )
			props.put("GLOBAL_SUBSCRIPTION_EXPIRATION",paramVal);			   		
		
		paramVal = ras.getAttribute("DISCONNECTED_PENDING_MAX_QUEUE_SIZE");
		if(paramVal != null)
			props.put("DISCONNECTED_PENDING_MAX_QUEUE_SIZE", paramVal);
		
		paramVal = ras.getAttribute("DISCONNECTED_PENDING_SAVE_THRESHOLD");
		if(paramVal != null)
			props.put("DISCONNECTED_PENDING_SAVE_THRESHOLD", paramVal);
		
		paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE");
		if(paramVal != null)
			props.put("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", paramVal);
		
		paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD");
		if(paramVal != null)
			props.put("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", paramVal);  
		
		paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_INTERVAL");
		if(paramVal != null)
			props.put("REMOTE_BROKER_MONITOR_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("REMOTE_BROKER_CONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("REMOTE_BROKER_CONNECT_TIMEOUT", paramVal);
		paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_TIMEOUT");
		if(paramVal != null)
			props.put("REMOTE_BROKER_MONITOR_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("FC_MONITOR_INTERVAL");
		if(paramVal == null)
			paramVal = new Integer(15);
		props.put("FC_MONITOR_INTERVAL", paramVal);
		// Bound after all routing keys are in props.
		bindHelper.bindRoutingParametersChangeHandler( ras );
				
		// cluster attributes
		IAttributeSet lbas = (IAttributeSet)das.getAttribute("BROKER_CLUSTER_PARAMETERS");
		// Backup cluster parameters are used only for the load-balancing weight.
		IAttributeSet blbas = null;
		
		if(bdas != null)
			blbas	= (IAttributeSet)bdas.getAttribute("BROKER_CLUSTER_PARAMETERS");
		
		paramVal = lbas.getAttribute("CLUSTER_RECONNECT_INTERVAL");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("CLUSTER_RECONNECT_INTERVAL", paramVal);
		
		paramVal = lbas.getAttribute("ENABLE_LOAD_BALANCING");
		if(paramVal == null)
			paramVal = new Boolean(true);
		props.put("ENABLE_LOAD_BALANCING", paramVal);
		
		paramVal = getLoadBalancingWeightAttr(lbas, blbas);
		if(paramVal == null)
			paramVal = new Integer(1);
		props.put("LOAD_BALANCING_WEIGHT", paramVal);
		
		paramVal = lbas.getAttribute("LOAD_BALANCER");
		if(paramVal != null)
			props.put("LOAD_BALANCER", paramVal);
		
		// indexed txn
		IAttributeSet ddas = (IAttributeSet)das.getAttribute("DUPLICATE_DETECTION_PARAMETERS");
		
		paramVal = ddas.getAttribute("INDEXED_TXN");
		if(paramVal == null)
			paramVal = new Boolean(false);
		
		// The cast assumes INDEXED_TXN is a Boolean. When it is false, neither INDEXED_TXN nor any
		// INDEXED_TXN_* key is put, so a missing key means the feature is off.
		if(((Boolean)paramVal).booleanValue())
		{
			props.put("INDEXED_TXN", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_TABLE_NAME");
			if(paramVal != null)
				props.put("INDEXED_TXN_TABLE_NAME", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_USER");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_USER", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_PASSWORD");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_PASSWORD", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_JDBC_DRIVER");
			if(paramVal != null)
				props.put("INDEXED_TXN_JDBC_DRIVER", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_CONNECT");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_CONNECT", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_PROPERTIES");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_PROPERTIES", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DEFAULT_LIFESPAN");
			if(paramVal != null)
				props.put("INDEXED_TXN_DEFAULT_LIFESPAN", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_CLEANUP_INTERVAL");
			if(paramVal != null)
				props.put("INDEXED_TXN_CLEANUP_INTERVAL", paramVal);
			
			// Within the enabled block this is the only key that always gets a value, defaulting
			// to false.
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_SHARED");
			if(paramVal == null)
				paramVal = new Boolean(false);
			props.put("INDEXED_TXN_DB_SHARED", paramVal);
		}
		
		// fault tolerant attributes
		IAttributeSet ftpas = (IAttributeSet)das.getAttribute("BROKER_FAULT_TOLERANT_PARAMETERS");
		
		// Optional section. When it is absent, FT_REPLICATE_NON_PERSISTENT is not put.
		if(ftpas != null)
		{
			paramVal = ftpas.getAttribute("FT_REPLICATE_NON_PERSISTENT");
			if(paramVal != null)
				props.put("FT_REPLICATE_NON_PERSISTENT", paramVal);
		}
		
		
		// replication attributes
		IAttributeSet ftas = (IAttributeSet)das.getAttribute("BROKER_REPLICATION_PARAMETERS");
		
		IAttributeSet bftas = null;
		if(bdas != null)
			bftas	= (IAttributeSet)bdas.getAttribute("BROKER_REPLICATION_PARAMETERS");
		
		// When backup configuration is present, START_ACTIVE comes only from the backup's
		// replication set and the primary's value is ignored. A missing backup replication set
		// yields false.
		paramVal = (bdas != null) ? getBackupStartActiveAttr( bftas ) : getPrimaryStartActiveAttr(ftas);
		if(paramVal == null)
			paramVal = new Boolean(false);
		props.put("START_ACTIVE", paramVal);
		
		
		// Replication keys are put only when the primary has a replication set, including the
		// defaulted REPLICATE_PERSISTENT, FAILURE_DETECT_TIMEOUT, REPLICATION_CHUNK_SIZE and
		// PREFERRED_ACTIVE. START_ACTIVE above is put either way.
		if(ftas != null)
		{
			paramVal = ftas.getAttribute("FAILURE_DETECT_CALLBACK");
			if(paramVal != null)
				props.put("FAILURE_DETECT_CALLBACK", paramVal);
			
			paramVal = ftas.getAttribute("REPLICATE_PERSISTENT");
			if(paramVal == null)
				paramVal = new Boolean(false);
			props.put("REPLICATE_PERSISTENT", paramVal);

			paramVal = ftas.getAttribute("FAILURE_DETECT_TIMEOUT");
			if(paramVal == null)
				paramVal = new Long(0);
			props.put("FAILURE_DETECT_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("RETRY_INTERVAL");
			if(paramVal != null)
				props.put("RETRY_INTERVAL", paramVal);
			
			paramVal = ftas.getAttribute("CONNECT_TIMEOUT");
			if(paramVal != null)
				props.put("CONNECT_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("PING_INTERVAL");
			if(paramVal != null)
				props.put("PING_INTERVAL", paramVal);
			
			paramVal = ftas.getAttribute("PING_TIMEOUT");
			if(paramVal != null)
				props.put("PING_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("REPLICATION_CHUNK_SIZE");
			// The default is 100 * 1024 = 102,400.
			if(paramVal == null)
				paramVal = new Integer(100*1024);
			props.put("REPLICATION_CHUNK_SIZE", paramVal);

			paramVal = ftas.getAttribute("PREFERRED_ACTIVE");
			if(paramVal == null)
				paramVal = "Primary";
			props.put("PREFERRED_ACTIVE", paramVal);
		}

		IAttributeSet spas = (IAttributeSet)das.getAttribute("BROKER_SSL_PARAMETERS");
		
		
		// The primary's SSL parameters go in first so the backup's can override them.
		if ( spas != null )
		{
            getBrokerSSLAttributes( spas, props );			
		}
		
		if ( bdas != null )
		{
		    // The backup's SSL parameters are applied after the primary's. For any key both sets
		    // supply, the backup's value replaces the primary's in props.
		    spas = (IAttributeSet)bdas.getAttribute("BROKER_SSL_PARAMETERS");
    		if ( spas != null )
    		{
    			getBrokerSSLAttributes( spas, props );    			
    		}		    
		}		
				
		
		IAttributeSet wsas = (IAttributeSet)das.getAttribute("WS_SECURITY_PARAMETERS");
		// Optional section. When it is absent, no WS security keys are put.
		if ( wsas != null )
		{
			getWSSecurityAttributes( wsas, props );			
		}
		
		IAttributeSet wras = (IAttributeSet)das.getAttribute("WS_RM_PARAMETERS");
		// Optional section. When it is absent, no WS-RM keys are put.
		if ( wras != null )
		{
			getWSRMAttributes( wras, props );			
		}		
	}

}
