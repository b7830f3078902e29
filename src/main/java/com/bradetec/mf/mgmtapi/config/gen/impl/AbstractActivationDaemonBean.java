/*
 * Maps the activation daemon's configuration onto typed accessors over MgmtBeanBase's keyed
 * attribute store, with each getter or setter forwarding a fixed attribute key to the matching
 * typed base call. Nested collections are reached through wrapper objects built on every call from
 * nested classes of ActivationDaemonBean. The daemon's CONTAINERS map yields child entries, and
 * each child holds its own SCHEDULES map of schedule entries. Existing entries are wrapped with
 * isNew false and new ones with isNew true.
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
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.constants.IActivationDaemonConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean;

// Generated class representing the ActivationDaemonBean config bean
public abstract class AbstractActivationDaemonBean extends MgmtBeanBase 
    implements IActivationDaemonConstants, IActivationDaemonBean
{

    /**
     * The factory is passed straight to MgmtBeanBase, and this class declares no fields, so all of
     * its state lives in the base class.
     */
    public AbstractActivationDaemonBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    
    //
    // Start getters/setters for ARCHIVE_NAME
    //
    
    public String getArchiveName()
        throws MgmtException
    {
        // The key literal is the only link to the stored attribute, so changing it here changes
        // which attribute is read.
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
        // CLASSNAME has a getter and a metadata getter but no setter in this class, so it cannot
        // be changed through these typed accessors.
        return getStringAttribute("CLASSNAME");
    }
    
    public IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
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
     * Falls back to defValue only when the read throws AttributeNotFoundException, and any other
     * exception still propagates. For example, when that exception is raised for CLASSPATH,
     * getClasspath("lib") returns "lib", while getClasspath() lets the same exception reach the
     * caller.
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
    // Start getters for containers
    //
    
    public IContainersSet getContainers()
        throws MgmtException
    {
        // Builds a new wrapper on every call with isNew false. There is no setter or create method
        // for CONTAINERS, so the map is changed only through the returned set.
        return new ActivationDaemonBean.ContainersSet(this, "CONTAINERS", false);
    }
    
    public IMgmtAttributeMetaData getContainersMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CONTAINERS");
    }

    /**
     * Map wrapper over the container entries, keyed by strings the caller chooses. Adding and
     * deleting pass straight through to MgmtMapBase.
     */
    public static class AbstractContainersSet extends MgmtMapBase 
        implements IAbstractActivationDaemonBean.IAbstractContainersSet
    {

        public AbstractContainersSet(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }
        

        public IChildType getContainer(String key)
            throws MgmtException
        {
            // Constructs the wrapper for key with isNew false; this method does not check whether
            // the key is present.
            return new ActivationDaemonBean.ChildType(this, key, false);
        }

        public IChildType createContainer()
            throws MgmtException
        {
            // Builds a child with the fixed name "container" and isNew true. This method does not
            // call add, so the child is placed under a real key only when it is passed to
            // addContainer.
            return new ActivationDaemonBean.ChildType(this, "container", true);
        }
        
        public void addContainer(String key, IChildType value)
            throws MgmtException
        {
            super.add(key, value);
        }
        
        public void deleteContainer(String key)
            throws MgmtException
        {
               super.delete(key);
        }
        
        public IMgmtAttributeMetaData getContainerMetaData()
            throws MgmtException
        {
            // Metadata is looked up under the lowercase element name "container", unlike the
            // uppercase keys used for the other attributes in this file.
            return getAttributeMetaData("container");
        }
    }
    
    /**
     * Sub-bean of its parent set that holds one container entry's settings: a retry count and
     * interval, a reference to a container bean, and its own schedule map.
     */
    public static class AbstractChildType extends MgmtSubBeanBase 
        implements IAbstractActivationDaemonBean.IAbstractChildType
    {

        public AbstractChildType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        
        //
        // Start getters/setters for retryIntervalSeconds
        //
        
        public long getRetryIntervalSeconds()
            throws MgmtException
        {
            // The retry interval is stored as a long, while RETRY_TIMES below is an int, so each
            // goes through a different typed base call.
            return getLongAttribute("RETRY_INTERVAL_SECONDS");
        }
        
        public void setRetryIntervalSeconds(long value)
            throws MgmtException
        {
            setLongAttribute("RETRY_INTERVAL_SECONDS", value);
        }
        
        public IMgmtAttributeMetaData getRetryIntervalSecondsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("RETRY_INTERVAL_SECONDS");
        }


        //
        // Start getters/setters for containerRef
        //
        
        public IMgmtBeanBase getContainerRef()
            throws MgmtException
        {
            // Returns the referenced bean as IMgmtBeanBase. Unlike the daemon's CLASSPATH, this
            // reference has no overload that takes a fallback value.
            return getReferenceAttribute("CONTAINER_REF");
        }
        
        public void setContainerRef(IMgmtBeanBase value)
            throws MgmtException
        {
            setReferenceAttribute("CONTAINER_REF", value);
        }
        
        public IMgmtAttributeMetaData getContainerRefMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("CONTAINER_REF");
        }


        //
        // Start getters/setters for schedules
        //
        
        public IScheduleList getSchedules()
            throws MgmtException
        {
            // Wraps SCHEDULES with isNew false, and each call returns a distinct wrapper object.
            return new ActivationDaemonBean.ScheduleList(this, "SCHEDULES", false);
        }
        
        public void setSchedules(IScheduleList value)
            throws MgmtException
        {
            // Stores the whole list through the generic setAttribute rather than a typed setter. A
            // list from createSchedules can be filled through addSchedule and then stored here.
            super.setAttribute("SCHEDULES", value);
        }
        
        public IScheduleList createSchedules()
            throws MgmtException
        {
            // Differs from getSchedules only in passing isNew true. This method does not store the
            // list it returns.
            return new ActivationDaemonBean.ScheduleList(this, "SCHEDULES", true);
        }
        
        public IMgmtAttributeMetaData getSchedulesMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("SCHEDULES");
        }


        //
        // Start getters/setters for retryTimes
        //
        
        public int getRetryTimes()
            throws MgmtException
        {
            return getIntegerAttribute("RETRY_TIMES");
        }
        
        public void setRetryTimes(int value)
            throws MgmtException
        {
            setIntegerAttribute("RETRY_TIMES", value);
        }
        
        public IMgmtAttributeMetaData getRetryTimesMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("RETRY_TIMES");
        }

    }
    
    
    /**
     * Same map pattern as the containers set, one level down: entries are schedule sub-beans keyed
     * by strings the caller chooses.
     */
    public static class AbstractScheduleList extends MgmtMapBase 
        implements IAbstractActivationDaemonBean.IAbstractScheduleList
    {

        public AbstractScheduleList(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }
        

        public IScheduleType getSchedule(String key)
            throws MgmtException
        {
            return new ActivationDaemonBean.ScheduleType(this, key, false);
        }

        public IScheduleType createSchedule()
            throws MgmtException
        {
            // The new schedule gets the fixed name "schedule" and isNew true but is not added
            // here; addSchedule supplies the key it is stored under.
            return new ActivationDaemonBean.ScheduleType(this, "schedule", true);
        }
        
        public void addSchedule(String key, IScheduleType value)
            throws MgmtException
        {
            super.add(key, value);
        }
        
        public void deleteSchedule(String key)
            throws MgmtException
        {
               super.delete(key);
        }
        
        public IMgmtAttributeMetaData getScheduleMetaData()
            throws MgmtException
        {
            // Metadata uses the lowercase element name "schedule", the same name given to created
            // entries.
            return getAttributeMetaData("schedule");
        }
    }
    
    /**
     * One schedule entry with three string settings. These accessors make no checks, so each value
     * passed in goes to setStringAttribute unchanged.
     */
    public static class AbstractScheduleType extends MgmtSubBeanBase 
        implements IAbstractActivationDaemonBean.IAbstractScheduleType
    {

        public AbstractScheduleType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        
        //
        // Start getters/setters for occursValue
        //
        
        public String getOccursValue()
            throws MgmtException
        {
            return getStringAttribute("OCCURS_VALUE");
        }
        
        public void setOccursValue(String value)
            throws MgmtException
        {
            setStringAttribute("OCCURS_VALUE", value);
        }
        
        public IMgmtAttributeMetaData getOccursValueMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("OCCURS_VALUE");
        }


        //
        // Start getters/setters for actionType
        //
        
        public String getActionType()
            throws MgmtException
        {
            return getStringAttribute("ACTION_TYPE");
        }
        
        public void setActionType(String value)
            throws MgmtException
        {
            setStringAttribute("ACTION_TYPE", value);
        }
        
        public IMgmtAttributeMetaData getActionTypeMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("ACTION_TYPE");
        }


        //
        // Start getters/setters for occursType
        //
        
        public String getOccursType()
            throws MgmtException
        {
            return getStringAttribute("OCCURS_TYPE");
        }
        
        public void setOccursType(String value)
            throws MgmtException
        {
            setStringAttribute("OCCURS_TYPE", value);
        }
        
        public IMgmtAttributeMetaData getOccursTypeMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("OCCURS_TYPE");
        }

    }
    
    
}
