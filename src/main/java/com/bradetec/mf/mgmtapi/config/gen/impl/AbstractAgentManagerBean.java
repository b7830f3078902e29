/*
 * Maps the agent manager's configuration onto typed accessors over MgmtBeanBase's keyed attribute
 * store, with each method forwarding one fixed key to the typed base call. Scalar settings cover
 * the poll thread bounds, a fault detection interval, the archive name, the classname and the
 * classpath. Two sub-beans are reached through wrappers built on every call from
 * AgentManagerBean's nested classes. METRICS can also be created and replaced, while
 * CONFIG_ELEMENT_REFERENCES has no setter or create method and holds a backup reference with a
 * fallback getter.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IAgentManagerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;

// Generated class representing the AgentManagerBean config bean
public abstract class AbstractAgentManagerBean extends MgmtBeanBase 
    implements IAgentManagerConstants, IAgentManagerBean
{

    /**
     * Only forwards the factory to MgmtBeanBase; this class declares no fields of its own.
     */
    public AbstractAgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    
    //
    // Start getters/setters for minPollThreads
    //
    
    public int getMinPollThreads()
        throws MgmtException
    {
        // The minimum and maximum poll thread counts are separate int attributes. Nothing here
        // checks that the minimum stays at or below the maximum, and setting one does not adjust
        // the other.
        return getIntegerAttribute("MIN_POLL_THREADS");
    }
    
    public void setMinPollThreads(int value)
        throws MgmtException
    {
        setIntegerAttribute("MIN_POLL_THREADS", value);
    }
    
    public IMgmtAttributeMetaData getMinPollThreadsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MIN_POLL_THREADS");
    }


    //
    // Start getters/setters for ARCHIVE_NAME
    //
    
    public String getArchiveName()
        throws MgmtException
    {
        // Uses the same ARCHIVE_NAME key and accessor pattern as the activation daemon bean.
        return getStringAttribute("ARCHIVE_NAME");
    }
    
    public void setArchiveName(String value)
        throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", value);
    }
    
    public IMgmtAttributeMetaData getArchiveNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
    }


    //
    // Start getters for CLASSNAME
    //
    
    public String getClassname()
        throws MgmtException
    {
        // CLASSNAME can be read and its metadata fetched, but this class has no setter for it.
        return getStringAttribute("CLASSNAME");
    }
    
    public IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
    }


    //
    // Start getters/setters for METRICS
    //
    
    public IMetricsCollectionType getMetrics()
        throws MgmtException
    {
        // Wraps METRICS with isNew false, and two calls yield two distinct wrapper objects.
        return new AgentManagerBean.MetricsCollectionType(this, "METRICS", false);
    }

    public void setMetrics(IMetricsCollectionType value)
        throws MgmtException
    {
        // Replaces the METRICS sub-bean through the generic setAttribute. A value from
        // createMetrics can be filled in first and then stored here.
        super.setAttribute("METRICS", value);
    }

    public IMetricsCollectionType createMetrics()
        throws MgmtException
    {
        // Differs from getMetrics only in passing isNew true. This method does not store the
        // result.
        return new AgentManagerBean.MetricsCollectionType(this, "METRICS", true);
    }

    public IMgmtAttributeMetaData getMetricsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("METRICS");
    }


    //
    // Start getters/setters for CLASSPATH
    //
    
    public String getClasspath()
        throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
    }
    
    /**
     * Returns defValue only when the read throws AttributeNotFoundException, and other exceptions
     * still propagate. For example, when that exception is raised for CLASSPATH,
     * getClasspath("lib") yields "lib".
     */
    public String getClasspath(String defValue)
        throws MgmtException
    {
        try
        {
            return getStringAttribute("CLASSPATH");
        }
        catch (AttributeNotFoundException e)
        {
            return defValue;
        }
    }
    
    public void setClasspath(String value)
        throws MgmtException
    {
        setStringAttribute("CLASSPATH", value);
    }
    
    public IMgmtAttributeMetaData getClasspathMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
    }


    //
    // Start getters/setters for MAX_POLL_THREADS
    //
    
    public int getMaxPollThreads()
        throws MgmtException
    {
        return getIntegerAttribute("MAX_POLL_THREADS");
    }
    
    public void setMaxPollThreads(int value)
        throws MgmtException
    {
        setIntegerAttribute("MAX_POLL_THREADS", value);
    }
    
    public IMgmtAttributeMetaData getMaxPollThreadsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MAX_POLL_THREADS");
    }


    //
    // Start getters for CONFIG_ELEMENT_REFERENCES
    //
    
    public IAMReferences getConfigElementReferences()
        throws MgmtException
    {
        // Getter only: the references sub-bean is always wrapped with isNew false, and there is no
        // create or set method for it here. Its contents are changed through the sub-bean's own
        // reference setter.
        return new AgentManagerBean.AMReferences(this, "CONFIG_ELEMENT_REFERENCES", false);
    }

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
    }


    //
    // Start getters/setters for FAULT_DETECTION_INTERVAL
    //
    
    public int getFaultDetectionInterval()
        throws MgmtException
    {
        // The interval is an int handed to the typed base call as it is; this class defines no
        // unit or range for it.
        return getIntegerAttribute("FAULT_DETECTION_INTERVAL");
    }
    
    public void setFaultDetectionInterval(int value)
        throws MgmtException
    {
        setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
    }
    
    public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
    }

    /**
     * Sub-bean for metrics settings: two int intervals and a boolean for repeated alert
     * notifications, each under its own key.
     */
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase 
        implements IAbstractAgentManagerBean.IAbstractMetricsCollectionType
    {

        public AbstractMetricsCollectionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        
        //
        // Start getters/setters for refreshInterval
        //
        
        public int getRefreshInterval()
            throws MgmtException
        {
            return getIntegerAttribute("REFRESH_INTERVAL");
        }
        
        public void setRefreshInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("REFRESH_INTERVAL", value);
        }
        
        public IMgmtAttributeMetaData getRefreshIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("REFRESH_INTERVAL");
        }


        //
        // Start getters/setters for repeatAlertNotifications
        //
        
        public boolean getRepeatAlertNotifications()
            throws MgmtException
        {
            // Uses the boolean base calls, while the other two metrics settings use the integer
            // ones.
            return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }
        
        public void setRepeatAlertNotifications(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
        }
        
        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
        }


        //
        // Start getters/setters for collectionInterval
        //
        
        public int getCollectionInterval()
            throws MgmtException
        {
            return getIntegerAttribute("COLLECTION_INTERVAL");
        }
        
        public void setCollectionInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("COLLECTION_INTERVAL", value);
        }
        
        public IMgmtAttributeMetaData getCollectionIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("COLLECTION_INTERVAL");
        }

    }
    
    
    /**
     * Sub-bean for the agent manager's config element references; it defines only the backup
     * reference.
     */
    public static class AbstractAMReferences extends MgmtSubBeanBase 
        implements IAbstractAgentManagerBean.IAbstractAMReferences
    {

        public AbstractAMReferences(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        
        //
        // Start getters/setters for backupAmConfigElementRef
        //
        
        public IMgmtBeanBase getBackupAmConfigElementRef()
            throws MgmtException
        {
            return getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
        }
        
        /**
         * Returns defValue when the reference read throws AttributeNotFoundException, and other
         * exceptions still propagate. For example, a caller passing null gets null for an absent
         * backup reference instead of that exception.
         */
        public IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase defValue)
            throws MgmtException
        {
            try
            {
                return getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
            }
            catch (AttributeNotFoundException e)
            {
                return defValue;
            }
        }
        
        public void setBackupAmConfigElementRef(IMgmtBeanBase value)
            throws MgmtException
        {
            // The bean passed in goes to setReferenceAttribute with no check in this class.
            setReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF", value);
        }
        
        public IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("BACKUP_AM_CONFIG_ELEMENT_REF");
        }

    }
    
    
}
