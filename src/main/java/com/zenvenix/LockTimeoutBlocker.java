/*
 * Serializable record of one blocker reported by LockTimeoutException, holding an application
 * name, host name and process ID that are set once at construction, since no setters exist.
 */
package com.zenvenix;

import java.io.Serializable;

public final class LockTimeoutBlocker implements Serializable {
    private String applicationName;
    private String hostName;
    private int PID;

    public LockTimeoutBlocker(String applicationName, String hostName, int PID) {
        this.applicationName = applicationName;
        this.hostName = hostName;
        this.PID = PID;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPID() {
        return PID;
    }
}
