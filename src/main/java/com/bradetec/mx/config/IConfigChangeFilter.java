package com.bradetec.mx.config;

/**
 * Decides which config changes a listener is told of.
 */
public interface IConfigChangeFilter
{
    /**
     * Returning false keeps the change from the listener it was registered with.
     */
    public boolean isConfigChangeEnabled(ConfigChange change);
}
