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
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.constants.IClusterConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractClusterBean;
import com.bradetec.mq.mgmtapi.config.impl.ClusterBean;

/**
 * Abstract base for the cluster configuration bean. Every accessor reads or writes a named
 * attribute through MgmtBeanBase, so each string key must match the attribute name exactly. A
 * mistyped key is not caught at compile time; it only fails when the call runs.
 */
public abstract class AbstractClusterBean extends MgmtBeanBase implements IClusterConstants, IClusterBean
{

	/**
	 * The factory is passed straight to MgmtBeanBase. This class keeps no state of its own, so all
	 * values live in the underlying attribute store.
	 */
	public AbstractClusterBean(MgmtBeanFactory factory)
	{
		super(factory);
	}

	/**
	 * CLUSTER_FC_MONITOR_INTERVAL, integer
	 * @return
	 * @throws MgmtException
	 */
	public int getClusterFcMonitorInterval() throws MgmtException
	{
		// The value is returned as a primitive int, so there is no null for an unset value.
		// Whatever getIntegerAttribute does for a missing attribute is what callers see.
		return getIntegerAttribute("CLUSTER_FC_MONITOR_INTERVAL");
	}

	/**
	 * CLUSTER_FC_MONITOR_INTERVAL, integer
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterFcMonitorInterval(int value) throws MgmtException
	{
		setIntegerAttribute("CLUSTER_FC_MONITOR_INTERVAL", value);
	}

	/**
	 * CLUSTER_FC_MONITOR_INTERVAL, int
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterFcMonitorIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_FC_MONITOR_INTERVAL");
	}

	/**
	 * CLUSTER_MEMBERS, IClusterMembers
	 * @return
	 * @throws MgmtException
	 */
	public IClusterMembers getClusterMembers() throws MgmtException
	{
		// Each call builds a new ClusterMembers wrapper over the same "CLUSTER_MEMBERS" attribute
		// rather than caching one. Passing false means the wrapper refers to an existing attribute
		// instead of creating one. Changes made through any of these wrappers land in the same
		// underlying map.
		return new ClusterBean.ClusterMembers(this, "CLUSTER_MEMBERS", false);
	}

	/**
	 * CLUSTER_MEMBERS, IClusterMembers
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterMembersMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_MEMBERS");
	}

	/**
	 * CONFIG_ELEMENT_REFERENCES, IClusterReferencesType
	 * @return
	 * @throws MgmtException
	 */
	public IClusterReferencesType getConfigElementReferences() throws MgmtException
	{
		// Like getClusterMembers, this returns a new wrapper each call with false, so it points at
		// the existing CONFIG_ELEMENT_REFERENCES sub-bean. The concrete type comes from
		// ClusterBean, not from this abstract class.
		return new ClusterBean.ClusterReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
	}

	/**
	 * CONFIG_ELEMENT_REFERENCES, IClusterReferencesType
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
	}

	/**
	 * CLUSTER_NAME, string
	 * @return
	 * @throws MgmtException
	 */
	public String getClusterName() throws MgmtException
	{
		return getStringAttribute("CLUSTER_NAME");
	}

	/**
	 * CLUSTER_NAME, string
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterName(String value) throws MgmtException
	{
		setStringAttribute("CLUSTER_NAME", value);
	}

	/**
	 * CLUSTER_NAME, String
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_NAME");
	}

	/**
	 * ROUTING_NODE_NAME, string
	 * @return
	 * @throws MgmtException
	 */
	public String getRoutingNodeName() throws MgmtException
	{
		return getStringAttribute("ROUTING_NODE_NAME");
	}

	/**
	 * ROUTING_NODE_NAME, string
	 * @param value
	 * @throws MgmtException
	 */
	public void setRoutingNodeName(String value) throws MgmtException
	{
		setStringAttribute("ROUTING_NODE_NAME", value);
	}

