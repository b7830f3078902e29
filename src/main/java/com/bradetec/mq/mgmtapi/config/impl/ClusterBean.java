/*
 * Cluster configuration bean. createBean takes the cluster name from the last segment of the view
 * path and creates default queues, routes and global-subscriptions beans, linking them through the
 * references sub-bean. Members are held in a ClusterMembers sub-bean that rejects brokers already
 * in a cluster or not yet saved, and it sets a back-reference on each broker it adds. saveBean
 * runs validateClusterBean first, which checks that the domain and policy are paired, that member
 * security matches, that DRA outgoing brokers are members and that every queue is clustered. The
 * ping and timeout setters enforce minimum values and the interval/timeout relation.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean;

import java.util.Iterator;
import java.util.List;

public class ClusterBean extends AbstractClusterBean implements IClusterBean
{

	public static class ClusterReferencesType extends AbstractClusterReferencesType 
	implements IClusterReferencesType
	{

    	public ClusterReferencesType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class ClusterMembers extends AbstractClusterMembers implements IClusterMembers
    {

        public ClusterMembers (IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        };

        /**
         * Calls the base addItem directly, bypassing this class's override, so neither the
         * membership checks nor the broker back-reference apply on this path.
         */
        protected void addBrokerBeanRef(IBrokerBean broker) throws MgmtException
        {
            super.addItem ( broker.getBrokerName(),broker);
        }
        /**
         * Checks run in this order: already a cluster member, then unsaved, then a config-name
         * clash among current members. The back-reference is set only after the base add succeeds,
         * and it requires the bean to be a concrete BrokerBean.
         */
        public void addItem (String key, IMgmtBeanBase bean) throws MgmtException
        {
            if( ((IBrokerBean)bean).isClusterMember())
            {
                throw new MgmtException("Broker " + 
                        ((IBrokerBean)bean).getBrokerName() + " is already cluster member."); 
            }
            else if( bean.isNewBean()) {
                throw new MgmtException("Broker " + 
                        ((IBrokerBean)bean).getBrokerName() + " should be saved first."); 
            }
            validateBrokerMembership( (IBrokerBean)bean);
            super.addItem(key, bean);
            ((BrokerBean)bean).setClusterBeanRef( (IClusterBean)this.m_parent );
        }

        /**
         * The broker's cluster reference is removed and the broker is saved before the item is
         * deleted; if that save throws, the broker stays in the member list.
         */
        public void deleteItem (String key) throws MgmtException
        {
            //un-set reference to parent cluster

            IBrokerBean broker =  (IBrokerBean) getItem(key);
            IMgmtSubBeanBase aRefs = broker.getConfigElementReferences(); 
            aRefs.removeAttribute("CLUSTER_CONFIG_ELEMENT_REF");
            getMgmtBeanFactory().saveBean(broker);
            super.deleteItem(key);
        }
        /**
         * Loads every current member and compares config bean names rather than keys, so a broker
         * already listed under any key is rejected.
         */
        protected void validateBrokerMembership(IBrokerBean broker) throws MgmtException
        {
            String brokerCfgName = broker.getConfigBeanName();

            List   brokerNames = getKeyNames(); 
            Iterator it       = brokerNames.iterator();

            while( it.hasNext() ) {
                IBrokerBean cluster_broker = (IBrokerBean)getItem((String)it.next());

                if( cluster_broker.getConfigBeanName().equals(brokerCfgName) )
                {
                    throw new MgmtException("Can not add broker " +
                                    broker.getConfigBeanName() + ". It is a cluster member.");
                }            
            }    
        }
    }

    /**
     * Minimum values in seconds, as the setters' error messages state.
     */
    static final int CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE = 2;
    static final int CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE = 5;
    static final int CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE = 5; 
    static final int CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE = 5; 
    
	public ClusterBean(MgmtBeanFactory mgmtBeanFactory) {
		super(mgmtBeanFactory);
	}
	
    public void createBean(String viewName, String mibName, String mibVersion,
            String protocolVersion) throws MgmtException 
    {
    	super.createBean(viewName + "/" + "_Default", 
    			mibName, mibVersion, protocolVersion);

        // create any default folders
        createFolderElement();
        
        // Takes the last path segment, e.g. "/Clusters/C1" gives "C1"; with no '/', lastIndexOf
        // returns -1 and the whole string is used. That one value becomes both the cluster name
        // and the routing node name.
        int lastIndex = viewName.lastIndexOf('/');
        String clusterName = viewName.substring(lastIndex + 1) ;
        setClusterName( clusterName );
        setRoutingNodeName( clusterName );

        String prefix = getConfigBeanNamePrefix();
        // create any default sub beans
        IClusterBean.IClusterReferencesType referenceBean = getConfigElementReferences();
        
        // default queues container
	    QueuesBean queueBean = new QueuesBean(getMgmtBeanFactory());
	    // The flag is set before createBean; getQueuesBean sets it again on the bean read back
	    // from the references.
	    queueBean.setInCluster(true);
	    // Unlike the routes bean, the queues element gets no "/_Default" suffix.
	    queueBean.createBean(prefix + "/Queues",
	    		"MQ_QUEUES", "105", "8.5");	
	    referenceBean.setQueueConfigElementRef(queueBean);   	
	    
	    // default routes
        RoutesBean routesBean = new RoutesBean(getMgmtBeanFactory());
        routesBean.createBean(prefix + "/Routing/" 
        		+ "_Default",
                "MQ_ROUTES", "105", "8.5");
	    referenceBean.setRoutingConfigElementRef(routesBean);
	    
        // Global Subscriptions bean.

	    GlobalSubscriptionsBean globalSubsBean = new GlobalSubscriptionsBean(
	    		getMgmtBeanFactory());
	    // Stored beside the default routes under the same "/Routing" folder of the prefix.
	    globalSubsBean.createBean(prefix + "/Routing/Global Subscriptions", "MQ_GLOBAL_SUBSCRIPTIONS",
	    		                       "105", "8.5"); 	    	  
	    referenceBean.setGlobalSubscriptionsConfigElementRef(globalSubsBean);
    }
    
    public void loadBean(String viewName, String mibName) throws MgmtException {
    	super.loadBean(viewName + "/" + "_Default", 
                mibName);
    }
	
    protected void deleteBean() throws java.lang.Exception {
    	
        MQMgmtBeanFactory factory =  (MQMgmtBeanFactory)this.getMgmtBeanFactory();
        factory.deleteClusterBean(this);
    }
    
    /**
     * Validation runs first, so an invalid cluster throws and super.saveBean is never reached.
     */
    protected void saveBean() throws Exception {
        validateClusterBean();
        super.saveBean();
    }

    public IQueuesBean getQueuesBean() throws MgmtException
    {
        ClusterBean.IClusterReferencesType aBean = 
            getConfigElementReferences();
        
        QueuesBean qBean = (QueuesBean)aBean.getQueueConfigElementRef();
        qBean.setInCluster(true);
        return qBean;
    }

    public IMgmtBeanBase clone (String viewName) throws MgmtException
    {
        throw new MgmtException ("Illegal operation");
    }
    
    private void validateClusterBean() throws MgmtException
    {
        // can only set authentication domain and authorization policy on 
        // a secure cluster
        // secure cluster must be comprised of brokers with security enabled
    	// non-secure cluster can only contain non-secure brokers

    	String secureBrokers = null;
    	String nonSecureBrokers = null;
 
    	int securityFieldsSet = 0; 
    	IClusterBean.IClusterMembers broker_members = null;

        // get cluster members
        try
		{
    		// A failure here is swallowed and leaves broker_members null.
    		broker_members = getClusterMembers(); 		
		}
		catch (Exception ex) {}

    	// check cluster security domain and policy fields
		try
		{
			// securityFieldsSet counts how many of domain and policy are read without an exception;
			// 1 means only one of them is set, which is rejected.
			this.getAuthenticationDomain();
			securityFieldsSet++; 
		}
		catch (Exception ex) {}
		try
		{
			this.getAuthorizationPolicy();
			securityFieldsSet++; 
		}
		catch (Exception ex) {}
		if (securityFieldsSet == 1)
		{
			throw new MgmtException(
			    "Both domain and policy must be set on the cluster to enable security");
		}

		// check that brokers will support security setting
		List brokersAsKeys = broker_members.getKeyNames();
		Iterator brokersAsKeysIter = brokersAsKeys.iterator();
		// Sorts members by their security flag into comma-joined name lists, e.g. secure B1 and B2
		// give "B1, B2".
		while( brokersAsKeysIter.hasNext() )
		{				
			String brokerName = (String) brokersAsKeysIter.next();
			IBrokerBean broker = (IBrokerBean) broker_members.getItem( brokerName );

			if (broker.getBrokerSecurityParameters().getEnableSecurity())
			{
				if (secureBrokers == null)
				{
					secureBrokers = broker.getBrokerName();
				}
				else
				{
				    secureBrokers += (", " + broker.getBrokerName());
				}
			}
			else
			{
				if (nonSecureBrokers == null)
				{
					nonSecureBrokers = broker.getBrokerName();
				}
				else
				{
					nonSecureBrokers += (", " + broker.getBrokerName());
				}
			}
		}

		// A count of 0 means a non-secure cluster, so any secure member is rejected.
		if (securityFieldsSet == 0 && secureBrokers != null)
		{
            throw new MgmtException(
                    "The non-secure cluster contains the following secure brokers: "
                        + secureBrokers);
		}

		// A count of 2 means a secure cluster, so any non-secure member is rejected.
		if (securityFieldsSet == 2 && nonSecureBrokers != null)
		{
            throw new MgmtException(
                    "Non secure brokers cannot be members of a secure cluster: "
                        + nonSecureBrokers);
		}		

		// check that DRA routes only reference outgoing brokers that are
		// members of this cluster
		IRoutesBean routesBean = getRoutesBean();
		IRoutesBean.IRoutingMapType routingMap = routesBean.getRoutes();
		List keyStrings = routingMap.getKeyNames();
		Iterator iterator = keyStrings.iterator();
		while( iterator.hasNext() ) {
		    IMgmtBeanBase curr_bean = routingMap.getItem((String)iterator.next());
		   
		    // Only RouteSonicBean routes are checked; routes of any other type pass without a
		    // check.
		    if ( curr_bean instanceof RouteSonicBean)
		    {
		    	RouteSonicBean routeSonic = (RouteSonicBean) curr_bean;
		    	validateRouteSonicBean(routeSonic);
		    }
		}
				
		// every queue in a cluster must be clustered
		IQueuesBean.IQueuesSetType queuesMap = getQueuesBean().getQueues();
		keyStrings = queuesMap.getKeyNames();
		iterator = keyStrings.iterator();
		while( iterator.hasNext() ) {
			IQueuesBean.IQueueAttributes curr_queue = 
				queuesMap.getQueue((String)iterator.next());
			// Throws on the first queue whose CLUSTERED attribute is false, naming that queue.
			if(!curr_queue.getBooleanAttribute("CLUSTERED"))				
			{
                throw new MgmtException("Non-clustered queue '" +
						curr_queue.getQueueName() + "' not valid in cluster");
			}					
		}
    }

    public IRoutesBean getRoutesBean() throws MgmtException
    {
    	IClusterReferencesType aBean = 
            getConfigElementReferences();
    	return (IRoutesBean)aBean.getRoutingConfigElementRef();
    }

    public IGlobalSubscriptionsBean getGlobalSubscriptionsBean() throws MgmtException
    {
        ClusterBean.IClusterReferencesType aBean = 
            getConfigElementReferences();
        
        return (IGlobalSubscriptionsBean)aBean.getGlobalSubscriptionsConfigElementRef();
    }
    
    /**
     * Looks up the policy by name through the MQ factory and stores it as a reference. Any
     * MgmtException is replaced by a generic message without the original exception.
     */
    public void setAuthorizationPolicy( String name) throws MgmtException
    {
    	IAuthorizationPolicyBean configBean = null;

    	try {
    		 configBean = ((MQMgmtBeanFactory)getMgmtBeanFactory()).
    		      getAuthorizationPolicyBean(name);
    		
    		 IClusterReferencesType clusterRefBean = 
    			 getConfigElementReferences();
    		
    		 clusterRefBean.setAuthorizationPolicyConfigElementRef(configBean); 	
    	    
    	}
        catch (MgmtException ex) {
            throw new MgmtException("Entered name "  + name  + " isn't valid." );
        }

    }

    public void setAuthenticationDomain( String name) throws MgmtException
    {
    	IAuthenticationDomainBean configBean = null;

    	try {
    		// Here the same factory is cast to MFMgmtBeanFactory, while setAuthorizationPolicy
    		// casts it to MQMgmtBeanFactory; a failed cast is not caught by the MgmtException
    		// handler.
    		configBean = (( MFMgmtBeanFactory)getMgmtBeanFactory()).
   		        getAuthenticationDomainBean(name);
    		
    		IClusterReferencesType clusterRefBean = 
   			 getConfigElementReferences();

    		clusterRefBean.setAuthenticationDomainConfigElementRef(configBean); 	
    	    
    	}
        catch (MgmtException ex) {
            throw new MgmtException("Entered name "  + name  + " isn't valid." );
        }

    }

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean#setClusterBrokerConnectTimeout(int)
	 */
	public void setClusterBrokerConnectTimeout(int timeout) throws MgmtException {
	    // Unlike ping timeout, zero gets no exemption here, so any value below 5 is rejected.
	    if( timeout < CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE ) {
	        throw new MgmtException("Cluster Broker Connect Timeout must be >= " +
	                CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE + " seconds.");
	    }
		super.setClusterBrokerConnectTimeout(timeout);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean#setClusterBrokerPingInterval(int)
	 */
	public void setClusterBrokerPingInterval(int interval) throws MgmtException {
	    if( interval < CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE ) {
	        throw new MgmtException("Cluster Broker Ping Interval must be >= " +
	                CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE + " seconds.");
	    }
	    
	    // verify that the interval does not exceed timeout/2
	    int ping_timeout = this.getClusterBrokerPingTimeout();	    
	    // A timeout of 0 skips this check. Otherwise integer division applies, e.g. timeout 11
	    // allows an interval of at most 5, so 6 is rejected.
	    if( ping_timeout != 0 && interval > ping_timeout/2 ) {
	        throw new MgmtException("Cluster Broker Ping Interval must be <= " +
	                "(Ping Timeout / 2).");
	    }	    
		super.setClusterBrokerPingInterval(interval);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean#setClusterBrokerPingTimeout(int)
	 */
	public void setClusterBrokerPingTimeout(int timeout) throws MgmtException {
	    // Zero is exempt from both checks. For example, timeout 8 with a current interval of 5
	    // fails because 8/2 = 4 < 5.
	    if(timeout != 0  && timeout < CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE ) {
	        throw new MgmtException("Cluster Broker Ping Timeout must be >= " +
	                CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE + " seconds.");
	    }
	    
	    // verify that the timeout is at least twice the ping interval
	    if( timeout != 0 && getClusterBrokerPingInterval() > timeout/2 ) {
	        throw new MgmtException("Cluster Broker Ping Timeout must be >= " +
	                "(Ping Interval * 2).");
	    }
		super.setClusterBrokerPingTimeout(timeout);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean#setClusterFcMonitorInterval(int)
	 */
	public void setClusterFcMonitorInterval(int interval) throws MgmtException {
	    // 0 is accepted; any other value must be at least 5.
	    if( interval != 0 && interval < CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE ) {
	        throw new MgmtException("Cluster Flow Control Monitor Interval must be >= " +
	                CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE + " seconds.");
	    }
		super.setClusterFcMonitorInterval(interval);
	}
	/**
	 * Routes with a null or empty outgoing broker pass. Otherwise the name must equal the broker
	 * name of some current member; the loop visits every member without stopping early.
	 */
	void validateRouteSonicBean(RouteSonicBean routeSonic) throws MgmtException
	{
		boolean foundBroker = false;
		String outgoingBroker = routeSonic.getBroker(null);
		
		if ( (outgoingBroker == null) || (outgoingBroker.length() <= 0) )
			return;
		
		IClusterBean.IClusterMembers brokers =  
			getClusterMembers(); 
		List brokersAsKeys = brokers.getKeyNames();
		Iterator brokersAsKeysIter = brokersAsKeys.iterator();
		while( brokersAsKeysIter.hasNext() )
		{	
			// The cast requires each member to be a concrete BrokerBean.
			BrokerBean broker = (BrokerBean)brokers.getItem(( ( String )brokersAsKeysIter.next()));
			if (broker.getBrokerName().equals(outgoingBroker))
			{
				foundBroker = true;
			}		
		}
		
		if (foundBroker != true)
		{ 
           throw new MgmtException(outgoingBroker
                 + " is not a broker in this cluster. It cannot be designated as the outgoing broker of a DRA route.");
        }

	}
	/**
	 * Builds a new sub-bean wrapper on every call, marked as existing and named "CLUSTER_MEMBERS",
	 * so callers get a fresh object each time.
	 */
	public IClusterBean.IClusterMembers getClusterMembers() throws MgmtException {
	    return new ClusterBean.ClusterMembers(this, "CLUSTER_MEMBERS", false);
	}

	/**
	 * validateClusterBean treats an exception from this getter as "domain not set".
	 */
	public IAuthenticationDomainBean getAuthenticationDomain() throws MgmtException
    {
    	ClusterBean.IClusterReferencesType aBean = 
            getConfigElementReferences();
        
        return (IAuthenticationDomainBean)aBean.getAuthenticationDomainConfigElementRef();
    }	
	
	/**
	 * validateClusterBean likewise treats an exception here as "policy not set".
	 */
	public IAuthorizationPolicyBean getAuthorizationPolicy() throws MgmtException
    {
    	ClusterBean.IClusterReferencesType aBean = 
            getConfigElementReferences();
        
        return (IAuthorizationPolicyBean)aBean.getAuthorizationPolicyConfigElementRef();
    }		

}
