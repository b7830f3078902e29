package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.util.Map;

/**
 * What a component uses to register the statistics behind its metrics.
 */
public interface IMetricsRegistrar
{
    public void registerMetric(IMetricIdentity id, IStatistic statistic);

    /**
     * The analyzer derives the metric's value and currency time from the statistic through
     * evaluateValue.
     */
    public void registerMetric(IMetricIdentity id, IMetricAnalyzer analyzer, IStatistic statistic);

    public void unregisterMetric(IMetricIdentity id);

    public void unregisterMetric(IMetricIdentity id, IStatistic statistic);

    public void registerStatistic(IStatistic statistic);

    public void unregisterStatistic(IStatistic statistic);

    /** True when the instance metric is enabled (by its node or by a pattern). */
    public boolean isInstanceEnabled(IMetricIdentity id);

    /** The category and extra attributes of the alert notifications sent for this component. */
    public void registerAlertNotificationProperties(short category, Map attributes);

    public long getRefreshInterval();

    /**
     * Declares MFException, so a refused interval reaches the caller as a checked exception.
     */
    public void setRefreshInterval(long refreshInterval) throws MFException;

    public long getCollectionInterval();

    /**
     * Declares MFException, so a refused interval reaches the caller as a checked exception.
     */
    public void setCollectionInterval(long collectionInterval) throws MFException;

    public boolean getRepeatMetricAlerts();

    public void setRepeatMetricAlerts(boolean bRepeat) throws MFException;
}
