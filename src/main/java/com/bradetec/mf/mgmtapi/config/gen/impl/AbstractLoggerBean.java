/*
 * Exposes a logger's configuration as typed properties over the inherited MgmtBeanBase attribute
 * store. Simple properties (strings and ints) delegate to the base class's typed getters and
 * setters under fixed attribute names. METRICS is a nested sub-bean, wrapped by
 * LoggerBean.MetricsCollectionType. COMPONENT_COLLECTIONS is a keyed map of beans, wrapped by
 * LoggerBean.ComponentCollectionsType. Each wrapper is built on demand around this bean and an
 * attribute name. The two static nested classes supply the typed accessors for those wrappers: one
 * for the metrics sub-bean's fields and one for adding, reading and removing map entries by key.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.constants.ILoggerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractLoggerBean;
import com.bradetec.mf.mgmtapi.config.impl.LoggerBean;

/**
 * The class implements ILoggerBean, but its metrics and collections wrappers come from LoggerBean,
 * so the two classes depend on each other.
 */
public abstract class AbstractLoggerBean
	extends MgmtBeanBase
	implements ILoggerConstants, ILoggerBean
{
	public AbstractLoggerBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	
	/**
	 * CLASSNAME is exposed for reading and metadata only; no setter is defined for it in this
	 * class.
	 */
	public String getClassname()
	throws MgmtException
    {
        return getStringAttribute("CLASSNAME");
	}
    
    public IMgmtAttributeMetaData getClassnameMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
	}
    
	public String getArchiveName()
	throws MgmtException
    {
        return getStringAttribute("ARCHIVE_NAME");
	}
    
    public void setArchiveName(String val)
	throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", val);
	}
    
    public IMgmtAttributeMetaData getArchiveNameMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
	}
    
	/**
	 * Integer properties use the int-typed base accessors, so the stored attribute must be
	 * readable as an int.
	 */
	public int getMaxLookbackPeriod()
	throws MgmtException
    {
        return getIntegerAttribute("MAX_LOOKBACK_PERIOD");
	}
    
    public void setMaxLookbackPeriod(int val)
	throws MgmtException
    {
        setIntegerAttribute("MAX_LOOKBACK_PERIOD", val);
	}
    
    public IMgmtAttributeMetaData getMaxLookbackPeriodMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("MAX_LOOKBACK_PERIOD");
	}
    
	/**
	 * Each call builds a new wrapper with the flag false rather than caching one. The wrapper
	 * reads the sub-bean's fields from the METRICS attribute of this bean when its getters run.
	 */
	public ILoggerBean.IMetricsCollectionType getMetrics()
	throws MgmtException
    {
        return new LoggerBean.MetricsCollectionType(this, "METRICS", false);
	}
    
    /**
     * Writes the whole sub-bean value through the generic setAttribute of the base class, because
     * no typed setter exists for sub-bean values.
     */
    public void setMetrics(ILoggerBean.IMetricsCollectionType val)
	throws MgmtException
    {
        super.setAttribute("METRICS", val);
	}
    
	/**
	 * Identical to getMetrics except the flag is true. In AbstractMetricsCollectionType's
	 * constructor that flag is named createAttribute and is passed through to MgmtSubBeanBase.
	 */
	public ILoggerBean.IMetricsCollectionType createMetrics()
	throws MgmtException
    {
        return new LoggerBean.MetricsCollectionType(this, "METRICS", true);
    }
    
    public IMgmtAttributeMetaData getMetricsMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("METRICS");
	}
    
	public String getClasspath()
	throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
	}
    
    // get attribute with a default value
	public String getClasspath(String defaultValue)
	throws MgmtException
    {
        try {
    	    return getStringAttribute("CLASSPATH");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    public void setClasspath(String val)
	throws MgmtException
    {
        setStringAttribute("CLASSPATH", val);
	}
    
    public IMgmtAttributeMetaData getClasspathMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
	}
    
	public String getCollectionsMonitorRuntimeId()
	throws MgmtException
    {
        return getStringAttribute("COLLECTIONS_MONITOR_RUNTIME_ID");
	}
    
    public void setCollectionsMonitorRuntimeId(String val)
	throws MgmtException
    {
        setStringAttribute("COLLECTIONS_MONITOR_RUNTIME_ID", val);
	}
    
    public IMgmtAttributeMetaData getCollectionsMonitorRuntimeIdMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("COLLECTIONS_MONITOR_RUNTIME_ID");
	}
    
	/**
	 * Only a get-style wrapper (flag false) is offered for COMPONENT_COLLECTIONS; no create or set
	 * method exists for it here.
	 */
	public ILoggerBean.IComponentCollectionsType getComponentCollections()
	throws MgmtException
    {
        return new LoggerBean.ComponentCollectionsType(this, "COMPONENT_COLLECTIONS", false);
	}
    
    public IMgmtAttributeMetaData getComponentCollectionsMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("COMPONENT_COLLECTIONS");
	}
    
	public String getLog4jConfigurationFilePath()
	throws MgmtException
    {
        return getStringAttribute("LOG4J_CONFIGURATION_FILE_PATH");
	}
    
    public void setLog4jConfigurationFilePath(String val)
	throws MgmtException
    {
        setStringAttribute("LOG4J_CONFIGURATION_FILE_PATH", val);
	}
    
    public IMgmtAttributeMetaData getLog4jConfigurationFilePathMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("LOG4J_CONFIGURATION_FILE_PATH");
	}
    
	/**
	 * The attribute name is spelled with a zero, matching the method names. Any caller or stored
	 * configuration must use exactly the same spelling.
	 */
	public String getL0gTextDelimiter()
	throws MgmtException
    {
        return getStringAttribute("L0G_TEXT_DELIMITER");
	}
    
    // get attribute with a default value
	public String getL0gTextDelimiter(String defaultValue)
	throws MgmtException
    {
        // A missing delimiter returns the default; other lookup failures still propagate as
        // MgmtException.
        try {
    	    return getStringAttribute("L0G_TEXT_DELIMITER");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    public void setL0gTextDelimiter(String val)
	throws MgmtException
    {
        setStringAttribute("L0G_TEXT_DELIMITER", val);
	}
    
    public IMgmtAttributeMetaData getL0gTextDelimiterMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("L0G_TEXT_DELIMITER");
	}
    
	/**
	 * Like MAX_LOOKBACK_PERIOD, this value is int-typed, so values outside the int range cannot be
	 * stored through this setter.
	 */
	public int getCollectionsMonitorPollInterval()
	throws MgmtException
    {
        return getIntegerAttribute("COLLECTIONS_MONITOR_POLL_INTERVAL");
	}
    
    public void setCollectionsMonitorPollInterval(int val)
	throws MgmtException
    {
        setIntegerAttribute("COLLECTIONS_MONITOR_POLL_INTERVAL", val);
	}
    
    public IMgmtAttributeMetaData getCollectionsMonitorPollIntervalMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("COLLECTIONS_MONITOR_POLL_INTERVAL");
	}
    
	public String getLogFormat()
	throws MgmtException
    {
        return getStringAttribute("LOG_FORMAT");
	}
    
    public void setLogFormat(String val)
	throws MgmtException
    {
        setStringAttribute("LOG_FORMAT", val);
	}
    
    public IMgmtAttributeMetaData getLogFormatMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("LOG_FORMAT");
	}
    
    /**
     * Provides typed accessors over the fields of one sub-bean. The sub-bean is identified by a
     * parent bean and the attribute name the parent stores it under, and reads and writes go
     * through MgmtSubBeanBase rather than the top-level bean store.
     */
    public static class AbstractMetricsCollectionType
    extends MgmtSubBeanBase
    implements IAbstractLoggerBean.IAbstractMetricsCollectionType
    {
        /**
         * The three arguments go unchanged to MgmtSubBeanBase. AbstractLoggerBean passes this
         * logger, "METRICS", and false to read or true to create.
         */
        public AbstractMetricsCollectionType(IMgmtBase parent, String attributeName, boolean createAttribute)
        throws MgmtException
        {
            super(parent, attributeName, createAttribute);
        }
        
        /**
         * The names used here, such as REFRESH_INTERVAL and COLLECTION_INTERVAL, are resolved
         * inside the sub-bean. They do not name attributes of the parent logger.
         */
        public int getRefreshInterval()
        throws MgmtException
        {
            return getIntegerAttribute("REFRESH_INTERVAL");
        }
            
        public void setRefreshInterval(int val)
        throws MgmtException
        {
            setIntegerAttribute("REFRESH_INTERVAL", val);
        }
            
        public IMgmtAttributeMetaData getRefreshIntervalMetaData()
        throws MgmtException
        {
            return getAttributeMetaData("REFRESH_INTERVAL");
        }
            
        public boolean getRepeatAlertNotifications()
        throws MgmtException
        {
            return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }
            
        public void setRepeatAlertNotifications(boolean val)
        throws MgmtException
        {
            setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", val);
        }
            
        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()
        throws MgmtException
        {
            return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
        }
            
        public int getCollectionInterval()
        throws MgmtException
        {
            return getIntegerAttribute("COLLECTION_INTERVAL");
        }
            
        public void setCollectionInterval(int val)
        throws MgmtException
        {
            setIntegerAttribute("COLLECTION_INTERVAL", val);
        }
            
        public IMgmtAttributeMetaData getCollectionIntervalMetaData()
        throws MgmtException
        {
            return getAttributeMetaData("COLLECTION_INTERVAL");
        }
            
    } // end class AbstractMetricsCollectionType
    
    /**
     * Wraps a map-valued attribute whose entries are management beans keyed by string. Lookups,
     * additions and deletions go through MgmtMapBase.
     */
    public static class AbstractComponentCollectionsType
    extends MgmtMapBase
    implements IAbstractLoggerBean.IAbstractComponentCollectionsType
    {
        public AbstractComponentCollectionsType(IMgmtBase parent, String attributeName, boolean createAttribute)
        throws MgmtException
        {
            super(parent, attributeName, createAttribute);
        }
        
        /**
         * The stored value is cast to IMgmtBeanBase. An entry holding any other type raises
         * ClassCastException here instead of a MgmtException.
         */
        public IMgmtBeanBase getEntry(String key)
        throws MgmtException
        {
            return (IMgmtBeanBase) super.getAttribute(key);
        }
            
        /**
         * Delegates to MgmtMapBase.add with the caller's key. Whether a duplicate key replaces or
         * fails is decided by that base method.
         */
        public void addEntry(String key, IMgmtBeanBase val)
        throws MgmtException
        {
            super.add(key, val);
        }
            
        public void deleteEntry(String key)
        throws MgmtException
        {
            super.delete(key);
        }
            
        /**
         * Metadata is looked up under the fixed name "entry" rather than a key, so it describes
         * entries in general and is the same for every key in the map.
         */
        public IMgmtAttributeMetaData getEntryMetaData()
        throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
            
    } // end class AbstractComponentCollectionsType
    
}
