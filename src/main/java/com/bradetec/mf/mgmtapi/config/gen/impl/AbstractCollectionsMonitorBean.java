/*
 * Exposes a monitor's configuration as typed Java properties over a string-keyed attribute store
 * inherited from MgmtBeanBase. Each scalar property maps to one upper-case attribute key through a
 * getter, usually a setter, and a metadata lookup, all of which hand off to the inherited typed
 * helpers. Structured properties come back as fresh wrapper objects of CollectionsMonitorBean's
 * nested types, built with this bean as parent and the attribute key as name, so reads and writes
 * through them reach this bean's attribute tree. The static nested classes hold the accessors
 * those wrappers inherit: metrics timing, a list of beans, and JDBC and file-system storage
 * settings.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtListBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.constants.ICollectionsMonitorConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractCollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean;

/**
 * Abstract, so a concrete subclass such as the CollectionsMonitorBean named below must be
 * instantiated; it implements the constants interface alongside the bean interface, but every
 * accessor here passes its key as a literal string.
 */
public abstract class AbstractCollectionsMonitorBean extends MgmtBeanBase implements ICollectionsMonitorConstants, ICollectionsMonitorBean
{
    /**
     * The factory is only forwarded to MgmtBeanBase, which owns whatever state and lookup the
     * typed attribute helpers rely on.
     */
    public AbstractCollectionsMonitorBean( MgmtBeanFactory factory )
    {
        super( factory );
    }
    
    /**
     * Each property uses one literal key in its getter, setter and metadata method; changing the
     * key in only one of the three makes that method address a different attribute from the
     * others.
     */
    public boolean getSaveMonitoredNotifications() throws MgmtException
    {
        return getBooleanAttribute( "SAVE_MONITORED_NOTIFICATIONS" );
    }
                                            
    public void setSaveMonitoredNotifications(boolean value) throws MgmtException
    {
        setBooleanAttribute( "SAVE_MONITORED_NOTIFICATIONS", value );
    }
    
    /**
     * Returns the descriptor for the key rather than its value, which lets callers inspect an
     * attribute without reading or converting it.
     */
    public IMgmtAttributeMetaData getSaveMonitoredNotificationsMetaData() throws MgmtException
    {
        return getAttributeMetaData( "SAVE_MONITORED_NOTIFICATIONS" );
    }
    
    
    /**
     * The int, boolean, long and String variants differ only in which inherited helper performs
     * the conversion; a stored value that does not fit the requested type is handled inside that
     * helper, not here.
     */
    public int getHistoryDurationHours() throws MgmtException
    {
        return getIntegerAttribute( "HISTORY_DURATION_HOURS" );
    }
                                            
    public void setHistoryDurationHours(int value) throws MgmtException
    {
        setIntegerAttribute( "HISTORY_DURATION_HOURS", value );
    }
    
    public IMgmtAttributeMetaData getHistoryDurationHoursMetaData() throws MgmtException
    {
        return getAttributeMetaData( "HISTORY_DURATION_HOURS" );
    }
    
    
    public String getArchiveName() throws MgmtException
    {
        return getStringAttribute( "ARCHIVE_NAME" );
    }
                                            
