package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractReplicationConnectionsBean;

/**
 * A ReplicationConnectionsBean configuration and the structures inside it.
 */
public interface IReplicationConnectionsBean extends IAbstractReplicationConnectionsBean
{
    /**
     * These nested types add no members. They only re-export the generated replication connection
     * structures.
     */
    public interface IReplicationConnectionSetType extends IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionSetType
    {
    }

    public interface IReplicationConnectionType extends IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionType
    {
    }

}
