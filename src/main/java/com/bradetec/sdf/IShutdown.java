package com.bradetec.sdf;

/**
 * The container, as the diagnostics manager sees it: it can be asked to shut down by a caller that
 * knows its start timestamp.
 */
public interface IShutdown
{
    void shutdownCallback( long callerID );
}