    public void setArchiveName(String value) throws MgmtException
    {
        setStringAttribute( "ARCHIVE_NAME", value );
    }
    
    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ARCHIVE_NAME" );
    }
    
    
        /**
         * Only a getter and a metadata lookup exist for CLASSNAME, so this class offers no way to
         * change it; any write would have to go through the generic attribute API of the base
         * class.
         */
        public String getClassname() throws MgmtException
        {
            return getStringAttribute( "CLASSNAME" );
        }
        
        public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
        {
            return getAttributeMetaData( "CLASSNAME" );
        }
    
    
    /**
     * Has no fallback, so an absent CLASSPATH surfaces as whatever MgmtException
     * getStringAttribute raises for it.
     */
    public String getClasspath() throws MgmtException
    {
        return getStringAttribute( "CLASSPATH" );
    }

    /**
     * Only AttributeNotFoundException is turned into the default; any other MgmtException still
     * propagates. For example, with CLASSPATH unset, getClasspath("lib") returns "lib", while a
     * set value is returned unchanged and defValue is ignored.
     */
    public String getClasspath(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute( "CLASSPATH" );
        }
        catch ( AttributeNotFoundException e )
        {
            return defValue;
        }
    }

    public void setClasspath(String value) throws MgmtException
    {
        setStringAttribute( "CLASSPATH", value );
    }
    
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CLASSPATH" );
    }
    
    
    /**
     * Builds a new wrapper on every call with the flag false, so two calls give distinct objects
     * over the same METRICS key; compare their contents, not their identity.
     */
    public ICollectionsMonitorBean.IMetricsCollectionType getMetrics() throws MgmtException
    {
        return new CollectionsMonitorBean.MetricsCollectionType( this, "METRICS", false );
    }
                                            
    /**
     * Stores the given wrapper under METRICS through the generic setAttribute of the base class,
     * because no typed helper exists for sub-bean values.
     */
    public void setMetrics(ICollectionsMonitorBean.IMetricsCollectionType value) throws MgmtException
    {
        super.setAttribute( "METRICS", value );
    }
    
    /**
     * Differs from getMetrics only in passing true as the third constructor argument; what that
     * flag changes is decided by MgmtSubBeanBase.
     */
    public ICollectionsMonitorBean.IMetricsCollectionType createMetrics() throws MgmtException
    {
        return new CollectionsMonitorBean.MetricsCollectionType( this, "METRICS", true );
    }
    
    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
    {
        return getAttributeMetaData( "METRICS" );
    }
    
    
    /**
     * There is no setter or create method for COLLECTIONS, so the list is changed in place through
     * the returned object's add, insert and delete methods.
     */
    public ICollectionsMonitorBean.ICollectionList getCollections() throws MgmtException
    {
        return new CollectionsMonitorBean.CollectionList( this, "COLLECTIONS", false );
    }
    
    public IMgmtAttributeMetaData getCollectionsMetaData() throws MgmtException
    {
        return getAttributeMetaData( "COLLECTIONS" );
    }
    
    
    public boolean getSaveThresholdNotifications() throws MgmtException
    {
        return getBooleanAttribute( "SAVE_THRESHOLD_NOTIFICATIONS" );
    }
                                            
    public void setSaveThresholdNotifications(boolean value) throws MgmtException
    {
        setBooleanAttribute( "SAVE_THRESHOLD_NOTIFICATIONS", value );
    }
    
    public IMgmtAttributeMetaData getSaveThresholdNotificationsMetaData() throws MgmtException
    {
        return getAttributeMetaData( "SAVE_THRESHOLD_NOTIFICATIONS" );
    }
    
    
    /**
     * Uses the same get, set and create pattern as METRICS, with the same flag values: false for
     * get, true for create.
     */
    public ICollectionsMonitorBean.IJdbcStorageType getJdbcHistoryStorage() throws MgmtException
    {
        return new CollectionsMonitorBean.JdbcStorageType( this, "JDBC_HISTORY_STORAGE", false );
    }
                                            
    public void setJdbcHistoryStorage(ICollectionsMonitorBean.IJdbcStorageType value) throws MgmtException
    {
        super.setAttribute( "JDBC_HISTORY_STORAGE", value );
    }
    
    public ICollectionsMonitorBean.IJdbcStorageType createJdbcHistoryStorage() throws MgmtException
    {
        return new CollectionsMonitorBean.JdbcStorageType( this, "JDBC_HISTORY_STORAGE", true );
    }
    
    public IMgmtAttributeMetaData getJdbcHistoryStorageMetaData() throws MgmtException
    {
        return getAttributeMetaData( "JDBC_HISTORY_STORAGE" );
    }
    
    
    /**
     * The only long-typed property here; it goes through getLongAttribute, so its range is not
     * limited to int.
     */
    public long getMaxStorageSize() throws MgmtException
    {
        return getLongAttribute( "MAX_STORAGE_SIZE" );
    }
                                            
    public void setMaxStorageSize(long value) throws MgmtException
    {
        setLongAttribute( "MAX_STORAGE_SIZE", value );
    }
    
    public IMgmtAttributeMetaData getMaxStorageSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData( "MAX_STORAGE_SIZE" );
    }
    
    
    /**
     * Like COLLECTIONS, FS_HISTORY_STORAGE has no setter or create method here; changes go through
     * the setters of the returned wrapper.
     */
    public ICollectionsMonitorBean.IFsStorageType getFsHistoryStorage() throws MgmtException
    {
        return new CollectionsMonitorBean.FsStorageType( this, "FS_HISTORY_STORAGE", false );
    }
    
    public IMgmtAttributeMetaData getFsHistoryStorageMetaData() throws MgmtException
    {
        return getAttributeMetaData( "FS_HISTORY_STORAGE" );
    }
    
    
    /**
     * No unit is checked or converted here; the stored integer is returned as is.
     */
    public int getNotificationSubscriptionTimeout() throws MgmtException
    {
        return getIntegerAttribute( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" );
    }
                                            
    public void setNotificationSubscriptionTimeout(int value) throws MgmtException
    {
        setIntegerAttribute( "NOTIFICATION_SUBSCRIPTION_TIMEOUT", value );
    }
    
    public IMgmtAttributeMetaData getNotificationSubscriptionTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" );
    }
    
    
    /**
     * Keeps three metrics settings inside a sub-bean, so its keys resolve relative to the parent
     * and name given at construction rather than to the top-level bean.
     */
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractCollectionsMonitorBean.IAbstractMetricsCollectionType
    {
        /**
         * All three arguments go unchanged to MgmtSubBeanBase; the parent is the owning bean and
         * the name is the attribute key under which this sub-bean lives.
         */
        public AbstractMetricsCollectionType( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super( parent, name, isNew );
        }
        
        public int getRefreshInterval() throws MgmtException
        {
            return getIntegerAttribute( "REFRESH_INTERVAL" );
        }
                                                                    
        public void setRefreshInterval(int value) throws MgmtException
        {
            setIntegerAttribute( "REFRESH_INTERVAL", value );
        }
        
        public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
        {
            return getAttributeMetaData( "REFRESH_INTERVAL" );
        }
        
        
        public boolean getRepeatAlertNotifications() throws MgmtException
        {
            return getBooleanAttribute( "REPEAT_ALERT_NOTIFICATIONS" );
        }
                                                                    
        public void setRepeatAlertNotifications(boolean value) throws MgmtException
        {
            setBooleanAttribute( "REPEAT_ALERT_NOTIFICATIONS", value );
        }
        
        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException
        {
            return getAttributeMetaData( "REPEAT_ALERT_NOTIFICATIONS" );
        }
        
        
        public int getCollectionInterval() throws MgmtException
        {
            return getIntegerAttribute( "COLLECTION_INTERVAL" );
        }
                                                                    
        public void setCollectionInterval(int value) throws MgmtException
        {
            setIntegerAttribute( "COLLECTION_INTERVAL", value );
        }
        
        public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
        {
            return getAttributeMetaData( "COLLECTION_INTERVAL" );
        }
        
    }
    
    /**
     * Gives typed, index-based access to a list of beans, with storage and index bookkeeping left
     * to MgmtListBase.
     */
    public static class AbstractCollectionList extends MgmtListBase implements IAbstractCollectionsMonitorBean.IAbstractCollectionList
    {
        public AbstractCollectionList( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super( parent, name, isNew );
        }
    
        /**
         * Converts the index to its decimal string as the attribute key, so index 2 reads key "2";
         * a stored value that is not an IMgmtBeanBase causes a ClassCastException at the cast.
         */
        public IMgmtBeanBase getEntry(int index) throws MgmtException
        {
            return (IMgmtBeanBase) super.getAttribute( String.valueOf(index) );
        }
      
        /**
         * Hands off to MgmtListBase.add; where the entry lands and which key it gets are decided
         * there.
         */
        public void addEntry(IMgmtBeanBase value) throws MgmtException
        {
            super.add( value );
        }
        
        /**
         * Bounds checking and the shifting of later entries are left to MgmtListBase.insert.
         */
        public void insertEntry(int index, IMgmtBeanBase value) throws MgmtException
        {
            super.insert( index, value );
        }
        
        /**
         * Removal and any renumbering of the remaining keys are left to MgmtListBase.delete, so
         * indexes held from before may point to other entries afterwards.
         */
        public void deleteEntry(int index) throws MgmtException
        {
            super.delete( index );
        }
        
        /**
         * Uses the single lower-case key "entry", so every element shares one descriptor instead
         * of having one per index.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
        {
            return getAttributeMetaData( "entry" );
        }
    }
    
    /**
     * Groups the JDBC history storage settings into one sub-bean; every field here is a String
     * read and written with the same helpers.
     */
    public static class AbstractJdbcStorageType extends MgmtSubBeanBase implements IAbstractCollectionsMonitorBean.IAbstractJdbcStorageType
    {
        public AbstractJdbcStorageType( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super( parent, name, isNew );
        }
        
        public String getUser() throws MgmtException
        {
            return getStringAttribute( "USER" );
        }
                                                                    
        public void setUser(String value) throws MgmtException
        {
            setStringAttribute( "USER", value );
        }
        
        public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
        {
            return getAttributeMetaData( "USER" );
        }
        
        
        /**
         * Stored as free text; this class does not check it against any list of SQL types.
         */
        public String getBlobSqlType() throws MgmtException
        {
            return getStringAttribute( "BLOB_SQL_TYPE" );
        }
                                                                    
        public void setBlobSqlType(String value) throws MgmtException
        {
            setStringAttribute( "BLOB_SQL_TYPE", value );
        }
        
        public IMgmtAttributeMetaData getBlobSqlTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "BLOB_SQL_TYPE" );
        }
        
        
        public String getDriver() throws MgmtException
        {
            return getStringAttribute( "DRIVER" );
        }
                                                                    
        public void setDriver(String value) throws MgmtException
        {
            setStringAttribute( "DRIVER", value );
        }
        
        public IMgmtAttributeMetaData getDriverMetaData() throws MgmtException
        {
            return getAttributeMetaData( "DRIVER" );
        }
        
        
        public String getPassword() throws MgmtException
        {
            return getStringAttribute( "PASSWORD" );
        }
                                                                    
        public void setPassword(String value) throws MgmtException
        {
            setStringAttribute( "PASSWORD", value );
        }
        
        public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData( "PASSWORD" );
        }
        
        
        public String getUrl() throws MgmtException
        {
            return getStringAttribute( "URL" );
        }
                                                                    
        public void setUrl(String value) throws MgmtException
        {
            setStringAttribute( "URL", value );
        }
        
        public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
        {
            return getAttributeMetaData( "URL" );
        }
        
        
        /**
         * These two error settings are plain strings; this class only stores and returns them and
         * never compares them against anything.
         */
        public String getUniqueConstraintError() throws MgmtException
        {
            return getStringAttribute( "UNIQUE_CONSTRAINT_ERROR" );
        }
                                                                    
        public void setUniqueConstraintError(String value) throws MgmtException
        {
            setStringAttribute( "UNIQUE_CONSTRAINT_ERROR", value );
        }
        
        public IMgmtAttributeMetaData getUniqueConstraintErrorMetaData() throws MgmtException
        {
            return getAttributeMetaData( "UNIQUE_CONSTRAINT_ERROR" );
        }
        
        
        public String getTableNotFoundError() throws MgmtException
        {
            return getStringAttribute( "TABLE_NOT_FOUND_ERROR" );
        }
                                                                    
        public void setTableNotFoundError(String value) throws MgmtException
        {
            setStringAttribute( "TABLE_NOT_FOUND_ERROR", value );
        }
        
        public IMgmtAttributeMetaData getTableNotFoundErrorMetaData() throws MgmtException
        {
            return getAttributeMetaData( "TABLE_NOT_FOUND_ERROR" );
        }
        
    }
    
    /**
     * Holds the file-system storage settings, which here consist of a single directory attribute.
     */
    public static class AbstractFsStorageType extends MgmtSubBeanBase implements IAbstractCollectionsMonitorBean.IAbstractFsStorageType
    {
        public AbstractFsStorageType( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super( parent, name, isNew );
        }
        
        /**
         * The directory is returned exactly as stored; this class does not resolve or check the
         * path.
         */
        public String getDirectory() throws MgmtException
        {
            return getStringAttribute( "DIRECTORY" );
        }
                                                                    
        public void setDirectory(String value) throws MgmtException
        {
            setStringAttribute( "DIRECTORY", value );
        }
        
        public IMgmtAttributeMetaData getDirectoryMetaData() throws MgmtException
        {
            return getAttributeMetaData( "DIRECTORY" );
        }
        
    }
    
}
