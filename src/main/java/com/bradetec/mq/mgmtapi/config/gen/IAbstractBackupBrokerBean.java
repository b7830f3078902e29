/*
 * Declares the configuration contract for a backup broker bean. Each named attribute gets a group
 * of accessors: a getter, sometimes a fallback-taking getter and a setter, and always a metadata
 * getter. Nested parameter groups are returned as sub-bean types from IBackupBrokerBean, whose
 * abstract shapes are declared at the bottom as interfaces extending IMgmtSubBeanBase. A caller
 * reaches a nested setting in two steps: fetch the group, for example with getBrokerSslParameters,
 * then call that group's own accessors. Every method declares MgmtException, so any read, write or
 * metadata lookup can fail and must be handled.
 */
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;

/**
 * Several attributes have no setter here: Classname, BrokerSslParameters, BrokerClusterParameters,
 * ConfigElementReferences, BrokerTunnelingParameters, BrokerRecoveryLogParameters and
 * BrokerDatabaseParameters. Through this interface they can only be read, and the group-valued
 * ones are changed through the setters of the sub-bean they return.
 */
public interface IAbstractBackupBrokerBean extends IMgmtBeanBase
{
    //BrokerSslParameters attribute accessors
    IBackupBrokerBean.ISslParametersType getBrokerSslParameters()
        throws MgmtException;

    /**
     * Metadata getters return an IMgmtAttributeMetaData describing the attribute rather than its
     * value, and every attribute in this file has one.
     */
    IMgmtAttributeMetaData getBrokerSslParametersMetaData()
        throws MgmtException;

    //Classname attribute accessors
    String getClassname()
        throws MgmtException;

    /**
     * Classname has only a plain getter and its metadata getter, with no fallback overload and no
     * setter.
     */
    IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException;

    //ArchiveName attribute accessors
    String getArchiveName()
        throws MgmtException;
    /**
     * This overload takes a fallback value of the attribute's type, named for use when the
     * attribute is absent. At this level only ArchiveName and Classpath offer it.
     */
    String getArchiveName(String defaultValueIfAbsent)
        throws MgmtException;

    void setArchiveName(String archiveName)
        throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData()
        throws MgmtException;

    //Classpath attribute accessors
    String getClasspath()
        throws MgmtException;
    String getClasspath(String defaultValueIfAbsent)
        throws MgmtException;

    void setClasspath(String classpath)
        throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData()
        throws MgmtException;

    //BrokerReplicationParameters attribute accessors
    IBackupBrokerBean.IReplicationParametersType getBrokerReplicationParameters()
        throws MgmtException;

    /**
     * BrokerReplicationParameters is one of two groups, with BrokerDebugParameters, that can be
     * replaced as a whole rather than only edited through the returned sub-bean.
     */
    void setBrokerReplicationParameters(IBackupBrokerBean.IReplicationParametersType brokerReplicationParameters)
        throws MgmtException;
    /**
     * Returns the same sub-bean type the setter above accepts, so its result can be filled in and
     * passed to setBrokerReplicationParameters.
     */
    IBackupBrokerBean.IReplicationParametersType createBrokerReplicationParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerReplicationParametersMetaData()
        throws MgmtException;

    //BrokerClusterParameters attribute accessors
    IBackupBrokerBean.IClusteringType getBrokerClusterParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerClusterParametersMetaData()
        throws MgmtException;

    //ConfigElementReferences attribute accessors
    IBackupBrokerBean.IBrokerReferencesType getConfigElementReferences()
        throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData()
        throws MgmtException;

    //BrokerTunnelingParameters attribute accessors
    IBackupBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData()
        throws MgmtException;

    //BrokerRecoveryLogParameters attribute accessors
    IBackupBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData()
        throws MgmtException;

    //BrokerDatabaseParameters attribute accessors
    IBackupBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData()
        throws MgmtException;

    //BrokerDebugParameters attribute accessors
    IBackupBrokerBean.IDebugParametersType getBrokerDebugParameters()
        throws MgmtException;

    /**
     * Like replication, the debug group can be replaced whole, even though
     * IAbstractDebugParametersType declares no attributes of its own.
     */
    void setBrokerDebugParameters(IBackupBrokerBean.IDebugParametersType brokerDebugParameters)
        throws MgmtException;
    /**
     * Returns the same sub-bean type setBrokerDebugParameters accepts.
     */
    IBackupBrokerBean.IDebugParametersType createBrokerDebugParameters()
        throws MgmtException;

    IMgmtAttributeMetaData getBrokerDebugParametersMetaData()
        throws MgmtException;


    /***************************************  
     * Abstract sub bean interfaces
     **************************************/

    public interface IAbstractDebugParametersType extends IMgmtSubBeanBase
    {
    }

