package com.bradetec.mf.common.config;

/**
 * A change in the naming tree (element or folder created, deleted or renamed); getName is the
 * name of the entity it concerns.
 */
public interface INamingNotification
{
    /**
     * For a rename this is the old name; getNewName gives the new one.
     */
    public String getName();
}
