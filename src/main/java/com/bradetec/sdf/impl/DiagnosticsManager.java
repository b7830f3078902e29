package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IDiagnosticsProvider;
import com.bradetec.sdf.IShutdown;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The diagnostics manager: keeps the registered providers by subsystem name and runs instructions
 * "&lt;subsystem&gt; &lt;operation&gt; [name=value ...]" on them. The operations every provider
 * has are describe, dumpState, updateTraceLevel, showTraceLevel and listDiagnosticsInstances;
 * others go to the provider's executeOperation. The parameter doiID names the diagnosed instance.
 */
public final class DiagnosticsManager implements IDiagnosticsManager, IDiagnosticsConstants
{
    /**
     * A TreeMap keeps the names sorted, so the list of subsystems is alphabetical.
     */
    private final TreeMap m_providers = new TreeMap();
    private String m_containerName;
    private IShutdown m_shutdown;

    /**
     * Each call returns a new context. A second provider with the same name replaces the first.
     */
    public synchronized IDiagnosticsContext register( IDiagnosticsProvider provider )
    {
        m_providers.put(provider.getSubsystemName(), provider);
        return new DiagnosticsContext(provider.getSubsystemName(), provider.getSubsystemID());
    }

    public synchronized String getContainerName()
    {
        return m_containerName;
    }

    public synchronized void setContainerName( String containerName )
    {
        m_containerName = containerName;
    }

    public synchronized void setShutdownInterface( IShutdown shutdown )
    {
        m_shutdown = shutdown;
    }

    public String executeDiagnosticsInstructions( String instructions )
    {
        StringBuffer result = new StringBuffer();
        // Splitting on CR and LF handles both line-ending styles. The empty tokens between them
        // are dropped, and null counts as no instructions.
        StringTokenizer lines = new StringTokenizer(instructions == null ? "" : instructions, "\r\n");
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            if (line.length() > 0)
            {
                execute(line, result);
                result.append(NEWLINE);
            }
        }
        // When nothing ran (an empty request or only blank lines), the answer is the list of
        // subsystems.
        if (result.length() == 0)
        {
            result.append("Diagnosed subsystems: ").append(subsystems());
        }
        return result.toString();
    }

    private void execute( String line, StringBuffer result )
    {
        // The line is trimmed and not empty, so the first nextToken cannot fail.
        StringTokenizer words = new StringTokenizer(line);
        String subsystem = words.nextToken();
        IDiagnosticsProvider provider;
        // Only the lookup holds the lock. The provider runs unlocked, so a slow operation does not
        // block register or other instructions.
        synchronized (this)
        {
            provider = (IDiagnosticsProvider) m_providers.get(subsystem);
        }
        if (provider == null)
        {
            result.append("Unknown subsystem '").append(subsystem).append("'; diagnosed subsystems: ").append(subsystems());
            return;
        }
        // A subsystem name alone means describe.
        String operation = words.hasMoreTokens() ? words.nextToken() : "describe";
        HashMap params = new HashMap();
        while (words.hasMoreTokens())
        {
            String word = words.nextToken();
            int eq = word.indexOf('=');
            // Words without '=', or starting with it, are ignored. Only the first '=' splits, so
            // x=a=b gives x → "a=b". A repeated name keeps the last value.
            if (eq > 0)
            {
                params.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        // doiID also stays in params, so providers see it in both places.
        String doiID = (String) params.get("doiID");
        try
        {
            if (operation.equals("describe"))
            {
                result.append(provider.describe());
            }
            else if (operation.equals("dumpState"))
            {
                provider.appendStateDump(doiID, params, result);
            }
            else if (operation.equals("updateTraceLevel"))
            {
                provider.updateTraceLevel(doiID, params, result);
            }
            else if (operation.equals("showTraceLevel"))
            {
                provider.showTraceLevel(doiID, params, result);
            }
            else if (operation.equals("listDiagnosticsInstances"))
            {
                String[] instances = provider.getDOInstances();
                for (int i = 0; instances != null && i < instances.length; i++)
                {
                    result.append(i == 0 ? "" : ", ").append(instances[i]);
                }
            }
            else
            {
                provider.executeOperation(doiID, operation, params, result);
            }
        }
        catch (RuntimeException e)
        {
            result.append(subsystem).append(' ').append(operation).append(" failed: ").append(e);
        }
    }

    private synchronized String subsystems()
    {
        StringBuffer b = new StringBuffer();
        for (Iterator i = m_providers.keySet().iterator(); i.hasNext();)
        {
            b.append(b.length() == 0 ? "" : ", ").append(i.next());
        }
        return b.toString();
    }
}
