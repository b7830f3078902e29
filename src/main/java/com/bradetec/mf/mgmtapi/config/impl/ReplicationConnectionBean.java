package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractReplicationConnectionBean;

/**
 * The ReplicationConnectionBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractReplicationConnectionBean create.
 */
public class ReplicationConnectionBean extends AbstractReplicationConnectionBean implements IReplicationConnectionBean
{
    /**
     * Only forwards the factory. All accessors are inherited from
     * AbstractReplicationConnectionBean.
     */
    public ReplicationConnectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * ReplicationConnectionType and ReplicationConnectionSetType are separate classes. Each is
     * static and resolves its base class and interface through this bean's inherited member types.
     */
    public static class ReplicationConnectionType extends AbstractReplicationConnectionType implements IReplicationConnectionType
    {
        public ReplicationConnectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ReplicationConnectionSetType extends AbstractReplicationConnectionSetType implements IReplicationConnectionSetType
    {
        public ReplicationConnectionSetType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
