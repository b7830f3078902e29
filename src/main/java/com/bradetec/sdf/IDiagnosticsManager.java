package com.bradetec.sdf;

/**
 * The diagnostics manager of a process: subsystems register with it, and it runs diagnostics
 * instructions on them.
 */
public interface IDiagnosticsManager
{
    /**
     * In DiagnosticsManager, a provider with a name that is already registered replaces the
     * earlier one.
     */
    IDiagnosticsContext register( IDiagnosticsProvider provider );

    String getContainerName();

    void setContainerName( String containerName );

    void setShutdownInterface( IShutdown shutdown );

    /**
     * Runs instructions, one a line, each "&lt;subsystem&gt; &lt;operation&gt; [name=value ...]".
     * @return the results, one after the other
     */
    String executeDiagnosticsInstructions( String instructions );
}
