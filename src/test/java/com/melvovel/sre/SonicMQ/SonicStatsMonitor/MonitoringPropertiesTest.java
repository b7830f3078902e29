package com.melvovel.sre.SonicMQ.SonicStatsMonitor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MonitoringPropertiesTest {

    // The seven keys Common reads are shipped; a key that is not there comes back as "!key!".
    @Test
    void shippedSettingsHoldTheKeysCommonReads() {
        String[] keys = {"serverURLs", "monitorUserID", "password", "serverIdentity01", "serverIdentity02",
                "jmxBeanName01", "jmxBeanName02"};
        for (String key : keys) {
            // The key is the failure message, naming which one is missing.
            assertFalse(MonitoringProperties.getString("CollectBrokerStats." + key).startsWith("!"), key);
        }
        assertTrue(MonitoringProperties.getString("CollectBrokerStats.serverURLs").contains("127.0.0.1"));
        assertEquals("!CollectBrokerStats.other!", MonitoringProperties.getString("CollectBrokerStats.other"));
    }
}
