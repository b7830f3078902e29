/*
 * Applies administrative configuration changes for one named queue to the running broker's queue
 * object, and removes that queue when its configuration is deleted. itemModified walks the delta's
 * new, modified and deleted attribute names in that order. New and modified names go through
 * setAttribute, which reads the new value and pushes it to the IAgentQueue or to its message group
 * handle. Deleted names reset the queue to fixed values instead. The AttributesHolder is static
 * and shared by all instances, and each call looks the queue up again by name from the agent
 * registrar rather than keeping a reference.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IMessageGroupHandle;
import progress.message.broker.ISavableAgentQueue;

/**
 * This class handles changes to queue attributes (max queue depth, min consumers, etc).
 */
public class QueueConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * Key for every queue lookup; itemDeleted sets it to null once the queue has been removed.
     */
    private String m_queueName = null;
    private static AttributesHolder s_attributesHolder = null;

    /**
     * Constructor for queue specific attribute change handler.
     * @param queueName	the name of the queue that this object handles.
     * @param attributesHolder	structure that holds complete view of attributes of all queues administratively created.
     */
    public QueueConfigChangeHandler( String queueName, AttributesHolder attributesHolder )
    {
        // Only the first holder passed to any constructor is kept; holders passed to later
        // instances are ignored.
        if( s_attributesHolder == null )
        {
            s_attributesHolder = attributesHolder;
        }
        
        m_queueName = queueName;
    }
    
    /**
     * Notification that the queue has been deleted.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        // Returns null when the processor no longer has a queue by this name, in which case
        // nothing is removed.
        IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
        // only queues of type 0 are removed here
        if( iaq == null || iaq.getQueueType() != 0 )
        {
            return;
        }
        
        // The queue is removed from the processor first, then its attribute set is dropped from
        // the shared holder.
        aqp.removeAdministrativelyCreatedQueue( m_queueName );
        s_attributesHolder.removeQueueAttributeSet( m_queueName );
        m_queueName = null;
    }
    
    /**
     * Notification that the queue's attributes have changed.   
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
        // A null notification carries no delta, so nothing is applied.
        if( newValue == null )
        {
            return;
        }
        
        // The notification object is expected to be a delta; any other type fails here with
        // ClassCastException.
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;  
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc(); 
        String[] newAttributes = delta.getNewAttributesNames();
        int len = newAttributes.length;
        String attributeName = null;
        // Names in the delta that setAttribute does not recognise are passed through and ignored.
        for( int i = 0; i < len; i++ )
        {
        	attributeName = newAttributes[i];
        	setAttribute( attributeName, delta );
        }
        
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        len = modifiedAttributes.length;
        attributeName = null;
        for( int i = 0; i < len; i++ )
        {        	
        	attributeName = modifiedAttributes[i];
        	setAttribute( attributeName, delta );
        }
        
        // deleted attributes are reset to their default values
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        len = deletedAttributes.length;
        attributeName = null;
        // Deleting an attribute writes a fixed value rather than reading one: 1000 KB for the
        // maximum size, 1536 KB for the save threshold, and false for the three flags.
        for( int i = 0; i < len; i++ )
        {
        	attributeName = deletedAttributes[i];
        	if( attributeName.equals( "QUEUE_MAX_SIZE" ))
        	{
        	    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
	            iaq.setMaxQueueSizeInKiloBytes( 1000 );
        	}
        	else if( attributeName.equals( "QUEUE_SAVE_THRESHOLD" ))
        	{
    		    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
    		    ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes( 1536 );	
        	}
        	else if( attributeName.equals( "GLOBAL" ))
        	{
	        	IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
	        	iaq.setGlobal( false );        	    	
        	}
        	else if( attributeName.equals( "READ_EXCLUSIVE" ))
        	{
				IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
				iaq.setReadExclusiveMode( false ); 
        	}
        	else if( attributeName.equals( "CLUSTERED" ))
        	{
        	    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
        	    iaq.setClustered( false );
        	}
        	else if( attributeName.equals( "MAX_WAIT_TIME" ))
			{
        	    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
        	    IMessageGroupHandle mh = iaq.getMessageGroupHandle();
			    // The message group attributes are reset only while message grouping is enabled on
			    // the queue; otherwise deleting them changes nothing.
			    if( mh != null && mh.isMessageGroupEnabled())
			    {
			        mh.setMessageGroupMaxWaitTimeInSeconds( 10 );
			    }
			}
			else if( attributeName.equals( "MIN_CONSUMERS" ))
			{
        	    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
        	    IMessageGroupHandle mh = iaq.getMessageGroupHandle();
			    if( mh != null && mh.isMessageGroupEnabled())
			    {
	                mh.setMessageGroupMinReceivers( 2 );
			    }
			}
			else if( attributeName.equals( "GROUP_IDLE_TIMEOUT" ))
			{
        	    IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
        	    IMessageGroupHandle mh = iaq.getMessageGroupHandle();
			    if( mh != null && mh.isMessageGroupEnabled())
			    {
					// The -1 is passed as seconds directly, without the minutes-to-seconds scaling
					// that setAttribute applies to configured values.
					mh.setMessageGroupIdleTimeoutInSeconds( -1 );
			    }
			}			
        }
    }    
    
    /**
     * Dispatches on the attribute name and applies that attribute's new value from the delta to
     * the live queue. A NotModifiedAttException or a null value leaves the queue unchanged, and
     * unknown names are ignored.
     */
    private void setAttribute( final String attributeName, final IDeltaAttributeSet delta )
    {
	    if( attributeName.equals( "QUEUE_MAX_SIZE" ))
	    {
	        try {
	            // The value is unboxed when passed to the setter, so it is checked for null first.
	            Integer maxSize = (Integer)delta.getNewValue( "QUEUE_MAX_SIZE" );
	            if (maxSize  != null) {
			        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
					iaq.setMaxQueueSizeInKiloBytes( maxSize );
	            }            
	        } catch( NotModifiedAttException nmae ) {}
	    }
	    else if( attributeName.equals( "QUEUE_SAVE_THRESHOLD" ))
	    {
	        try {
	            Integer saveSize = (Integer)delta.getNewValue( "QUEUE_SAVE_THRESHOLD" );
	            if (saveSize != null) {
				    IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
				    ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes( saveSize);	
	            }
	        }catch( NotModifiedAttException nmae ) {}
	    }
	    else if( attributeName.equals( "GLOBAL" ))
	    {
	        try {
	            Boolean global = (Boolean)delta.getNewValue( "GLOBAL" );
	            if (global != null) {
			        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	
			        boolean existingGlobalFlag = iaq.isGlobal();
			        boolean newGlobalFlag = global; 
	               
			        // The queue and the routers are updated only when the flag actually changes,
			        // so re-sending the same value sends no routing notice.
			        if( newGlobalFlag != existingGlobalFlag )
			        {
			            iaq.setGlobal( newGlobalFlag );
			            // The dead message and routing queues get the new flag but are never
			            // announced to, or withdrawn from, the route forwarder.
			            if( !m_queueName.equalsIgnoreCase( "SonicMQ.deadMessage" ) && !m_queueName.equalsIgnoreCase( "SonicMQ.routingQueue" ))
			            {
			                if( newGlobalFlag )
				            {
		    		            AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().onNewGlobal( m_queueName );
				            }
				            else
				            {
		    		            // A removal is reported with this broker's routing node name so
		    		            // the forwarder can tell which node stopped offering the global
		    		            // queue.
		    		            AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().onRemoveGlobal( Config.ROUTING_NODE_NAME, m_queueName );
				            }
			            }
			        }
	            }    
	        }catch( NotModifiedAttException nmae ) {}
	    }
	    else if( attributeName.equals( "READ_EXCLUSIVE" ))
	    {
	        try {
	            Boolean readExclusive = (Boolean)delta.getNewValue( "READ_EXCLUSIVE" );	        
	            if (readExclusive != null ) {
					IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
					iaq.setReadExclusiveMode( readExclusive );
	            }
				
	        }catch( NotModifiedAttException nmae ) {}
	    }
	    else if( attributeName.equals( "CLUSTERED" ))
	    {
	        try {
	            Boolean clustered = (Boolean)delta.getNewValue( "CLUSTERED" );
	            if (clustered != null ) {
	                IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	                iaq.setClustered( clustered );
	            }
	        }catch( NotModifiedAttException nmae ) {}    
	    }
		else if( attributeName.equals( "MAX_WAIT_TIME" ))
		{
	        // For the message group attributes, the queue and handle are looked up before the
	        // value is read, and the new value is discarded if grouping is disabled.
	        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
		    if( mh != null && mh.isMessageGroupEnabled())
		    {
		        Integer maxWaitTime = null;
		        try
			    {
			        maxWaitTime = (Integer)delta.getNewValue( "MAX_WAIT_TIME" );
			    }
			    catch( NotModifiedAttException nmae ) {}
			    
		        // Zero is accepted as a wait time; negative values are ignored and the current
		        // setting stays.
		        if( maxWaitTime != null && maxWaitTime.intValue() >= 0 )
		        {
		            mh.setMessageGroupMaxWaitTimeInSeconds( maxWaitTime );
		        }
		    }
		}
		else if( attributeName.equals( "MIN_CONSUMERS" ))
		{
	        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
		    if( mh != null && mh.isMessageGroupEnabled())
		    {
		        Integer minConsumers = null; 
		        try 
		        {
		            minConsumers = (Integer)delta.getNewValue( "MIN_CONSUMERS" );
		        }
		        catch( NotModifiedAttException nmae ) {}
		        
		        // At least one receiver is required; a value of 0 or less leaves the current
		        // minimum in place.
		        if( minConsumers != null && minConsumers.intValue() > 0 )
		        {
			        mh.setMessageGroupMinReceivers( minConsumers );
		        }
		    }
		}
		else if( attributeName.equals( "GROUP_IDLE_TIMEOUT" ))
		{
	        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
		    if( mh != null && mh.isMessageGroupEnabled())
		    {
		        Integer idleTimeout = null;
		        try	
		        {
		            idleTimeout = (Integer)delta.getNewValue( "GROUP_IDLE_TIMEOUT" );
		        }
		        catch( NotModifiedAttException nmae ) {}
		        
		        // configured in minutes, applied in seconds
				if( idleTimeout != null )
				{
					// A configured value of 5 minutes becomes 300 seconds; there is no range
					// check, so -1 would become -60.
					mh.setMessageGroupIdleTimeoutInSeconds( idleTimeout.intValue() * 60 );
				}
		    }
		}
    }
}
