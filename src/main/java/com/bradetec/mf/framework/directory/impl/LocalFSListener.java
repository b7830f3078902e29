package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.view.INamingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The in-process listener once the file-system interface is used: element changes come with
 * logical names, and naming changes (folder creates and deletes, renames) go to the name change
 * handlers.
 */
final class LocalFSListener extends LocalListener implements INamingListener
{
    private final HashSet m_namingHandlers = new HashSet();

    synchronized void registerNamingHandler(INameChangeHandler handler)
    {
        m_namingHandlers.add(handler);
    }

    synchronized void unregisterNamingHandler(INameChangeHandler handler)
    {
        m_namingHandlers.remove(handler);
    }

    public void onNotification(INamingNotification notification)
    {
        HashSet handlers;
        synchronized (this)
        {
            // Handlers are called on a copy, outside the lock, so one may register or unregister
            // during the callback.
            handlers = (HashSet)m_namingHandlers.clone();
        }
        for (Iterator it = handlers.iterator(); it.hasNext(); )
            ((INameChangeHandler)it.next()).onNamingNotification(notification);
    }

    public void onNotifications(ArrayList notifications)
    {
        // In list order; an exception from one handler stops the rest of the batch.
        for (int i = 0; i < notifications.size(); i++)
            onNotification((INamingNotification)notifications.get(i));
    }
}
