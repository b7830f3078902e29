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
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;

/**
 * Accessors of the CollectionsMonitorBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractCollectionsMonitorBean.
 */
public interface IAbstractCollectionsMonitorBean extends IMgmtBeanBase
{
    boolean getSaveMonitoredNotifications() throws MgmtException;

    void setSaveMonitoredNotifications(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getSaveMonitoredNotificationsMetaData() throws MgmtException;

    /**
     * The history duration is an int count of hours.
     */
    int getHistoryDurationHours() throws MgmtException;

    void setHistoryDurationHours(int value) throws MgmtException;

    IMgmtAttributeMetaData getHistoryDurationHoursMetaData() throws MgmtException;

    String getArchiveName() throws MgmtException;

    void setArchiveName(String value) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    String getClasspath(String defValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    ICollectionsMonitorBean.IMetricsCollectionType getMetrics() throws MgmtException;

    void setMetrics(ICollectionsMonitorBean.IMetricsCollectionType value) throws MgmtException;

    ICollectionsMonitorBean.IMetricsCollectionType createMetrics() throws MgmtException;

    IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;

    /**
     * The collections list has no setter. Modify its entries through the list itself.
     */
    ICollectionsMonitorBean.ICollectionList getCollections() throws MgmtException;

    IMgmtAttributeMetaData getCollectionsMetaData() throws MgmtException;

    boolean getSaveThresholdNotifications() throws MgmtException;

    void setSaveThresholdNotifications(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getSaveThresholdNotificationsMetaData() throws MgmtException;

    /**
     * JDBC history storage can be set or created. Filesystem storage has only a getter and
     * metadata, so its directory is changed through the sub-bean it returns.
     */
    ICollectionsMonitorBean.IJdbcStorageType getJdbcHistoryStorage() throws MgmtException;

    void setJdbcHistoryStorage(ICollectionsMonitorBean.IJdbcStorageType value) throws MgmtException;

    ICollectionsMonitorBean.IJdbcStorageType createJdbcHistoryStorage() throws MgmtException;

    IMgmtAttributeMetaData getJdbcHistoryStorageMetaData() throws MgmtException;

    long getMaxStorageSize() throws MgmtException;

    void setMaxStorageSize(long value) throws MgmtException;

    IMgmtAttributeMetaData getMaxStorageSizeMetaData() throws MgmtException;

    ICollectionsMonitorBean.IFsStorageType getFsHistoryStorage() throws MgmtException;

    IMgmtAttributeMetaData getFsHistoryStorageMetaData() throws MgmtException;

    int getNotificationSubscriptionTimeout() throws MgmtException;

    void setNotificationSubscriptionTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getNotificationSubscriptionTimeoutMetaData() throws MgmtException;

    /**
     * This has the same three attributes as the agent manager's metrics type. It is still a
     * separate interface, so values of one cannot be passed where the other is expected.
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

    /**
     * This list is positional: get, insert and delete take an int index, unlike the string-keyed
     * maps in the other beans. Entries are untyped IMgmtBeanBase references.
     */
    public interface IAbstractCollectionList extends IMgmtListBase
    {
        IMgmtBeanBase getEntry(int index) throws MgmtException;

        void addEntry(IMgmtBeanBase value) throws MgmtException;

        void insertEntry(int index, IMgmtBeanBase value) throws MgmtException;

        void deleteEntry(int index) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    public interface IAbstractJdbcStorageType extends IMgmtSubBeanBase
    {
        String getUser() throws MgmtException;

        void setUser(String value) throws MgmtException;

        IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

        String getBlobSqlType() throws MgmtException;

        void setBlobSqlType(String value) throws MgmtException;

        IMgmtAttributeMetaData getBlobSqlTypeMetaData() throws MgmtException;

        String getDriver() throws MgmtException;

        void setDriver(String value) throws MgmtException;

        IMgmtAttributeMetaData getDriverMetaData() throws MgmtException;

        /**
         * The password is stored as a String, unlike the AuthenticationUser password, which is a
         * byte array.
         */
        String getPassword() throws MgmtException;

        void setPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException;

        String getUrl() throws MgmtException;

        void setUrl(String value) throws MgmtException;

        IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

        String getUniqueConstraintError() throws MgmtException;

        void setUniqueConstraintError(String value) throws MgmtException;

        IMgmtAttributeMetaData getUniqueConstraintErrorMetaData() throws MgmtException;

        String getTableNotFoundError() throws MgmtException;

        void setTableNotFoundError(String value) throws MgmtException;

        IMgmtAttributeMetaData getTableNotFoundErrorMetaData() throws MgmtException;

    }

    /**
     * The directory is the only attribute. Because the parent bean offers no set or create for
     * this type, edits go through this setter.
     */
    public interface IAbstractFsStorageType extends IMgmtSubBeanBase
    {
        String getDirectory() throws MgmtException;

        void setDirectory(String value) throws MgmtException;

        IMgmtAttributeMetaData getDirectoryMetaData() throws MgmtException;

    }

}
