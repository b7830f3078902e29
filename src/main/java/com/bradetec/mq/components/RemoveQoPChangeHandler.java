package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;

/**
 * This class handles deletions of QOP entries.
 */
public class RemoveQoPChangeHandler implements IAttributeChangeHandler
{
	private String m_resourceName = null;
		
	/**
	 * Constructor
	 * @param resourceName	the name of the topic or queue referenced in the QOP entry, including wildcards.
	 *
	 */
	public RemoveQoPChangeHandler( String resourceName )
	{
	    m_resourceName = resourceName;
	}
	
	/**
	 * Notification that the QOP configuration has been deleted.  
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
	 */
	public void itemDeleted()
	{
	    try
	    {
	        // The resource name may contain wildcards and is passed as is; an IOException is
	        // ignored, and the name is then cleared.
	        AgentRegistrar.getAgentRegistrar().getSecurityBean().delQOP( m_resourceName );
	    }
	    catch( IOException ioe )
	    {}
	    
	    m_resourceName = null;
	}
	
	/**
	 * Notification that the QOP configuration has been modified.  Nothing is done.
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
	 */
	public void itemModified( Object newValue )
	{
	}    
	
}
