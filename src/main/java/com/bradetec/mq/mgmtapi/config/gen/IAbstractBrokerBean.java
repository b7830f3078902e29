package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import java.math.BigDecimal;

/**
 * Accessors of the BrokerBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractBrokerBean.
 */
public interface IAbstractBrokerBean extends IMgmtBeanBase
{
    /**
     * Top-level sections fall into three groups by what is declared. Most, like this one, have a
     * getter and metadata only. Metrics, cipher suite, WS security, WS-RM, actional, debug and
     * replication also have a setter and a create method. The rest are plain attributes such as
     * the archive name.
     */
    IBrokerBean.IFTParametersType getBrokerFaultTolerantParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerFaultTolerantParametersMetaData() throws MgmtException;

    IBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() throws MgmtException;

    IBrokerBean.IDuplicateDetectionParametersType getDuplicateDetectionParameters() throws MgmtException;

    IMgmtAttributeMetaData getDuplicateDetectionParametersMetaData() throws MgmtException;

    IBrokerBean.IConnectionBuffersType getBrokerConnectionBuffers() throws MgmtException;

    IMgmtAttributeMetaData getBrokerConnectionBuffersMetaData() throws MgmtException;

    IBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() throws MgmtException;

    /**
     * Some attributes declare a second getter taking a value of their own type, and others, such
     * as the broker name, do not. Code calling that overload works only for attributes that
     * declare it.
     */
    String getArchiveName() throws MgmtException;

    String getArchiveName(String defValue) throws MgmtException;

    void setArchiveName(String value) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * Sections with a create method can be replaced whole through the setter. The create method
     * returns the same type the setter accepts.
     */
    IBrokerBean.IMetricsCollectionType getMetrics() throws MgmtException;

    void setMetrics(IBrokerBean.IMetricsCollectionType value) throws MgmtException;

    IBrokerBean.IMetricsCollectionType createMetrics() throws MgmtException;

    IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    String getClasspath(String defValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    IBrokerBean.IClusteringType getBrokerClusterParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerClusterParametersMetaData() throws MgmtException;

    IBrokerBean.IBrokerReferencesType getConfigElementReferences() throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    IBrokerBean.IRoutingParametersType getBrokerRoutingParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerRoutingParametersMetaData() throws MgmtException;

    IBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() throws MgmtException;

    IBrokerBean.ICipherSuiteType getCipherSuiteInfo() throws MgmtException;

    void setCipherSuiteInfo(IBrokerBean.ICipherSuiteType value) throws MgmtException;

    IBrokerBean.ICipherSuiteType createCipherSuiteInfo() throws MgmtException;

    IMgmtAttributeMetaData getCipherSuiteInfoMetaData() throws MgmtException;

    IBrokerBean.IWsSecurityType getWsSecurityParameters() throws MgmtException;

    void setWsSecurityParameters(IBrokerBean.IWsSecurityType value) throws MgmtException;

    IBrokerBean.IWsSecurityType createWsSecurityParameters() throws MgmtException;

    IMgmtAttributeMetaData getWsSecurityParametersMetaData() throws MgmtException;

    IBrokerBean.IWsRmType getWsRmParameters() throws MgmtException;

    void setWsRmParameters(IBrokerBean.IWsRmType value) throws MgmtException;

    IBrokerBean.IWsRmType createWsRmParameters() throws MgmtException;

    IMgmtAttributeMetaData getWsRmParametersMetaData() throws MgmtException;

    IBrokerBean.IActionalParametersType getActionalParameters() throws MgmtException;

    void setActionalParameters(IBrokerBean.IActionalParametersType value) throws MgmtException;

    IBrokerBean.IActionalParametersType createActionalParameters() throws MgmtException;

    IMgmtAttributeMetaData getActionalParametersMetaData() throws MgmtException;

    IBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerSslParametersMetaData() throws MgmtException;

    IBrokerBean.IPubSubParametersType getBrokerPubsubParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerPubsubParametersMetaData() throws MgmtException;

    IBrokerBean.ITuningParametersType getConnectionTuningParameters() throws MgmtException;

    IMgmtAttributeMetaData getConnectionTuningParametersMetaData() throws MgmtException;

    IBrokerBean.IProductInformationType getProductInformation() throws MgmtException;

    IMgmtAttributeMetaData getProductInformationMetaData() throws MgmtException;

    IBrokerBean.ITxnParametersType getBrokerTxnParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerTxnParametersMetaData() throws MgmtException;

    IBrokerBean.ISecurityParametersType getBrokerSecurityParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerSecurityParametersMetaData() throws MgmtException;

    IBrokerBean.IQueueParametersType getBrokerQueueParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerQueueParametersMetaData() throws MgmtException;

    IBrokerBean.IDebugParametersType getDebugParameters() throws MgmtException;

    void setDebugParameters(IBrokerBean.IDebugParametersType value) throws MgmtException;

    IBrokerBean.IDebugParametersType createDebugParameters() throws MgmtException;

    IMgmtAttributeMetaData getDebugParametersMetaData() throws MgmtException;

    IBrokerBean.INotificationParametersType getBrokerNotificationParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerNotificationParametersMetaData() throws MgmtException;

    /**
     * The class name has a getter and metadata but no setter, so it cannot be changed through this
     * interface.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    IBrokerBean.IReplicationParametersType getBrokerReplicationParameters() throws MgmtException;

    void setBrokerReplicationParameters(IBrokerBean.IReplicationParametersType value) throws MgmtException;

    IBrokerBean.IReplicationParametersType createBrokerReplicationParameters() throws MgmtException;

    IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() throws MgmtException;

    String getBrokerPassword() throws MgmtException;

    String getBrokerPassword(String defValue) throws MgmtException;

    void setBrokerPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getBrokerPasswordMetaData() throws MgmtException;

    String getBrokerName() throws MgmtException;

    void setBrokerName(String value) throws MgmtException;

    IMgmtAttributeMetaData getBrokerNameMetaData() throws MgmtException;

    /**
     * This section declares no accessor of its own, so any access goes through what
     * IMgmtSubBeanBase offers. The same holds for the WS-RM and debug sections.
     */
    public interface IAbstractFTParametersType extends IMgmtSubBeanBase
    {
    }

    public interface IAbstractRecoveryLogType extends IMgmtSubBeanBase
    {
        String getRecoveryLogPath() throws MgmtException;

        void setRecoveryLogPath(String value) throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogPathMetaData() throws MgmtException;

        /**
         * The notify factor is a BigDecimal, so setting it needs a BigDecimal value rather than a
         * double. The same holds for DmqNotifyFactor.
         */
        BigDecimal getRecoveryLogNotifyFactor() throws MgmtException;

        void setRecoveryLogNotifyFactor(BigDecimal value) throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogNotifyFactorMetaData() throws MgmtException;

        /**
         * XonceRecovery is the only recovery-log attribute with a getter overload, which here
         * takes a boolean.
         */
        boolean getXonceRecovery() throws MgmtException;

        boolean getXonceRecovery(boolean defValue) throws MgmtException;

        void setXonceRecovery(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getXonceRecoveryMetaData() throws MgmtException;

        /**
         * Block size and queue size are int while the maximum file size is long. Only the file
         * size can hold a value above Integer.MAX_VALUE.
         */
        int getRecoveryLogBlockSize() throws MgmtException;

        void setRecoveryLogBlockSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogBlockSizeMetaData() throws MgmtException;

        int getRecoveryLogQueueSize() throws MgmtException;

        void setRecoveryLogQueueSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogQueueSizeMetaData() throws MgmtException;

        long getRecoveryLogMaxFileSize() throws MgmtException;

        void setRecoveryLogMaxFileSize(long value) throws MgmtException;

        IMgmtAttributeMetaData getRecoveryLogMaxFileSizeMetaData() throws MgmtException;

    }

    public interface IAbstractDuplicateDetectionParametersType extends IMgmtSubBeanBase
    {
        /**
         * Every String attribute of this section has the extra getter overload; the two booleans
         * do not.
         */
        String getIndexedTxnTableName() throws MgmtException;

        String getIndexedTxnTableName(String defValue) throws MgmtException;

        void setIndexedTxnTableName(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnTableNameMetaData() throws MgmtException;

        String getIndexedTxnJdbcDriver() throws MgmtException;

        String getIndexedTxnJdbcDriver(String defValue) throws MgmtException;

        void setIndexedTxnJdbcDriver(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnJdbcDriverMetaData() throws MgmtException;

        boolean getIndexedTxn() throws MgmtException;

        void setIndexedTxn(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnMetaData() throws MgmtException;

        String getIndexedTxnDbPassword() throws MgmtException;

        String getIndexedTxnDbPassword(String defValue) throws MgmtException;

        void setIndexedTxnDbPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnDbPasswordMetaData() throws MgmtException;

        boolean getIndexedTxnDbShared() throws MgmtException;

        void setIndexedTxnDbShared(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnDbSharedMetaData() throws MgmtException;

        String getIndexedTxnDbConnect() throws MgmtException;

        String getIndexedTxnDbConnect(String defValue) throws MgmtException;

        void setIndexedTxnDbConnect(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnDbConnectMetaData() throws MgmtException;

        String getIndexedTxnDbUser() throws MgmtException;

        String getIndexedTxnDbUser(String defValue) throws MgmtException;

        void setIndexedTxnDbUser(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnDbUserMetaData() throws MgmtException;

        String getIndexedTxnDbProperties() throws MgmtException;

        String getIndexedTxnDbProperties(String defValue) throws MgmtException;

        void setIndexedTxnDbProperties(String value) throws MgmtException;

        IMgmtAttributeMetaData getIndexedTxnDbPropertiesMetaData() throws MgmtException;

    }

    public interface IAbstractConnectionBuffersType extends IMgmtSubBeanBase
    {
        /**
         * There are three buffer sizes, all int. This interface sets no range for them and no
         * relation between them.
         */
        int getWaitMsgBufferSize() throws MgmtException;

        void setWaitMsgBufferSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getWaitMsgBufferSizeMetaData() throws MgmtException;

        int getOutgoingMsgBufferSize() throws MgmtException;

        void setOutgoingMsgBufferSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getOutgoingMsgBufferSizeMetaData() throws MgmtException;

        int getPsGuarMsgBufferSize() throws MgmtException;

        void setPsGuarMsgBufferSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getPsGuarMsgBufferSizeMetaData() throws MgmtException;

    }

    public interface IAbstractDatabaseParametersType extends IMgmtSubBeanBase
    {
        /**
         * Neither attribute has a getter overload, unlike the String attributes of the
         * duplicate-detection section.
         */
        String getMqstoreDbConnect() throws MgmtException;

        void setMqstoreDbConnect(String value) throws MgmtException;

        IMgmtAttributeMetaData getMqstoreDbConnectMetaData() throws MgmtException;

        String getDatabaseStoreType() throws MgmtException;

        void setDatabaseStoreType(String value) throws MgmtException;

        IMgmtAttributeMetaData getDatabaseStoreTypeMetaData() throws MgmtException;

    }

    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
    {
        /**
         * Refresh and collection intervals are separate int attributes, and nothing here ties one
         * to the other.
         */
        int getRefreshInterval() throws MgmtException;

        void setRefreshInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException;

        boolean getRepeatAlertNotifications() throws MgmtException;

        void setRepeatAlertNotifications(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException;

        int getCollectionInterval() throws MgmtException;

        void setCollectionInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException;

    }

    public interface IAbstractClusteringType extends IMgmtSubBeanBase
    {
        boolean getEnableLoadBalancing() throws MgmtException;

        void setEnableLoadBalancing(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getEnableLoadBalancingMetaData() throws MgmtException;

        int getLoadBalancingWeight() throws MgmtException;

        void setLoadBalancingWeight(int value) throws MgmtException;

        IMgmtAttributeMetaData getLoadBalancingWeightMetaData() throws MgmtException;

    }

    /**
     * Each reference is a plain IMgmtBeanBase, so this interface does not check the kind of bean
     * referred to. Every reference also has a getter overload taking an IMgmtBeanBase.
     */
    public interface IAbstractBrokerReferencesType extends IMgmtSubBeanBase
    {
        IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException;

        IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException;

        IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setRoutingConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException;

        IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getCertificateStoreElementRef() throws MgmtException;

        IMgmtBeanBase getCertificateStoreElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setCertificateStoreElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getCertificateStoreElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getBackupConfigElementRef() throws MgmtException;

        IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setBackupConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getClusterConfigElementRef() throws MgmtException;

        IMgmtBeanBase getClusterConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setClusterConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getClusterConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getAcceptorConfigElementRef() throws MgmtException;

        IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setAcceptorConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException;

        IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setReplicationConnectionsElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException;

        IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getQueueConfigElementRef() throws MgmtException;

        IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setQueueConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException;

    }

    /**
     * Timeouts and intervals here mix int and long. ConnectIdleTimeout is int, while the indoubt,
     * retry, routing and attempt values are long. A long value must be range-checked before being
     * passed to an int setter.
     */
    public interface IAbstractRoutingParametersType extends IMgmtSubBeanBase
    {
        int getFcMonitorInterval() throws MgmtException;

        void setFcMonitorInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getFcMonitorIntervalMetaData() throws MgmtException;

        int getRoutingThreads() throws MgmtException;

        void setRoutingThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getRoutingThreadsMetaData() throws MgmtException;

        int getConnectIdleTimeout() throws MgmtException;

        void setConnectIdleTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getConnectIdleTimeoutMetaData() throws MgmtException;

        long getIndoubtTimeout() throws MgmtException;

        void setIndoubtTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getIndoubtTimeoutMetaData() throws MgmtException;

        long getIndoubtReconnectInterval() throws MgmtException;

        void setIndoubtReconnectInterval(long value) throws MgmtException;

        IMgmtAttributeMetaData getIndoubtReconnectIntervalMetaData() throws MgmtException;

        String getRoutingNodeName() throws MgmtException;

        void setRoutingNodeName(String value) throws MgmtException;

        IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException;

        long getConnectRetryInterval() throws MgmtException;

        void setConnectRetryInterval(long value) throws MgmtException;

        IMgmtAttributeMetaData getConnectRetryIntervalMetaData() throws MgmtException;

        int getHttpDirectOutboundDispatchThreads() throws MgmtException;

        void setHttpDirectOutboundDispatchThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getHttpDirectOutboundDispatchThreadsMetaData() throws MgmtException;

        int getConnectRetryCount() throws MgmtException;

        void setConnectRetryCount(int value) throws MgmtException;

        IMgmtAttributeMetaData getConnectRetryCountMetaData() throws MgmtException;

        long getRoutingTimeout() throws MgmtException;

        void setRoutingTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getRoutingTimeoutMetaData() throws MgmtException;

        /**
         * GlobalSubscriptionExpiration is the only attribute of this section with a getter
         * overload, which takes a long.
         */
        long getGlobalSubscriptionExpiration() throws MgmtException;

        long getGlobalSubscriptionExpiration(long defValue) throws MgmtException;

        void setGlobalSubscriptionExpiration(long value) throws MgmtException;

        IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException;

        boolean getEnableGlobalSubcriptionsForwarding() throws MgmtException;

        void setEnableGlobalSubcriptionsForwarding(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getEnableGlobalSubcriptionsForwardingMetaData() throws MgmtException;

        /**
         * The reserved thread count is a separate int attribute. This interface does not relate it
         * to HttpDirectOutboundDispatchThreads.
         */
        int getHttpDirectOutboundReservedForGroupedRequestsThreads() throws MgmtException;

        void setHttpDirectOutboundReservedForGroupedRequestsThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getHttpDirectOutboundReservedForGroupedRequestsThreadsMetaData() throws MgmtException;

        long getConnectAttemptInterval() throws MgmtException;

        void setConnectAttemptInterval(long value) throws MgmtException;

        IMgmtAttributeMetaData getConnectAttemptIntervalMetaData() throws MgmtException;

    }

    /**
     * All three proxy settings carry the getter overload taking a String.
     */
    public interface IAbstractTunnelingParametersType extends IMgmtSubBeanBase
    {
        String getProxyPassword() throws MgmtException;

        String getProxyPassword(String defValue) throws MgmtException;

        void setProxyPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

        String getTunnelingProxyUrl() throws MgmtException;

        String getTunnelingProxyUrl(String defValue) throws MgmtException;

        void setTunnelingProxyUrl(String value) throws MgmtException;

        IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() throws MgmtException;

        String getProxyUserName() throws MgmtException;

        String getProxyUserName(String defValue) throws MgmtException;

        void setProxyUserName(String value) throws MgmtException;

        IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    }

    /**
     * The boolean sits beside the String cipher and digest, and this interface does not make
     * either of them depend on it.
     */
    public interface IAbstractCipherSuiteType extends IMgmtSubBeanBase
    {
        boolean getUseSonicSuite() throws MgmtException;

        void setUseSonicSuite(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getUseSonicSuiteMetaData() throws MgmtException;

        String getCipher() throws MgmtException;

        void setCipher(String value) throws MgmtException;

        IMgmtAttributeMetaData getCipherMetaData() throws MgmtException;

        String getDigest() throws MgmtException;

        void setDigest(String value) throws MgmtException;

        IMgmtAttributeMetaData getDigestMetaData() throws MgmtException;

    }

    /**
     * The three WS security parts have getters and metadata only, with no setter or create method.
     */
    public interface IAbstractWsSecurityType extends IMgmtSubBeanBase
    {
        /**
         * Keystore and truststore share the type IWsKeystoreType, so the same accessors serve
         * both.
         */
        IBrokerBean.IWsKeystoreType getBrokerKeystore() throws MgmtException;

        IMgmtAttributeMetaData getBrokerKeystoreMetaData() throws MgmtException;

        IBrokerBean.IWsKeystoreType getBrokerTruststore() throws MgmtException;

        IMgmtAttributeMetaData getBrokerTruststoreMetaData() throws MgmtException;

        IBrokerBean.ICredentialsType getBrokerCredentials() throws MgmtException;

        IMgmtAttributeMetaData getBrokerCredentialsMetaData() throws MgmtException;

    }

    public interface IAbstractWsRmType extends IMgmtSubBeanBase
    {
    }

    public interface IAbstractActionalParametersType extends IMgmtSubBeanBase
    {
        boolean getActionalInterceptor() throws MgmtException;

        boolean getActionalInterceptor(boolean defValue) throws MgmtException;

        void setActionalInterceptor(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getActionalInterceptorMetaData() throws MgmtException;

        String getPayloadCapture() throws MgmtException;

        String getPayloadCapture(String defValue) throws MgmtException;

        void setPayloadCapture(String value) throws MgmtException;

        IMgmtAttributeMetaData getPayloadCaptureMetaData() throws MgmtException;

    }

    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        boolean getDoCrlChecking() throws MgmtException;

        void setDoCrlChecking(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getDoCrlCheckingMetaData() throws MgmtException;

        String getSslCaCertificatesDir() throws MgmtException;

        String getSslCaCertificatesDir(String defValue) throws MgmtException;

        void setSslCaCertificatesDir(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        String getSslCipherSuites() throws MgmtException;

        String getSslCipherSuites(String defValue) throws MgmtException;

        void setSslCipherSuites(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        String getSslCertificateChain() throws MgmtException;

        String getSslCertificateChain(String defValue) throws MgmtException;

        void setSslCertificateChain(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        String getSslPrivateKeyPassword() throws MgmtException;

        String getSslPrivateKeyPassword(String defValue) throws MgmtException;

        void setSslPrivateKeyPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

        boolean getSslClientAuthentication() throws MgmtException;

        boolean getSslClientAuthentication(boolean defValue) throws MgmtException;

        void setSslClientAuthentication(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        String getSslCertificateChainForm() throws MgmtException;

        String getSslCertificateChainForm(String defValue) throws MgmtException;

        void setSslCertificateChainForm(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        String getSslPrivateKey() throws MgmtException;

        String getSslPrivateKey(String defValue) throws MgmtException;

        void setSslPrivateKey(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        /**
         * Primary and backup LDAP connections share ILdapConnectionType. Each one can be set or
         * created on its own.
         */
        IBrokerBean.ILdapConnectionType getBackupLdapServerConnectionProperties() throws MgmtException;

        void setBackupLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType value) throws MgmtException;

        IBrokerBean.ILdapConnectionType createBackupLdapServerConnectionProperties() throws MgmtException;

        IMgmtAttributeMetaData getBackupLdapServerConnectionPropertiesMetaData() throws MgmtException;

        /**
         * The CA list is a map type, and like the nested sections beside it, it can be set or
         * created whole.
         */
        IBrokerBean.ICaListType getCaList() throws MgmtException;

        void setCaList(IBrokerBean.ICaListType value) throws MgmtException;

        IBrokerBean.ICaListType createCaList() throws MgmtException;

        IMgmtAttributeMetaData getCaListMetaData() throws MgmtException;

        String getSslProviderClass() throws MgmtException;

        void setSslProviderClass(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslProviderClassMetaData() throws MgmtException;

        /**
         * IJsseParametersType is used both here and inside each LDAP connection, so its accessors
         * serve both places.
         */
        IBrokerBean.IJsseParametersType getJsseParameters() throws MgmtException;

        void setJsseParameters(IBrokerBean.IJsseParametersType value) throws MgmtException;

        IBrokerBean.IJsseParametersType createJsseParameters() throws MgmtException;

        IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        IBrokerBean.ILdapConnectionType getPrimaryLdapServerConnectionProperties() throws MgmtException;

        void setPrimaryLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType value) throws MgmtException;

        IBrokerBean.ILdapConnectionType createPrimaryLdapServerConnectionProperties() throws MgmtException;

        IMgmtAttributeMetaData getPrimaryLdapServerConnectionPropertiesMetaData() throws MgmtException;

    }

    public interface IAbstractPubSubParametersType extends IMgmtSubBeanBase
    {
        int getMaxTopicDbSize() throws MgmtException;

        void setMaxTopicDbSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getMaxTopicDbSizeMetaData() throws MgmtException;

        int getPsDbQueueSize() throws MgmtException;

        void setPsDbQueueSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getPsDbQueueSizeMetaData() throws MgmtException;

        boolean getFlowToDisk() throws MgmtException;

        void setFlowToDisk(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getFlowToDiskMetaData() throws MgmtException;

    }

    public interface IAbstractTuningParametersType extends IMgmtSubBeanBase
    {
        boolean getTcpNodelay() throws MgmtException;

        void setTcpNodelay(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getTcpNodelayMetaData() throws MgmtException;

        long getClientReconnectTimeout() throws MgmtException;

        void setClientReconnectTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getClientReconnectTimeoutMetaData() throws MgmtException;

        /**
         * MaxConnections is the only attribute here with a getter overload taking an int.
         * DomainSuffixSearchOrder has one taking a String.
         */
        int getMaxConnections() throws MgmtException;

        int getMaxConnections(int defValue) throws MgmtException;

        void setMaxConnections(int value) throws MgmtException;

        IMgmtAttributeMetaData getMaxConnectionsMetaData() throws MgmtException;

        String getDomainSuffixSearchOrder() throws MgmtException;

        String getDomainSuffixSearchOrder(String defValue) throws MgmtException;

        void setDomainSuffixSearchOrder(String value) throws MgmtException;

        IMgmtAttributeMetaData getDomainSuffixSearchOrderMetaData() throws MgmtException;

    }

    public interface IAbstractProductInformationType extends IMgmtSubBeanBase
    {
        /**
         * EvaluationMode has a getter overload and ControlNumber does not.
         */
        boolean getEvaluationMode() throws MgmtException;

        boolean getEvaluationMode(boolean defValue) throws MgmtException;

        void setEvaluationMode(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getEvaluationModeMetaData() throws MgmtException;

        String getControlNumber() throws MgmtException;

        void setControlNumber(String value) throws MgmtException;

        IMgmtAttributeMetaData getControlNumberMetaData() throws MgmtException;

    }

    public interface IAbstractTxnParametersType extends IMgmtSubBeanBase
    {
        /**
         * There are four int settings. Primary and secondary thread counts are separate
         * attributes, and this interface fixes no relation between them.
         */
        int getTxnIdleTimeout() throws MgmtException;

        void setTxnIdleTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getTxnIdleTimeoutMetaData() throws MgmtException;

        int getTxnSecondaryThreads() throws MgmtException;

        void setTxnSecondaryThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getTxnSecondaryThreadsMetaData() throws MgmtException;

        int getTxnBufferSize() throws MgmtException;

        void setTxnBufferSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getTxnBufferSizeMetaData() throws MgmtException;

        int getTxnPrimaryThreads() throws MgmtException;

        void setTxnPrimaryThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getTxnPrimaryThreadsMetaData() throws MgmtException;

    }

    public interface IAbstractSecurityParametersType extends IMgmtSubBeanBase
    {
        /**
         * Only SetJmsxuserid has the getter overload. Its accessor names read getSet and setSet
         * because the attribute name itself begins with Set.
         */
        boolean getSetJmsxuserid() throws MgmtException;

        boolean getSetJmsxuserid(boolean defValue) throws MgmtException;

        void setSetJmsxuserid(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getSetJmsxuseridMetaData() throws MgmtException;

        boolean getEnableSecurity() throws MgmtException;

        void setEnableSecurity(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getEnableSecurityMetaData() throws MgmtException;

    }

    public interface IAbstractQueueParametersType extends IMgmtSubBeanBase
    {
        /**
         * The cleanup interval is long, while the sizes and the delivery thread count are int.
         */
        long getQueueCleanupInterval() throws MgmtException;

        void setQueueCleanupInterval(long value) throws MgmtException;

        IMgmtAttributeMetaData getQueueCleanupIntervalMetaData() throws MgmtException;

        int getMaxTemporaryQueueSize() throws MgmtException;

        void setMaxTemporaryQueueSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getMaxTemporaryQueueSizeMetaData() throws MgmtException;

        int getQueueDeliveryThreads() throws MgmtException;

        void setQueueDeliveryThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getQueueDeliveryThreadsMetaData() throws MgmtException;

        int getPtpDbQueueSize() throws MgmtException;

        void setPtpDbQueueSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getPtpDbQueueSizeMetaData() throws MgmtException;

        boolean getEnableQueueCleanup() throws MgmtException;

        void setEnableQueueCleanup(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getEnableQueueCleanupMetaData() throws MgmtException;

    }

    public interface IAbstractDebugParametersType extends IMgmtSubBeanBase
    {
    }

    public interface IAbstractNotificationParametersType extends IMgmtSubBeanBase
    {
        /**
         * The only attribute is a BigDecimal.
         */
        BigDecimal getDmqNotifyFactor() throws MgmtException;

        void setDmqNotifyFactor(BigDecimal value) throws MgmtException;

        IMgmtAttributeMetaData getDmqNotifyFactorMetaData() throws MgmtException;

    }

    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase
    {
        /**
         * All six replication settings are int, timeouts included, unlike the long timeouts of the
         * routing section.
         */
        int getPingInterval() throws MgmtException;

        void setPingInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException;

        boolean getReplicatePersistent() throws MgmtException;

        void setReplicatePersistent(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getReplicatePersistentMetaData() throws MgmtException;

        int getFailureDetectTimeout() throws MgmtException;

        void setFailureDetectTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getFailureDetectTimeoutMetaData() throws MgmtException;

        int getConnectTimeout() throws MgmtException;

        void setConnectTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getConnectTimeoutMetaData() throws MgmtException;

        int getRetryInterval() throws MgmtException;

        void setRetryInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

        int getPingTimeout() throws MgmtException;

        void setPingTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getPingTimeoutMetaData() throws MgmtException;

    }

    public interface IAbstractWsKeystoreType extends IMgmtSubBeanBase
    {
        /**
         * Only the password has a getter overload; format and location do not.
         */
        String getKeystoreFormat() throws MgmtException;

        void setKeystoreFormat(String value) throws MgmtException;

        IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException;

        String getKeystoreLocation() throws MgmtException;

        void setKeystoreLocation(String value) throws MgmtException;

        IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException;

        String getKeystorePassword() throws MgmtException;

        String getKeystorePassword(String defValue) throws MgmtException;

        void setKeystorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException;

    }

    public interface IAbstractCredentialsType extends IMgmtSubBeanBase
    {
        /**
         * All four credential attributes carry the getter overload taking a String.
         */
        String getX509tokenPassword() throws MgmtException;

        String getX509tokenPassword(String defValue) throws MgmtException;

        void setX509tokenPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        String getUsernametokenUsername() throws MgmtException;

        String getUsernametokenUsername(String defValue) throws MgmtException;

        void setUsernametokenUsername(String value) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        String getUsernametokenPassword() throws MgmtException;

        String getUsernametokenPassword(String defValue) throws MgmtException;

        void setUsernametokenPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        String getX509tokenAlias() throws MgmtException;

        String getX509tokenAlias(String defValue) throws MgmtException;

        void setX509tokenAlias(String value) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    public interface IAbstractLdapConnectionType extends IMgmtSubBeanBase
    {
        /**
         * The nested SSL parameters of an LDAP connection use the same IJsseParametersType as the
         * broker SSL section. They can be set or created here.
         */
        IBrokerBean.IJsseParametersType getLdapSslParameters() throws MgmtException;

        void setLdapSslParameters(IBrokerBean.IJsseParametersType value) throws MgmtException;

        IBrokerBean.IJsseParametersType createLdapSslParameters() throws MgmtException;

        IMgmtAttributeMetaData getLdapSslParametersMetaData() throws MgmtException;

        String getLdapServerUser() throws MgmtException;

        String getLdapServerUser(String defValue) throws MgmtException;

        void setLdapServerUser(String value) throws MgmtException;

        IMgmtAttributeMetaData getLdapServerUserMetaData() throws MgmtException;

        String getLdapServerUrl() throws MgmtException;

        String getLdapServerUrl(String defValue) throws MgmtException;

        void setLdapServerUrl(String value) throws MgmtException;

        IMgmtAttributeMetaData getLdapServerUrlMetaData() throws MgmtException;

        String getLdapServerPassword() throws MgmtException;

        String getLdapServerPassword(String defValue) throws MgmtException;

        void setLdapServerPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getLdapServerPasswordMetaData() throws MgmtException;

        /**
         * LdapAuthMechanism has no getter overload, unlike the user, URL and password.
         */
        String getLdapAuthMechanism() throws MgmtException;

        void setLdapAuthMechanism(String value) throws MgmtException;

        IMgmtAttributeMetaData getLdapAuthMechanismMetaData() throws MgmtException;

    }

    /**
     * Items are typed ICaType and keyed by a String name. createItem returns the same type that
     * addItem takes, whereas the acceptor map declares no create method.
     */
    public interface IAbstractCaListType extends IMgmtMapBase
    {
        IBrokerBean.ICaType getItem (String name) throws MgmtException;

        IBrokerBean.ICaType createItem() throws MgmtException;

        void addItem (String name,IBrokerBean.ICaType value) throws MgmtException;

        void deleteItem (String name) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase
    {
        /**
         * The two store type attributes have no getter overload; every other JSSE setting does.
         */
        String getJsseKeystorePassword() throws MgmtException;

        String getJsseKeystorePassword(String defValue) throws MgmtException;

        void setJsseKeystorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        String getJsseTrustmanager() throws MgmtException;

        String getJsseTrustmanager(String defValue) throws MgmtException;

        void setJsseTrustmanager(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        String getJsseKeystoreKeyPassword() throws MgmtException;

        String getJsseKeystoreKeyPassword(String defValue) throws MgmtException;

        void setJsseKeystoreKeyPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreKeyPasswordMetaData() throws MgmtException;

        String getJsseKeystoreLocation() throws MgmtException;

        String getJsseKeystoreLocation(String defValue) throws MgmtException;

        void setJsseKeystoreLocation(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        String getJsseTruststorePassword() throws MgmtException;

        String getJsseTruststorePassword(String defValue) throws MgmtException;

        void setJsseTruststorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        String getJsseTruststoreType() throws MgmtException;

        void setJsseTruststoreType(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        String getJsseKeystoreType() throws MgmtException;

        void setJsseKeystoreType(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        String getJsseKeystoreAlias() throws MgmtException;

        String getJsseKeystoreAlias(String defValue) throws MgmtException;

        void setJsseKeystoreAlias(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

        String getJsseTruststoreLocation() throws MgmtException;

        String getJsseTruststoreLocation(String defValue) throws MgmtException;

        void setJsseTruststoreLocation(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

    }

    public interface IAbstractCaType extends IMgmtSubBeanBase
    {
        /**
         * There are two long cache times and a String DN. Nothing declared here ties the refresh
         * time to the lifetime.
         */
        long getMaxCacheLifetime() throws MgmtException;

        void setMaxCacheLifetime(long value) throws MgmtException;

        IMgmtAttributeMetaData getMaxCacheLifetimeMetaData() throws MgmtException;

        long getPeriodicCacheRefreshTime() throws MgmtException;

        void setPeriodicCacheRefreshTime(long value) throws MgmtException;

        IMgmtAttributeMetaData getPeriodicCacheRefreshTimeMetaData() throws MgmtException;

        String getLdapDn() throws MgmtException;

        void setLdapDn(String value) throws MgmtException;

        IMgmtAttributeMetaData getLdapDnMetaData() throws MgmtException;

    }

}
