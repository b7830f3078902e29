package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAgentManagerBean;

/**
 * The AgentManagerBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractAgentManagerBean create.
 */
public class AgentManagerBean extends AbstractAgentManagerBean implements IAgentManagerBean
{
    /**
     * Adds no state or behaviour of its own. The factory goes unchanged to
     * AbstractAgentManagerBean, which supplies every accessor.
     */
    public AgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * The base class and interface are not imported, so they resolve to member types inherited
     * from this bean's base or interface. Other beans' MetricsCollectionType classes are separate
     * types.
     */
    public static class MetricsCollectionType extends AbstractMetricsCollectionType implements IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * Static, so it can be built without an instance of this bean. A MgmtException from the base
     * constructor propagates to the caller.
     */
    public static class AMReferences extends AbstractAMReferences implements IAMReferences
    {
        public AMReferences(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
