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
import com.bradetec.mf.mgmtapi.config.ILoggerBean;

/**
 * Accessors of the LoggerBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractLoggerBean.
 */
public interface IAbstractLoggerBean extends IMgmtBeanBase
{
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    String getArchiveName() throws MgmtException;

    void setArchiveName(String val) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    int getMaxLookbackPeriod() throws MgmtException;

    void setMaxLookbackPeriod(int val) throws MgmtException;

    IMgmtAttributeMetaData getMaxLookbackPeriodMetaData() throws MgmtException;

    /**
     * Metrics can be replaced as a whole, using createMetrics to get an instance that the setter
     * accepts.
     */
    ILoggerBean.IMetricsCollectionType getMetrics() throws MgmtException;

    void setMetrics(ILoggerBean.IMetricsCollectionType val) throws MgmtException;

    ILoggerBean.IMetricsCollectionType createMetrics() throws MgmtException;

    IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    String getClasspath(String defaultValue) throws MgmtException;

    void setClasspath(String val) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    String getCollectionsMonitorRuntimeId() throws MgmtException;

    void setCollectionsMonitorRuntimeId(String val) throws MgmtException;

    IMgmtAttributeMetaData getCollectionsMonitorRuntimeIdMetaData() throws MgmtException;

    /**
     * Component collections has no setter or create method, so its entries are managed only
     * through IAbstractComponentCollectionsType.
     */
    ILoggerBean.IComponentCollectionsType getComponentCollections() throws MgmtException;

    IMgmtAttributeMetaData getComponentCollectionsMetaData() throws MgmtException;

    String getLog4jConfigurationFilePath() throws MgmtException;

    void setLog4jConfigurationFilePath(String val) throws MgmtException;

    IMgmtAttributeMetaData getLog4jConfigurationFilePathMetaData() throws MgmtException;

    /**
     * Classpath and L0gTextDelimiter are the only attributes of this bean with a defaultValue
     * overload.
     */
    String getL0gTextDelimiter() throws MgmtException;

    String getL0gTextDelimiter(String defaultValue) throws MgmtException;

    void setL0gTextDelimiter(String val) throws MgmtException;

    IMgmtAttributeMetaData getL0gTextDelimiterMetaData() throws MgmtException;

    /**
     * The poll interval and the max lookback period are bare ints, and this interface states no
     * unit for them.
     */
    int getCollectionsMonitorPollInterval() throws MgmtException;

    void setCollectionsMonitorPollInterval(int val) throws MgmtException;

    IMgmtAttributeMetaData getCollectionsMonitorPollIntervalMetaData() throws MgmtException;

    String getLogFormat() throws MgmtException;

    void setLogFormat(String val) throws MgmtException;

    IMgmtAttributeMetaData getLogFormatMetaData() throws MgmtException;

    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
    {
        int getRefreshInterval() throws MgmtException;

        void setRefreshInterval(int val) throws MgmtException;

        IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException;

        boolean getRepeatAlertNotifications() throws MgmtException;

        void setRepeatAlertNotifications(boolean val) throws MgmtException;

        IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException;

        int getCollectionInterval() throws MgmtException;

        void setCollectionInterval(int val) throws MgmtException;

        IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException;

    }

    /**
     * Unlike the other maps in this package, entries are typed only as IMgmtBeanBase and there is
     * no createEntry, so values added here have to be obtained outside this map.
     */
    public interface IAbstractComponentCollectionsType extends IMgmtMapBase
    {
        IMgmtBeanBase getEntry(String key) throws MgmtException;

        void addEntry(String key, IMgmtBeanBase val) throws MgmtException;

        void deleteEntry(String key) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

}
