package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;

/**
 * Accessors of the GlobalSubscriptionsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractGlobalSubscriptionsBean.
 */
public interface IAbstractGlobalSubscriptionsBean extends IMgmtBeanBase
{
    IGlobalSubscriptionsBean.ISubscriptionType getSubscriptions() throws MgmtException;

    IMgmtAttributeMetaData getSubscriptionsMetaData() throws MgmtException;

    /**
     * Entries are sub-beans. createEntry takes no name, so the key is supplied only when the entry
     * is passed to addEntry.
     */
    public interface IAbstractSubscriptionType extends IMgmtMapBase
    {
        IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType getEntry( String name) throws MgmtException;

        IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType createEntry() throws MgmtException;

        void addEntry(String name, IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType value) throws MgmtException;

        void deleteEntry(String name) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    /**
     * Each subscription entry pairs one topic with its own string map of nodes.
     */
    public interface IAbstractGlobalSubscriptionEntryType extends IMgmtSubBeanBase
    {
        IGlobalSubscriptionsBean.INodeMapType getNodes() throws MgmtException;

        IMgmtAttributeMetaData getNodesMetaData() throws MgmtException;

        String getTopic() throws MgmtException;

        void setTopic(String value) throws MgmtException;

        IMgmtAttributeMetaData getTopicMetaData() throws MgmtException;

    }

    /**
     * Values are plain strings, so items are added directly with no create step.
     */
    public interface IAbstractNodeMapType extends IMgmtMapBase
    {
        java.lang.String getItem(String name) throws MgmtException;

        void addItem(String name, String value) throws MgmtException;

        void deleteItem(String name) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

}
