package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;

/**
 * This class handles deletions of user objects.
 */
public class RemoveUserChangeHandler implements IAttributeChangeHandler
{
    private String m_username = null;
    
    /**
     * Constructor
     * @param username	the name of the user that this object handles.
     */
    public RemoveUserChangeHandler( String username )
    {
        m_username = username;
    }
    
    /**
     * Notification that the user has been deleted.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        try
        {
            // An IOException from the delete is ignored and the name is cleared either way, so the
            // deletion is not retried.
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delUser( m_username );
        }
        catch( IOException ioe )
        {}
        
        m_username = null;
    }
    
    /**
     * Notification that the User has been modified.  Nothing is done.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }
}
