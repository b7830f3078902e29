/*
 * Declares the contract for managing a set of metrics: a lifecycle pair taking an
 * IComponentContext, listing metric descriptions, reading data for chosen metric identities with
 * an optional reset after the read, enabling and disabling metrics and alerts, and reading or
 * changing the collection interval, the refresh interval and whether metric alerts repeat. The
 * enable, disable and query methods take arrays of identities or alerts and return arrays of the
 * same element types.
 */
package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;

/**
 * Interface providing access to management facilities for a set of metrics.
 *  
 */
public interface IMetricsManager
{
    // lifecycle
    public void init(IComponentContext ctx);
    /**
     * Neither lifecycle method declares a checked exception, so any failure can surface only as an
     * unchecked exception.
     */
    public void cleanup();

    // metric introspection
    public IMetricInfo[] getMetricsInfo();
    
    // metric querying 
    public IMetricsData getMetricsData(IMetricIdentity[] pMetricsIds, Boolean bResetAfterRead);
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] pMetricsIds);    
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] pMetricsIds);
    
    // metric manipulation
    public IMetricIdentity[] enableMetrics(IMetricIdentity[] pMetricsIds);
    public IMetricIdentity[] disableMetrics(IMetricIdentity[] pMetricsIds);
    public void              resetMetrics();
    
    //alerting
    public IAlert[] getActiveAlerts();
    public IAlert[] enableAlerts(IAlert[] pAlerts);
    public IAlert[] disableAlerts(IAlert[] pAlerts);
    public IAlert[] getEnabledAlerts(IMetricIdentity[] pMetricsIds);
    
    //settings
    public long getCollectionInterval();
    /**
     * Each setter declares the checked MFException, so callers must handle a rejected setting; the
     * matching getters declare none.
     */
    public void setCollectionInterval(long collectionInterval) throws MFException;
    public long getRefreshInterval();
    public void setRefreshInterval(long refreshInterval) throws MFException;
    public boolean getRepeatMetricAlerts();
    public void setRepeatMetricAlerts(boolean bRepeat) throws MFException;
} // IMetricsManager
