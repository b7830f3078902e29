package com.bradetec.mf.common.config;

/**
 * Told of changes of the logical name space (renames, creations, deletions).
 */
public interface INameChangeHandler
{
    /**
     * Gets a create, delete, rename or meta attributes notification.
     */
    public void onNamingNotification(INamingNotification notification);
}
