package com.bradetec.mf.comm;

import com.bradetec.mf.common.runtime.INotification;

/**
 * Receives the management notifications directed to a connector.
 */
public interface INotificationListener
{
    /**
     * Called on a new thread for each notification, not on the JMS delivery thread.
     */
    public void handleNotification(INotification notification, Object handback);
}
