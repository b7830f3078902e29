/*
 * Exposes a global-subscriptions configuration bean as nested views over named attributes. The
 * bean's SUBSCRIPTIONS attribute is a map of entries, and each entry holds a TOPIC string and a
 * NODES map of names to strings. Every view is built from a concrete GlobalSubscriptionsBean
 * nested class, with the enclosing object as parent and the attribute name, so reads and writes go
 * through the inherited MgmtBeanBase, MgmtMapBase and MgmtSubBeanBase helpers. The boolean passed
 * to each constructor is false when wrapping an existing attribute and true only in createEntry.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.constants.IGlobalSubscriptionsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.impl.GlobalSubscriptionsBean;

public abstract class AbstractGlobalSubscriptionsBean extends MgmtBeanBase
		implements IGlobalSubscriptionsConstants, IGlobalSubscriptionsBean {

	public AbstractGlobalSubscriptionsBean(MgmtBeanFactory factory) {
		super(factory);
	}

	/**
	 * SUBSCRIPTIONS, ISubscriptionType
	 * 
	 * @return
	 * @throws MgmtException
	 */
	public ISubscriptionType getSubscriptions() throws MgmtException {
		// Each call constructs a new SubscriptionType bound to this bean under the name
		// SUBSCRIPTIONS; it instantiates the concrete subclass from GlobalSubscriptionsBean, not
		// the abstract map class below.
		return new GlobalSubscriptionsBean.SubscriptionType(this,
				"SUBSCRIPTIONS", false);
	}

	/**
	 * SUBSCRIPTIONS, ISubscriptionType
	 * 
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getSubscriptionsMetaData()
			throws MgmtException {
		return getAttributeMetaData("SUBSCRIPTIONS");
	}

	public static class AbstractSubscriptionType extends MgmtMapBase implements
			IAbstractGlobalSubscriptionsBean.IAbstractSubscriptionType {

		public AbstractSubscriptionType(IMgmtBase parent, String name,
				boolean addedNewAttribute) throws MgmtException {
			super(parent, name, addedNewAttribute);
		}

		public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType getEntry(
				String name) throws MgmtException {
			// Wraps the caller's entry name instead of fetching a stored value through
			// getAttribute, so each call yields a fresh GlobalSubscriptionEntryType with this map
			// as its parent.
			return new GlobalSubscriptionsBean.GlobalSubscriptionEntryType(
					this, name, false);
		}

		public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType createEntry()
				throws MgmtException {
			// Unlike getEntry, the name is the fixed string entry and the flag is true, marking
			// the wrapper as a newly added attribute; addEntry stores a value under a
			// caller-chosen name.
			return new GlobalSubscriptionsBean.GlobalSubscriptionEntryType(
					this, "entry", true);
		}

		public void addEntry(String name,
				IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType value)
				throws MgmtException {
			// Keys are the names the caller supplies; what a duplicate name does is left to
			// MgmtMapBase.add.
			super.add(name, value);
		}

		public void deleteEntry(String name) throws MgmtException {
			super.delete(name);
		}

		/**
		 * entry, IGlobalSubscriptionEntryType
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getEntryMetaData()
				throws MgmtException {
			return getAttributeMetaData("entry");
		}

	}

	public static class AbstractGlobalSubscriptionEntryType extends
			MgmtSubBeanBase implements IAbstractGlobalSubscriptionsBean.IAbstractGlobalSubscriptionEntryType {

		public AbstractGlobalSubscriptionEntryType(IMgmtBase parent,
				String name, boolean addedNewAttribute) throws MgmtException {
			super(parent, name, addedNewAttribute);
		}

		/**
		 * NODES, INodeMapType
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public INodeMapType getNodes() throws MgmtException {
			// NODES sits one level deeper: the node map's parent is this entry, not the top-level
			// bean.
			return new GlobalSubscriptionsBean.NodeMapType(this, "NODES", false);
		}

		/**
		 * NODES, INodeMapType
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getNodesMetaData()
				throws MgmtException {
			return getAttributeMetaData("NODES");
		}

		/**
		 * TOPIC, string
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public String getTopic() throws MgmtException {
			return getStringAttribute("TOPIC");
		}

		/**
		 * TOPIC, string
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setTopic(String value) throws MgmtException {
			setStringAttribute("TOPIC", value);
		}

		/**
		 * TOPIC, String
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getTopicMetaData() throws MgmtException {
			return getAttributeMetaData("TOPIC");
		}

	}

	public static class AbstractNodeMapType extends MgmtMapBase implements
			IAbstractGlobalSubscriptionsBean.IAbstractNodeMapType {

		public AbstractNodeMapType(IMgmtBase parent, String name,
				boolean addedNewAttribute) throws MgmtException {
			super(parent, name, addedNewAttribute);
		}

		public java.lang.String getItem(String name) throws MgmtException {
			// The cast assumes the stored value is a String; any other stored type raises
			// ClassCastException here, while addItem's signature only admits Strings.
			return (String) super.getAttribute(name);
		}

		public void addItem(String name, String value) throws MgmtException {
			super.add(name, value);
		}

		public void deleteItem(String name) throws MgmtException {
			super.delete(name);
		}

		/**
		 * item, String
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getItemMetaData()
				throws MgmtException {
			return getAttributeMetaData("item");
		}

	}

}
