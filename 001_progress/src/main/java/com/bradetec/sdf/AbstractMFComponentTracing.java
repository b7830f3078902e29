package com.bradetec.sdf;

import java.util.HashMap;

/**
 * Diagnostics provider that lets the diagnostics framework read and set the trace mask of a
 * management framework component: "<subsystem> updateTraceLevel integerTraceLevel=<mask>".
 * Subclasses pass the new mask on to their component (see getCurrentMask).
 */
public abstract class AbstractMFComponentTracing extends AbstractDiagnosticsProvider
{
    private static final String TRACE_LEVEL_PARAM = "integerTraceLevel";

    private final String m_traceMaskValues;
    private volatile int m_currentMask;

    /**
     * @param subsystemName   the name the subsystem is diagnosed under
     * @param traceMaskValues the meaning of the trace mask bits, as "1=verbose,2=..."
     */
    protected AbstractMFComponentTracing(String subsystemName, String traceMaskValues)
    {
        super(subsystemName);
        m_traceMaskValues = traceMaskValues;
    }

    /** Keeps the component's mask, so that showTraceLevel reports it. */
    public void setTraceMask(Integer traceMask)
    {
        m_currentMask = traceMask == null ? 0 : traceMask.intValue();
    }

    public Integer getCurrentMask()
    {
        return Integer.valueOf(m_currentMask);
    }

    /** Sets the mask from the integerTraceLevel parameter (0 when it is absent). */
    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        String level = (String) parameters.get(TRACE_LEVEL_PARAM);
        try
        {
            m_currentMask = level == null ? 0 : Integer.parseInt(level.trim());
        }
        catch (NumberFormatException e)
        {
            buffer.append("Invalid ").append(TRACE_LEVEL_PARAM).append(" \"").append(level).append('"');
            return;
        }
        buffer.append("Trace mask for \"").append(m_subsystemName).append("\" set to ").append(m_currentMask);
    }

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        buffer.append("Trace mask for \"").append(m_subsystemName).append("\" is ").append(m_currentMask);
    }

    public String describe()
    {
        return "Tracing of the \"" + m_subsystemName + "\" component. Trace mask bits: " + m_traceMaskValues + NEWLINE
            + "Example: " + m_subsystemName + " updateTraceLevel " + TRACE_LEVEL_PARAM + "=1";
    }

    public HashMap describeParameters(String opname)
    {
        if (opname.equals("updateTraceLevel"))
        {
            HashMap descriptor = new HashMap();
            descriptor.put(TRACE_LEVEL_PARAM, "bits: " + m_traceMaskValues);
            return descriptor;
        }
        return super.describeParameters(opname);
    }
}
