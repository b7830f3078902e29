package com.bradetec.mf.common.metrics;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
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
    /**
     * MEMORY is only ever registered as itself; RECEIVED is registered through instances below.
     */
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
        // Stops the refreshing that init and registerMetric start, so no cycle of one test runs
        // into the next. It is also called in tests that never call init.
        mm.cleanup();
    }

    @Test
    void valuesAlertsAndRates() throws Exception
    {
        when(ctx.getComponentName()).thenReturn(new CanonicalName("Domain1", "ct1", "broker1"));
        // sendNotification is verified with this same mock, so createNotification has to hand it
        // back.
        when(ctx.createNotification(anyShort(), anyString(), anyString(), anyInt())).thenReturn(notification);
        mm.init(ctx);

        // Only the high alert is accepted, so one of the two comes back.
        IAlert[] enabled = mm.enableAlerts(new IAlert[] {
            MetricsFactory.createAlert(MEMORY, true, 100),
            MetricsFactory.createAlert(MEMORY, false, 10) }); // low thresholds not supported
        assertEquals(1, enabled.length);

        IStatistic memory = StatisticsFactory.createStatistic((short) 0, false, null, (short) 0);
        memory.updateValue(500);
        mm.registerMetric(MEMORY, memory); // starts refreshing: the first refresh checks the alert

        // The refresh runs on another thread, so this waits up to 5 s for the alert instead of
        // checking at once.
        verify(ctx, timeout(5000)).sendNotification(notification);
        verify(ctx).createNotification((short) 0, "alert", "system.memory.CurrentUsage", 3);
        verify(notification).setAttribute("Threshold", 100L);
        verify(notification).setAttribute("Value", 500L);
        verify(notification).setAttribute("ThresholdType", "high");

        // The Boolean.TRUE read is the one whose triggered alerts are checked.
        IMetric m = mm.getMetricsData(new IMetricIdentity[] {MEMORY}, Boolean.TRUE).getMetrics()[0];
        assertEquals(500, m.getValue());
        assertEquals(100, m.getTriggeredAlerts()[0].getThresholdValue());

        // instance metrics are dynamic: only the instances matching an enabled pattern are collected
        mm.enableMetrics(new IMetricIdentity[] {MetricsFactory.createMetricIdentity(RECEIVED, "Q*")});
        // "Q*" matches Q1 but not X1.
        IMetricIdentity q1 = MetricsFactory.createMetricIdentity(RECEIVED, "Q1");
        assertTrue(mm.isInstanceEnabled(q1));
        assertFalse(mm.isInstanceEnabled(MetricsFactory.createMetricIdentity(RECEIVED, "X1")));
        // Mode 2 accumulates its updates, so the rate is computed from the 1000 below.
        IStatistic received = StatisticsFactory.createStatistic((short) 2, false, null, (short) 0);
        mm.registerMetric(q1, received);
        received.updateValue(1000);
        // Gives the rate at least 200 ms to spread over: 1000 / 0.2 s = 5000 per second is the
        // highest value it can read.
        Thread.sleep(200);
        long rate = mm.getMetricsData(new IMetricIdentity[] {q1}, Boolean.FALSE).getMetrics()[0].getValue();
        assertTrue(rate > 0 && rate <= 5000, "1000 messages over at least 200 ms: " + rate);
        // an alert on an instance metric node applies to each active instance
        mm.enableAlerts(new IAlert[] {MetricsFactory.createAlert(RECEIVED, true, 10)});
        // The alert on the node shows up as an alert on q1 with the same threshold, compared by
        // equals.
        assertTrue(java.util.Arrays.asList(mm.getActiveAlerts()).contains(MetricsFactory.createAlert(q1, true, 10)));

        // Registering under the bare node rather than an instance of it is refused.
        assertThrows(IllegalArgumentException.class, () -> mm.registerMetric(RECEIVED, received));
        assertThrows(MFException.class, () -> mm.setRefreshInterval(1000));
        // 14 is not an analyzer type the manager accepts; this file uses 8 and 9.
        assertThrows(IllegalArgumentException.class, () -> mm.getMetricAnalyzer((short) 14));
    }

    @Test
    void historyDepthLimitUsesTheNewInterval() throws Exception
    {
        when(ctx.getComponentName()).thenReturn(new CanonicalName("Domain1", "ct1", "broker1"));
        mm.init(ctx);
        // 24 h of 20 s refreshes would keep 4320 values; at most 250 are allowed
        assertThrows(MFException.class, () -> mm.setCollectionInterval(24 * 60 * 60 * 1000L));
        // 3600 s / 20 s = 180 values, within the limit.
        mm.setCollectionInterval(60 * 60 * 1000L);
        // 3600 s / 5 s = 720 values. The check uses the one-hour collection interval set just
        // above.
        assertThrows(MFException.class, () -> mm.setRefreshInterval(5000)); // 720 values
    }

    @Test
    void instancePatternWithoutTrailingStar()
    {
        mm.enableMetrics(new IMetricIdentity[] {MetricsFactory.createMetricIdentity(RECEIVED, "*1")});
        // The leading star matches any prefix, so "Q11", which ends in 1, is enabled.
        assertTrue(mm.isInstanceEnabled(MetricsFactory.createMetricIdentity(RECEIVED, "Q11")));
    }

    @Test
    void diagnosticsInstructionsReachTheMetricsSubsystem()
    {
        // Each line is one instruction. Errors come back in the output text rather than being
        // thrown, so a bad one does not stop the rest.
        String out = com.bradetec.sdf.DiagnosticsManagerAccess.getManager().executeDiagnosticsInstructions(
            "sonic.mf.metrics showTraceLevel doiID=Statistics\n"
            + "sonic.mf.metrics listDiagnosticsInstances\n"
            + "sonic.mf.metrics updateTraceLevel doiID=Metrics integerTraceLevel=x\n"
            + "nosuch.subsystem describe");
        assertTrue(out.contains("Trace level for \"sonic.mf.metrics\" [Statistics] is 0"), out);
        assertTrue(out.contains("Statistics, Metrics"), out);
        // "x" is not an integer, so the third instruction fails.
        assertTrue(out.contains("NumberFormatException"), out);
        assertTrue(out.contains("Unknown subsystem 'nosuch.subsystem'"), out);
    }

    @Test
    void historicalRateAndPeakRateOverARefreshCycle() throws Exception
    {
        IMetricIdentity rateId = MetricsFactory.createMetricIdentity("broker.messages.ReceivedPerSecond");
        IMetricIdentity peakId = MetricsFactory.createMetricIdentity("broker.messages.PeakReceivedPerSecond");
        // A separate manager with only a rate (8) and a peak rate (9) metric; it is cleaned up in
        // the finally below because it is not mm.
        MetricsManager m = new MetricsManager(new IMetricInfo[] {
            MetricsFactory.createMetricInfo(rateId, (short) 8, "rate", null, false, false, true, false, "per second"),
            MetricsFactory.createMetricInfo(peakId, (short) 9, "peak", null, false, false, true, false, "per second") });
        when(ctx.getComponentName()).thenReturn(new CanonicalName("Domain1", "ct1", "broker1"));
        try {
            m.init(ctx);
            IHistoricalStatistic received = (IHistoricalStatistic) StatisticsFactory.createStatistic((short) 2, true, null, (short) 1);
            m.registerMetric(rateId, received);
            // One statistic feeds both metrics.
            m.registerMetric(peakId, received);
            m.setRefreshInterval(5000); // restarts the cycles: the first refresh sets the baseline
            // The updates come after the baseline refresh, so all of them fall into the first full
            // 5 s cycle.
            Thread.sleep(1000);
            received.updateValue(600);
            received.updateValue(400);
            // getLastValues stays null until a cycle closes; this polls for up to 100 × 100 ms =
            // 10 s.
            for (int i = 0; i < 100 && received.getLastValues() == null; i++) {
                Thread.sleep(100);
            }
            // 600 + 400 accumulated in one cycle.
            assertArrayEquals(new long[] {1000}, received.getLastValues());
            IMetric[] metrics = m.getMetricsData(new IMetricIdentity[] {rateId, peakId}, Boolean.FALSE).getMetrics();
            for (int i = 0; i < 2; i++) {
                // 1000 / 5 s = 200 per second, with ±40 for timing. With a single cycle the peak
                // equals the rate.
                assertTrue(Math.abs(metrics[i].getValue() - 200) <= 40, "1000 messages over about 5 s: " + metrics[i].getValue());
            }
        } finally {
            m.cleanup();
        }
    }
}
