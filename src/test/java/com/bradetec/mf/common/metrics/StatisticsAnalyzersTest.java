package com.bradetec.mf.common.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.impl.Metric;
import com.bradetec.mf.common.metrics.impl.MetricsData;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.metrics.manager.impl.Average;
import com.bradetec.mf.common.metrics.manager.impl.Count;
import com.bradetec.mf.common.metrics.manager.impl.Maximum;
import com.bradetec.mf.common.metrics.manager.impl.Total;
import com.bradetec.mf.common.metrics.manager.impl.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** Statistics fed with values, refreshed in cycles and read through the analyzers. */
class StatisticsAnalyzersTest
{
    /**
     * cycles is the number of past cycles kept, newest first.
     */
    private static IHistoricalStatistic historical(int mode, boolean interval, int history, int cycles)
    {
        IHistoricalStatistic s = (IHistoricalStatistic) StatisticsFactory.createStatistic((short) mode, interval, null, (short) history);
        s.setNumValues(cycles);
        s.refresh(); // first refresh sets the baseline of the first cycle
        return s;
    }

    @Test
    void historyAnalyzersOverCycles()
    {
        // time in queue: accumulated per cycle, averaged per update over the kept cycles
        IHistoricalStatistic time = historical(2, true, 2, 3);
        // Mode 2 with interval true: 10 + 20 = 30 over 2 updates.
        time.updateValue(10); time.updateValue(20); time.refresh();   // cycle 30 / 2 updates
        time.updateValue(60); time.refresh();                         // cycle 60 / 1 update
        assertArrayEquals(new long[] {60, 30}, time.getLastValues());
        assertArrayEquals(new long[] {1, 2}, time.getLastUpdateCounts());
        // The average is per update, not per cycle: 90 / 3 = 30, not (60 + 30) / 2 = 45.
        assertEquals(30, new Average().evaluateValue(time)[0]);
        assertEquals(90, new Total().evaluateValue(time)[0]);
        assertEquals(3, new Count().evaluateValue(time)[0]);

        // max depth: the highest value of any cycle, and the current cycle restarts at the last value
        IHistoricalStatistic depth = historical(3, false, 1, 2);
        // The cycle's max is 9. Then the next cycle starts at the last value 4, so updating with 2
        // leaves it at 4.
        depth.updateValue(5); depth.updateValue(9); depth.updateValue(4); depth.refresh();
        depth.updateValue(2); depth.refresh();
        assertArrayEquals(new long[] {4, 9}, depth.getLastValues());
        assertEquals(9, new Maximum().evaluateValue(depth)[0]);
        // the buffer keeps only the newest 2 cycles once it wraps
        depth.updateValue(7); depth.refresh();
        assertArrayEquals(new long[] {7, 4}, depth.getLastValues());
    }

    @Test
    void sampledStatisticReadsItsProviderAtRefresh()
    {
        // An array so the anonymous provider can see each new value set below.
        long[] source = {42};
        IStatisticProvider p = new IStatisticProvider() {
            public void updateStatistic(ISampledStatistic s) { s.updateValue(source[0]); }
            public void resetStatistic(ISampledStatistic s) { }
        };
        ISampledStatistic s = (ISampledStatistic) StatisticsFactory.createStatistic((short) 0, false, new IStatisticProvider[] {p}, (short) 0);
        s.getStatisticProviders()[0].updateStatistic(s);
        s.refresh();
        source[0] = 50;
        s.getStatisticProviders()[0].updateStatistic(s);
        // Value returns what was sampled at the last refresh (42), not the later 50, together with
        // the currency timestamp.
        long[] v = new Value().evaluateValue(s);
        assertEquals(42, v[0], "the value sampled at the last refresh");
        assertEquals(s.getCurrencyTimestamp(), v[1]);
    }

