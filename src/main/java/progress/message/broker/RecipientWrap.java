package progress.message.broker;

import progress.message.zclient.Label;

/**
 * An instance of this object is never shared amongst
 * threads; therefore the members do not need to be
 * synchronized.
 */
 
final class 
RecipientWrap
{

    private IClientContext m_client;
    private long           m_clientId;
    // these are only used for client contexts that were created during log replay, or if they come from another node
    private String		   m_localQueueName;
    private String		   m_targetedNodeName;
    private long           m_groupccid;
    private long           m_subjectFilterId;
    Label                  m_label;
    LBSTrackingInfo        m_groupSubscriptionList;

    
    private RecipientWrap(RecipientWrap rw)
    {
        m_client   = rw.m_client;
        m_clientId = rw.m_clientId;
        m_label    = rw.m_label; // ok to return the same
                                 // label--it is read-only
        m_groupSubscriptionList = rw.m_groupSubscriptionList;
        
        // The group id is reset and then worked out again from the shared client context, not
        // copied.
        m_groupccid = -1;
        // The subject filter id is copied, so a value set explicitly on the original is kept.
        m_subjectFilterId = rw.m_subjectFilterId;
        m_targetedNodeName = rw.m_targetedNodeName;
        m_localQueueName = rw.m_localQueueName;        
        setGroupCCID(rw.m_client);
    }
    
    RecipientWrap (IClientContext client, 
                   Label label)
    {
        m_groupccid        = -1;
        m_subjectFilterId  = -1;
        m_targetedNodeName = null;
        m_localQueueName   = null;
        
        m_client   = client;
        // -1 marks no client; hasClientContext relies on this.
        m_clientId = -1;
        
        if (client != null) {
        	
            m_clientId = client.getId(); // inlined for speedup
            setGroupCCID(client);
        	
        }
        
        m_label    = label; 
    }
    
    /**
     * Copies this wrapper; the client context and the label
     * are shared by reference, which is safe because they
     * are read-only.
     */
    
    public Object
    clone ()
    {
        return new RecipientWrap(this);
    }

    public IClientContext
    getClient () 
    {
    	// this code assumes that m_clientId is set and the client context
    	// was active when that id was set
        if (m_client == null)
        {
            try
            {
                // Lookup by id for wrappers restored from the log; if the client is not registered
                // the result stays null and is tried again on the next call.
                m_client = 
                    AgentRegistrar
                      .getAgentRegistrar()
                        .getClient(m_clientId);
            }
            catch (EClientNotRegistered e)
            {
                
            }
            catch (java.lang.NullPointerException npe)
            {
                
            }
        }
        
        return m_client;
    }
    
    /**
     * This method should only be called during Log Replay
     * 
     * @param id The id of the client context that this one wraps
     */
    public void
    setClientContext (long id)
    {
        // Only the id is recorded; the client context itself is looked up lazily by getClient().
        m_client    = null;
        m_groupccid = -1;
        m_clientId = id;
    }
    
    public void
    setClientContext (IClientContext cc)
    {
        m_client   = cc; // always set this
        m_clientId = cc.getId(); // inlined for speedup
        setGroupCCID(cc);
    }
    
    public void
    setTargetedNodeName (String targetedNodeName)
    {
    	// Interning lets equal node and queue names share a single string instance.
    	m_targetedNodeName = (targetedNodeName == null) ? null : targetedNodeName.intern();
    }
    
    public void
    setLocalQueueName (String localQueueName)
    {
    	m_localQueueName = (localQueueName == null) ? null : localQueueName.intern();
    }
    
    public boolean
    hasClientContext ()
    {
        return m_clientId != -1 ;
    }

    public String getTargetedNodeName()
    {
    	return m_targetedNodeName;
    }
    
    public String getLocalQueueName()
    {
    	return m_localQueueName;
    }
     
    public long
    getId ()
    {
        return m_clientId;
    }

    /**
     * -1 means either not computed or not a group member, so non-members are looked up again on
     * every call.
     */
    public long getGroupCCId() {
        if (m_groupccid == -1) {
            setGroupCCID(getClient());
        }
        return m_groupccid;
    }

    private void setGroupCCID(IClientContext cc) {
        if (cc == null || !cc.isGroupSubscriptionMember()) {
            m_groupccid = -1;
        } else {
            m_groupccid = cc.getGroupSubscriptionCC().getId();
        }
    }

    public void setSubjectFilterId(long sfID) {
        m_subjectFilterId = sfID;
    }
    
    public long getSubjectFilterId() {
        // falls back to the client context when no subject filter id was set
        if (m_subjectFilterId == -1 && getClient() != null) { 
            // The value is cached after the first lookup, so later changes on the client are not
            // seen.
            m_subjectFilterId = m_client.getSubjectFilterId();
        }
        return m_subjectFilterId;
    }  


}
