package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChangeHandler;

/**
 * Registration for the change notifications of directory elements named by storage names.
 */
public interface IDirectoryAdminNotifications
{
    /** Told about the changes of every element. */
    public void registerElementChangeHandler(IElementChangeHandler elementChangeHandler);

    /** Told about the changes of one element. */
    public void registerElementChangeHandler(String element, IElementChangeHandler elementChangeHandler);

    /**
     * Pass the same handler instance that was registered for all elements.
     */
    public void unregisterElementChangeHandler(IElementChangeHandler elementChangeHandler);

    /**
     * Removes the handler from one element's notifications, matching the two-argument register.
     */
    public void unregisterElementChangeHandler(String element, IElementChangeHandler elementChangeHandler);
}