    @Test
    void updateModesAndInitialValue()
    {
        IStatistic change = StatisticsFactory.createStatistic((short) 1, false, null, (short) 0);
        change.setInitialValue(100);
        // Mode 1 reports the change from the initial value: 130 - 100 = 30.
        change.updateValue(130);
        assertEquals(30, change.getCurrentValue());
        // The initial value can no longer be set once the statistic has been updated.
        assertThrows(IllegalStateException.class, () -> change.setInitialValue(0));

        IStatistic min = StatisticsFactory.createStatistic((short) 4, false, null, (short) 0);
        // Starting at Long.MAX_VALUE lets the first update become the minimum.
        min.setInitialValue(Long.MAX_VALUE);
        min.updateValue(8); min.updateValue(3); min.updateValue(5);
        assertEquals(3, min.getCurrentValue());
        // Modes 0 to 4 are accepted; 5 is not.
        assertThrows(IllegalArgumentException.class, () -> StatisticsFactory.createStatistic((short) 5, false, null, (short) 0));
    }

    @Test
    void alertCrossingRepeatAndClear()
    {
        // The threshold list may hold spaces after the commas.
        IAlert[] alerts = MetricsFactory.createAlerts(MetricsFactory.createMetricIdentity("system.memory.CurrentUsage"), true, "100, 200");
        assertEquals(2, alerts.length);
        Alert high = (Alert) alerts[0];
        // The check fires only on crossing: the value must be strictly above the threshold and not
        // already exceeded. Passing true repeats it while still exceeded. Falling back below
        // clears it without firing.
        assertFalse(high.check(100, false), "equal to the threshold is not a crossing");
        assertTrue(high.check(150, false));
        assertFalse(high.check(160, false), "no repeat while still past the threshold");
        assertTrue(high.check(170, true) && high.isRepeat());
        assertFalse(high.check(90, false));
        assertFalse(high.isExceeded());
        Alert low = (Alert) MetricsFactory.createAlert(high.getMetricIdentity(), false, 10);
        assertTrue(low.check(5, false));
        // Every threshold in the list must be a number.
        assertThrows(IllegalArgumentException.class, () -> MetricsFactory.createAlerts(high.getMetricIdentity(), true, "1,x"));
    }

    @Test
    void identityNamesAndPatterns()
    {
        IMetricIdentity queue = MetricsFactory.createMetricIdentity(MetricsFactory.createMetricIdentity("queue.messages.Count"), "a.b%c");
        // In the instance name '.' is escaped as "%." and '%' as "%%", so the absolute name parses
        // back to an equal identity.
        assertEquals("queue.messages.Count.a%.b%%c", queue.getAbsoluteName());
        assertEquals(queue, MetricsFactory.createMetricIdentity(queue.getAbsoluteName()));
        // Empty components are kept, and "*" is a component of its own.
        assertArrayEquals(new String[] {"a", "b", "", "*"}, MetricsFactory.createMetricIdentity("a.b..*").getNameComponents());
        assertTrue(queue.isInstanceOf(MetricsFactory.createMetricIdentity("queue.messages.Count.a*")));
        assertFalse(queue.isInstanceOf(MetricsFactory.createMetricIdentity("queue.messages.Count.x*")));
    }

    @Test
    void metricsDataCarriesTriggeredAlertsThroughSerialization() throws Exception
    {
        IMetricIdentity id = MetricsFactory.createMetricIdentity(new String[] {"system", "threads", "CurrentTotal"});
        Metric m = (Metric) MetricsFactory.createMetric(id, 77, 1234);
        m.setTriggeredAlerts(new IAlert[] {MetricsFactory.createAlert(id, true, 50)});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // 1000 is the currency timestamp read back below; the triggered alerts have to survive
            // serialization too.
            out.writeObject(MetricsFactory.createMetricsData(new IMetric[] {m}, 1000));
        }
        IMetricsData read = (IMetricsData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        IMetric r = read.getMetrics()[0];
        assertEquals(id, r.getMetricIdentity());
        assertEquals(77, r.getValue());
        assertEquals(1000, read.getCurrencyTimestamp());
        assertEquals(MetricsFactory.createAlert(id, true, 50), r.getTriggeredAlerts()[0]);
        assertTrue(read instanceof MetricsData);
    }
}
