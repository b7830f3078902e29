package com.bradetec.mf.common.config;

/**
 * Naming notification: getName was renamed to getNewName.
 */
public interface IRenameNotification extends INamingNotification
{
    /**
     * The name getName holds after the rename.
     */
    public String getNewName();
}
