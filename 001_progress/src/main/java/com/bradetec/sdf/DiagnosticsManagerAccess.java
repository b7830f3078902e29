package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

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
        private volatile IShutdown m_shutdown;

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

        public void setShutdownInterface(IShutdown shutdown)
        {
            m_shutdown = shutdown;
        }

        public String executeDiagnosticsInstructions(String instructions)
        {
            StringBuffer result = new StringBuffer();
            StringTokenizer lines = new StringTokenizer(instructions == null ? "" : instructions, "\r\n");
            if (!lines.hasMoreTokens())
            {
                result.append("Subsystems:");
                IDiagnosticsProvider[] providers = getProviders();
                for (int i = 0; i < providers.length; i++)
                {
                    result.append(IDiagnosticsConstants.NEWLINE).append("  ").append(providers[i].getSubsystemName());
                }
                return result.toString();
            }
            while (lines.hasMoreTokens())
            {
                String line = lines.nextToken().trim();
                if (line.length() == 0)
                {
                    continue;
                }
                if (result.length() > 0)
                {
                    result.append(IDiagnosticsConstants.NEWLINE);
                }
                result.append("> ").append(line).append(IDiagnosticsConstants.NEWLINE);
                execute(line, result);
            }
            return result.toString();
        }

        private void execute(String instruction, StringBuffer result)
        {
            StringTokenizer words = new StringTokenizer(instruction, " \t");
            String subsystem = words.nextToken();
            if (!words.hasMoreTokens())
            {
                result.append("No operation given for \"").append(subsystem).append('"');
                return;
            }
            String operation = words.nextToken();
            HashMap params = new HashMap();
            while (words.hasMoreTokens())
            {
                String word = words.nextToken();
                int eq = word.indexOf('=');
                if (eq < 1)
                {
                    result.append("Parameters are name=value: \"").append(word).append('"');
                    return;
                }
                params.put(word.substring(0, eq), word.substring(eq + 1));
            }
            IDiagnosticsProvider[] providers = getProviders();
            IDiagnosticsProvider provider = null;
            for (int i = 0; i < providers.length && provider == null; i++)
            {
                if (subsystem.equals(providers[i].getSubsystemName()))
                {
                    provider = providers[i];
                }
            }
            if (provider == null)
            {
                result.append("Unknown subsystem \"").append(subsystem).append('"');
                return;
            }
            String doiID = params.containsKey("doiID") ? (String) params.get("doiID") : "";
            if (operation.equals("describe"))
            {
                result.append(provider.describe());
            }
            else if (operation.equals("listDiagnosticsInstances"))
            {
                String[] instances = provider.getDOInstances();
                for (int i = 0; instances != null && i < instances.length; i++)
                {
                    result.append(i == 0 ? "" : ", ").append(instances[i]);
                }
            }
            else if (operation.equals("showTraceLevel"))
            {
                provider.showTraceLevel(doiID, params, result);
            }
            else if (operation.equals("updateTraceLevel"))
            {
                provider.updateTraceLevel(doiID, params, result);
            }
            else if (operation.equals("dumpState"))
            {
                provider.appendStateDump(doiID, params, result);
            }
            else
            {
                provider.executeOperation(doiID, operation, params, result);
            }
        }
    }
}
