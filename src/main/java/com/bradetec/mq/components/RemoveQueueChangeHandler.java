package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;

/**
 * This class handles deletion of a queue object.
 */
public class RemoveQueueChangeHandler implements IAttributeChangeHandler
{
    private Broker m_broker = null;
    private String m_qname = null;
    private AttributesHolder m_attributesHolder = null;
    
    /**
     * Constructor
     * @param broker	reference to broker.
     * @param qname	the name of the queue that this object handles.
     * @param attributesHolder	instance of AttributesHolder that contains other queue's attributes.
     */
    public RemoveQueueChangeHandler( final Broker broker, final String qname, final AttributesHolder attributesHolder )
    {
        m_broker = broker;
        m_qname = qname;
        m_attributesHolder = attributesHolder;
    }
    
    /**
     * Notification that the queue has been deleted.  Ignored unless the broker is in state 3.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // If the broker is not ready to handle administrative events, then exit.
        if( m_broker.getState() != 3 )
        {
            return;
        }
        
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        // Queue removal precedes attribute removal; the name is kept but the broker and holder are
        // cleared, so a second call throws NullPointerException.
        aqp.removeAdministrativelyCreatedQueue( m_qname );
        m_attributesHolder.removeQueueAttributeSet( m_qname );
        m_broker = null;
        m_attributesHolder = null;
    }
    
    /**
     * Notification that the queue's state has been modified.  Nothing is done.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }    
    
}
