package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.gs.GSManager;

/**
 * This class handles dependents that are created when a Guaranteed Service rule is associated with a topic. 
 */
public class RemoveGSRuleChangeHandler implements IAttributeChangeHandler
{
    private String m_topic = null;
    
    /**
     * Constructor for a Guaranteed Service rule dependent.
     * @param topic 	the topic associated with a GSRuleConfig object
     */
    public RemoveGSRuleChangeHandler( String topic )
    {
        m_topic = topic;
    }
    
    /**
     * Notification that a Guaranteed Service rule associated with a dependent topic has been deleted.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // Deletes the rule for the stored topic each time; the topic field is never cleared.
        GSManager gm = AgentRegistrar.getAgentRegistrar().getGSManager();
        gm.deleteRule( m_topic );
    }
    
    /**
     * Notification that the GS Rule has been modified.  Nothing is done.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }    
}
