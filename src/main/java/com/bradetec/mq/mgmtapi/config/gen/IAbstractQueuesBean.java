/*
 * Declares the configuration contract for a queues bean. Its single attribute is a string-keyed
 * map whose entries are IQueueAttributes sub-beans. A caller fetches the map with getQueues,
 * obtains an entry with createQueue or getQueue, and sets fields on it. addQueue stores an entry
 * under a key and deleteQueue removes one. All methods declare MgmtException.
 */
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;

/**
 * Queues has no setter, so the set of queues is never replaced as a whole, only edited through the
 * returned map.
 */
public interface IAbstractQueuesBean extends IMgmtBeanBase
{
    //Queues attribute accessors
    IQueuesBean.IQueuesSetType getQueues()
        throws MgmtException;

    IMgmtAttributeMetaData getQueuesMetaData()
        throws MgmtException;


    /***************************************  
     * Abstract sub bean interfaces
     **************************************/

    public interface IAbstractQueueAttributes extends IMgmtSubBeanBase
    {
        //QueueSaveThreshold attribute accessors
        int getQueueSaveThreshold()
            throws MgmtException;

        /**
         * Every attribute of a queue has exactly a getter, setter and metadata getter, with no
         * fallback overload. Its int and boolean values come back as primitives with no absent
         * state.
         */
        void setQueueSaveThreshold(int queueSaveThreshold)
            throws MgmtException;

        IMgmtAttributeMetaData getQueueSaveThresholdMetaData()
            throws MgmtException;

        //QueueName attribute accessors
        String getQueueName()
            throws MgmtException;

        /**
         * QueueName is a field of the entry itself; nothing in these signatures ties it to the key
         * passed to addQueue, so the two can differ.
         */
        void setQueueName(String queueName)
            throws MgmtException;

        IMgmtAttributeMetaData getQueueNameMetaData()
            throws MgmtException;

        //QueueMaxSize attribute accessors
        int getQueueMaxSize()
            throws MgmtException;

        void setQueueMaxSize(int queueMaxSize)
            throws MgmtException;

        IMgmtAttributeMetaData getQueueMaxSizeMetaData()
            throws MgmtException;

        //Global attribute accessors
        boolean getGlobal()
            throws MgmtException;

        /**
         * Global, ReadExclusive and EnableMessageGrouping are the boolean flags of a queue.
         */
        void setGlobal(boolean global)
            throws MgmtException;

        IMgmtAttributeMetaData getGlobalMetaData()
            throws MgmtException;

        //QueueType attribute accessors
        String getQueueType()
            throws MgmtException;

        void setQueueType(String queueType)
            throws MgmtException;

        IMgmtAttributeMetaData getQueueTypeMetaData()
            throws MgmtException;

        //ReadExclusive attribute accessors
        boolean getReadExclusive()
            throws MgmtException;

        void setReadExclusive(boolean readExclusive)
            throws MgmtException;

        IMgmtAttributeMetaData getReadExclusiveMetaData()
            throws MgmtException;

        //EnableMessageGrouping attribute accessors
        boolean getEnableMessageGrouping()
            throws MgmtException;

        void setEnableMessageGrouping(boolean enableMessageGrouping)
            throws MgmtException;

        IMgmtAttributeMetaData getEnableMessageGroupingMetaData()
            throws MgmtException;

        //AlternateGroupName attribute accessors
        String getAlternateGroupName()
            throws MgmtException;

        void setAlternateGroupName(String alternateGroupName)
            throws MgmtException;

        IMgmtAttributeMetaData getAlternateGroupNameMetaData()
            throws MgmtException;

        //MaxWaitTime attribute accessors
        int getMaxWaitTime()
            throws MgmtException;

        void setMaxWaitTime(int maxWaitTime)
            throws MgmtException;

        IMgmtAttributeMetaData getMaxWaitTimeMetaData()
            throws MgmtException;

        //GroupIdleTimeout attribute accessors
        int getGroupIdleTimeout()
            throws MgmtException;

        void setGroupIdleTimeout(int groupIdleTimeout)
            throws MgmtException;

        IMgmtAttributeMetaData getGroupIdleTimeoutMetaData()
            throws MgmtException;

        //MinConsumers attribute accessors
        int getMinConsumers()
            throws MgmtException;

        void setMinConsumers(int minConsumers)
            throws MgmtException;

        IMgmtAttributeMetaData getMinConsumersMetaData()
            throws MgmtException;
    }

    /**
     * Entries are typed IQueueAttributes rather than bare beans, so callers get the queue
     * accessors without casting.
     */
    public interface IAbstractQueuesSetType extends IMgmtMapBase
    {
        // map accessors
        IQueuesBean.IQueueAttributes getQueue(String key)
            throws MgmtException;

        /**
         * Returns the same type addQueue accepts, so a queue's settings can be built on the result
         * and then added under a key.
         */
        IQueuesBean.IQueueAttributes createQueue()
            throws MgmtException;

        void addQueue(String key, IQueuesBean.IQueueAttributes item)
            throws MgmtException;

        /**
         * Removal is by key only; no method here removes by entry.
         */
        void deleteQueue(String key)
            throws MgmtException;

        /**
         * Takes no key, so it describes queue entries in general rather than one stored queue.
         */
        IMgmtAttributeMetaData getQueueMetaData()
            throws MgmtException;
    }

}
