package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.INamingNotification;

import java.util.ArrayList;

/**
 * Told of changes of the logical name space (folders and elements created, deleted, renamed).
 */
public interface INamingListener
{
    /**
     * A single change; onNotifications delivers several at once.
     */
    public void onNotification(INamingNotification notification);

    /**
     * A list of INamingNotification.
     */
    public void onNotifications(ArrayList notifications);
}
