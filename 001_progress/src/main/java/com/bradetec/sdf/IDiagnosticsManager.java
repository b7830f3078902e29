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

    /** The process the manager runs in, for instructions that end it. */
    public void setShutdownInterface(IShutdown shutdown);

    /**
     * Executes diagnostics instructions, one per line: "<subsystem> <operation> [name=value ...]",
     * e.g. "sonic.mf.metrics updateTraceLevel doiID=Statistics integerTraceLevel=2". The
     * operations are describe, listDiagnosticsInstances, showTraceLevel, updateTraceLevel,
     * dumpState and the provider's own operations; doiID names the diagnosed instance. An empty
     * text lists the registered subsystems.
     * @return the results, one block per instruction
     */
    public String executeDiagnosticsInstructions(String instructions);
}
