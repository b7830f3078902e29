package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.constants.IQueuesConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractQueuesBean;
import com.bradetec.mq.mgmtapi.config.impl.QueuesBean;

/**
 * Abstract base for the queues bean. Its only attribute is the QUEUES map, whose entries are
 * QueueAttributes sub-beans.
 */
public abstract class AbstractQueuesBean extends MgmtBeanBase implements IQueuesConstants, IQueuesBean {

	public AbstractQueuesBean(MgmtBeanFactory factory) {
		super(factory);
	}

	/**
	 * QUEUES, IQueuesSetType
	 * 
	 * @return
	 * @throws MgmtException
	 */
	public IQueuesSetType getQueues() throws MgmtException {
		// Each call returns a new wrapper over the existing QUEUES map; false means it wraps
		// rather than creates.
		return new QueuesBean.QueuesSetType(this, "QUEUES", false);
	}

	/**
	 * QUEUES, QueuesSetType
	 * 
	 * @return
	 * @throws MgmtException
	 */
	public IMgmtAttributeMetaData getQueuesMetaData() throws MgmtException {
		return getAttributeMetaData("QUEUES");
	}

	public static class AbstractQueuesSetType extends MgmtMapBase implements IAbstractQueuesBean.IAbstractQueuesSetType {

		public AbstractQueuesSetType(IMgmtBase parent, String name, boolean addedNewAttribute) throws MgmtException {
			super(parent, name, addedNewAttribute);
		}

		public IQueuesBean.IQueueAttributes getQueue(String name) throws MgmtException {
			// This wraps the queue stored under name without checking that it is present. A
			// missing queue shows up only when one of its attributes is read.
			return new QueuesBean.QueueAttributes(this, name, false);
		}

		public IQueuesBean.IQueueAttributes createQueue() throws MgmtException {
			// This creates a new detached queue under the placeholder name "queue", with true
			// marking it as new. It has to be passed to addQueue with its real name to be stored
			// in the map.
			return new QueuesBean.QueueAttributes(this, "queue", true);
		}

		public void addQueue(String name, IQueuesBean.IQueueAttributes value) throws MgmtException {
			// The map key is this name, independent of the QUEUE_NAME attribute inside the value.
			// Nothing here keeps the two equal.
			super.add(name, value);
		}

		public void deleteQueue(String name) throws MgmtException {
			super.delete(name);
		}

		/**
		 * queue, QueueAttributes
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueMetaData() throws MgmtException {
			// "queue" is the metadata name for the element type and is shared by every entry.
			return getAttributeMetaData("queue");
		}

	}

	/**
	 * Attributes of a single queue. Each getter, setter and metadata method addresses one
	 * attribute key inside this sub-bean.
	 */
	public static class AbstractQueueAttributes extends MgmtSubBeanBase implements IAbstractQueuesBean.IAbstractQueueAttributes {

		public AbstractQueueAttributes(IMgmtBase parent, String name, boolean addedNewAttribute) throws MgmtException {
			super(parent, name, addedNewAttribute);
		}

