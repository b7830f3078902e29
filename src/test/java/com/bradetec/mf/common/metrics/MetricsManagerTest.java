package com.bradetec.mf.common.metrics;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A component's metrics manager: values fed in, metrics read back, alerts sent as notifications. */
class MetricsManagerTest
{
    private static final IMetricIdentity MEMORY = MetricsFactory.createMetricIdentity("system.memory.CurrentUsage");
    private static final IMetricIdentity RECEIVED = MetricsFactory.createMetricIdentity("queue.messages.ReceivedPerSecond");

    private final IComponentContext ctx = mock(IComponentContext.class);
    private final INotification notification = mock(INotification.class);
    private final MetricsManager mm = new MetricsManager(new IMetricInfo[] {
        MetricsFactory.createMetricInfo(MEMORY, (short) 0, "Heap used", null, false, false, true, false, "bytes"),
        MetricsFactory.createMetricInfo(RECEIVED, (short) 8, "Received per second", null, true, true, true, true, "messages per second") });

    @AfterEach
    void cleanup()
    {
        mm.cleanup();
    }

    @Test
    void valuesAlertsAndRates() throws Exception
    {
        when(ctx.getComponentName()).thenReturn(new CanonicalName("Domain1", "ct1", "broker1"));
        when(ctx.createNotification(anyShort(), anyString(), anyString(), anyInt())).thenReturn(notification);
        mm.init(ctx);

        IAlert[] enabled = mm.enableAlerts(new IAlert[] {
            MetricsFactory.createAlert(MEMORY, true, 100),
            MetricsFactory.createAlert(MEMORY, false, 10) }); // low thresholds not supported
        assertEquals(1, enabled.length);

        IStatistic memory = StatisticsFactory.createStatistic((short) 0, false, null, (short) 0);
        memory.updateValue(500);
        mm.registerMetric(MEMORY, memory); // starts refreshing: the first refresh checks the alert

        verify(ctx, timeout(5000)).sendNotification(notification);
        verify(ctx).createNotification((short) 0, "alert", "system.memory.CurrentUsage", 3);
        verify(notification).setAttribute("Threshold", 100L);
        verify(notification).setAttribute("Value", 500L);
        verify(notification).setAttribute("ThresholdType", "high");

        IMetric m = mm.getMetricsData(new IMetricIdentity[] {MEMORY}, Boolean.TRUE).getMetrics()[0];
        assertEquals(500, m.getValue());
        assertEquals(100, m.getTriggeredAlerts()[0].getThresholdValue());

        // instance metrics are dynamic: only the instances matching an enabled pattern are collected
        mm.enableMetrics(new IMetricIdentity[] {MetricsFactory.createMetricIdentity(RECEIVED, "Q*")});
        IMetricIdentity q1 = MetricsFactory.createMetricIdentity(RECEIVED, "Q1");
        assertTrue(mm.isInstanceEnabled(q1));
        assertFalse(mm.isInstanceEnabled(MetricsFactory.createMetricIdentity(RECEIVED, "X1")));
        IStatistic received = StatisticsFactory.createStatistic((short) 2, false, null, (short) 0);
        mm.registerMetric(q1, received);
        received.updateValue(1000);
        Thread.sleep(200);
        long rate = mm.getMetricsData(new IMetricIdentity[] {q1}, Boolean.FALSE).getMetrics()[0].getValue();
        assertTrue(rate > 0 && rate <= 5000, "1000 messages over at least 200 ms: " + rate);

        assertThrows(IllegalArgumentException.class, () -> mm.registerMetric(RECEIVED, received));
        assertThrows(MFException.class, () -> mm.setRefreshInterval(1000));
        assertThrows(IllegalArgumentException.class, () -> mm.getMetricAnalyzer((short) 14));
    }
}
