/*
 * Exposes a broker's configuration as typed getters and setters over named attributes, grouped
 * into nested parameter sets. Scalar accessors in the outer abstract class and in each static
 * nested class pass an upper-case key straight to an inherited get, set or metadata method. No
 * class here declares a field, so all state sits behind those inherited calls. A group is reached
 * by a method that builds a new wrapper from a nested type named in BrokerBean, passing the
 * current bean as parent, the group's key, and isNew false for get or true for create.
 * Default-value overloads catch only AttributeNotFoundException and return the supplied default.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BrokerBean;

import java.math.BigDecimal;

/**
 * Root bean of the broker configuration: its own accessors work on attributes of this bean, and
 * its group getters wrap keys of this bean in nested parameter objects. It is abstract and
 * declares no fields, so a subclass supplies only the factory, and every value read or written
 * here goes through methods inherited from MgmtBeanBase.
 */
public abstract class AbstractBrokerBean extends MgmtBeanBase
	implements IBrokerConstants, IBrokerBean 
{

	/**
	 * Wrapper for the BROKER_FAULT_TOLERANT_PARAMETERS group. It defines only a constructor that
	 * hands its arguments to MgmtSubBeanBase, so any attribute access on it goes through inherited
	 * methods. getBrokerFaultTolerantParameters is the only method in this file that builds
	 * BrokerBean.FTParametersType, and it passes isNew false.
	 */
	public static  class AbstractFTParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractFTParametersType
	{

		/**
		 * parent is the bean or group that owns this one and name is its attribute key under that
		 * parent. isNew tells the base class whether it wraps an existing group (false, as the get
		 * methods pass) or a new one (true, as the create methods pass). Every nested class in
		 * this file has a constructor of this exact shape and forwards all three arguments
		 * unchanged.
		 */
		public AbstractFTParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}

	}

	/**
	 * Recovery-log settings under BROKER_RECOVERY_LOG_PARAMETERS: a path string, a BigDecimal
	 * notify factor, a flag and three sizes. For each setting, the getter, setter and metadata
	 * getter share one key string. XONCE_RECOVERY is the only one with a default-value getter, so
	 * for every other key here a missing attribute is not absorbed by this class.
	 */
	public static  class AbstractRecoveryLogType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractRecoveryLogType
	{

		public AbstractRecoveryLogType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getRecoveryLogPath()
			throws MgmtException
		{
			// Any failure of the string lookup reaches the caller unchanged, since there is no
			// default overload for RECOVERY_LOG_PATH. Code that may run before the path is
			// configured has to handle that failure itself.
			return getStringAttribute("RECOVERY_LOG_PATH");
		}

		public void setRecoveryLogPath(String value)
			throws MgmtException
		{
			setStringAttribute("RECOVERY_LOG_PATH",value);
		}

		public IMgmtAttributeMetaData getRecoveryLogPathMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RECOVERY_LOG_PATH");
		}


		/**
		 * The factor is typed BigDecimal end to end and read through the BigDecimal lookup. This
		 * class never converts it to a double or float, so the decimal value passes through as
		 * stored.
		 */
		public BigDecimal getRecoveryLogNotifyFactor()
			throws MgmtException
		{
			return getBigDecimalAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
		}

		/**
		 * Passes the BigDecimal unchanged to setBigDecimalAttribute. A null argument is handed on
		 * as is, and what the base method does with it is not decided here.
		 */
		public void setRecoveryLogNotifyFactor(BigDecimal value)
			throws MgmtException
		{
			setBigDecimalAttribute("RECOVERY_LOG_NOTIFY_FACTOR",value);
		}

		public IMgmtAttributeMetaData getRecoveryLogNotifyFactorMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RECOVERY_LOG_NOTIFY_FACTOR");
		}


		public boolean getXonceRecovery()
			throws MgmtException
		{
			return getBooleanAttribute("XONCE_RECOVERY");
		}

		/**
		 * Tries the boolean lookup and, if it throws AttributeNotFoundException, drops that
		 * exception and returns defValue. For example, getXonceRecovery(true) on a group with no
		 * XONCE_RECOVERY entry returns true, while the same call on a group holding false returns
		 * false. Any other MgmtException from the lookup is not caught and still propagates.
		 */
		public boolean getXonceRecovery(boolean defValue)
			throws MgmtException
		{
			try
			{
				return getBooleanAttribute("XONCE_RECOVERY");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		/**
		 * Uses the same key as both getters. The three string literals must stay identical, or
		 * reads and writes would address different attributes.
		 */
		public void setXonceRecovery(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("XONCE_RECOVERY",value);
		}

		/**
		 * Metadata is fetched by the same key as the value. This call has no default-value
		 * variant, so it is not shielded from a missing attribute the way
		 * getXonceRecovery(boolean) is.
		 */
		public IMgmtAttributeMetaData getXonceRecoveryMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("XONCE_RECOVERY");
		}


		/**
		 * Block and queue sizes are int, read and written through the integer variants. The
		 * file-size limit next to them is long, so the three do not pass through the same lookup.
		 */
		public int getRecoveryLogBlockSize()
			throws MgmtException
		{
			return getIntegerAttribute("RECOVERY_LOG_BLOCK_SIZE");
		}

		public void setRecoveryLogBlockSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("RECOVERY_LOG_BLOCK_SIZE",value);
		}

		public IMgmtAttributeMetaData getRecoveryLogBlockSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RECOVERY_LOG_BLOCK_SIZE");
		}


		public int getRecoveryLogQueueSize()
			throws MgmtException
		{
			return getIntegerAttribute("RECOVERY_LOG_QUEUE_SIZE");
		}

		public void setRecoveryLogQueueSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("RECOVERY_LOG_QUEUE_SIZE",value);
		}

		public IMgmtAttributeMetaData getRecoveryLogQueueSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RECOVERY_LOG_QUEUE_SIZE");
		}


		/**
		 * Uses the long lookup, so limits beyond Integer.MAX_VALUE (about 2.1 billion) fit here,
		 * which the int block and queue sizes cannot hold.
		 */
		public long getRecoveryLogMaxFileSize()
			throws MgmtException
		{
			return getLongAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
		}

		public void setRecoveryLogMaxFileSize(long value)
			throws MgmtException
		{
			setLongAttribute("RECOVERY_LOG_MAX_FILE_SIZE",value);
		}

		public IMgmtAttributeMetaData getRecoveryLogMaxFileSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RECOVERY_LOG_MAX_FILE_SIZE");
		}

	}

	/**
	 * Settings for an indexed-transaction database: table name, JDBC driver, connect string, user,
	 * password and a properties string, plus the INDEXED_TXN and INDEXED_TXN_DB_SHARED flags. Each
	 * of the six string properties has a default-value getter and neither flag does, so reading a
	 * flag has no fallback in this class.
	 */
	public static  class AbstractDuplicateDetectionParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractDuplicateDetectionParametersType
	{

		public AbstractDuplicateDetectionParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getIndexedTxnTableName()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_TABLE_NAME");
		}

		/**
		 * Same fallback as every default overload in this file: the try returns the stored value,
		 * and a caught AttributeNotFoundException falls through to return defValue. Passing null
		 * as defValue makes null the result for a missing table name, which a caller can test for
		 * instead of catching an exception.
		 */
		public String getIndexedTxnTableName(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_TABLE_NAME");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnTableName(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_TABLE_NAME",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnTableNameMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_TABLE_NAME");
		}


		/**
		 * The driver name is stored as a plain string; this class neither loads nor validates it.
		 */
		public String getIndexedTxnJdbcDriver()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_JDBC_DRIVER");
		}

		public String getIndexedTxnJdbcDriver(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_JDBC_DRIVER");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnJdbcDriver(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_JDBC_DRIVER",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnJdbcDriverMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_JDBC_DRIVER");
		}


		/**
		 * INDEXED_TXN has no default-value overload, unlike the string settings beside it. A
		 * caller that cannot rely on the flag being present must catch the lookup's failure
		 * itself.
		 */
		public boolean getIndexedTxn()
			throws MgmtException
		{
			return getBooleanAttribute("INDEXED_TXN");
		}

		public void setIndexedTxn(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("INDEXED_TXN",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN");
		}


		/**
		 * The password is read and written as a plain String through the same string lookup as the
		 * other settings. No masking or transformation happens in this class.
		 */
		public String getIndexedTxnDbPassword()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_DB_PASSWORD");
		}

		public String getIndexedTxnDbPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_DB_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnDbPassword(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_DB_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnDbPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_DB_PASSWORD");
		}


		public boolean getIndexedTxnDbShared()
			throws MgmtException
		{
			return getBooleanAttribute("INDEXED_TXN_DB_SHARED");
		}

		public void setIndexedTxnDbShared(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("INDEXED_TXN_DB_SHARED",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnDbSharedMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_DB_SHARED");
		}


		/**
		 * The connect string is opaque here: it is stored and returned whole, with no parsing into
		 * host, port or database parts.
		 */
		public String getIndexedTxnDbConnect()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_DB_CONNECT");
		}

		public String getIndexedTxnDbConnect(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_DB_CONNECT");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnDbConnect(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_DB_CONNECT",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnDbConnectMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_DB_CONNECT");
		}


		public String getIndexedTxnDbUser()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_DB_USER");
		}

		public String getIndexedTxnDbUser(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_DB_USER");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnDbUser(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_DB_USER",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnDbUserMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_DB_USER");
		}


		/**
		 * The properties are kept as one string. Nothing in this class splits them into name/value
		 * pairs, so it imposes no format on them.
		 */
		public String getIndexedTxnDbProperties()
			throws MgmtException
		{
			return getStringAttribute("INDEXED_TXN_DB_PROPERTIES");
		}

		public String getIndexedTxnDbProperties(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("INDEXED_TXN_DB_PROPERTIES");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setIndexedTxnDbProperties(String value)
			throws MgmtException
		{
			setStringAttribute("INDEXED_TXN_DB_PROPERTIES",value);
		}

		public IMgmtAttributeMetaData getIndexedTxnDbPropertiesMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDEXED_TXN_DB_PROPERTIES");
		}

	}

	/**
	 * Three int buffer sizes under BROKER_CONNECTION_BUFFERS, each with a getter, setter and
	 * metadata getter and no default overload. The outer class offers only a getter and metadata
	 * for this group. The group can therefore be edited through these accessors but cannot be
	 * replaced or created from there.
	 */
	public static  class AbstractConnectionBuffersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractConnectionBuffersType
	{

		public AbstractConnectionBuffersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public int getWaitMsgBufferSize()
			throws MgmtException
		{
			return getIntegerAttribute("WAIT_MSG_BUFFER_SIZE");
		}

		/**
		 * Sizes are plain ints passed through unchanged. No minimum, maximum or sign check happens
		 * in this class, so zero or a negative number reaches setIntegerAttribute as given.
		 */
		public void setWaitMsgBufferSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("WAIT_MSG_BUFFER_SIZE",value);
		}

		public IMgmtAttributeMetaData getWaitMsgBufferSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("WAIT_MSG_BUFFER_SIZE");
		}


		public int getOutgoingMsgBufferSize()
			throws MgmtException
		{
			return getIntegerAttribute("OUTGOING_MSG_BUFFER_SIZE");
		}

		public void setOutgoingMsgBufferSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("OUTGOING_MSG_BUFFER_SIZE",value);
		}

		public IMgmtAttributeMetaData getOutgoingMsgBufferSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("OUTGOING_MSG_BUFFER_SIZE");
		}


		public int getPsGuarMsgBufferSize()
			throws MgmtException
		{
			return getIntegerAttribute("PS_GUAR_MSG_BUFFER_SIZE");
		}

		public void setPsGuarMsgBufferSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("PS_GUAR_MSG_BUFFER_SIZE",value);
		}

		public IMgmtAttributeMetaData getPsGuarMsgBufferSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PS_GUAR_MSG_BUFFER_SIZE");
		}

	}

	/**
	 * Database store settings: a connect string and DATABASE_STORE_TYPE, both strings without
	 * default overloads. The store type is not checked against any list of allowed values in this
	 * class.
	 */
	public static  class AbstractDatabaseParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractDatabaseParametersType
	{

		public AbstractDatabaseParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getMqstoreDbConnect()
			throws MgmtException
		{
			return getStringAttribute("MQSTORE_DB_CONNECT");
		}

		public void setMqstoreDbConnect(String value)
			throws MgmtException
		{
			setStringAttribute("MQSTORE_DB_CONNECT",value);
		}

		public IMgmtAttributeMetaData getMqstoreDbConnectMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("MQSTORE_DB_CONNECT");
		}


		public String getDatabaseStoreType()
			throws MgmtException
		{
			return getStringAttribute("DATABASE_STORE_TYPE");
		}

		public void setDatabaseStoreType(String value)
			throws MgmtException
		{
			setStringAttribute("DATABASE_STORE_TYPE",value);
		}

		public IMgmtAttributeMetaData getDatabaseStoreTypeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("DATABASE_STORE_TYPE");
		}

	}

	/**
	 * Metrics settings: REFRESH_INTERVAL, COLLECTION_INTERVAL and the REPEAT_ALERT_NOTIFICATIONS
	 * flag. This is one of the groups the outer class can also replace (setMetrics) or build new
	 * (createMetrics), not only read.
	 */
	public static  class AbstractMetricsCollectionType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractMetricsCollectionType
	{

		public AbstractMetricsCollectionType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * The two intervals are separate int attributes. Nothing here relates REFRESH_INTERVAL to
		 * COLLECTION_INTERVAL or checks their units, so any consistency between them is not
		 * enforced in this class.
		 */
		public int getRefreshInterval()
			throws MgmtException
		{
			return getIntegerAttribute("REFRESH_INTERVAL");
		}

		public void setRefreshInterval(int value)
			throws MgmtException
		{
			setIntegerAttribute("REFRESH_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getRefreshIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("REFRESH_INTERVAL");
		}


		public boolean getRepeatAlertNotifications()
			throws MgmtException
		{
			return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
		}

		public void setRepeatAlertNotifications(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS",value);
		}

		public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
		}


		public int getCollectionInterval()
			throws MgmtException
		{
			return getIntegerAttribute("COLLECTION_INTERVAL");
		}

		public void setCollectionInterval(int value)
			throws MgmtException
		{
			setIntegerAttribute("COLLECTION_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getCollectionIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("COLLECTION_INTERVAL");
		}

	}

	/**
	 * Load-balancing switch and weight under BROKER_CLUSTER_PARAMETERS. Neither has a default
	 * overload, and the outer class exposes the group through a getter only.
	 */
	public static  class AbstractClusteringType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractClusteringType
	{

		public AbstractClusteringType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getEnableLoadBalancing()
			throws MgmtException
		{
			return getBooleanAttribute("ENABLE_LOAD_BALANCING");
		}

		public void setEnableLoadBalancing(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("ENABLE_LOAD_BALANCING",value);
		}

		public IMgmtAttributeMetaData getEnableLoadBalancingMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ENABLE_LOAD_BALANCING");
		}


		public int getLoadBalancingWeight()
			throws MgmtException
		{
			return getIntegerAttribute("LOAD_BALANCING_WEIGHT");
		}

		/**
		 * The weight is stored as given. No range check happens here, so zero or a negative weight
		 * goes to setIntegerAttribute unchanged.
		 */
		public void setLoadBalancingWeight(int value)
			throws MgmtException
		{
			setIntegerAttribute("LOAD_BALANCING_WEIGHT",value);
		}

		public IMgmtAttributeMetaData getLoadBalancingWeightMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LOAD_BALANCING_WEIGHT");
		}

	}

	/**
	 * Holds links to other configuration elements instead of plain values: each accessor reads or
	 * writes a reference attribute whose value is an IMgmtBeanBase. All ten references follow one
	 * four-method pattern of getter, default-value getter, setter and metadata getter, differing
	 * only in the key string and method names.
	 */
	public static  class AbstractBrokerReferencesType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractBrokerReferencesType
	{

		public AbstractBrokerReferencesType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef()
			throws MgmtException
		{
			// The result is typed only as IMgmtBeanBase. A caller needing a specific element
			// interface has to cast it, and this class does not check that cast.
			return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
		}

		/**
		 * Useful for optional links: with null as defValue, an unset
		 * GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF yields null instead of an exception. Other
		 * MgmtException failures still propagate.
		 */
		public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		/**
		 * Accepts any IMgmtBeanBase, the same parameter type as every other reference setter in
		 * this group. The signature therefore does not stop a bean of another element kind from
		 * being passed for this key; whether the base method rejects one is not decided here.
		 */
		public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getRoutingConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setRoutingConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getAuthorizationPolicyConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getCertificateStoreElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF");
		}

		public IMgmtBeanBase getCertificateStoreElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setCertificateStoreElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getCertificateStoreElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CERTIFICATE_STORE_ELEMENT_REF");
		}


		public IMgmtBeanBase getBackupConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setBackupConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getBackupConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("BACKUP_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getClusterConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getClusterConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setClusterConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getClusterConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CLUSTER_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getAcceptorConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setAcceptorConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ACCEPTOR_CONFIG_ELEMENT_REF");
		}


		public IMgmtBeanBase getReplicationConnectionsElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
		}

		public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setReplicationConnectionsElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF");
		}


		public IMgmtBeanBase getAuthenticationDomainConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
		}


		/**
		 * QUEUE_CONFIG_ELEMENT_REF works exactly like the other references. Adding a new reference
		 * means repeating all four methods with one new key string used consistently in each.
		 */
		public IMgmtBeanBase getQueueConfigElementRef()
			throws MgmtException
		{
			return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defValue)
			throws MgmtException
		{
			try
			{
				return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setQueueConfigElementRef(IMgmtBeanBase value)
			throws MgmtException
		{
			setReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF",value);
		}

		public IMgmtAttributeMetaData getQueueConfigElementRefMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF");
		}

	}

	/**
	 * Routing settings: int thread counts, a retry count and intervals, long timeouts and
	 * intervals, the ROUTING_NODE_NAME string and a forwarding flag.
	 * GLOBAL_SUBSCRIPTION_EXPIRATION is the only key here with a default-value getter.
	 */
	public static  class AbstractRoutingParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractRoutingParametersType
	{

		public AbstractRoutingParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * FC_MONITOR_INTERVAL and CONNECT_IDLE_TIMEOUT are int, whereas INDOUBT_TIMEOUT,
		 * INDOUBT_RECONNECT_INTERVAL, CONNECT_RETRY_INTERVAL, ROUTING_TIMEOUT,
		 * GLOBAL_SUBSCRIPTION_EXPIRATION and CONNECT_ATTEMPT_INTERVAL are long. Each setter uses
		 * the same numeric variant as its getter. Changing one without the other would read and
		 * write the key through different lookup types.
		 */
		public int getFcMonitorInterval()
			throws MgmtException
		{
			return getIntegerAttribute("FC_MONITOR_INTERVAL");
		}

		public void setFcMonitorInterval(int value)
			throws MgmtException
		{
			setIntegerAttribute("FC_MONITOR_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getFcMonitorIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("FC_MONITOR_INTERVAL");
		}


		public int getRoutingThreads()
			throws MgmtException
		{
			return getIntegerAttribute("ROUTING_THREADS");
		}

		public void setRoutingThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("ROUTING_THREADS",value);
		}

		public IMgmtAttributeMetaData getRoutingThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ROUTING_THREADS");
		}


		public int getConnectIdleTimeout()
			throws MgmtException
		{
			return getIntegerAttribute("CONNECT_IDLE_TIMEOUT");
		}

		public void setConnectIdleTimeout(int value)
			throws MgmtException
		{
			setIntegerAttribute("CONNECT_IDLE_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getConnectIdleTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONNECT_IDLE_TIMEOUT");
		}


		public long getIndoubtTimeout()
			throws MgmtException
		{
			return getLongAttribute("INDOUBT_TIMEOUT");
		}

		public void setIndoubtTimeout(long value)
			throws MgmtException
		{
			setLongAttribute("INDOUBT_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getIndoubtTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDOUBT_TIMEOUT");
		}


		public long getIndoubtReconnectInterval()
			throws MgmtException
		{
			return getLongAttribute("INDOUBT_RECONNECT_INTERVAL");
		}

		public void setIndoubtReconnectInterval(long value)
			throws MgmtException
		{
			setLongAttribute("INDOUBT_RECONNECT_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getIndoubtReconnectIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("INDOUBT_RECONNECT_INTERVAL");
		}


		/**
		 * The node name is a plain string with no default overload; no format check happens here.
		 */
		public String getRoutingNodeName()
			throws MgmtException
		{
			return getStringAttribute("ROUTING_NODE_NAME");
		}

		public void setRoutingNodeName(String value)
			throws MgmtException
		{
			setStringAttribute("ROUTING_NODE_NAME",value);
		}

		public IMgmtAttributeMetaData getRoutingNodeNameMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ROUTING_NODE_NAME");
		}


		public long getConnectRetryInterval()
			throws MgmtException
		{
			return getLongAttribute("CONNECT_RETRY_INTERVAL");
		}

		public void setConnectRetryInterval(long value)
			throws MgmtException
		{
			setLongAttribute("CONNECT_RETRY_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getConnectRetryIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONNECT_RETRY_INTERVAL");
		}


		public int getHttpDirectOutboundDispatchThreads()
			throws MgmtException
		{
			return getIntegerAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
		}

		public void setHttpDirectOutboundDispatchThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS",value);
		}

		public IMgmtAttributeMetaData getHttpDirectOutboundDispatchThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
		}


		/**
		 * CONNECT_RETRY_COUNT is an int count, separate from the long CONNECT_RETRY_INTERVAL. The
		 * two are independent attributes, and nothing here ties one to the other.
		 */
		public int getConnectRetryCount()
			throws MgmtException
		{
			return getIntegerAttribute("CONNECT_RETRY_COUNT");
		}

		public void setConnectRetryCount(int value)
			throws MgmtException
		{
			setIntegerAttribute("CONNECT_RETRY_COUNT",value);
		}

		public IMgmtAttributeMetaData getConnectRetryCountMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONNECT_RETRY_COUNT");
		}


		public long getRoutingTimeout()
			throws MgmtException
		{
			return getLongAttribute("ROUTING_TIMEOUT");
		}

		public void setRoutingTimeout(long value)
			throws MgmtException
		{
			setLongAttribute("ROUTING_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getRoutingTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ROUTING_TIMEOUT");
		}


		public long getGlobalSubscriptionExpiration()
			throws MgmtException
		{
			return getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
		}

		/**
		 * Falls back to defValue only on AttributeNotFoundException.
		 * getGlobalSubscriptionExpiration(-1L) returns -1 when the group has no such entry, or the
		 * stored long, such as 3600, when it has one.
		 */
		public long getGlobalSubscriptionExpiration(long defValue)
			throws MgmtException
		{
			try
			{
				return getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setGlobalSubscriptionExpiration(long value)
			throws MgmtException
		{
			setLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION",value);
		}

		public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("GLOBAL_SUBSCRIPTION_EXPIRATION");
		}


		/**
		 * The key literal is spelled SUBCRIPTIONS, matching the method names. The getter, setter
		 * and metadata getter must all use this exact spelling to address the same attribute.
		 */
		public boolean getEnableGlobalSubcriptionsForwarding()
			throws MgmtException
		{
			return getBooleanAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
		}

		public void setEnableGlobalSubcriptionsForwarding(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING",value);
		}

		public IMgmtAttributeMetaData getEnableGlobalSubcriptionsForwardingMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
		}


		/**
		 * This int and HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS are separate keys. No check here
		 * keeps the reserved count within the dispatch count.
		 */
		public int getHttpDirectOutboundReservedForGroupedRequestsThreads()
			throws MgmtException
		{
			return getIntegerAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
		}

		public void setHttpDirectOutboundReservedForGroupedRequestsThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS",value);
		}

		public IMgmtAttributeMetaData getHttpDirectOutboundReservedForGroupedRequestsThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
		}


		public long getConnectAttemptInterval()
			throws MgmtException
		{
			return getLongAttribute("CONNECT_ATTEMPT_INTERVAL");
		}

		public void setConnectAttemptInterval(long value)
			throws MgmtException
		{
			setLongAttribute("CONNECT_ATTEMPT_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getConnectAttemptIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONNECT_ATTEMPT_INTERVAL");
		}

	}

	/**
	 * Proxy URL, user name and password for tunneling. All three are strings with default-value
	 * getters, so the whole group can be read with fallbacks and an absent entry never reaches the
	 * caller as AttributeNotFoundException.
	 */
	public static  class AbstractTunnelingParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractTunnelingParametersType
	{

		public AbstractTunnelingParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getProxyPassword()
			throws MgmtException
		{
			return getStringAttribute("PROXY_PASSWORD");
		}

		public String getProxyPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("PROXY_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setProxyPassword(String value)
			throws MgmtException
		{
			setStringAttribute("PROXY_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getProxyPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PROXY_PASSWORD");
		}


		/**
		 * The URL is stored as an uninterpreted string; it is not parsed or validated in this
		 * class.
		 */
		public String getTunnelingProxyUrl()
			throws MgmtException
		{
			return getStringAttribute("TUNNELING_PROXY_URL");
		}

		public String getTunnelingProxyUrl(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("TUNNELING_PROXY_URL");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setTunnelingProxyUrl(String value)
			throws MgmtException
		{
			setStringAttribute("TUNNELING_PROXY_URL",value);
		}

		public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TUNNELING_PROXY_URL");
		}


		public String getProxyUserName()
			throws MgmtException
		{
			return getStringAttribute("PROXY_USER_NAME");
		}

		public String getProxyUserName(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("PROXY_USER_NAME");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setProxyUserName(String value)
			throws MgmtException
		{
			setStringAttribute("PROXY_USER_NAME",value);
		}

		public IMgmtAttributeMetaData getProxyUserNameMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PROXY_USER_NAME");
		}

	}

	/**
	 * A flag and two names, CIPHER and DIGEST. The outer class can read this group, replace it
	 * with setCipherSuiteInfo, or build a new one with createCipherSuiteInfo (isNew true).
	 */
	public static  class AbstractCipherSuiteType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractCipherSuiteType
	{

		public AbstractCipherSuiteType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getUseSonicSuite()
			throws MgmtException
		{
			return getBooleanAttribute("USE_SONIC_SUITE");
		}

		public void setUseSonicSuite(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("USE_SONIC_SUITE",value);
		}

		public IMgmtAttributeMetaData getUseSonicSuiteMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("USE_SONIC_SUITE");
		}


		/**
		 * Cipher and digest names are free strings without default overloads. Nothing here checks
		 * them against the algorithms the platform provides.
		 */
		public String getCipher()
			throws MgmtException
		{
			return getStringAttribute("CIPHER");
		}

		public void setCipher(String value)
			throws MgmtException
		{
			setStringAttribute("CIPHER",value);
		}

		public IMgmtAttributeMetaData getCipherMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CIPHER");
		}


		public String getDigest()
			throws MgmtException
		{
			return getStringAttribute("DIGEST");
		}

		public void setDigest(String value)
			throws MgmtException
		{
			setStringAttribute("DIGEST",value);
		}

		public IMgmtAttributeMetaData getDigestMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("DIGEST");
		}

	}

	/**
	 * Holds no scalar settings. It only hands out three nested groups: keystore and truststore,
	 * both as IWsKeystoreType, and credentials as ICredentialsType. These are get-only here, with
	 * no set or create methods, so each call wraps whatever sits under the key with isNew false.
	 */
	public static  class AbstractWsSecurityType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractWsSecurityType
	{

		public AbstractWsSecurityType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public IWsKeystoreType getBrokerKeystore()
			throws MgmtException
		{
			// Keystore and truststore use the same wrapper type and differ only in the key passed,
			// BROKER_KEYSTORE or BROKER_TRUSTSTORE. Code written against IWsKeystoreType therefore
			// serves either one.
			return new BrokerBean.WsKeystoreType(this,"BROKER_KEYSTORE",false);
		}

		public IMgmtAttributeMetaData getBrokerKeystoreMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("BROKER_KEYSTORE");
		}


		public IWsKeystoreType getBrokerTruststore()
			throws MgmtException
		{
			return new BrokerBean.WsKeystoreType(this,"BROKER_TRUSTSTORE",false);
		}

		public IMgmtAttributeMetaData getBrokerTruststoreMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("BROKER_TRUSTSTORE");
		}


		public ICredentialsType getBrokerCredentials()
			throws MgmtException
		{
			// A new CredentialsType wrapper is constructed on each call with this group as parent.
			// Two calls give distinct objects over the same key, so compare their values, not
			// their identity.
			return new BrokerBean.CredentialsType(this,"BROKER_CREDENTIALS",false);
		}

		public IMgmtAttributeMetaData getBrokerCredentialsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("BROKER_CREDENTIALS");
		}

	}

	/**
	 * Wrapper for WS_RM_PARAMETERS that declares only the constructor. It adds no typed accessors,
	 * though the outer class can still get, set or create the group.
	 */
	public static  class AbstractWsRmType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractWsRmType
	{

		public AbstractWsRmType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}

	}

	/**
	 * Two settings under ACTIONAL_PARAMETERS: the ACTIONAL_INTERCEPTOR flag and the
	 * PAYLOAD_CAPTURE string, both with default-value getters.
	 */
	public static  class AbstractActionalParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractActionalParametersType
	{

		public AbstractActionalParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getActionalInterceptor()
			throws MgmtException
		{
			return getBooleanAttribute("ACTIONAL_INTERCEPTOR");
		}

		/**
		 * getActionalInterceptor(false) returns false when no ACTIONAL_INTERCEPTOR entry exists
		 * and the stored flag otherwise. Only AttributeNotFoundException is absorbed.
		 */
		public boolean getActionalInterceptor(boolean defValue)
			throws MgmtException
		{
			try
			{
				return getBooleanAttribute("ACTIONAL_INTERCEPTOR");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setActionalInterceptor(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("ACTIONAL_INTERCEPTOR",value);
		}

		public IMgmtAttributeMetaData getActionalInterceptorMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ACTIONAL_INTERCEPTOR");
		}


		/**
		 * PAYLOAD_CAPTURE is typed as a string, not a flag, so whatever values it takes are not
		 * checked in this class.
		 */
		public String getPayloadCapture()
			throws MgmtException
		{
			return getStringAttribute("PAYLOAD_CAPTURE");
		}

		public String getPayloadCapture(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("PAYLOAD_CAPTURE");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setPayloadCapture(String value)
			throws MgmtException
		{
			setStringAttribute("PAYLOAD_CAPTURE",value);
		}

		public IMgmtAttributeMetaData getPayloadCaptureMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PAYLOAD_CAPTURE");
		}

	}

	/**
	 * SSL settings, the largest group. It holds a CRL flag, certificate and key strings, a
	 * client-authentication flag and a provider class name. It also holds three kinds of nested
	 * group: primary and backup LDAP connections, a CA list and JSSE parameters, each with get,
	 * set and create methods. Among the scalars, only DO_CRL_CHECKING and SSL_PROVIDER_CLASS lack
	 * a default-value getter.
	 */
	public static  class AbstractSslParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractSslParametersType
	{

		public AbstractSslParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * DO_CRL_CHECKING has no default overload, so a missing entry is not absorbed here.
		 */
		public boolean getDoCrlChecking()
			throws MgmtException
		{
			return getBooleanAttribute("DO_CRL_CHECKING");
		}

		public void setDoCrlChecking(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("DO_CRL_CHECKING",value);
		}

		public IMgmtAttributeMetaData getDoCrlCheckingMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("DO_CRL_CHECKING");
		}


		public String getSslCaCertificatesDir()
			throws MgmtException
		{
			return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
		}

		public String getSslCaCertificatesDir(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslCaCertificatesDir(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_CA_CERTIFICATES_DIR",value);
		}

		public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
		}


		/**
		 * The cipher-suite list is one string; this class does not split it into individual suite
		 * names.
		 */
		public String getSslCipherSuites()
			throws MgmtException
		{
			return getStringAttribute("SSL_CIPHER_SUITES");
		}

		public String getSslCipherSuites(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_CIPHER_SUITES");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslCipherSuites(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_CIPHER_SUITES",value);
		}

		public IMgmtAttributeMetaData getSslCipherSuitesMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_CIPHER_SUITES");
		}


		/**
		 * The chain and its form are separate string attributes. Nothing here checks that
		 * SSL_CERTIFICATE_CHAIN_FORM agrees with the content of SSL_CERTIFICATE_CHAIN.
		 */
		public String getSslCertificateChain()
			throws MgmtException
		{
			return getStringAttribute("SSL_CERTIFICATE_CHAIN");
		}

		public String getSslCertificateChain(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_CERTIFICATE_CHAIN");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslCertificateChain(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_CERTIFICATE_CHAIN",value);
		}

		public IMgmtAttributeMetaData getSslCertificateChainMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
		}


		/**
		 * Key material and its password are returned as plain strings from the attribute store,
		 * with no decoding in this class.
		 */
		public String getSslPrivateKeyPassword()
			throws MgmtException
		{
			return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
		}

		public String getSslPrivateKeyPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslPrivateKeyPassword(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_PRIVATE_KEY_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
		}


		public boolean getSslClientAuthentication()
			throws MgmtException
		{
			return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
		}

		/**
		 * getSslClientAuthentication(false) yields false when the entry is absent, and a stored
		 * true is returned as true. Other lookup failures propagate.
		 */
		public boolean getSslClientAuthentication(boolean defValue)
			throws MgmtException
		{
			try
			{
				return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslClientAuthentication(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("SSL_CLIENT_AUTHENTICATION",value);
		}

		public IMgmtAttributeMetaData getSslClientAuthenticationMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
		}


		public String getSslCertificateChainForm()
			throws MgmtException
		{
			return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
		}

		public String getSslCertificateChainForm(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslCertificateChainForm(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM",value);
		}

		public IMgmtAttributeMetaData getSslCertificateChainFormMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
		}


		public String getSslPrivateKey()
			throws MgmtException
		{
			return getStringAttribute("SSL_PRIVATE_KEY");
		}

		public String getSslPrivateKey(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("SSL_PRIVATE_KEY");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSslPrivateKey(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_PRIVATE_KEY",value);
		}

		public IMgmtAttributeMetaData getSslPrivateKeyMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_PRIVATE_KEY");
		}


		/**
		 * A new LdapConnectionType is constructed on each call with isNew false. Two calls give
		 * two distinct wrapper objects over the same key.
		 */
		public ILdapConnectionType getBackupLdapServerConnectionProperties()
			throws MgmtException
		{
			return new BrokerBean.LdapConnectionType(this,"BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES",false);
		}

		/**
		 * Stores the whole LDAP group through the base setAttribute rather than a typed scalar
		 * setter. The value passed can be a wrapper obtained from
		 * createBackupLdapServerConnectionProperties or from a getter.
		 */
		public void setBackupLdapServerConnectionProperties(ILdapConnectionType value)
			throws MgmtException
		{
			super.setAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES",value);
		}

		/**
		 * Differs from the getter only in isNew being true, which marks the wrapped group as new
		 * to the base class.
		 */
		public ILdapConnectionType createBackupLdapServerConnectionProperties()
			throws MgmtException
		{
			return new BrokerBean.LdapConnectionType(this,"BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES",true);
		}

		public IMgmtAttributeMetaData getBackupLdapServerConnectionPropertiesMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
		}


		/**
		 * Returns the map-style CA list wrapper. Individual CA entries are then reached through
		 * its getItem, createItem, addItem and deleteItem.
		 */
		public ICaListType getCaList()
			throws MgmtException
		{
			return new BrokerBean.CaListType(this,"CA_LIST",false);
		}

		public void setCaList(ICaListType value)
			throws MgmtException
		{
			super.setAttribute("CA_LIST",value);
		}

		public ICaListType createCaList()
			throws MgmtException
		{
			return new BrokerBean.CaListType(this,"CA_LIST",true);
		}

		public IMgmtAttributeMetaData getCaListMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CA_LIST");
		}


		/**
		 * SSL_PROVIDER_CLASS is held as a plain string with no default overload; the class it
		 * names is not loaded or checked here.
		 */
		public String getSslProviderClass()
			throws MgmtException
		{
			return getStringAttribute("SSL_PROVIDER_CLASS");
		}

		public void setSslProviderClass(String value)
			throws MgmtException
		{
			setStringAttribute("SSL_PROVIDER_CLASS",value);
		}

		public IMgmtAttributeMetaData getSslProviderClassMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SSL_PROVIDER_CLASS");
		}


		/**
		 * The JSSE group here lives under JSSE_PARAMETERS. The LDAP connection type uses the same
		 * wrapper under LDAP_SSL_PARAMETERS, so one routine written against IJsseParametersType
		 * can fill both.
		 */
		public IJsseParametersType getJsseParameters()
			throws MgmtException
		{
			return new BrokerBean.JsseParametersType(this,"JSSE_PARAMETERS",false);
		}

		public void setJsseParameters(IJsseParametersType value)
			throws MgmtException
		{
			super.setAttribute("JSSE_PARAMETERS",value);
		}

		public IJsseParametersType createJsseParameters()
			throws MgmtException
		{
			return new BrokerBean.JsseParametersType(this,"JSSE_PARAMETERS",true);
		}

		public IMgmtAttributeMetaData getJsseParametersMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_PARAMETERS");
		}


		/**
		 * Primary and backup LDAP settings share ILdapConnectionType and differ only in the key,
		 * PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES or BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES.
		 * The same code can therefore fill either.
		 */
		public ILdapConnectionType getPrimaryLdapServerConnectionProperties()
			throws MgmtException
		{
			return new BrokerBean.LdapConnectionType(this,"PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES",false);
		}

		public void setPrimaryLdapServerConnectionProperties(ILdapConnectionType value)
			throws MgmtException
		{
			super.setAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES",value);
		}

		public ILdapConnectionType createPrimaryLdapServerConnectionProperties()
			throws MgmtException
		{
			return new BrokerBean.LdapConnectionType(this,"PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES",true);
		}

		public IMgmtAttributeMetaData getPrimaryLdapServerConnectionPropertiesMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
		}

	}

	/**
	 * Pub/sub settings: two int sizes and the FLOW_TO_DISK flag, none with a default overload. The
	 * outer class reads this group through a getter only.
	 */
	public static  class AbstractPubSubParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractPubSubParametersType
	{

		public AbstractPubSubParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * MAX_TOPIC_DB_SIZE and PS_DB_QUEUE_SIZE are int, so values above Integer.MAX_VALUE cannot
		 * be expressed through these accessors.
		 */
		public int getMaxTopicDbSize()
			throws MgmtException
		{
			return getIntegerAttribute("MAX_TOPIC_DB_SIZE");
		}

		public void setMaxTopicDbSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("MAX_TOPIC_DB_SIZE",value);
		}

		public IMgmtAttributeMetaData getMaxTopicDbSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("MAX_TOPIC_DB_SIZE");
		}


		public int getPsDbQueueSize()
			throws MgmtException
		{
			return getIntegerAttribute("PS_DB_QUEUE_SIZE");
		}

		public void setPsDbQueueSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("PS_DB_QUEUE_SIZE",value);
		}

		public IMgmtAttributeMetaData getPsDbQueueSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PS_DB_QUEUE_SIZE");
		}


		public boolean getFlowToDisk()
			throws MgmtException
		{
			return getBooleanAttribute("FLOW_TO_DISK");
		}

		public void setFlowToDisk(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("FLOW_TO_DISK",value);
		}

		public IMgmtAttributeMetaData getFlowToDiskMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("FLOW_TO_DISK");
		}

	}

	/**
	 * Connection tuning: the TCP_NODELAY flag, the long CLIENT_RECONNECT_TIMEOUT, the int
	 * MAX_CONNECTIONS and the DOMAIN_SUFFIX_SEARCH_ORDER string. Only the last two have
	 * default-value getters.
	 */
	public static  class AbstractTuningParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractTuningParametersType
	{

		public AbstractTuningParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getTcpNodelay()
			throws MgmtException
		{
			return getBooleanAttribute("TCP_NODELAY");
		}

		public void setTcpNodelay(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("TCP_NODELAY",value);
		}

		public IMgmtAttributeMetaData getTcpNodelayMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TCP_NODELAY");
		}


		public long getClientReconnectTimeout()
			throws MgmtException
		{
			return getLongAttribute("CLIENT_RECONNECT_TIMEOUT");
		}

		public void setClientReconnectTimeout(long value)
			throws MgmtException
		{
			setLongAttribute("CLIENT_RECONNECT_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getClientReconnectTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CLIENT_RECONNECT_TIMEOUT");
		}


		public int getMaxConnections()
			throws MgmtException
		{
			return getIntegerAttribute("MAX_CONNECTIONS");
		}

		/**
		 * Returns defValue only when the lookup throws AttributeNotFoundException.
		 * getMaxConnections(100) gives 100 on a group without MAX_CONNECTIONS, and the stored
		 * number, say 250, when one is present.
		 */
		public int getMaxConnections(int defValue)
			throws MgmtException
		{
			try
			{
				return getIntegerAttribute("MAX_CONNECTIONS");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setMaxConnections(int value)
			throws MgmtException
		{
			setIntegerAttribute("MAX_CONNECTIONS",value);
		}

		public IMgmtAttributeMetaData getMaxConnectionsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("MAX_CONNECTIONS");
		}


		/**
		 * The search order is one string; this class does not split or reorder its parts.
		 */
		public String getDomainSuffixSearchOrder()
			throws MgmtException
		{
			return getStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
		}

		public String getDomainSuffixSearchOrder(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setDomainSuffixSearchOrder(String value)
			throws MgmtException
		{
			setStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER",value);
		}

		public IMgmtAttributeMetaData getDomainSuffixSearchOrderMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("DOMAIN_SUFFIX_SEARCH_ORDER");
		}

	}

	/**
	 * Product information: the EVALUATION_MODE flag, which has a default-value getter, and the
	 * CONTROL_NUMBER string, which has none. The outer class reaches the group through a getter
	 * only.
	 */
	public static  class AbstractProductInformationType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractProductInformationType
	{

		public AbstractProductInformationType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getEvaluationMode()
			throws MgmtException
		{
			return getBooleanAttribute("EVALUATION_MODE");
		}

		/**
		 * getEvaluationMode(false) returns false on a group without EVALUATION_MODE. Any failure
		 * other than AttributeNotFoundException still propagates.
		 */
		public boolean getEvaluationMode(boolean defValue)
			throws MgmtException
		{
			try
			{
				return getBooleanAttribute("EVALUATION_MODE");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setEvaluationMode(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("EVALUATION_MODE",value);
		}

		public IMgmtAttributeMetaData getEvaluationModeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("EVALUATION_MODE");
		}


		/**
		 * CONTROL_NUMBER is treated as an opaque string; no format check happens here.
		 */
		public String getControlNumber()
			throws MgmtException
		{
			return getStringAttribute("CONTROL_NUMBER");
		}

		public void setControlNumber(String value)
			throws MgmtException
		{
			setStringAttribute("CONTROL_NUMBER",value);
		}

		public IMgmtAttributeMetaData getControlNumberMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONTROL_NUMBER");
		}

	}

	/**
	 * Transaction settings: four ints for idle timeout, secondary threads, buffer size and primary
	 * threads, none with a default overload.
	 */
	public static  class AbstractTxnParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractTxnParametersType
	{

		public AbstractTxnParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public int getTxnIdleTimeout()
			throws MgmtException
		{
			return getIntegerAttribute("TXN_IDLE_TIMEOUT");
		}

		public void setTxnIdleTimeout(int value)
			throws MgmtException
		{
			setIntegerAttribute("TXN_IDLE_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getTxnIdleTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TXN_IDLE_TIMEOUT");
		}


		/**
		 * The primary and secondary thread counts are independent attributes. No check here
		 * relates one to the other or enforces a minimum.
		 */
		public int getTxnSecondaryThreads()
			throws MgmtException
		{
			return getIntegerAttribute("TXN_SECONDARY_THREADS");
		}

		public void setTxnSecondaryThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("TXN_SECONDARY_THREADS",value);
		}

		public IMgmtAttributeMetaData getTxnSecondaryThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TXN_SECONDARY_THREADS");
		}


		public int getTxnBufferSize()
			throws MgmtException
		{
			return getIntegerAttribute("TXN_BUFFER_SIZE");
		}

		public void setTxnBufferSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("TXN_BUFFER_SIZE",value);
		}

		public IMgmtAttributeMetaData getTxnBufferSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TXN_BUFFER_SIZE");
		}


		public int getTxnPrimaryThreads()
			throws MgmtException
		{
			return getIntegerAttribute("TXN_PRIMARY_THREADS");
		}

		public void setTxnPrimaryThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("TXN_PRIMARY_THREADS",value);
		}

		public IMgmtAttributeMetaData getTxnPrimaryThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("TXN_PRIMARY_THREADS");
		}

	}

	/**
	 * Security flags: SET_JMSXUSERID has a default-value getter and ENABLE_SECURITY has none.
	 */
	public static  class AbstractSecurityParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractSecurityParametersType
	{

		public AbstractSecurityParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public boolean getSetJmsxuserid()
			throws MgmtException
		{
			return getBooleanAttribute("SET_JMSXUSERID");
		}

		/**
		 * getSetJmsxuserid(false) returns false on a group that has no SET_JMSXUSERID entry. Only
		 * AttributeNotFoundException is absorbed.
		 */
		public boolean getSetJmsxuserid(boolean defValue)
			throws MgmtException
		{
			try
			{
				return getBooleanAttribute("SET_JMSXUSERID");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setSetJmsxuserid(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("SET_JMSXUSERID",value);
		}

		public IMgmtAttributeMetaData getSetJmsxuseridMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("SET_JMSXUSERID");
		}


		/**
		 * ENABLE_SECURITY has no default overload. A caller reading it on a group where it may be
		 * absent has to handle the lookup's failure itself.
		 */
		public boolean getEnableSecurity()
			throws MgmtException
		{
			return getBooleanAttribute("ENABLE_SECURITY");
		}

		public void setEnableSecurity(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("ENABLE_SECURITY",value);
		}

		public IMgmtAttributeMetaData getEnableSecurityMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ENABLE_SECURITY");
		}

	}

	/**
	 * Queue settings: a long cleanup interval, three int sizes and thread counts, and the
	 * ENABLE_QUEUE_CLEANUP flag, none with a default overload.
	 */
	public static  class AbstractQueueParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractQueueParametersType
	{

		public AbstractQueueParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * The cleanup interval and the ENABLE_QUEUE_CLEANUP flag are separate attributes. Setting
		 * an interval here does not change the flag, and neither setter reads the other.
		 */
		public long getQueueCleanupInterval()
			throws MgmtException
		{
			return getLongAttribute("QUEUE_CLEANUP_INTERVAL");
		}

		public void setQueueCleanupInterval(long value)
			throws MgmtException
		{
			setLongAttribute("QUEUE_CLEANUP_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getQueueCleanupIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("QUEUE_CLEANUP_INTERVAL");
		}


		public int getMaxTemporaryQueueSize()
			throws MgmtException
		{
			return getIntegerAttribute("MAX_TEMPORARY_QUEUE_SIZE");
		}

		public void setMaxTemporaryQueueSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("MAX_TEMPORARY_QUEUE_SIZE",value);
		}

		public IMgmtAttributeMetaData getMaxTemporaryQueueSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("MAX_TEMPORARY_QUEUE_SIZE");
		}


		public int getQueueDeliveryThreads()
			throws MgmtException
		{
			return getIntegerAttribute("QUEUE_DELIVERY_THREADS");
		}

		public void setQueueDeliveryThreads(int value)
			throws MgmtException
		{
			setIntegerAttribute("QUEUE_DELIVERY_THREADS",value);
		}

		public IMgmtAttributeMetaData getQueueDeliveryThreadsMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("QUEUE_DELIVERY_THREADS");
		}


		public int getPtpDbQueueSize()
			throws MgmtException
		{
			return getIntegerAttribute("PTP_DB_QUEUE_SIZE");
		}

		public void setPtpDbQueueSize(int value)
			throws MgmtException
		{
			setIntegerAttribute("PTP_DB_QUEUE_SIZE",value);
		}

		public IMgmtAttributeMetaData getPtpDbQueueSizeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PTP_DB_QUEUE_SIZE");
		}


		public boolean getEnableQueueCleanup()
			throws MgmtException
		{
			return getBooleanAttribute("ENABLE_QUEUE_CLEANUP");
		}

		public void setEnableQueueCleanup(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("ENABLE_QUEUE_CLEANUP",value);
		}

		public IMgmtAttributeMetaData getEnableQueueCleanupMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("ENABLE_QUEUE_CLEANUP");
		}

	}

	/**
	 * Wrapper for DEBUG_PARAMETERS with only a constructor. It adds no typed accessors, though the
	 * outer class can get, set or create the group.
	 */
	public static  class AbstractDebugParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractDebugParametersType
	{

		public AbstractDebugParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}

	}

	/**
	 * Notification settings: a single BigDecimal, DMQ_NOTIFY_FACTOR. It is handled like the
	 * recovery-log notify factor, through the BigDecimal variants and with no default overload.
	 */
	public static  class AbstractNotificationParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractNotificationParametersType
	{

		public AbstractNotificationParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public BigDecimal getDmqNotifyFactor()
			throws MgmtException
		{
			return getBigDecimalAttribute("DMQ_NOTIFY_FACTOR");
		}

		public void setDmqNotifyFactor(BigDecimal value)
			throws MgmtException
		{
			setBigDecimalAttribute("DMQ_NOTIFY_FACTOR",value);
		}

		public IMgmtAttributeMetaData getDmqNotifyFactorMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("DMQ_NOTIFY_FACTOR");
		}

	}

	/**
	 * Replication settings: five int timing values and the REPLICATE_PERSISTENT flag, none with a
	 * default overload. The outer class can read, replace or create this group.
	 */
	public static  class AbstractReplicationParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractReplicationParametersType
	{

		public AbstractReplicationParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * PING_INTERVAL, PING_TIMEOUT, FAILURE_DETECT_TIMEOUT, CONNECT_TIMEOUT and RETRY_INTERVAL
		 * are independent ints. No ordering between them, such as a timeout exceeding an interval,
		 * is enforced here.
		 */
		public int getPingInterval()
			throws MgmtException
		{
			return getIntegerAttribute("PING_INTERVAL");
		}

		public void setPingInterval(int value)
			throws MgmtException
		{
			setIntegerAttribute("PING_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getPingIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PING_INTERVAL");
		}


		public boolean getReplicatePersistent()
			throws MgmtException
		{
			return getBooleanAttribute("REPLICATE_PERSISTENT");
		}

		public void setReplicatePersistent(boolean value)
			throws MgmtException
		{
			setBooleanAttribute("REPLICATE_PERSISTENT",value);
		}

		public IMgmtAttributeMetaData getReplicatePersistentMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("REPLICATE_PERSISTENT");
		}


		public int getFailureDetectTimeout()
			throws MgmtException
		{
			return getIntegerAttribute("FAILURE_DETECT_TIMEOUT");
		}

		public void setFailureDetectTimeout(int value)
			throws MgmtException
		{
			setIntegerAttribute("FAILURE_DETECT_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getFailureDetectTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECT_TIMEOUT");
		}


		public int getConnectTimeout()
			throws MgmtException
		{
			return getIntegerAttribute("CONNECT_TIMEOUT");
		}

		public void setConnectTimeout(int value)
			throws MgmtException
		{
			setIntegerAttribute("CONNECT_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getConnectTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("CONNECT_TIMEOUT");
		}


		public int getRetryInterval()
			throws MgmtException
		{
			return getIntegerAttribute("RETRY_INTERVAL");
		}

		public void setRetryInterval(int value)
			throws MgmtException
		{
			setIntegerAttribute("RETRY_INTERVAL",value);
		}

		public IMgmtAttributeMetaData getRetryIntervalMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("RETRY_INTERVAL");
		}


		public int getPingTimeout()
			throws MgmtException
		{
			return getIntegerAttribute("PING_TIMEOUT");
		}

		public void setPingTimeout(int value)
			throws MgmtException
		{
			setIntegerAttribute("PING_TIMEOUT",value);
		}

		public IMgmtAttributeMetaData getPingTimeoutMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PING_TIMEOUT");
		}

	}

	/**
	 * Keystore description used for both BROKER_KEYSTORE and BROKER_TRUSTSTORE. It holds format
	 * and location strings without defaults, and KEYSTORE_PASSWORD with one.
	 */
	public static  class AbstractWsKeystoreType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractWsKeystoreType
	{

		public AbstractWsKeystoreType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getKeystoreFormat()
			throws MgmtException
		{
			return getStringAttribute("KEYSTORE_FORMAT");
		}

		public void setKeystoreFormat(String value)
			throws MgmtException
		{
			setStringAttribute("KEYSTORE_FORMAT",value);
		}

		public IMgmtAttributeMetaData getKeystoreFormatMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("KEYSTORE_FORMAT");
		}


		public String getKeystoreLocation()
			throws MgmtException
		{
			return getStringAttribute("KEYSTORE_LOCATION");
		}

		public void setKeystoreLocation(String value)
			throws MgmtException
		{
			setStringAttribute("KEYSTORE_LOCATION",value);
		}

		public IMgmtAttributeMetaData getKeystoreLocationMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("KEYSTORE_LOCATION");
		}


		public String getKeystorePassword()
			throws MgmtException
		{
			return getStringAttribute("KEYSTORE_PASSWORD");
		}

		/**
		 * getKeystorePassword(null) returns null when no password is stored. A caller can use that
		 * to detect absence without catching an exception.
		 */
		public String getKeystorePassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("KEYSTORE_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setKeystorePassword(String value)
			throws MgmtException
		{
			setStringAttribute("KEYSTORE_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getKeystorePasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("KEYSTORE_PASSWORD");
		}

	}

	/**
	 * Credentials: the X.509 token password and alias, and the user-name token's name and
	 * password. All four are strings with default-value getters.
	 */
	public static  class AbstractCredentialsType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractCredentialsType
	{

		public AbstractCredentialsType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public String getX509tokenPassword()
			throws MgmtException
		{
			return getStringAttribute("X509TOKEN_PASSWORD");
		}

		public String getX509tokenPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("X509TOKEN_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setX509tokenPassword(String value)
			throws MgmtException
		{
			setStringAttribute("X509TOKEN_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getX509tokenPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("X509TOKEN_PASSWORD");
		}


		/**
		 * The user-name token's name and password are separate keys; setting one does not touch
		 * the other.
		 */
		public String getUsernametokenUsername()
			throws MgmtException
		{
			return getStringAttribute("USERNAMETOKEN_USERNAME");
		}

		public String getUsernametokenUsername(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("USERNAMETOKEN_USERNAME");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setUsernametokenUsername(String value)
			throws MgmtException
		{
			setStringAttribute("USERNAMETOKEN_USERNAME",value);
		}

		public IMgmtAttributeMetaData getUsernametokenUsernameMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("USERNAMETOKEN_USERNAME");
		}


		public String getUsernametokenPassword()
			throws MgmtException
		{
			return getStringAttribute("USERNAMETOKEN_PASSWORD");
		}

		public String getUsernametokenPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("USERNAMETOKEN_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setUsernametokenPassword(String value)
			throws MgmtException
		{
			setStringAttribute("USERNAMETOKEN_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getUsernametokenPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("USERNAMETOKEN_PASSWORD");
		}


		public String getX509tokenAlias()
			throws MgmtException
		{
			return getStringAttribute("X509TOKEN_ALIAS");
		}

		public String getX509tokenAlias(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("X509TOKEN_ALIAS");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setX509tokenAlias(String value)
			throws MgmtException
		{
			setStringAttribute("X509TOKEN_ALIAS",value);
		}

		public IMgmtAttributeMetaData getX509tokenAliasMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("X509TOKEN_ALIAS");
		}

	}

	/**
	 * One LDAP server connection, used for both primary and backup. It has nested
	 * LDAP_SSL_PARAMETERS with get, set and create methods, user, URL and password strings with
	 * default-value getters, and LDAP_AUTH_MECHANISM without one.
	 */
	public static  class AbstractLdapConnectionType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractLdapConnectionType
	{

		public AbstractLdapConnectionType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		public IJsseParametersType getLdapSslParameters()
			throws MgmtException
		{
			// Wraps this connection's LDAP_SSL_PARAMETERS with the JSSE type used elsewhere for
			// JSSE_PARAMETERS. The parent passed is this connection group, so each connection's
			// wrapper points at its own JSSE settings.
			return new BrokerBean.JsseParametersType(this,"LDAP_SSL_PARAMETERS",false);
		}

		public void setLdapSslParameters(IJsseParametersType value)
			throws MgmtException
		{
			super.setAttribute("LDAP_SSL_PARAMETERS",value);
		}

		public IJsseParametersType createLdapSslParameters()
			throws MgmtException
		{
			return new BrokerBean.JsseParametersType(this,"LDAP_SSL_PARAMETERS",true);
		}

		public IMgmtAttributeMetaData getLdapSslParametersMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_SSL_PARAMETERS");
		}


		public String getLdapServerUser()
			throws MgmtException
		{
			return getStringAttribute("LDAP_SERVER_USER");
		}

		public String getLdapServerUser(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("LDAP_SERVER_USER");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setLdapServerUser(String value)
			throws MgmtException
		{
			setStringAttribute("LDAP_SERVER_USER",value);
		}

		public IMgmtAttributeMetaData getLdapServerUserMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_SERVER_USER");
		}


		/**
		 * The URL is stored whole as a string; host and port are not parsed here.
		 */
		public String getLdapServerUrl()
			throws MgmtException
		{
			return getStringAttribute("LDAP_SERVER_URL");
		}

		public String getLdapServerUrl(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("LDAP_SERVER_URL");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setLdapServerUrl(String value)
			throws MgmtException
		{
			setStringAttribute("LDAP_SERVER_URL",value);
		}

		public IMgmtAttributeMetaData getLdapServerUrlMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_SERVER_URL");
		}


		public String getLdapServerPassword()
			throws MgmtException
		{
			return getStringAttribute("LDAP_SERVER_PASSWORD");
		}

		public String getLdapServerPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("LDAP_SERVER_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setLdapServerPassword(String value)
			throws MgmtException
		{
			setStringAttribute("LDAP_SERVER_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getLdapServerPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_SERVER_PASSWORD");
		}


		/**
		 * LDAP_AUTH_MECHANISM has no default overload and is not checked against any list of
		 * mechanisms in this class.
		 */
		public String getLdapAuthMechanism()
			throws MgmtException
		{
			return getStringAttribute("LDAP_AUTH_MECHANISM");
		}

		public void setLdapAuthMechanism(String value)
			throws MgmtException
		{
			setStringAttribute("LDAP_AUTH_MECHANISM",value);
		}

		public IMgmtAttributeMetaData getLdapAuthMechanismMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_AUTH_MECHANISM");
		}

	}

	/**
	 * Map of CA entries keyed by name, built on MgmtMapBase rather than MgmtSubBeanBase. Entries
	 * are wrapped as BrokerBean.CaType with this list as parent. getItem wraps an existing entry
	 * by name and createItem builds a new one, while addItem and deleteItem forward to the base
	 * map.
	 */
	public static  class AbstractCaListType
		extends    MgmtMapBase
		implements IAbstractBrokerBean.IAbstractCaListType
	{

		public AbstractCaListType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * Builds a new wrapper for the given name with isNew false. This method itself does not
		 * check that an entry of that name exists.
		 */
		public ICaType getItem
			(String name)
			throws MgmtException
		{
			return new BrokerBean.CaType(this,name,false);
		}

		/**
		 * A new entry is built under the fixed name item with isNew true. addItem takes a separate
		 * name argument, which is passed to the base map's add together with the entry.
		 */
		public ICaType createItem()
			throws MgmtException
		{
			return new BrokerBean.CaType(this,"item",true);
		}

		public void addItem
			(String name,ICaType value)
			throws MgmtException
		{
			super.add(name,value);
		}

		/**
		 * Forwards the key to the base map's delete. What happens for a name that is not present
		 * is decided there, not here.
		 */
		public void deleteItem
			(String name)
			throws MgmtException
		{
			super.delete(name);
		}

		/**
		 * Looked up under the fixed key item rather than an entry name, so it cannot address one
		 * particular entry by name.
		 */
		public IMgmtAttributeMetaData getItemMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("item");
		}

	}

	/**
	 * JSSE settings. The keystore has a location, password, key password, type and alias; the
	 * truststore has a location, password and type; and there is a trust manager string. Every one
	 * is a string, and all but JSSE_TRUSTSTORE_TYPE and JSSE_KEYSTORE_TYPE have default-value
	 * getters.
	 */
	public static  class AbstractJsseParametersType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractJsseParametersType
	{

		public AbstractJsseParametersType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * Keystore and key passwords are separate attributes. JSSE_KEYSTORE_PASSWORD and
		 * JSSE_KEYSTORE_KEY_PASSWORD can differ, and setting one does not set the other.
		 */
		public String getJsseKeystorePassword()
			throws MgmtException
		{
			return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
		}

		public String getJsseKeystorePassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseKeystorePassword(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_KEYSTORE_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
		}


		public String getJsseTrustmanager()
			throws MgmtException
		{
			return getStringAttribute("JSSE_TRUSTMANAGER");
		}

		public String getJsseTrustmanager(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_TRUSTMANAGER");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseTrustmanager(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_TRUSTMANAGER",value);
		}

		public IMgmtAttributeMetaData getJsseTrustmanagerMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_TRUSTMANAGER");
		}


		public String getJsseKeystoreKeyPassword()
			throws MgmtException
		{
			return getStringAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
		}

		public String getJsseKeystoreKeyPassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseKeystoreKeyPassword(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_KEYSTORE_KEY_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getJsseKeystoreKeyPasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_KEYSTORE_KEY_PASSWORD");
		}


		public String getJsseKeystoreLocation()
			throws MgmtException
		{
			return getStringAttribute("JSSE_KEYSTORE_LOCATION");
		}

		public String getJsseKeystoreLocation(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_KEYSTORE_LOCATION");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseKeystoreLocation(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_KEYSTORE_LOCATION",value);
		}

		public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
		}


		public String getJsseTruststorePassword()
			throws MgmtException
		{
			return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
		}

		public String getJsseTruststorePassword(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseTruststorePassword(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_TRUSTSTORE_PASSWORD",value);
		}

		public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
		}


		/**
		 * The two store types lack default overloads, unlike every other setting in this group.
		 */
		public String getJsseTruststoreType()
			throws MgmtException
		{
			return getStringAttribute("JSSE_TRUSTSTORE_TYPE");
		}

		public void setJsseTruststoreType(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_TRUSTSTORE_TYPE",value);
		}

		public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
		}


		public String getJsseKeystoreType()
			throws MgmtException
		{
			return getStringAttribute("JSSE_KEYSTORE_TYPE");
		}

		public void setJsseKeystoreType(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_KEYSTORE_TYPE",value);
		}

		public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
		}


		public String getJsseKeystoreAlias()
			throws MgmtException
		{
			return getStringAttribute("JSSE_KEYSTORE_ALIAS");
		}

		public String getJsseKeystoreAlias(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_KEYSTORE_ALIAS");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseKeystoreAlias(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_KEYSTORE_ALIAS",value);
		}

		public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
		}


		public String getJsseTruststoreLocation()
			throws MgmtException
		{
			return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
		}

		public String getJsseTruststoreLocation(String defValue)
			throws MgmtException
		{
			try
			{
				return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
			}
			catch(AttributeNotFoundException e)
			{ /* ignore */ }

			return defValue;
		}

		public void setJsseTruststoreLocation(String value)
			throws MgmtException
		{
			setStringAttribute("JSSE_TRUSTSTORE_LOCATION",value);
		}

		public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
		}

	}

	/**
	 * One entry in the CA list: the long MAX_CACHE_LIFETIME and PERIODIC_CACHE_REFRESH_TIME and
	 * the LDAP_DN string, none with a default overload. Wrappers of type BrokerBean.CaType are
	 * what AbstractCaListType's getItem and createItem return, with the list as parent.
	 */
	public static  class AbstractCaType
		extends    MgmtSubBeanBase
		implements IAbstractBrokerBean.IAbstractCaType
	{

		public AbstractCaType
			(IMgmtBase parent
			,String name
			,boolean isNew)
			throws MgmtException
		{
			super(parent,name,isNew);
		}


		/**
		 * Both cache times are long and independent. Nothing here checks that the refresh time is
		 * below the lifetime.
		 */
		public long getMaxCacheLifetime()
			throws MgmtException
		{
			return getLongAttribute("MAX_CACHE_LIFETIME");
		}

		public void setMaxCacheLifetime(long value)
			throws MgmtException
		{
			setLongAttribute("MAX_CACHE_LIFETIME",value);
		}

		public IMgmtAttributeMetaData getMaxCacheLifetimeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("MAX_CACHE_LIFETIME");
		}


		public long getPeriodicCacheRefreshTime()
			throws MgmtException
		{
			return getLongAttribute("PERIODIC_CACHE_REFRESH_TIME");
		}

		public void setPeriodicCacheRefreshTime(long value)
			throws MgmtException
		{
			setLongAttribute("PERIODIC_CACHE_REFRESH_TIME",value);
		}

		public IMgmtAttributeMetaData getPeriodicCacheRefreshTimeMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("PERIODIC_CACHE_REFRESH_TIME");
		}


		/**
		 * The distinguished name is kept as one string and not parsed into its components.
		 */
		public String getLdapDn()
			throws MgmtException
		{
			return getStringAttribute("LDAP_DN");
		}

		public void setLdapDn(String value)
			throws MgmtException
		{
			setStringAttribute("LDAP_DN",value);
		}

		public IMgmtAttributeMetaData getLdapDnMetaData()
			throws MgmtException
		{
			return getAttributeMetaData("LDAP_DN");
		}

	}


	/**
	 * Only a factory is taken, with no parent or name. The group wrappers built by this class's
	 * methods receive this bean as their parent.
	 */
	public AbstractBrokerBean
		(MgmtBeanFactory pFactory)
	{

		super(pFactory);

	}

	/**
	 * Some groups have only a getter and a metadata method here: fault tolerance, recovery log,
	 * duplicate detection, connection buffers, database, clustering, references, routing,
	 * tunneling, SSL, pub/sub, tuning, product information, transactions, security, queue and
	 * notification. These cannot be replaced or created from this class. Metrics, cipher suite, WS
	 * security, WS_RM_PARAMETERS, ACTIONAL_PARAMETERS, debug and replication also have set and
	 * create methods.
	 */
	public IFTParametersType getBrokerFaultTolerantParameters()
		throws MgmtException
	{
		// A fresh wrapper is built on every call, with this bean as parent and isNew false.
		// Nothing is cached, so two calls never return the same object.
		return new BrokerBean.FTParametersType(this,"BROKER_FAULT_TOLERANT_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerFaultTolerantParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_FAULT_TOLERANT_PARAMETERS");
	}

	public IRecoveryLogType getBrokerRecoveryLogParameters()
		throws MgmtException
	{
		return new BrokerBean.RecoveryLogType(this,"BROKER_RECOVERY_LOG_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_RECOVERY_LOG_PARAMETERS");
	}

	public IDuplicateDetectionParametersType getDuplicateDetectionParameters()
		throws MgmtException
	{
		return new BrokerBean.DuplicateDetectionParametersType(this,"DUPLICATE_DETECTION_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getDuplicateDetectionParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("DUPLICATE_DETECTION_PARAMETERS");
	}

	public IConnectionBuffersType getBrokerConnectionBuffers()
		throws MgmtException
	{
		return new BrokerBean.ConnectionBuffersType(this,"BROKER_CONNECTION_BUFFERS",false);
	}

	public IMgmtAttributeMetaData getBrokerConnectionBuffersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_CONNECTION_BUFFERS");
	}

	public IDatabaseParametersType getBrokerDatabaseParameters()
		throws MgmtException
	{
		return new BrokerBean.DatabaseParametersType(this,"BROKER_DATABASE_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_DATABASE_PARAMETERS");
	}

	/**
	 * ARCHIVE_NAME, CLASSPATH and BROKER_PASSWORD are the root-level strings with default-value
	 * getters. BROKER_NAME has none, and CLASSNAME has only a getter.
	 */
	public String getArchiveName()
		throws MgmtException
	{
		return getStringAttribute("ARCHIVE_NAME");
	}

	/**
	 * getArchiveName(null) returns null on a bean without ARCHIVE_NAME. A failure other than
	 * AttributeNotFoundException still propagates.
	 */
	public String getArchiveName(String defValue)
		throws MgmtException
	{
		try
		{
			return getStringAttribute("ARCHIVE_NAME");
		}
		catch(AttributeNotFoundException e)
		{ /* ignore */ }

		return defValue;
	}

	public void setArchiveName(String value)
		throws MgmtException
	{
		setStringAttribute("ARCHIVE_NAME",value);
	}

	public IMgmtAttributeMetaData getArchiveNameMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("ARCHIVE_NAME");
	}

	public IMetricsCollectionType getMetrics()
		throws MgmtException
	{
		return new BrokerBean.MetricsCollectionType(this,"METRICS",false);
	}

	/**
	 * Replaces the whole METRICS group through the base setAttribute, passing the group object
	 * rather than individual values.
	 */
	public void setMetrics(IMetricsCollectionType value)
		throws MgmtException
	{
		super.setAttribute("METRICS",value);
	}

	/**
	 * Same key as getMetrics but with isNew true. The returned object is separate from anything
	 * getMetrics returns.
	 */
	public IMetricsCollectionType createMetrics()
		throws MgmtException
	{
		return new BrokerBean.MetricsCollectionType(this,"METRICS",true);
	}

	public IMgmtAttributeMetaData getMetricsMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("METRICS");
	}

	/**
	 * The classpath is stored as a single string; it is not split into entries or checked here.
	 */
	public String getClasspath()
		throws MgmtException
	{
		return getStringAttribute("CLASSPATH");
	}

	public String getClasspath(String defValue)
		throws MgmtException
	{
		try
		{
			return getStringAttribute("CLASSPATH");
		}
		catch(AttributeNotFoundException e)
		{ /* ignore */ }

		return defValue;
	}

	public void setClasspath(String value)
		throws MgmtException
	{
		setStringAttribute("CLASSPATH",value);
	}

	public IMgmtAttributeMetaData getClasspathMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("CLASSPATH");
	}

	public IClusteringType getBrokerClusterParameters()
		throws MgmtException
	{
		return new BrokerBean.ClusteringType(this,"BROKER_CLUSTER_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerClusterParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_CLUSTER_PARAMETERS");
	}

	/**
	 * Returns the group of links to other configuration elements. Each link is then read or set
	 * through that group's own reference accessors.
	 */
	public IBrokerReferencesType getConfigElementReferences()
		throws MgmtException
	{
		return new BrokerBean.BrokerReferencesType(this,"CONFIG_ELEMENT_REFERENCES",false);
	}

	public IMgmtAttributeMetaData getConfigElementReferencesMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
	}

	public IRoutingParametersType getBrokerRoutingParameters()
		throws MgmtException
	{
		return new BrokerBean.RoutingParametersType(this,"BROKER_ROUTING_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerRoutingParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_ROUTING_PARAMETERS");
	}

	public ITunnelingParametersType getBrokerTunnelingParameters()
		throws MgmtException
	{
		return new BrokerBean.TunnelingParametersType(this,"BROKER_TUNNELING_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_TUNNELING_PARAMETERS");
	}

	public ICipherSuiteType getCipherSuiteInfo()
		throws MgmtException
	{
		return new BrokerBean.CipherSuiteType(this,"CIPHER_SUITE_INFO",false);
	}

	public void setCipherSuiteInfo(ICipherSuiteType value)
		throws MgmtException
	{
		super.setAttribute("CIPHER_SUITE_INFO",value);
	}

	public ICipherSuiteType createCipherSuiteInfo()
		throws MgmtException
	{
		return new BrokerBean.CipherSuiteType(this,"CIPHER_SUITE_INFO",true);
	}

	public IMgmtAttributeMetaData getCipherSuiteInfoMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("CIPHER_SUITE_INFO");
	}

	/**
	 * WS security has set and create methods here, but its own keystore, truststore and
	 * credentials groups are get-only inside it.
	 */
	public IWsSecurityType getWsSecurityParameters()
		throws MgmtException
	{
		return new BrokerBean.WsSecurityType(this,"WS_SECURITY_PARAMETERS",false);
	}

	public void setWsSecurityParameters(IWsSecurityType value)
		throws MgmtException
	{
		super.setAttribute("WS_SECURITY_PARAMETERS",value);
	}

	public IWsSecurityType createWsSecurityParameters()
		throws MgmtException
	{
		return new BrokerBean.WsSecurityType(this,"WS_SECURITY_PARAMETERS",true);
	}

	public IMgmtAttributeMetaData getWsSecurityParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("WS_SECURITY_PARAMETERS");
	}

	/**
	 * The WS_RM_PARAMETERS wrapper declares no typed accessors. Get, set and create here are the
	 * only typed ways this class offers to handle it.
	 */
	public IWsRmType getWsRmParameters()
		throws MgmtException
	{
		return new BrokerBean.WsRmType(this,"WS_RM_PARAMETERS",false);
	}

	public void setWsRmParameters(IWsRmType value)
		throws MgmtException
	{
		super.setAttribute("WS_RM_PARAMETERS",value);
	}

	public IWsRmType createWsRmParameters()
		throws MgmtException
	{
		return new BrokerBean.WsRmType(this,"WS_RM_PARAMETERS",true);
	}

	public IMgmtAttributeMetaData getWsRmParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("WS_RM_PARAMETERS");
	}

	public IActionalParametersType getActionalParameters()
		throws MgmtException
	{
		return new BrokerBean.ActionalParametersType(this,"ACTIONAL_PARAMETERS",false);
	}

	public void setActionalParameters(IActionalParametersType value)
		throws MgmtException
	{
		super.setAttribute("ACTIONAL_PARAMETERS",value);
	}

	public IActionalParametersType createActionalParameters()
		throws MgmtException
	{
		return new BrokerBean.ActionalParametersType(this,"ACTIONAL_PARAMETERS",true);
	}

	public IMgmtAttributeMetaData getActionalParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("ACTIONAL_PARAMETERS");
	}

	/**
	 * The SSL group is get-only at this level, although its own LDAP, CA list and JSSE subgroups
	 * have set and create methods.
	 */
	public ISslParametersType getBrokerSslParameters()
		throws MgmtException
	{
		return new BrokerBean.SslParametersType(this,"BROKER_SSL_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerSslParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_SSL_PARAMETERS");
	}

	public IPubSubParametersType getBrokerPubsubParameters()
		throws MgmtException
	{
		return new BrokerBean.PubSubParametersType(this,"BROKER_PUBSUB_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerPubsubParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_PUBSUB_PARAMETERS");
	}

	public ITuningParametersType getConnectionTuningParameters()
		throws MgmtException
	{
		return new BrokerBean.TuningParametersType(this,"CONNECTION_TUNING_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getConnectionTuningParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("CONNECTION_TUNING_PARAMETERS");
	}

	public IProductInformationType getProductInformation()
		throws MgmtException
	{
		return new BrokerBean.ProductInformationType(this,"PRODUCT_INFORMATION",false);
	}

	public IMgmtAttributeMetaData getProductInformationMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("PRODUCT_INFORMATION");
	}

	public ITxnParametersType getBrokerTxnParameters()
		throws MgmtException
	{
		return new BrokerBean.TxnParametersType(this,"BROKER_TXN_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerTxnParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_TXN_PARAMETERS");
	}

	public ISecurityParametersType getBrokerSecurityParameters()
		throws MgmtException
	{
		return new BrokerBean.SecurityParametersType(this,"BROKER_SECURITY_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerSecurityParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_SECURITY_PARAMETERS");
	}

	public IQueueParametersType getBrokerQueueParameters()
		throws MgmtException
	{
		return new BrokerBean.QueueParametersType(this,"BROKER_QUEUE_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerQueueParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_QUEUE_PARAMETERS");
	}

	/**
	 * DEBUG_PARAMETERS, like WS_RM_PARAMETERS, has a wrapper without typed accessors, but it can
	 * be read, replaced and created from here.
	 */
	public IDebugParametersType getDebugParameters()
		throws MgmtException
	{
		return new BrokerBean.DebugParametersType(this,"DEBUG_PARAMETERS",false);
	}

	public void setDebugParameters(IDebugParametersType value)
		throws MgmtException
	{
		super.setAttribute("DEBUG_PARAMETERS",value);
	}

	public IDebugParametersType createDebugParameters()
		throws MgmtException
	{
		return new BrokerBean.DebugParametersType(this,"DEBUG_PARAMETERS",true);
	}

	public IMgmtAttributeMetaData getDebugParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("DEBUG_PARAMETERS");
	}

	public INotificationParametersType getBrokerNotificationParameters()
		throws MgmtException
	{
		return new BrokerBean.NotificationParametersType(this,"BROKER_NOTIFICATION_PARAMETERS",false);
	}

	public IMgmtAttributeMetaData getBrokerNotificationParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_NOTIFICATION_PARAMETERS");
	}

	/**
	 * CLASSNAME is read-only in this class: a getter and metadata exist but no setter, so it
	 * cannot be changed through these typed accessors.
	 */
	public String getClassname()
		throws MgmtException
	{
		return getStringAttribute("CLASSNAME");
	}

	public IMgmtAttributeMetaData getClassnameMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("CLASSNAME");
	}

	public IReplicationParametersType getBrokerReplicationParameters()
		throws MgmtException
	{
		return new BrokerBean.ReplicationParametersType(this,"BROKER_REPLICATION_PARAMETERS",false);
	}

	/**
	 * Replaces the whole replication group through the base setAttribute, passing the group
	 * object.
	 */
	public void setBrokerReplicationParameters(IReplicationParametersType value)
		throws MgmtException
	{
		super.setAttribute("BROKER_REPLICATION_PARAMETERS",value);
	}

	public IReplicationParametersType createBrokerReplicationParameters()
		throws MgmtException
	{
		return new BrokerBean.ReplicationParametersType(this,"BROKER_REPLICATION_PARAMETERS",true);
	}

	public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_REPLICATION_PARAMETERS");
	}

	/**
	 * BROKER_PASSWORD is returned as a plain string; no masking or transformation happens here.
	 */
	public String getBrokerPassword()
		throws MgmtException
	{
		return getStringAttribute("BROKER_PASSWORD");
	}

	/**
	 * getBrokerPassword(null) returns null when no password is set. Other lookup failures still
	 * propagate.
	 */
	public String getBrokerPassword(String defValue)
		throws MgmtException
	{
		try
		{
			return getStringAttribute("BROKER_PASSWORD");
		}
		catch(AttributeNotFoundException e)
		{ /* ignore */ }

		return defValue;
	}

	public void setBrokerPassword(String value)
		throws MgmtException
	{
		setStringAttribute("BROKER_PASSWORD",value);
	}

	public IMgmtAttributeMetaData getBrokerPasswordMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_PASSWORD");
	}

	/**
	 * BROKER_NAME has no default overload, so a caller must handle the lookup's failure on a bean
	 * where it is absent.
	 */
	public String getBrokerName()
		throws MgmtException
	{
		return getStringAttribute("BROKER_NAME");
	}

	public void setBrokerName(String value)
		throws MgmtException
	{
		setStringAttribute("BROKER_NAME",value);
	}

	public IMgmtAttributeMetaData getBrokerNameMetaData()
		throws MgmtException
	{
		return getAttributeMetaData("BROKER_NAME");
	}

}
