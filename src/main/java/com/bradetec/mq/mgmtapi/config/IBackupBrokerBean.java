package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractBackupBrokerBean;

/**
 * A BackupBrokerBean configuration and the structures inside it.
 */
public interface IBackupBrokerBean extends IAbstractBackupBrokerBean
{
    /**
     * These nested types add no members. They are the backup bean's own structures, distinct types
     * from the same-named ones nested in IBrokerBean.
     */
    public interface ISslParametersType extends IAbstractBackupBrokerBean.IAbstractSslParametersType
    {
    }

    public interface IReplicationParametersType extends IAbstractBackupBrokerBean.IAbstractReplicationParametersType
    {
    }

    public interface IClusteringType extends IAbstractBackupBrokerBean.IAbstractClusteringType
    {
    }

    public interface IBrokerReferencesType extends IAbstractBackupBrokerBean.IAbstractBrokerReferencesType
    {
    }

    public interface ITunnelingParametersType extends IAbstractBackupBrokerBean.IAbstractTunnelingParametersType
    {
    }

    public interface IRecoveryLogType extends IAbstractBackupBrokerBean.IAbstractRecoveryLogType
    {
    }

    public interface IDatabaseParametersType extends IAbstractBackupBrokerBean.IAbstractDatabaseParametersType
    {
    }

    public interface IDebugParametersType extends IAbstractBackupBrokerBean.IAbstractDebugParametersType
    {
    }

}
