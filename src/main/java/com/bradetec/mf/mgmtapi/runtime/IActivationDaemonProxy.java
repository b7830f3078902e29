package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IChildContainerState;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Runtime proxy for an Activation Daemon component: the state of the containers it launches and their start and stop.
 */
public interface IActivationDaemonProxy
{
    /**
     * Reads several attributes in one call. The result is a JMX AttributeList of name and value
     * pairs.
     */
    public AttributeList getAttributes(String[] attributes);

    public AttributeList setAttributes(AttributeList attributes);

    public String getClassname();

    public String getClasspath();

    public String getConfigID();

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public String getReleaseVersion();

    public Short getState();

    public String getStateString();

    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    public String getTraceMaskValues();

    public Long getUptime();

    /**
     * activate and deactivate take an artifact ID, while launch below takes a config ID.
     */
    public void activate(String artifactID);

    public void clearError();

    public void deactivate(String artifactID);

    public IChildContainerState[] getChildStates();

    public void launch(String configID);

    public void reload();

    public void start();

    public void stop();

    /**
     * Under the JMX listener contract, the handback is passed back to the listener with each
     * notification. This lets one listener tell its registrations apart.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);

    /**
     * Takes no filter or handback, so it cannot single out one of several registrations of the
     * same listener.
     */
    public void removeNotificationListener(NotificationListener listener);
}
