package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;

/**
 * This class handles dependents that are created when a route is associated with another node. 
 */
public class RemoveRouteChangeHandler implements IAttributeChangeHandler
{
    private RoutingConnectionInfo m_rci = null;
    
    /**
     * Constructor for a route dependent.
     * @param rci 	an object which contains routing information about a node.
     */
    public RemoveRouteChangeHandler( final RoutingConnectionInfo rci )
    {
        m_rci = rci;
    }
    
    /**
     * Notification that a route associated with a dependent node has been deleted.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // The connection is removed by the node name from the stored info; clearing it makes a
        // second call throw.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().deleteRoutingConnection( m_rci.getRoutingNodeName() );
        m_rci = null;
    }
    
    /**
     * Notification that the route has been modified.  Nothing is done.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }    
}
