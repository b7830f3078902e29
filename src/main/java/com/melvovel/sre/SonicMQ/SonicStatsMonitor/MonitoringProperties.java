/*
 * Looks up configuration text by key in a resource bundle that is loaded once, when the class
 * initializes; a missing key returns a marker string instead of throwing.
 */
package com.melvovel.sre.SonicMQ.SonicStatsMonitor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MonitoringProperties {    

    private static final String BUNDLE_NAME = "com.melvovel.sre.SonicMQ.SonicStatsMonitor.Monitoring"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private MonitoringProperties() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key "a.b" comes back as "!a.b!", so callers get that text as the value
            // rather than null.
            return '!' + key + '!';
        }
    }
}
