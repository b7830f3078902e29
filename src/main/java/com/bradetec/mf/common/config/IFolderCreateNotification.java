package com.bradetec.mf.common.config;

/**
 * Naming notification: a folder was created.
 */
public interface IFolderCreateNotification extends INamingNotification
{
}
