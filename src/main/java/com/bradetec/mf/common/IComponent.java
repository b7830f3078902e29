package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * A component hosted by a container. The container initializes it with its context, starts and
 * stops it, and hands it the changes of the configurations it registered interest in.
 */
public interface IComponent
{
    /**
     * The context passed here is the component's handle to its container.
     */
    public void init(IComponentContext context);

    public void start();

    public void stop();

    /**
     * Ends the component's life, after stop.
     */
    public void destroy();

    /** One of the IComponentState states. */
    public Short getState();

    public String getStateString();

    /** Milliseconds since the component was started, 0 when it is not running. */
    public Long getUptime();

    public void enableMetrics(IMetricIdentity[] metricIds);

    public void disableMetrics(IMetricIdentity[] metricIds);

    /** The instance names of an instance metric, or null. */
    public String[] getInstanceMetricNames(IMetricIdentity metricId);

    /** The attributes the component adds to its management bean, or null. */
    public MBeanAttributeInfo[] getAttributeInfos();

    public MBeanOperationInfo[] getOperationInfos();

    public MBeanNotificationInfo[] getNotificationInfos();

    /**
     * The bits of the mask are described by getTraceMaskValues.
     */
    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    /** The meaning of the trace mask bits, as "1=verbose,2=...". */
    public String getTraceMaskValues();

    /**
     * Delivers a change of a configuration the component registered interest in.
     */
    public void handleElementChange(IElementChange elementChange);

    /**
     * Delivers naming changes of the directory file system, such as renamed or deleted files.
     */
    public void handleFSNamingNotification(INamingNotification notification);

    /**
     * Delivers file changes registered through IComponentContext.registerFileChangeInterest.
     */
    public void handleFileChange(IFSElementChange fileChange);
}
