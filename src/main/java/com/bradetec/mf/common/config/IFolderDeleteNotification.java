package com.bradetec.mf.common.config;

/**
 * Naming notification: a folder was deleted.
 */
public interface IFolderDeleteNotification extends INamingNotification
{
}