	/**
	 * ROUTING_NODE_NAME, String
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("ROUTING_NODE_NAME");
	}

	/**
	 * CLUSTER_BROKER_PING_INTERVAL, integer
	 * @return
	 * @throws MgmtException
	 */
	public int getClusterBrokerPingInterval() throws MgmtException
	{
		return getIntegerAttribute("CLUSTER_BROKER_PING_INTERVAL");
	}

	/**
	 * CLUSTER_BROKER_PING_INTERVAL, integer
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterBrokerPingInterval(int value) throws MgmtException
	{
		setIntegerAttribute("CLUSTER_BROKER_PING_INTERVAL", value);
	}

	/**
	 * CLUSTER_BROKER_PING_INTERVAL, int
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterBrokerPingIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_BROKER_PING_INTERVAL");
	}

	/**
	 * CLUSTER_BROKER_PING_TIMEOUT, integer
	 * @return
	 * @throws MgmtException
	 */
	public int getClusterBrokerPingTimeout() throws MgmtException
	{
		return getIntegerAttribute("CLUSTER_BROKER_PING_TIMEOUT");
	}

	/**
	 * CLUSTER_BROKER_PING_TIMEOUT, integer
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterBrokerPingTimeout(int value) throws MgmtException
	{
		setIntegerAttribute("CLUSTER_BROKER_PING_TIMEOUT", value);
	}

	/**
	 * CLUSTER_BROKER_PING_TIMEOUT, int
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterBrokerPingTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_BROKER_PING_TIMEOUT");
	}

	/**
	 * CLUSTER_FLOW_TO_DISK, boolean
	 * @return
	 * @throws MgmtException
	 */
	public boolean getClusterFlowToDisk() throws MgmtException
	{
		// The value is returned as a primitive boolean, so an unset attribute cannot come back as
		// null here.
		return getBooleanAttribute("CLUSTER_FLOW_TO_DISK");
	}

	/**
	 * CLUSTER_FLOW_TO_DISK, boolean
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterFlowToDisk(boolean value) throws MgmtException
	{
		setBooleanAttribute("CLUSTER_FLOW_TO_DISK", value);
	}

	/**
	 * CLUSTER_FLOW_TO_DISK, boolean
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterFlowToDiskMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_FLOW_TO_DISK");
	}

	/**
	 * CLUSTER_BROKER_CONNECT_TIMEOUT, integer
	 * @return
	 * @throws MgmtException
	 */
	public int getClusterBrokerConnectTimeout() throws MgmtException
	{
		return getIntegerAttribute("CLUSTER_BROKER_CONNECT_TIMEOUT");
	}

	/**
	 * CLUSTER_BROKER_CONNECT_TIMEOUT, integer
	 * @param value
	 * @throws MgmtException
	 */
	public void setClusterBrokerConnectTimeout(int value) throws MgmtException
	{
		setIntegerAttribute("CLUSTER_BROKER_CONNECT_TIMEOUT", value);
	}

	/**
	 * CLUSTER_BROKER_CONNECT_TIMEOUT, int
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getClusterBrokerConnectTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_BROKER_CONNECT_TIMEOUT");
	}

	/**
	 * Map of cluster members keyed by name, with values typed as IMgmtBeanBase. Adding, removing
	 * and looking up are passed straight to MgmtMapBase.
	 */
	public static class AbstractClusterMembers extends MgmtMapBase implements IAbstractClusterBean.IAbstractClusterMembers
	{

		/**
		 * addedNewAttribute is passed through unchanged. Callers in this file pass false when
		 * wrapping an attribute that already exists.
		 */
		public AbstractClusterMembers(IMgmtBase parent, String name, boolean addedNewAttribute) throws MgmtException
		{
			super(parent, name, addedNewAttribute);
		}

		public IMgmtBeanBase getItem(String name) throws MgmtException
		{
			// The stored value is cast to IMgmtBeanBase. An entry of any other type fails here
			// with ClassCastException rather than a MgmtException.
			return (IMgmtBeanBase) super.getAttribute(name);
		}

