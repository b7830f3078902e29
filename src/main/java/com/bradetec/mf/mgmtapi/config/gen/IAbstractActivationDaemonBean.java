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
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;

/**
 * Accessors of the ActivationDaemonBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractActivationDaemonBean.
 */
public interface IAbstractActivationDaemonBean extends IMgmtBeanBase
{
    String getArchiveName() throws MgmtException;

    void setArchiveName(String value) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * Classname has a getter and metadata but no setter, so it is read-only through this
     * interface.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    /**
     * Only classpath offers an overload that takes a default value. Archive name and classname do
     * not.
     */
    String getClasspath(String defValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    /**
     * The containers set has no setter and no create method. Change it through its own add and
     * delete calls.
     */
    IActivationDaemonBean.IContainersSet getContainers() throws MgmtException;

    IMgmtAttributeMetaData getContainersMetaData() throws MgmtException;

    /**
     * Children are reached by string key. createContainer returns a child, and addContainer takes
     * a key and a child, so these are separate calls.
     */
    public interface IAbstractContainersSet extends IMgmtMapBase
    {
        IActivationDaemonBean.IChildType getContainer(String key) throws MgmtException;

        IActivationDaemonBean.IChildType createContainer() throws MgmtException;

        void addContainer(String key, IActivationDaemonBean.IChildType value) throws MgmtException;

        void deleteContainer(String key) throws MgmtException;

        IMgmtAttributeMetaData getContainerMetaData() throws MgmtException;

    }

    public interface IAbstractChildType extends IMgmtSubBeanBase
    {
        /**
         * The retry interval is a long in seconds, while the retry count below is an int.
         */
        long getRetryIntervalSeconds() throws MgmtException;

        void setRetryIntervalSeconds(long value) throws MgmtException;

        IMgmtAttributeMetaData getRetryIntervalSecondsMetaData() throws MgmtException;

        /**
         * The reference is typed only as IMgmtBeanBase, so the compiler does not limit which kind
         * of bean is passed.
         */
        IMgmtBeanBase getContainerRef() throws MgmtException;

        void setContainerRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getContainerRefMetaData() throws MgmtException;

        IActivationDaemonBean.IScheduleList getSchedules() throws MgmtException;

        void setSchedules(IActivationDaemonBean.IScheduleList value) throws MgmtException;

        IActivationDaemonBean.IScheduleList createSchedules() throws MgmtException;

        IMgmtAttributeMetaData getSchedulesMetaData() throws MgmtException;

        int getRetryTimes() throws MgmtException;

        void setRetryTimes(int value) throws MgmtException;

        IMgmtAttributeMetaData getRetryTimesMetaData() throws MgmtException;

    }

    /**
     * Schedules are keyed by string, the same way as containers: create returns an entry, and add
     * stores one under a key.
     */
    public interface IAbstractScheduleList extends IMgmtMapBase
    {
        IActivationDaemonBean.IScheduleType getSchedule(String key) throws MgmtException;

        IActivationDaemonBean.IScheduleType createSchedule() throws MgmtException;

        void addSchedule(String key, IActivationDaemonBean.IScheduleType value) throws MgmtException;

        void deleteSchedule(String key) throws MgmtException;

        IMgmtAttributeMetaData getScheduleMetaData() throws MgmtException;

    }

    public interface IAbstractScheduleType extends IMgmtSubBeanBase
    {
        String getOccursValue() throws MgmtException;

        void setOccursValue(String value) throws MgmtException;

        IMgmtAttributeMetaData getOccursValueMetaData() throws MgmtException;

        String getActionType() throws MgmtException;

        void setActionType(String value) throws MgmtException;

        IMgmtAttributeMetaData getActionTypeMetaData() throws MgmtException;

        String getOccursType() throws MgmtException;

        void setOccursType(String value) throws MgmtException;

        IMgmtAttributeMetaData getOccursTypeMetaData() throws MgmtException;

    }

}
