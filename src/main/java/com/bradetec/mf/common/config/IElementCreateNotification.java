package com.bradetec.mf.common.config;

/**
 * Naming notification: an element was created.
 */
public interface IElementCreateNotification extends INamingNotification
{
}
