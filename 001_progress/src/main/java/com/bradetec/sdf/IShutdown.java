package com.bradetec.sdf;

/**
 * The process hosting the diagnostics manager (the container): it shuts down when called back
 * with the identity it was started with.
 */
public interface IShutdown
{
    public void shutdownCallback(long callerID);
}
