package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps what the configuration loader found and the change handlers need later: the directory
 * names of the users, groups, ACLs and QoP settings, the queue attribute sets by queue name, the
 * top-level queue sets (clustered and not) and the top-level route and cluster peer sets.
 */
public class AttributesHolder
{
    private String m_userDomainName;
    private String m_groupDomainName;
    private String m_aclDomainName;
    private String m_qopDomainName;
    private IAttributeSet m_topLevelRouteAttributeSet;
    private IAttributeSet m_topLevelClusterPeerAttributeSet;
    /**
     * Keyed by queue name, so adding a name again replaces its set. Hashtable refuses null keys
     * and values, so both must be given.
     */
    private final Hashtable m_queueAttributeSets = new Hashtable();
    /**
     * The Vectors keep the order in which sets were added and accept null entries.
     */
    private final Vector m_clusteredTopLevelQueueAttributeSets = new Vector();
    private final Vector m_unclusteredTopLevelQueueAttributeSets = new Vector();

    public void setUserDomainName(String name) { m_userDomainName = name; }

    public void setGroupDomainName(String name) { m_groupDomainName = name; }

    public void setACLDomainName(String name) { m_aclDomainName = name; }

    public void setQoPDomainName(String name) { m_qopDomainName = name; }

    public String getUserDomainName() { return m_userDomainName; }

    public String getGroupDomainName() { return m_groupDomainName; }

    public String getACLDomainName() { return m_aclDomainName; }

    public String getQoPDomainName() { return m_qopDomainName; }

    public void setTopLevelRouteAttributeSet(IAttributeSet as) { m_topLevelRouteAttributeSet = as; }

    public void setTopLevelClusterPeerAttributeSet(IAttributeSet as) { m_topLevelClusterPeerAttributeSet = as; }

    public void addQueueAttributeSet(String queueName, IAttributeSet as)
    {
        m_queueAttributeSets.put(queueName, as);
    }

    public void removeQueueAttributeSet(String queueName)
    {
        // Hashtable.remove throws on a null key, so a null name does nothing here.
        if (queueName != null)
            m_queueAttributeSets.remove(queueName);
    }

    public void addClusteredTopLevelQueueAttributeSet(IAttributeSet as)
    {
        m_clusteredTopLevelQueueAttributeSets.addElement(as);
    }

    public void addUnclusteredTopLevelQueueAttributeSet(IAttributeSet as)
    {
        m_unclusteredTopLevelQueueAttributeSets.addElement(as);
    }
}
