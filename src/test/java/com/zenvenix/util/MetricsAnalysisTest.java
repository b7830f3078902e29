package com.zenvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class MetricsAnalysisTest {
    /** A metric missing from the previous snapshot counts from zero; the others are still diffed. */
    @Test
    void newMetricCountsFromZero() {
        MetricsAnalysis m = new MetricsAnalysis("a.");
        Properties p = new Properties();
        p.setProperty("a.x", "5");
        m.filterMetrics(p);
        m.getIncremental();
        p.setProperty("a.x", "7");
        p.setProperty("a.y", "3");
        m.filterMetrics(p);
        Properties inc = m.getIncremental();
        assertEquals("2", inc.getProperty("a.x"));
        assertEquals("3", inc.getProperty("a.y"));
        assertEquals("40.0", m.getPrecentIncrease().getProperty("a.x"));
    }
}
