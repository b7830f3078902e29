package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;

/**
 * Accessors of the DirectoryServiceBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractDirectoryServiceBean.
 */
public interface IAbstractDirectoryServiceBean extends IMgmtBeanBase
{
    /**
     * Classname has a getter and metadata but no setter, while classpath can be set.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    /**
     * Attributes with a defValue overload are classpath, trace mask, the two references in
     * IAbstractDsReferencesType, the storage password and every attribute of
     * IAbstractSslParametersType. All others offer only the plain getter.
     */
    String getClasspath(String defValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    /**
     * Replication parameters can be replaced as a whole through setReplicationParameters, using an
     * instance from createReplicationParameters.
     */
    IDirectoryServiceBean.IReplicationParametersType getReplicationParameters() throws MgmtException;

    void setReplicationParameters(IDirectoryServiceBean.IReplicationParametersType value) throws MgmtException;

    IDirectoryServiceBean.IReplicationParametersType createReplicationParameters() throws MgmtException;

    IMgmtAttributeMetaData getReplicationParametersMetaData() throws MgmtException;

    /**
     * Config element references and file system storage have no setter or create method, so they
     * are edited only through the setters of their own sub-beans.
     */
    IDirectoryServiceBean.IDsReferencesType getConfigElementReferences() throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    String getHostDirectory() throws MgmtException;

    void setHostDirectory(String value) throws MgmtException;

    IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException;

    IDirectoryServiceBean.IStorageType getFileSystemStorage() throws MgmtException;

    IMgmtAttributeMetaData getFileSystemStorageMetaData() throws MgmtException;

    int getTraceMask() throws MgmtException;

    int getTraceMask(int defValue) throws MgmtException;

    void setTraceMask(int value) throws MgmtException;

    IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException;

    String getDomainName() throws MgmtException;

    void setDomainName(String value) throws MgmtException;

    IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException;

    /**
     * Timeouts, intervals and the log size here are bare ints with no unit in their names. None of
     * them has a defValue overload, unlike the timeouts in IAbstractSslParametersType.
     */
    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase
    {
        boolean getDualActiveResolution() throws MgmtException;

        void setDualActiveResolution(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getDualActiveResolutionMetaData() throws MgmtException;

        int getPingInterval() throws MgmtException;

        void setPingInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException;

        int getFailureDetectionTimeout() throws MgmtException;

        void setFailureDetectionTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getFailureDetectionTimeoutMetaData() throws MgmtException;

        int getMaxReplicationLogSize() throws MgmtException;

        void setMaxReplicationLogSize(int value) throws MgmtException;

        IMgmtAttributeMetaData getMaxReplicationLogSizeMetaData() throws MgmtException;

        int getReplicationTimeout() throws MgmtException;

        void setReplicationTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getReplicationTimeoutMetaData() throws MgmtException;

        boolean getBackupFailoverReadOnly() throws MgmtException;

        void setBackupFailoverReadOnly(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getBackupFailoverReadOnlyMetaData() throws MgmtException;

        /**
         * The SSL parameters belong to the replication parameters, not to the bean itself, so they
         * are reached through getReplicationParameters.
         */
        IDirectoryServiceBean.ISslParametersType getSslParameters() throws MgmtException;

        void setSslParameters(IDirectoryServiceBean.ISslParametersType value) throws MgmtException;

        IDirectoryServiceBean.ISslParametersType createSslParameters() throws MgmtException;

        IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

        int getRetryInterval() throws MgmtException;

        void setRetryInterval(int value) throws MgmtException;

        IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    }

    public interface IAbstractDsReferencesType extends IMgmtSubBeanBase
    {
        /**
         * Both references are typed only as IMgmtBeanBase, so the signatures do not restrict which
         * kind of bean is referenced.
         */
        IMgmtBeanBase getBackupConfigElementRef() throws MgmtException;

        IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setBackupConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException;

        IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException;

        IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setReplicationConnectionsElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException;

    }

    public interface IAbstractStorageType extends IMgmtSubBeanBase
    {
        /**
         * The password is passed and returned as a String, like the key store and trust store
         * passwords in IAbstractSslParametersType.
         */
        String getPassword() throws MgmtException;

        String getPassword(String defValue) throws MgmtException;

        void setPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException;

    }

    /**
     * Primary and backup each have their own key store and trust store, with a file and a password
     * for each, which makes four file and password pairs. Every attribute of this type has a
     * defValue overload.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        String getBackupKeyStorePassword() throws MgmtException;

        String getBackupKeyStorePassword(String defValue) throws MgmtException;

        void setBackupKeyStorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getBackupKeyStorePasswordMetaData() throws MgmtException;

        String getPrimaryTrustStorePassword() throws MgmtException;

        String getPrimaryTrustStorePassword(String defValue) throws MgmtException;

        void setPrimaryTrustStorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryTrustStorePasswordMetaData() throws MgmtException;

        /**
         * The handshake and close timeouts are bare ints, and this interface states no unit for
         * them.
         */
        int getHandshakeTimeout() throws MgmtException;

        int getHandshakeTimeout(int defValue) throws MgmtException;

        void setHandshakeTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getHandshakeTimeoutMetaData() throws MgmtException;

        String getPrimaryKeyStorePassword() throws MgmtException;

        String getPrimaryKeyStorePassword(String defValue) throws MgmtException;

        void setPrimaryKeyStorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryKeyStorePasswordMetaData() throws MgmtException;

        String getPrimaryKeyStoreFile() throws MgmtException;

        String getPrimaryKeyStoreFile(String defValue) throws MgmtException;

        void setPrimaryKeyStoreFile(String value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryKeyStoreFileMetaData() throws MgmtException;

        String getBackupTrustStorePassword() throws MgmtException;

        String getBackupTrustStorePassword(String defValue) throws MgmtException;

        void setBackupTrustStorePassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getBackupTrustStorePasswordMetaData() throws MgmtException;

        String getBackupTrustStoreFile() throws MgmtException;

        String getBackupTrustStoreFile(String defValue) throws MgmtException;

        void setBackupTrustStoreFile(String value) throws MgmtException;

        IMgmtAttributeMetaData getBackupTrustStoreFileMetaData() throws MgmtException;

        String getBackupKeyStoreFile() throws MgmtException;

        String getBackupKeyStoreFile(String defValue) throws MgmtException;

        void setBackupKeyStoreFile(String value) throws MgmtException;

        IMgmtAttributeMetaData getBackupKeyStoreFileMetaData() throws MgmtException;

        int getCloseTimeout() throws MgmtException;

        int getCloseTimeout(int defValue) throws MgmtException;

        void setCloseTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getCloseTimeoutMetaData() throws MgmtException;

        String getCipherSuite() throws MgmtException;

        String getCipherSuite(String defValue) throws MgmtException;

        void setCipherSuite(String value) throws MgmtException;

        IMgmtAttributeMetaData getCipherSuiteMetaData() throws MgmtException;

        String getPrimaryTrustStoreFile() throws MgmtException;

        String getPrimaryTrustStoreFile(String defValue) throws MgmtException;

        void setPrimaryTrustStoreFile(String value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryTrustStoreFileMetaData() throws MgmtException;

    }

}
