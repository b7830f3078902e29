package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsContext;
import com.bradetec.sdf.impl.DiagnosticsManager;

/**
 * Holds the one diagnostics manager of the process.
 */
public final class DiagnosticsManagerAccess
{
    private static IDiagnosticsManager s_manager;

    private DiagnosticsManagerAccess()
    {
    }

    /**
     * Creates the manager on the first call; later calls return the same one.
     */
    public static synchronized IDiagnosticsManager createManager()
    {
        // The check runs under the class lock, so concurrent first calls still create only one
        // manager.
        if (s_manager == null)
        {
            s_manager = new DiagnosticsManager();
        }
        return s_manager;
    }

    /**
     * @return the manager, or null when none was created
     */
    public static synchronized IDiagnosticsManager getManager()
    {
        return s_manager;
    }

    /**
     * A context for a provider that is not registered because there is no manager.
     */
    public static IDiagnosticsContext createContext( IDiagnosticsProvider provider )
    {
        // Built the same way DiagnosticsManager.register builds a context, but the provider is not
        // registered, so instructions never reach it.
        return new DiagnosticsContext(provider.getSubsystemName(), provider.getSubsystemID());
    }
}