		public void addItem(String name, IMgmtBeanBase value) throws MgmtException
		{
			// Duplicate or invalid names are handled by MgmtMapBase.add, since there is no check
			// here.
			super.add(name, value);
		}

		public void deleteItem(String name) throws MgmtException
		{
			super.delete(name);
		}

		/**
		 * item, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
		{
			// "item" is the metadata name for the map's element type, not the key of any one
			// member. The same metadata applies to every entry.
			return getAttributeMetaData("item");
		}

	}

	/**
	 * Sub-bean holding references to other configuration elements. Each reference has a plain
	 * getter that throws when the reference is missing, and an overload that returns a supplied
	 * default instead.
	 */
	public static class AbstractClusterReferencesType extends MgmtSubBeanBase implements IAbstractClusterBean.IAbstractClusterReferencesType
	{

		public AbstractClusterReferencesType(IMgmtBase parent, String name, boolean addedNewAttribute) throws MgmtException
		{
			super(parent, name, addedNewAttribute);
		}

		/**
		 * GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException
		{
			return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
		}

		/**
		 * GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param defaultValue returned if the item is not found
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException
		{
			try
			{
				// Only AttributeNotFoundException is turned into the default. Any other
				// MgmtException still reaches the caller.
				return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
			}
			catch (AttributeNotFoundException anfe)
			{
				// defaultValue is returned as given, so it may be null if the caller passed null.
				return defaultValue;
			}
		}

		/**
		 * GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param value
		 * @throws MgmtException
		 */
		public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			// The reference is stored through setReferenceAttribute, which keeps it as a reference
			// to another element rather than a copy of it.
			setReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException
		{
					return getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
		}

		/**
		 * ROUTING_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException
		{
			return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
		}

		/**
		 * ROUTING_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param defaultValue returned if the item is not found
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException
		{
			try
			{
				// Only a missing attribute falls back to defaultValue; other failures still
				// propagate.
				return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
			}
			catch (AttributeNotFoundException anfe)
			{
				return defaultValue;
			}
		}

		/**
		 * ROUTING_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param value
		 * @throws MgmtException
		 */
		public void setRoutingConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * ROUTING_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException
		{
					return getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF");
		}

		/**
		 * AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException
		{
			return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
		}

		/**
		 * AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param defaultValue returned if the item is not found
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException
		{
			try
			{
				// Same fallback rule: only AttributeNotFoundException yields defaultValue.
				return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
			}
			catch (AttributeNotFoundException anfe)
			{
				return defaultValue;
			}
		}

		/**
		 * AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param value
		 * @throws MgmtException
		 */
		public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException
		{
					return getAttributeMetaData("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
		}

		/**
		 * AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException
		{
			return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
		}

		/**
		 * AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param defaultValue returned if the item is not found
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException
		{
			try
			{
				// Same fallback rule: only AttributeNotFoundException yields defaultValue.
				return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
			}
			catch (AttributeNotFoundException anfe)
			{
				return defaultValue;
			}
		}

		/**
		 * AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param value
		 * @throws MgmtException
		 */
		public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException
		{
					return getAttributeMetaData("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
		}

		/**
		 * QUEUE_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getQueueConfigElementRef() throws MgmtException
		{
			return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
		}

		/**
		 * QUEUE_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param defaultValue returned if the item is not found
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException
		{
			try
			{
				// Same fallback rule: only AttributeNotFoundException yields defaultValue.
				return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
			}
			catch (AttributeNotFoundException anfe)
			{
				return defaultValue;
			}
		}

		/**
		 * QUEUE_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @param value
		 * @throws MgmtException
		 */
		public void setQueueConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * QUEUE_CONFIG_ELEMENT_REF, IMgmtBeanBase
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException
		{
					return getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF");
		}

	}

}
