package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.INotification;

/**
 * A component that handles the management notifications it subscribed to inside the container.
 */
public interface INotificationHandler
{
    /**
     * Called for each notification the component subscribed to in this container.
     */
    public void handleNotification(INotification notification);
}
