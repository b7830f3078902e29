package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;

/**
 * This class handles deletions of group objects.
 */
public class RemoveGroupChangeHandler implements IAttributeChangeHandler
{
    private String m_groupname = null;
    private static Broker s_broker = null;

    /**
     * This method is used to pass in Broker object.
     * @param broker	the broker object for this broker.
     */
    public static void init( final Broker broker )
    {
        // Only the first broker passed in is kept; later calls are ignored and the field is shared
        // by every group handler.
        if( s_broker == null )
        {
            s_broker = broker;
        }
    }
    
    /**
     * Constructor
     * @param groupname	the name of the group that this object handles.
     */
    public RemoveGroupChangeHandler( final String groupname )
    {
        m_groupname = groupname;
    }
    
    /**
     * Notification that the group has been deleted.  Ignored unless the broker is in state 3.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // If the broker is not ready to handle administrative events, then exit.
        if( s_broker.getState() != 3 )
        {
            return;
        }
        
        try
        {
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delGroup( m_groupname );
        }
        catch( IOException ioe )
        {}
        
        // Cleared only after a delete attempt; an ignored notification keeps the name for a later
        // call.
        m_groupname = null;
    }
    
    /**
     * Notification that the Group has been modified.  Nothing is done.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }
}
