package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IRemoteCallResult;

/**
 * Implementation of {@link IRemoteCallResult}.
 */
public class RemoteCallResult implements IRemoteCallResult
{
    private static final long serialVersionUID = 8833760112209317453L;

    private boolean m_successful;
    private String m_message;

    public RemoteCallResult(boolean successful, String message)
    {
        m_successful = successful;
        m_message = message;
    }

    public boolean isSuccessful()
    {
        return m_successful;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String toString()
    {
        // For example "failed: no such file", or just "succeeded" when there is no message.
        return (m_successful ? "succeeded" : "failed") + (m_message == null ? "" : ": " + m_message);
    }
}
