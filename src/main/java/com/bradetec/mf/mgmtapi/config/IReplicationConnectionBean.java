package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean;

/**
 * A ReplicationConnectionBean configuration and the structures inside it.
 */
public interface IReplicationConnectionBean extends IAbstractReplicationConnectionBean
{
    /**
     * Both nested types add no members. Their accessors come from
     * IAbstractReplicationConnectionBean.
     */
    public interface IReplicationConnectionType extends IAbstractReplicationConnectionBean.IAbstractReplicationConnectionType
    {
    }

    public interface IReplicationConnectionSetType extends IAbstractReplicationConnectionBean.IAbstractReplicationConnectionSetType
    {
    }

}