		/**
		 * QUEUE_SAVE_THRESHOLD, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public int getQueueSaveThreshold() throws MgmtException {
			// The value is returned as a primitive int, so an unset attribute cannot come back as
			// null.
			return getIntegerAttribute("QUEUE_SAVE_THRESHOLD");
		}

		/**
		 * QUEUE_SAVE_THRESHOLD, int
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setQueueSaveThreshold(int value) throws MgmtException {
			setIntegerAttribute("QUEUE_SAVE_THRESHOLD", value);
		}

		/**
		 * QUEUE_SAVE_THRESHOLD, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueSaveThresholdMetaData() throws MgmtException {
			return getAttributeMetaData("QUEUE_SAVE_THRESHOLD");
		}

		/**
		 * QUEUE_NAME, string
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public String getQueueName() throws MgmtException {
			return getStringAttribute("QUEUE_NAME");
		}

		/**
		 * QUEUE_NAME, string
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setQueueName(String value) throws MgmtException {
			setStringAttribute("QUEUE_NAME", value);
		}

		/**
		 * QUEUE_NAME, String
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueNameMetaData() throws MgmtException {
			return getAttributeMetaData("QUEUE_NAME");
		}

		/**
		 * QUEUE_MAX_SIZE, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public int getQueueMaxSize() throws MgmtException {
			// No range check is made on the size here. Any validation is left to the attribute
			// layer and its metadata.
			return getIntegerAttribute("QUEUE_MAX_SIZE");
		}

		/**
		 * QUEUE_MAX_SIZE, int
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setQueueMaxSize(int value) throws MgmtException {
			setIntegerAttribute("QUEUE_MAX_SIZE", value);
		}

		/**
		 * QUEUE_MAX_SIZE, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueMaxSizeMetaData() throws MgmtException {
			return getAttributeMetaData("QUEUE_MAX_SIZE");
		}

		/**
		 * GLOBAL, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public boolean getGlobal() throws MgmtException {
			return getBooleanAttribute("GLOBAL");
		}

		/**
		 * GLOBAL, boolean
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setGlobal(boolean value) throws MgmtException {
			setBooleanAttribute("GLOBAL", value);
		}

		/**
		 * GLOBAL, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getGlobalMetaData() throws MgmtException {
			return getAttributeMetaData("GLOBAL");
		}

		/**
		 * QUEUE_TYPE, string
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public String getQueueType() throws MgmtException {
			return getStringAttribute("QUEUE_TYPE");
		}

		/**
		 * QUEUE_TYPE, string
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setQueueType(String value) throws MgmtException {
			// QUEUE_TYPE is stored as free text here. Any limit on its allowed values would come
			// from the metadata, not from this setter.
			setStringAttribute("QUEUE_TYPE", value);
		}

		/**
		 * QUEUE_TYPE, String
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getQueueTypeMetaData() throws MgmtException {
			return getAttributeMetaData("QUEUE_TYPE");
		}

		/**
		 * READ_EXCLUSIVE, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public boolean getReadExclusive() throws MgmtException {
			return getBooleanAttribute("READ_EXCLUSIVE");
		}

		/**
		 * READ_EXCLUSIVE, boolean
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setReadExclusive(boolean value) throws MgmtException {
			setBooleanAttribute("READ_EXCLUSIVE", value);
		}

		/**
		 * READ_EXCLUSIVE, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getReadExclusiveMetaData() throws MgmtException {
			return getAttributeMetaData("READ_EXCLUSIVE");
		}

		/**
		 * ENABLE_MESSAGE_GROUPING, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public boolean getEnableMessageGrouping() throws MgmtException {
			return getBooleanAttribute("ENABLE_MESSAGE_GROUPING");
		}

		/**
		 * ENABLE_MESSAGE_GROUPING, boolean
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setEnableMessageGrouping(boolean value) throws MgmtException {
			setBooleanAttribute("ENABLE_MESSAGE_GROUPING", value);
		}

		/**
		 * ENABLE_MESSAGE_GROUPING, boolean
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getEnableMessageGroupingMetaData() throws MgmtException {
			return getAttributeMetaData("ENABLE_MESSAGE_GROUPING");
		}

		/**
		 * ALTERNATE_GROUP_NAME, string
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public String getAlternateGroupName() throws MgmtException {
			return getStringAttribute("ALTERNATE_GROUP_NAME");
		}

		/**
		 * ALTERNATE_GROUP_NAME, string
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setAlternateGroupName(String value) throws MgmtException {
			setStringAttribute("ALTERNATE_GROUP_NAME", value);
		}

		/**
		 * ALTERNATE_GROUP_NAME, String
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getAlternateGroupNameMetaData() throws MgmtException {
			return getAttributeMetaData("ALTERNATE_GROUP_NAME");
		}

		/**
		 * MAX_WAIT_TIME, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public int getMaxWaitTime() throws MgmtException {
			// The unit of MAX_WAIT_TIME is not set here; getMaxWaitTimeMetaData describes the
			// attribute.
			return getIntegerAttribute("MAX_WAIT_TIME");
		}

		/**
		 * MAX_WAIT_TIME, int
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setMaxWaitTime(int value) throws MgmtException {
			setIntegerAttribute("MAX_WAIT_TIME", value);
		}

		/**
		 * MAX_WAIT_TIME, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getMaxWaitTimeMetaData() throws MgmtException {
			return getAttributeMetaData("MAX_WAIT_TIME");
		}

		/**
		 * GROUP_IDLE_TIMEOUT, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public int getGroupIdleTimeout() throws MgmtException {
			return getIntegerAttribute("GROUP_IDLE_TIMEOUT");
		}

		/**
		 * GROUP_IDLE_TIMEOUT, int
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setGroupIdleTimeout(int value) throws MgmtException {
			setIntegerAttribute("GROUP_IDLE_TIMEOUT", value);
		}

		/**
		 * GROUP_IDLE_TIMEOUT, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getGroupIdleTimeoutMetaData() throws MgmtException {
			return getAttributeMetaData("GROUP_IDLE_TIMEOUT");
		}

		/**
		 * MIN_CONSUMERS, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public int getMinConsumers() throws MgmtException {
			return getIntegerAttribute("MIN_CONSUMERS");
		}

		/**
		 * MIN_CONSUMERS, int
		 * 
		 * @param value
		 * @throws MgmtException
		 */
		public void setMinConsumers(int value) throws MgmtException {
			// No check is made here against QUEUE_MAX_SIZE or any other attribute. Values are
			// stored as given.
			setIntegerAttribute("MIN_CONSUMERS", value);
		}

		/**
		 * MIN_CONSUMERS, int
		 * 
		 * @return
		 * @throws MgmtException
		 */
		public IMgmtAttributeMetaData getMinConsumersMetaData() throws MgmtException {
			return getAttributeMetaData("MIN_CONSUMERS");
		}

	}

}
