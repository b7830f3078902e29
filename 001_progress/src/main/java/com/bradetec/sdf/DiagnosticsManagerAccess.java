package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsContext;

import java.util.ArrayList;

/**
 * Access to the process-wide diagnostics manager. createManager makes it on first use; until
 * then getManager returns null.
 */
public final class DiagnosticsManagerAccess
{
    private static IDiagnosticsManager s_manager;

    private DiagnosticsManagerAccess()
    {
    }

    public static synchronized IDiagnosticsManager createManager()
    {
        if (s_manager == null)
        {
            s_manager = new Manager();
        }
        return s_manager;
    }

    public static synchronized IDiagnosticsManager getManager()
    {
        return s_manager;
    }

    /** A context for a provider that is not registered with a manager. */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider provider)
    {
        createManager();
        return new DiagnosticsContext(provider.getSubsystemName(), provider.getSubsystemID());
    }

    private static final class Manager implements IDiagnosticsManager
    {
        private final ArrayList m_providers = new ArrayList();
        private volatile String m_containerName;

        public synchronized IDiagnosticsContext register(IDiagnosticsProvider provider)
        {
            if (!m_providers.contains(provider))
            {
                m_providers.add(provider);
            }
            return new DiagnosticsContext(provider.getSubsystemName(), provider.getSubsystemID());
        }

        public synchronized void unregister(IDiagnosticsProvider provider)
        {
            m_providers.remove(provider);
        }

        public synchronized IDiagnosticsProvider[] getProviders()
        {
            return (IDiagnosticsProvider[]) m_providers.toArray(new IDiagnosticsProvider[m_providers.size()]);
        }

        public String getContainerName()
        {
            return m_containerName;
        }

        public void setContainerName(String containerName)
        {
            m_containerName = containerName;
        }
    }
}
