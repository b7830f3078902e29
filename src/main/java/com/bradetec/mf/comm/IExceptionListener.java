package com.bradetec.mf.comm;

/**
 * Told when a management connection fails.
 */
public interface IExceptionListener
{
    /**
     * Called after the connector is closed, or when connect fails on security.
     */
    public void onException(Exception e);
}
