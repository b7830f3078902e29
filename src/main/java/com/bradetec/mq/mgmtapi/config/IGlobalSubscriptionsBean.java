package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractGlobalSubscriptionsBean;

/**
 * A GlobalSubscriptionsBean configuration and the structures inside it.
 */
public interface IGlobalSubscriptionsBean extends IAbstractGlobalSubscriptionsBean
{
    /**
     * These nested types add no members. They only re-export the generated subscription, entry and
     * node map structures.
     */
    public interface ISubscriptionType extends IAbstractGlobalSubscriptionsBean.IAbstractSubscriptionType
    {
    }

    public interface IGlobalSubscriptionEntryType extends IAbstractGlobalSubscriptionsBean.IAbstractGlobalSubscriptionEntryType
    {
    }

    public interface INodeMapType extends IAbstractGlobalSubscriptionsBean.IAbstractNodeMapType
    {
    }

}