    /**
     * MqstoreDbConnect has a getter and setter but no fallback overload, unlike the tunneling and
     * SSL groups.
     */
    public interface IAbstractDatabaseParametersType extends IMgmtSubBeanBase
    {
        //MqstoreDbConnect attribute accessors
        String getMqstoreDbConnect()
            throws MgmtException;

        void setMqstoreDbConnect(String mqstoreDbConnect)
            throws MgmtException;

        IMgmtAttributeMetaData getMqstoreDbConnectMetaData()
            throws MgmtException;
    }

    /**
     * RecoveryLogPath follows the same getter, setter and metadata pattern, with no fallback
     * overload.
     */
    public interface IAbstractRecoveryLogType extends IMgmtSubBeanBase
    {
        //RecoveryLogPath attribute accessors
        String getRecoveryLogPath()
            throws MgmtException;

        void setRecoveryLogPath(String recoveryLogPath)
            throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogPathMetaData()
            throws MgmtException;
    }

    /**
     * TunnelingProxyUrl is the only attribute of this group and, unlike the database and
     * recovery-log paths, offers a fallback getter.
     */
    public interface IAbstractTunnelingParametersType extends IMgmtSubBeanBase
    {
        //TunnelingProxyUrl attribute accessors
        String getTunnelingProxyUrl()
            throws MgmtException;
        String getTunnelingProxyUrl(String defaultValueIfAbsent)
            throws MgmtException;

        void setTunnelingProxyUrl(String tunnelingProxyUrl)
            throws MgmtException;

        IMgmtAttributeMetaData getTunnelingProxyUrlMetaData()
            throws MgmtException;
    }

    /**
     * Both reference attributes hold beans (IMgmtBeanBase) rather than strings, so each points to
     * another configuration bean. Their fallback overloads likewise take a bean.
     */
    public interface IAbstractBrokerReferencesType extends IMgmtSubBeanBase
    {
        //AcceptorConfigElementRef attribute accessors
        IMgmtBeanBase getAcceptorConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setAcceptorConfigElementRef(IMgmtBeanBase acceptorConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData()
            throws MgmtException;

        //PrimaryConfigElementRef attribute accessors
        IMgmtBeanBase getPrimaryConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setPrimaryConfigElementRef(IMgmtBeanBase primaryConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData()
            throws MgmtException;
    }

    /**
     * LoadBalancingWeight is a primitive int, so its getter has no null result, and no fallback
     * overload is offered.
     */
    public interface IAbstractClusteringType extends IMgmtSubBeanBase
    {
        //LoadBalancingWeight attribute accessors
        int getLoadBalancingWeight()
            throws MgmtException;

        void setLoadBalancingWeight(int loadBalancingWeight)
            throws MgmtException;

        IMgmtAttributeMetaData getLoadBalancingWeightMetaData()
            throws MgmtException;
    }

    /**
     * Declares no attributes, so a replication group exposes only what IMgmtSubBeanBase provides,
     * even though the outer bean can create and set one.
     */
    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase
    {
    }

    /**
     * Each of the five string attributes here has all four accessors: plain getter, fallback
     * getter, setter and metadata getter.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        //SslCertificateChainForm attribute accessors
        String getSslCertificateChainForm()
            throws MgmtException;
        String getSslCertificateChainForm(String defaultValueIfAbsent)
            throws MgmtException;

        void setSslCertificateChainForm(String sslCertificateChainForm)
            throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainFormMetaData()
            throws MgmtException;

        //SslPrivateKey attribute accessors
        String getSslPrivateKey()
            throws MgmtException;
        String getSslPrivateKey(String defaultValueIfAbsent)
            throws MgmtException;

        void setSslPrivateKey(String sslPrivateKey)
            throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyMetaData()
            throws MgmtException;

        //SslCaCertificatesDir attribute accessors
        String getSslCaCertificatesDir()
            throws MgmtException;
        String getSslCaCertificatesDir(String defaultValueIfAbsent)
            throws MgmtException;

        void setSslCaCertificatesDir(String sslCaCertificatesDir)
            throws MgmtException;

        IMgmtAttributeMetaData getSslCaCertificatesDirMetaData()
            throws MgmtException;

        //SslCertificateChain attribute accessors
        String getSslCertificateChain()
            throws MgmtException;
        String getSslCertificateChain(String defaultValueIfAbsent)
            throws MgmtException;

        void setSslCertificateChain(String sslCertificateChain)
            throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainMetaData()
            throws MgmtException;

        //SslPrivateKeyPassword attribute accessors
        String getSslPrivateKeyPassword()
            throws MgmtException;
        String getSslPrivateKeyPassword(String defaultValueIfAbsent)
            throws MgmtException;

        void setSslPrivateKeyPassword(String sslPrivateKeyPassword)
            throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData()
            throws MgmtException;
    }

}
