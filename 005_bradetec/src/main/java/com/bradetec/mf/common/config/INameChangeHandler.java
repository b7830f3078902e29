package com.bradetec.mf.common.config;

/**
 * Told of changes of the logical name space (renames, creations, deletions) through
 * onNamingNotification. A handler implements onNamingNotification or, under its other name,
 * onNotification; each default hands the call to the other.
 */
public interface INameChangeHandler
{
    public default void onNamingNotification(INamingNotification notification)
    {
        onNotification(notification);
    }

    public default void onNotification(INamingNotification notification)
    {
        onNamingNotification(notification);
    }
}
