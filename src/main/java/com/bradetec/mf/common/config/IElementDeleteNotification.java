package com.bradetec.mf.common.config;

/**
 * Naming notification: an element was deleted.
 */
public interface IElementDeleteNotification extends INamingNotification
{
}
