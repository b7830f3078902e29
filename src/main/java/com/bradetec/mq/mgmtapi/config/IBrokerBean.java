package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;

/**
 * A BrokerBean configuration and the structures inside it.
 */
public interface IBrokerBean extends IAbstractBrokerBean
{
    /**
     * Returns the non-generated acceptors interface. Like every accessor here, it can fail with
     * MgmtException.
     */
    public IAcceptorsBean getAcceptorsBean() throws MgmtException;

    /**
     * Typed as IQueuesBean rather than as a gen type, so callers stay outside the gen package.
     */
    public IQueuesBean getQueuesBean() throws MgmtException;

    /** True when the broker belongs to a cluster. */
    public boolean isClusterMember() throws MgmtException;

    /**
     * None of the nested types below adds members. Each only gives a generated structure of the
     * broker bean a name in this package. They are distinct from the same-named types nested in
     * IBackupBrokerBean, so a value of one cannot be used as the other.
     */
    public interface IFTParametersType extends IAbstractBrokerBean.IAbstractFTParametersType
    {
    }

    public interface IRecoveryLogType extends IAbstractBrokerBean.IAbstractRecoveryLogType
    {
    }

    public interface IDuplicateDetectionParametersType extends IAbstractBrokerBean.IAbstractDuplicateDetectionParametersType
    {
    }

    public interface IConnectionBuffersType extends IAbstractBrokerBean.IAbstractConnectionBuffersType
    {
    }

    public interface IDatabaseParametersType extends IAbstractBrokerBean.IAbstractDatabaseParametersType
    {
    }

    public interface IMetricsCollectionType extends IAbstractBrokerBean.IAbstractMetricsCollectionType
    {
    }

    public interface IClusteringType extends IAbstractBrokerBean.IAbstractClusteringType
    {
    }

    public interface IBrokerReferencesType extends IAbstractBrokerBean.IAbstractBrokerReferencesType
    {
    }

    public interface IRoutingParametersType extends IAbstractBrokerBean.IAbstractRoutingParametersType
    {
    }

    public interface ITunnelingParametersType extends IAbstractBrokerBean.IAbstractTunnelingParametersType
    {
    }

    public interface ICipherSuiteType extends IAbstractBrokerBean.IAbstractCipherSuiteType
    {
    }

    public interface IWsSecurityType extends IAbstractBrokerBean.IAbstractWsSecurityType
    {
    }

    public interface IWsRmType extends IAbstractBrokerBean.IAbstractWsRmType
    {
    }

    public interface IActionalParametersType extends IAbstractBrokerBean.IAbstractActionalParametersType
    {
    }

    public interface ISslParametersType extends IAbstractBrokerBean.IAbstractSslParametersType
    {
    }

    public interface IPubSubParametersType extends IAbstractBrokerBean.IAbstractPubSubParametersType
    {
    }

    public interface ITuningParametersType extends IAbstractBrokerBean.IAbstractTuningParametersType
    {
    }

    public interface IProductInformationType extends IAbstractBrokerBean.IAbstractProductInformationType
    {
    }

    public interface ITxnParametersType extends IAbstractBrokerBean.IAbstractTxnParametersType
    {
    }

    public interface ISecurityParametersType extends IAbstractBrokerBean.IAbstractSecurityParametersType
    {
    }

    public interface IQueueParametersType extends IAbstractBrokerBean.IAbstractQueueParametersType
    {
    }

    public interface IDebugParametersType extends IAbstractBrokerBean.IAbstractDebugParametersType
    {
    }

    public interface INotificationParametersType extends IAbstractBrokerBean.IAbstractNotificationParametersType
    {
    }

    public interface IReplicationParametersType extends IAbstractBrokerBean.IAbstractReplicationParametersType
    {
    }

    public interface IWsKeystoreType extends IAbstractBrokerBean.IAbstractWsKeystoreType
    {
    }

    public interface ICredentialsType extends IAbstractBrokerBean.IAbstractCredentialsType
    {
    }

    public interface ILdapConnectionType extends IAbstractBrokerBean.IAbstractLdapConnectionType
    {
    }

    public interface ICaListType extends IAbstractBrokerBean.IAbstractCaListType
    {
    }

    public interface IJsseParametersType extends IAbstractBrokerBean.IAbstractJsseParametersType
    {
    }

    public interface ICaType extends IAbstractBrokerBean.IAbstractCaType
    {
    }

}
