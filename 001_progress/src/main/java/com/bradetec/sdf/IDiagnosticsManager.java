package com.bradetec.sdf;

/**
 * The process-wide registry of diagnostics providers.
 */
public interface IDiagnosticsManager
{
    /** Registers the provider and gives it its context. */
    public IDiagnosticsContext register(IDiagnosticsProvider provider);

    public void unregister(IDiagnosticsProvider provider);

    /** The providers registered, in registration order. */
    public IDiagnosticsProvider[] getProviders();

    /** The name of the container the process runs, or null outside a container. */
    public String getContainerName();

    public void setContainerName(String containerName);
}
