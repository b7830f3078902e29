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
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;

/**
 * Accessors of the AgentManagerBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAgentManagerBean.
 */
public interface IAbstractAgentManagerBean extends IMgmtBeanBase
{
    int getMinPollThreads() throws MgmtException;

    void setMinPollThreads(int value) throws MgmtException;

    IMgmtAttributeMetaData getMinPollThreadsMetaData() throws MgmtException;

    String getArchiveName() throws MgmtException;

    void setArchiveName(String value) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * Classname is read-only here: there is a getter and metadata but no setter.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    /**
     * Metrics can be replaced with setMetrics or built with createMetrics. The references sub-bean
     * below has only a getter.
     */
    IAgentManagerBean.IMetricsCollectionType getMetrics() throws MgmtException;

    void setMetrics(IAgentManagerBean.IMetricsCollectionType value) throws MgmtException;

    IAgentManagerBean.IMetricsCollectionType createMetrics() throws MgmtException;

    IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    String getClasspath(String defValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    int getMaxPollThreads() throws MgmtException;

    void setMaxPollThreads(int value) throws MgmtException;

    IMgmtAttributeMetaData getMaxPollThreadsMetaData() throws MgmtException;

    /**
     * There is no setter or create for this. Change the backup reference through the sub-bean this
     * returns.
     */
    IAgentManagerBean.IAMReferences getConfigElementReferences() throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    int getFaultDetectionInterval() throws MgmtException;

    void setFaultDetectionInterval(int value) throws MgmtException;

    IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException;

    /**
     * This has the same three attributes as the collections monitor's metrics type. It is still a
     * separate interface, so the two are not interchangeable.
     */
    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
    {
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

    public interface IAbstractAMReferences extends IMgmtSubBeanBase
    {
        /**
         * The reference is an untyped IMgmtBeanBase. The overload takes a default bean.
         */
        IMgmtBeanBase getBackupAmConfigElementRef() throws MgmtException;

        IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase defValue) throws MgmtException;

        void setBackupAmConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData() throws MgmtException;

    }

}
