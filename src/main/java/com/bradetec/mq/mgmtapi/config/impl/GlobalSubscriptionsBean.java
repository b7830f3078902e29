/*
 * Configuration bean for global subscriptions; ClusterBean.createBean creates one under its
 * "/Routing/Global Subscriptions" path and stores it as a cluster reference. Its three nested
 * sub-bean types only pass parent, name and new-bean flag to their generated base classes, and the
 * bean itself adds no behaviour of its own beyond construction.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractGlobalSubscriptionsBean;

public class GlobalSubscriptionsBean extends AbstractGlobalSubscriptionsBean implements IGlobalSubscriptionsBean
{
    public static class SubscriptionType extends AbstractSubscriptionType implements ISubscriptionType 
	{

    	public SubscriptionType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

	public static class GlobalSubscriptionEntryType extends AbstractGlobalSubscriptionEntryType
	implements IGlobalSubscriptionEntryType
	{

    	public GlobalSubscriptionEntryType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

	public static class NodeMapType extends AbstractNodeMapType 
	implements INodeMapType
	{

    	public NodeMapType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

	/**
	 * Only stores the factory; the stored element is created later by calling createBean, as
	 * ClusterBean does.
	 */
	public GlobalSubscriptionsBean (MgmtBeanFactory mbFactory)
	{
		super(mbFactory);
	}
  
}
