package com.bradetec.sdf;

import java.util.HashMap;

/**
 * Diagnostics provider that ties a management component's trace mask to the diagnostics
 * framework: "updateTraceLevel integerTraceLevel=&lt;mask&gt;" sets the mask, which the component
 * reads back with getCurrentMask; the component reports its own mask changes with setTraceMask.
 */
public abstract class AbstractMFComponentTracing extends AbstractDiagnosticsProvider
{
    private static final String TRACE_LEVEL_PARAMETER = "integerTraceLevel";

    private final String m_traceMaskValues;
    /**
     * Never null: setTraceMask turns null into 0.
     */
    private Integer m_traceMask = new Integer(0);

    /**
     * @param traceMaskValues the component's trace bits, "1=verbose,2=...,..."
     */
    public AbstractMFComponentTracing( String subsystemName, String traceMaskValues )
    {
        super(subsystemName);
        m_traceMaskValues = traceMaskValues;
    }

    public synchronized void setTraceMask( Integer traceMask )
    {
        m_traceMask = (traceMask == null) ? new Integer(0) : traceMask;
    }

    public synchronized Integer getCurrentMask()
    {
        return m_traceMask;
    }

    public String describe()
    {
        return "Trace mask of " + m_subsystemName + ", bits: " + m_traceMaskValues;
    }

    public void updateTraceLevel( String doiID, HashMap params, StringBuffer resultBuffer )
    {
        // If the parameter or the whole map is missing, the result says so and the mask is left
        // unchanged.
        String level = (params == null) ? null : (String) params.get(TRACE_LEVEL_PARAMETER);
        if (level == null)
        {
            resultBuffer.append("Parameter ").append(TRACE_LEVEL_PARAMETER).append(" is missing");
            return;
        }
        try
        {
            // Spaces around the value are trimmed. A non-number, or a value outside the int range
            // such as 99999999999, throws and leaves the mask unchanged. Negative values are
            // accepted.
            setTraceMask(Integer.valueOf(level.trim()));
            resultBuffer.append("Trace mask of ").append(m_subsystemName).append(" set to ").append(m_traceMask);
        }
        catch (NumberFormatException e)
        {
            resultBuffer.append("Bad trace mask: ").append(level);
        }
    }

    public void showTraceLevel( String doiID, HashMap params, StringBuffer resultBuffer )
    {
        resultBuffer.append("Trace mask of ").append(m_subsystemName).append(" is ").append(getCurrentMask());
    }
}
